package com.apple.fashion.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.folioview.controller.NavigationController;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.UriUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    NavigationController _navigationController;

    public DpsWebViewClient() {
        ((MainApplication)MainApplication.getAppContext()).getApplicationGraph().inject(this);
    }

    /**
     * DpsWebViewClient overrides shouldOverrideUrlLoading method to handle
     * unresolvable, navto and goto links natively.
     * @param view Webview to display url
     * @param url  Url to be displayed
     * @return true if the url was handled here, false to let the Webview load it
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        boolean overrideUrl = true; // by default the Webview does not load the url

        Uri uri = Uri.parse(url); // to handle percent encoding correctly, use the Uri class

        if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
            // url is not a resolvable one, just log it
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
        } else if ("navto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleNavToUri(uri);
        } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleGoToUri(uri);
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
            overrideUrl = false;
        }

        return overrideUrl;
    }

    /**
     * Receive error messages for the main page
     *
     * @param error_code the error code that was returned from the hosting environment
     * @param error_description the description of error if given
     * @param failing_url the url that loaded unsuccessfully
     */
    @Override
    public void onReceivedError(WebView web, int error_code, String error_description, String failing_url) {
        DpsLog.e( DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", error_code, error_description, failing_url);
        super.onReceivedError(web, error_code, error_description, failing_url);
    }

    /**
     * Injects JS to Web View
     *
     * @param webView Web View to inject JS Bridge
     */
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {

        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            final String early = "webview/adobe_event_bridge_early.js";
            injectJavascript(webView, readFile(webView, early));
        }

    }

    /**
     * Injects occurs again in onPageFinished for robustness, content may be delayed in dynamically loaded.
     *
     * @param webView Web View to inject JS Bridge
     */
    @Override
    public void onPageFinished(WebView webView, String url) {

        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        if (!url.equals("about:blank")) {

            final String bridge = "webview/adobe_event_bridge.js";
            String isApi15 = Boolean.toString(Build.VERSION.SDK_INT < 16);
            injectJavascript(webView, readFile(webView, bridge).replace("VALUE_FROM_JAVA__IS_API_15", isApi15));

            final String walkDom = "webview/adobedps_walk_dom_elements.js";
            injectJavascript(webView, readFile(webView, walkDom));

            final String newWindows = "webview/adobedps_new_windows.js";
            injectJavascript(webView, readFile(webView, newWindows));

            ((DpsAbstractWebView)webView).onPageFinished();
        }


    }

    /**
     * Injects JS Bridge into WebView
     *
     * @param webView The WebView to inject into
     * @param javascript The JS string to inject
     */
    @SuppressLint("NewApi")
    private void injectJavascript(WebView webView, String javascript) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl("javascript:" + javascript);
        } else {
            webView.evaluateJavascript(javascript, null);
        }

    }

    /**
     * @param webView The WebView that will be used to get Asset Manager.
     * @param relativeFilePath The file location of js relative to assets folder
     *
     * @return the file's content, or null if can't be read
     */
    private String readFile(WebView webView, String relativeFilePath) {

        Closer closer = Closer.create();
        try {
            final InputStream inputStream = closer.register(webView.getContext().getAssets().open(relativeFilePath));
            return CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", relativeFilePath);
        } finally {
            try {
                closer.close();
            } catch (IOException ignored) {

            }
        }

        return null;
    }

}
