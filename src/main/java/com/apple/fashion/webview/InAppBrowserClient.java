package com.apple.fashion.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In App Browser Client
 * Custom implementation of webview client so that links that navigate to an external webpage remain open within the app
 */
public class InAppBrowserClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        webview.loadUrl(url);
        // Handled by the web view
		return true;
	}
}
