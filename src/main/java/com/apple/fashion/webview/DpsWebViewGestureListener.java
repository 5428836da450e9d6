/*
 * Handles touches on a DpsAbstractWebView so that a tap on a hidden view loads its content. onDown
 * decides whether the gesture is claimed and starts tracking for web overlays.
 * onSingleTapConfirmed loads content while the view is not visible and records an analytics click
 * for HTTP overlay URIs. allowScroll lets every scroll through unchanged, and the tracker field is
 * filled by the application graph during construction.
 */
package com.apple.fashion.webview;

import android.view.MotionEvent;
import android.view.View;

import com.apple.fashion.MainApplication;
import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.analytics.UrlDestination;
import com.apple.fashion.content.overlays.web.WebOverlayView;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.WebviewOverlay;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.folioview.gesture.OnGestureListener;
import com.apple.fashion.utils.UriUtils;

import javax.inject.Inject;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    private final DpsAbstractWebView _dpsWebView;
    @Inject
    TrackerService _trackerService;

    /**
     * Simple constructor for the WebViewGestureListener
     */
    DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        super();

        _dpsWebView = dpsWebView;
        // Injection runs in the constructor, so _trackerService is set before any gesture callback
        // can use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if (_dpsWebView instanceof WebOverlayView) {
            ((WebOverlayView) _dpsWebView).getTracker().trackStart(false);
        }

        // Claims the gesture when the view is hidden, so a following tap can load it, or when user
        // interaction is enabled. A visible view with interaction disabled returns false.
        return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        if(_dpsWebView.getVisibility() != View.VISIBLE) { // Only grab the single tap while the WebView is not visible.
            boolean contentLoaded = _dpsWebView.loadContent();

            // Only track when content was loaded.
            if (contentLoaded && _dpsWebView instanceof WebOverlayView) {
                WebviewOverlay weboverlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
                if (UriUtils.isHttpUri(weboverlay.uri)) {
                    _trackerService.trackURLClicks(weboverlay.uri.toString(), UrlDestination.IN_WEB_VIEWER, weboverlay.id, OverlayType.WEBVIEW);
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollAmount) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", scrollAmount.x, scrollAmount.y);
        return scrollAmount;
    }
}
