/*
 * Shows a web page in an in-app browser, with back, forward, cancel/refresh and open-externally
 * buttons placed in the activity's action bar. onCreateView() builds and configures the WebView
 * once and caches its container. Later calls only detach the container from its old parent and
 * rebuild the action bar buttons. The WebChromeClient's progress callbacks drive updateProgress()
 * and updateNavigationButtons(), which keep the progress bar, the cancel/refresh icon and the
 * enabled state of the back and forward buttons in step with the page.
 */
package com.apple.fashion.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;
import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.web.WebViewUtils;

import javax.inject.Inject;

public class InAppBrowserFragment extends Fragment
{
    /**
     * Creates a new in-app browser fragment.
     */
    public InAppBrowserFragment()
    {
        // Injection runs in the constructor so the three @Inject fields are set before
        // onCreateView() uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onDestroy()
    {
        // The WebView is null if no view was ever created; otherwise the current page is replaced
        // with a blank one before destruction.
        if (_webView != null)
        {
            _webView.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        ViewGroup returnViewGroup;

        if (_containerView == null)
        {
            // Create the container view and cache it locally for re-use.
            _containerView = (ViewGroup)inflater.inflate(R.layout.webview, null);
            _webView = (WebView)_containerView.findViewById(R.id.web_view);
            _progressBar = (ProgressBar)_containerView.findViewById(R.id.progress_bar_wv);
            returnViewGroup = _containerView;
            // This must follow the _webView assignment, because updateActionBar() reads the
            // WebView's progress and history.
            updateActionBar(inflater);

            // Apply the WebView's standard configuration.
            _webViewUtils.applyViewerConfig(_webView);

            // Wide viewport plus overview mode lays the page out at its declared width and zooms
            // out to fit the screen.
            _webView.getSettings().setLoadWithOverviewMode(true);
            _webView.getSettings().setUseWideViewPort(true);

            // Support zooming.
            _webView.getSettings().setSupportZoom(true);
            _webView.getSettings().setBuiltInZoomControls(true);
            // Pinch zoom stays active while the on-screen zoom buttons are hidden.
            _webView.getSettings().setDisplayZoomControls(false);

            // Specify the clients to use for in-app browser use.
            _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
            _webView.setWebChromeClient(_webChromeClient);

            // Finally, load the content.
            _url = getActivity().getIntent().getExtras().getString("url");
            // The URL comes from the hosting activity's intent extra "url", so that activity must
            // be started with the extra.
            _webView.loadUrl(_url);
        }
        else
        {
            // We've already initialized, so just make sure we return the pre-existing container.
            if (_containerView.getParent() instanceof ViewGroup)
            {
                ((ViewGroup)_containerView.getParent())
                    .removeView(_containerView);
            }

            // The custom view is inflated afresh, so the button fields are replaced and then set
            // from the cached WebView's current state.
            updateActionBar(inflater);
            returnViewGroup = _containerView;
        }

        return (returnViewGroup);
    }

    /**
     * CancelRefreshButton OnClickListener
     */
    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Progress 100 means loading finished, so the one button reloads; otherwise it stops
            // the load in progress.
            if (_webView.getProgress() == 100)
            {
                _webView.reload();
            }
            else
            {
                _webView.stopLoading();
            }
        }
    };

    /**
     * BackButton OnClickListener
     */
    private final View.OnClickListener _goBackClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // History is re-read immediately so both buttons match the new position.
            _webView.goBack();
            updateNavigationButtons();
        }
    };

    /**
     * ForwardButton OnClickListener
     */
    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            _webView.goForward();
            updateNavigationButtons();
        }
    };

    /**
     * OpenExternalButton OnClickListener
     */
    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // This sends the URL currently shown, which after navigation can differ from _url.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    /**
     * Tracks the WebView's progress so the appropriate iconography can be displayed.
     */
    private final WebChromeClient _webChromeClient = new WebChromeClient()
    {
        // Called repeatedly during a load: at 40 the bar appears and the button becomes cancel; at
        // 100 the bar hides and the button becomes refresh.
        public void onProgressChanged(WebView view, int progress)
        {
            updateProgress(progress);
            updateNavigationButtons();
        }
    };

    private void updateActionBar(LayoutInflater inflater)
    {
        ActionBar actionBar = getActivity().getActionBar();

        // Hide the home icon and title, and enable the custom view on the action bar.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        // setDisplayOptions(0, mask) clears only the masked bit, so home and title are switched
        // off without touching other options.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);

        // Set the back and forward buttons.
        View customView = inflater.inflate(R.layout.actionbar_wv, null);
        actionBar.setCustomView(customView);

        _backButton = (ImageButton)customView.findViewById(R.id.back_button);
        _backButton.setOnClickListener(_goBackClickListener);

        _forwardButton = (ImageButton)customView.findViewById(R.id.forward_button);
        _forwardButton.setOnClickListener(_goForwardClickListener);

        // This runs only after both button fields are assigned, since it dereferences them.
        updateNavigationButtons();

        // Set the refresh/cancel button.
        _cancelRefreshButton = (ImageButton)customView.findViewById(R.id.cancel_refresh_button);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);

        // This must follow the _cancelRefreshButton assignment, because updateProgress() may set
        // that button's icon.
        updateProgress(_webView.getProgress());

        // Set the "open externally" button.
        _externalButton = (ImageButton)customView.findViewById(R.id.external_button);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    private void updateNavigationButtons()
    {
        // Both buttons must already exist, so this is valid only after updateActionBar() has run.
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    private void updateProgress(int progress)
    {
        // Progress callbacks can arrive while the fragment is detached; getResources() needs an
        // attached fragment.
        if (isAdded())
        {
            // The GONE check makes the switch to the cancel icon happen once per load rather than
            // on every callback.
            if (progress < 100 && _progressBar.getVisibility() == ProgressBar.GONE)
            {
                _progressBar.setVisibility(ProgressBar.VISIBLE);
                _cancelRefreshButton.setImageResource(R.drawable.action_cancel);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.action_cancel));
            }

            // Set the current progress.
            _progressBar.setProgress(progress);

            // After the bar is hidden here, the next load's first value below 100 finds it GONE
            // and shows it again.
            if (progress == 100)
            {
                _progressBar.setVisibility(ProgressBar.GONE);
                _cancelRefreshButton.setImageResource(R.drawable.action_refresh);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.action_refresh));
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The WebView is paused and resumed together with the fragment; the null check covers a
        // fragment whose view was never created.
        if (_webView != null)
        {
            _webView.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (_webView != null)
        {
            _webView.onResume();
        }
    }

    /**
     * These fields are package-visible rather than private so the injection adapter can assign
     * them directly.
     */
    @Inject WebViewUtils _webViewUtils;

    @Inject ExternalIntentHandler _externalIntentHandler;

    @Inject WebViewClientFactory _webViewClientFactory;

    /**
     * The container is created once and kept for the fragment's lifetime, so the loaded page
     * survives view re-creation.
     */
    private ViewGroup _containerView;

    private WebView _webView;

    private ProgressBar _progressBar;

    private ImageButton _backButton;

    private ImageButton _forwardButton;

    private ImageButton _cancelRefreshButton;

    private ImageButton _externalButton;

    private String _url;
}
