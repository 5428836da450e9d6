/*
 * Zoomable web view that hosts the bundled library page and gives its scripts a native bridge. The
 * constructor injects WebViewUtils and ExternalIntentHandler from the application graph, applies
 * the viewer config and sets zoom and viewport options. onFinishInflate registers the bridge and
 * loads the page. It also blocks long-press selection, installs a WebViewClient that decides which
 * links the view loads itself, and adds a chrome client with script alerts turned on.
 */
package com.apple.fashion.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.jsapi.LibraryApiMediator;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.UriUtils;
import com.apple.fashion.web.DpsWebChromeClient;
import com.apple.fashion.web.WebViewUtils;

import javax.inject.Inject;

public class HtmlLibraryView extends WebView
{ 
    @Inject WebViewUtils _webViewUtils;
    @Inject ExternalIntentHandler _externalIntentHandler;

    @SuppressLint("NewApi")
    public HtmlLibraryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);

        // setAllowUniversalAccessFromFileURLs exists only from Jelly Bean on, hence the version
        // check; it lets scripts in the file-based page reach content from any origin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportZoom(true);
        // Pinch zoom works through the built-in controls, while setDisplayZoomControls(false)
        // hides the on-screen buttons.
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate()
    {
        LibraryApiMediator mediator = new LibraryApiMediator(this);
        addJavascriptInterface(mediator, "_adobedps_native_bridge");

        loadUrl("file:///android_asset/library/index.html");

        // disable user highlighting in the web view
        setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }
        });
        setLongClickable(false);

        setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl)
            {
                DpsLog.e(DpsLogCategory.WEBVIEW,
                    "%s, %d, %s", description, errorCode, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean loadUrl = false;

                Uri uri = Uri.parse(url);

                // Returning false lets the web view load the link in place, which happens for file
                // URIs and for anything the next test rejects.
                if (UriUtils.isFileUri(uri))
                {
                    loadUrl = false;
                }
                else if (_externalIntentHandler.handleUri(uri) || UriUtils.isHttpUri(uri))
                {
                    loadUrl = true;
                }

                if (loadUrl)
                {
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                        "shouldOverrideUrlLoading TRUE for: %s", url);
                }
                else
                {
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                        "shouldOverrideUrlLoading FALSE for: %s", url);
                }

                return loadUrl;
            }
        });

        DpsWebChromeClient client = new DpsWebChromeClient();
        client.setJsAlertsEnabled(true);
        setWebChromeClient(client);
    }
}
