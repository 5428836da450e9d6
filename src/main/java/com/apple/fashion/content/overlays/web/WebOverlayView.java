/*
 * Displays a web-view overlay from a folio article and feeds its playback to an OverlayTracker.
 * The constructor copies the overlay's URI, fit, background and interaction settings into
 * DpsAbstractWebView's fields, then builds a lifecycle delegate from the injected factory. Pinch
 * scaling reaches setScalingFactor, which scales the view around its top-left corner and shrinks
 * its layout size so that the on-screen footprint stays at the original size. Scrolling is blocked
 * while a scale gesture is in progress.
 */
package com.apple.fashion.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.apple.fashion.analytics.overlays.ITrackableOverlay;
import com.apple.fashion.analytics.overlays.OverlayTracker;
import com.apple.fashion.content.IScalableContent;
import com.apple.fashion.content.delegates.ContentLifecycleDelegateFactory;
import com.apple.fashion.content.overlays.IOverlayDataStore;
import com.apple.fashion.content.overlays.IOverlayView;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.WebviewOverlay;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.model.Article;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView {

    private final WebviewOverlay _overlay;
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    private final Article _article;
    private final OverlayTracker _tracker;

    private float _localScalingFactor;
    private int _origHeight;
    private int _origWidth;

    public WebOverlayView(Context context,
                          Article article,
                          WebviewOverlay overlay,
                          IOverlayDataStore folioOverlayDataStore,
                          ActivityLifecycleService activityLifecycleService,
                          SignalFactory signalFactory) {
        // The overlay id is passed up as the web view's identity.
        super(context, overlay.id, activityLifecycleService);

        this._tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);

        _overlay = overlay;
        _article = article;

        _uri = _overlay.uri;
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;

        if (_overlay.contentDescriptionForAutomation != null) {
            this.setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // The delegate gets the overlay's autoStart flag and delay along with the background
        // executor, so loading can start on its own after the delay.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this,
                overlay.autoStart, overlay.autoStartDelay, _backgroundExecutor,
                activityLifecycleService, signalFactory);

        // The view registers itself as a visibility blocker on its own delegate.
        this._lifecycleDelegate.addVisibilityBlocker(this);

        // The reading API is enabled only when the overlay is marked as trusted content.
        this.setReadingApiEnabled(_overlay.isTrustedContent);

        // A pivot of (0,0) makes setScaleX and setScaleY grow from the top-left corner, which
        // lines up with the layout-size correction in setScalingFactor.
        this.setPivotX(0);
        this.setPivotY(0);
    }

    public WebviewOverlay getFolioOverlay() {
        return _overlay;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public void unloadContent() {
        super.unloadContent();

        // Tracking stops after the superclass has unloaded, so each unload also ends the tracked
        // session.
        this._tracker.trackStop();
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return this._article;
    }

    @Override
    public void scrollBy(int x, int y) {
        // Scroll requests are dropped while the shared gesture detector reports a pinch, so a
        // scale gesture does not also move the page.
        if (!this._centralGestureDetector.isScaling()) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (!this._centralGestureDetector.isScaling()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean forceUpdate) {
        // Viewport updates are ignored, and sizing comes only from setScalingFactor.
        return;
    }

    @Override
    public void setScalingFactor(float baseScale, float scale, Rect viewport, boolean forceUpdate) {
        super.setScalingFactor(baseScale, scale, viewport, forceUpdate);

        final float previousLocalScalingFactor = this._localScalingFactor;

        // Example: baseScale 2 and scale 3 give 1.5. On the first call the previous value is 0, so
        // the rest of the method always runs.
        this._localScalingFactor = scale / baseScale;

        // If the factor has not changed, the view and its layout are left alone.
        if (Float.compare(this._localScalingFactor, previousLocalScalingFactor) == 0) {
            return;
        }

        this.setScaleX(this._localScalingFactor);
        this.setScaleY(this._localScalingFactor);

        if (this.getLayoutParams() != null) {
            // The first layout size of 1 or more is captured once and reused, so repeated scaling
            // never compounds.
            if (this._origHeight < 1) {
                this._origHeight = this.getLayoutParams().height;
            }
            if (this._origWidth < 1) {
                this._origWidth = this.getLayoutParams().width;
            }

            // Example: an original height of 400 at factor 1.5 gives a layout height of
            // round(266.67) = 267, and 267 × 1.5 ≈ 400 on screen.
            this.getLayoutParams().height = Math.round(this._origHeight / this._localScalingFactor);
            this.getLayoutParams().width = Math.round(this._origWidth / this._localScalingFactor);
        }
    }
}
