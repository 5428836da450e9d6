/*
 * Web view that displays an HTML asset from its uri, scaled to fit, with an opaque background and
 * user interaction on. It can scroll to a named anchor by running script on the UI thread. Its
 * lifecycle delegate comes from an injected factory and starts with the view itself as a
 * visibility blocker. An optional analytics tracker is told the first nonzero content height and
 * each vertical scroll position until it is detached.
 */
package com.apple.fashion.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.apple.fashion.analytics.AnalyticsFolioController;
import com.apple.fashion.content.delegates.ContentLifecycleDelegateFactory;
import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.concurrent.CalledFromWrongThreadException;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.apple.fashion.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    
    @Inject
    NetworkUtils _networkUtils;
    
    @Inject
    ThreadUtils _threadUtils;

    private final Asset _asset;
    private final LoadPriority.ContentType _contentType;

    private boolean _shouldNotifyContentHeightChanges;
    private AnalyticsFolioController _analyticsContentTracker;
    
    public HtmlAssetView(final Context context, final Asset asset, final LoadPriority.ContentType contentType, final String namedAnchor, boolean isReadingApiEnabled, SignalFactory signalFactory, ActivityLifecycleService activityLifecycleService) {
        super(context, "HTMLArticle", activityLifecycleService);

        // The asset and its size are both required; a null for either fails before any state is
        // set.
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }
        
        _asset = asset;        
        _contentType = contentType;
        _namedAnchor.set(namedAnchor);
        _uri = _asset.uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        
        // Uses the injected factory, so injection must already have happened by this point.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);
        // The view blocks its own visibility from the start, so it stays blocked until that
        // blocker is removed.
        _lifecycleDelegate.addVisibilityBlocker(this);
        setReadingApiEnabled(isReadingApiEnabled);
    }

    @Override
    public void setViewportWhenScaled(Rect parentViewportRect, boolean forceUpdate) {
        // not supported
    }
    
    @SuppressLint("NewApi")
    public void navToNamedAnchor(String namedAnchor){
        
        // Called off the main thread, this throws rather than posting the work.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }
        
        // escape the anchor so it stays inside the JavaScript string literal
        String escapedAnchor = namedAnchor == null ? null : namedAnchor.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        // A null anchor is concatenated as the text null, so the script sets the hash to that
        // word.
        String scrollToAnchorScript = "window.location.hash=\"" + escapedAnchor + "\";";

        // Older platforms run the script through a javascript: URL; newer ones evaluate it
        // directly without a result callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:" + scrollToAnchorScript);
        }
        else {
            evaluateJavascript(scrollToAnchorScript, null);
        }
    }
    
    /**
     * When the flag is true, the first content height seen once the page and view are laid out is
     * reported to the tracker once.
     */
    public void setAnalyticsContentTracker(AnalyticsFolioController analyticsFolioController, boolean shouldNotifyContentHeightChanges) {
        _analyticsContentTracker = analyticsFolioController;
        _shouldNotifyContentHeightChanges = shouldNotifyContentHeightChanges;
    }
    
    @Override
    public void invalidate() {
        super.invalidate();
        
        // Checked on every invalidate while enabled. A page not yet laid out reports a height of 0
        // and is retried on later invalidations. Clearing the flag before reporting makes the
        // report happen only once.
        if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges) {
            int contentHeight = getContentHeight();
            int webViewHeight = getHeight();

            if (contentHeight > 0 && webViewHeight > 0) {
                _shouldNotifyContentHeightChanges = false;
                _analyticsContentTracker.htmlContentHeightUpdated(contentHeight, webViewHeight);
            } 
        }
    }
    
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        
        if (_analyticsContentTracker != null) {
            // Only the vertical offset t is passed on.
            _analyticsContentTracker.markPageViewedForHtmlContent(t);
        }
    }
    
    /**
     * Stops both the height report and the scroll reports until a tracker is set again.
     */
    public void detachAnalyticsContentTracker() {
        _analyticsContentTracker = null;
        _shouldNotifyContentHeightChanges = false;
    }
}
