package com.apple.fashion;

import android.os.Bundle;
import android.webkit.WebView;

import com.adobe.widget.ProgressBar;
import com.apple.fashion.utils.DpsActivity;
import com.apple.fashion.web.DpsWebChromeClient;
import com.apple.fashion.web.WebViewUtils;
import com.apple.fashion.webview.WebViewClientFactory;

import javax.inject.Inject;

/**
 * Shows the page named by the intent's "url" extra in a web view; links stay in the view and the
 * back key goes back through its history first.
 */
public class WebViewActivity extends DpsActivity
{
    @Inject WebViewUtils _webViewUtils;
    @Inject WebViewClientFactory _webViewClientFactory;

    private WebView _webView;
    private ProgressBar _progressBar;

    public WebViewActivity()
    {
        // Injected here, so the fields are set before onCreate.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        _webView = (WebView) findViewById(R.id.web_view);
        _progressBar = (ProgressBar) findViewById(R.id.progress_bar_wv);

        _webViewUtils.applyViewerConfig(_webView);
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);

        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
        _webView.setWebChromeClient(new DpsWebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // The bar shows while a page loads and hides once it is done.
                _progressBar.setProgress(progress);
                _progressBar.setVisibility(progress < 100 ? ProgressBar.VISIBLE : ProgressBar.GONE);
            }
        });

        _webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed()
    {
        if (_webView.canGoBack())
        {
            _webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause()
    {
        _webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        _webView.onResume();
    }

    @Override
    protected void onDestroy()
    {
        _webView.destroy();
        super.onDestroy();
    }
}
