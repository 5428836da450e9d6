/*
 * Shows a pannable, optionally zoomable image overlay inside a 2D scroll view. Its content starts
 * hidden, with scrolling and scaling locked. A single tap reveals it, and a double tap or loss of
 * focus hides it again. The constructor picks the asset and initial viewport for the orientation
 * and builds the content view. It then sizes the scroll view and derives the scale limits and the
 * reset scroll offsets. setOverlayEnabled switches between the two states, and each hide restores
 * default scale and the initial offsets. An anonymous lifecycle delegate forwards visibility
 * events to the content view.
 */
package com.apple.fashion.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.apple.fashion.MainApplication;
import com.apple.fashion.content.AssetView;
import com.apple.fashion.content.CrossfadeView;
import com.apple.fashion.content.IContent;
import com.apple.fashion.content.LoadPriority;
import com.apple.fashion.content.RendererFactory;
import com.apple.fashion.content.delegates.ContentLifecycleDelegate;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.foliomodel.ImagePanOverlay;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.PdfAsset;
import com.apple.fashion.foliomodel.RasterAsset;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.folioview.view.ScrollView2D;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView
{
    // framework
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject RendererFactory _rendererFactory;

    private final Article _article;
    private final ImagePanOverlay _overlay;
    private final IContent _contentView;
    private final ScrollView2D _scrollView;
    private final boolean _scalingEnabled;
    private final int _initialScrollX;
    private final int _initialScrollY;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay, Orientation orientation, SignalFactory signals)
    {
        // Only these four arguments are checked; signals is passed on as given.
        if ((context == null) || (article == null) || (overlay == null) || (orientation == null)) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        // Fills the three @Inject fields, which the rest of this constructor uses, so it must come
        // before any of them are read.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;

        Asset asset;
        Rect initialViewport;
        if (orientation == Orientation.LANDSCAPE) {
            asset = _overlay.landscapeAsset;
            // Without a configured viewport the whole asset is the viewport, for example Rect(0,
            // 0, 2048, 1536) for a 2048x1536 asset.
            initialViewport = (_overlay.landscapeInitialViewport == null) ? new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.landscapeInitialViewport;
        } else if (orientation == Orientation.PORTRAIT) {
            asset = _overlay.portraitAsset;
            initialViewport = (_overlay.portraitInitialViewport == null) ? new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.portraitInitialViewport;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }

        if (asset instanceof RasterAsset) {
            _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(_article, asset), LoadPriority.ContentType.OVERLAY, signals);
        } else if (asset instanceof PdfAsset) {
            // For PDFs, a full render and a viewport render with both flags true are stacked in a
            // CrossfadeView, and the second is loaded at OVERLAY_VIEWPORT priority.
            AssetView fullView = new AssetView(context, asset, _rendererFactory.rendererForAsset(_article, asset), LoadPriority.ContentType.OVERLAY, signals);
            AssetView viewportView = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(_article, (PdfAsset) asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, signals);
            _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, fullView, viewportView, signals, 200);
        } else {
            throw new IllegalArgumentException("Unhandled asset type " + asset);
        }

        // forwards lifecycle events to the content view
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signals)
        {
            @Override
            public void onInView() {
                // Each override calls super before forwarding, so the base delegate's handling
                // runs before the content view's.
                super.onInView();

                ImagePanOverlayView.this._contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation windowLocation) {
                super.onNear(subPriority, windowLocation);

                ImagePanOverlayView.this._contentView.getLifecycleDelegate().onNear(subPriority, windowLocation);
            }

            @Override
            public void onFar(int subPriority, WindowLocation windowLocation) {
                super.onFar(subPriority, windowLocation);

                ImagePanOverlayView.this._contentView.getLifecycleDelegate().onFar(subPriority, windowLocation);
            }

            @Override
            public void onOutside() {
                super.onOutside();

                ImagePanOverlayView.this._contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                ImagePanOverlayView.this._contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                // Gaining focus does not reveal the content; only a single tap does.
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // Losing focus hides the content and resets scale and scroll, so the overlay
                // reappears in its initial state.
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Always reports FULL, whatever the content view's own loading state.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        // content view
        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        // size scroll view to match underlying parent/overlay
        Rect overlayFrame = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
        float frameWidth = overlayFrame.width();
        float frameHeight = overlayFrame.height();
        // For example, a 2048-wide asset
        // in a 1024-wide frame gives 2.0. A zero-size frame gives infinity.
        float scrollWidthRatio = asset.size.width / frameWidth;
        float scrollHeightRatio = asset.size.height / frameHeight;
        // Passing the frame size with these ratios sizes the scrollable area at frame times ratio,
        // which is the asset's own size.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayFrame.width(), scrollWidthRatio, overlayFrame.height(), scrollHeightRatio);

        // The larger frame/asset ratio, capped at 1, so the asset fills the frame in at least one
        // dimension when fully zoomed out. For example, a 1024x768 frame and a 2048x1024 asset
        // give ratios 0.5 and 0.75, so the result is 0.75.
        float minScaling = Math.min(Math.max(frameWidth / asset.size.width, frameHeight / asset.size.height), 1.0f);
        // The scale at which the initial viewport fills the frame, kept between minScaling and 1.
        // For example, a 2048x1024 viewport in a 1024x768 frame gives ratios 0.5 and 0.75, so the
        // result is 0.75.
        float maxScaling = Math.min(Math.max(Math.max(frameWidth / initialViewport.width(), frameHeight / initialViewport.height()), minScaling), 1.0f);

        // The content is laid out at the asset's pixel size, and the scroll view applies any
        // scaling on top.
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(asset.size.width, asset.size.height));

        // disable scaling if asset size is <= parent overlay size
        _scalingEnabled = (minScaling != 1.0f);
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(minScaling, 1.0f, maxScaling, true);
        _scrollView.setDoubletapEnabled(false);

        // initial offsets
        _initialScrollX = (int) (initialViewport.left + (frameWidth * _overlay.anchorPoint.x * (maxScaling - 1.0f)));
        _initialScrollY = (int) (initialViewport.top + (_overlay.anchorPoint.y * frameHeight * (maxScaling - 1.0f)));

        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event)
            {
                // Acts only while the content is hidden. Returning false otherwise leaves the tap
                // unconsumed.
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    setOverlayEnabled(true);
                }
                else {
                    return false;
                }

                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event)
            {
                // Acts only while the content is visible, and is the gesture that hides it again.
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    setOverlayEnabled(false);
                }
                else {
                    return false;
                }

                return true;
            }
        });

        // Starts hidden, which also applies the initial offsets once.
        setOverlayEnabled(false);
    }

    private void setOverlayEnabled(boolean enable)
    {
        if (enable) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);

            _scrollView.setScrollingEnabled(true);
            // Restores _scalingEnabled rather than true, so an asset that fits the frame stays
            // unscalable.
            _scrollView.setScalingEnabled(_scalingEnabled);
        }
        else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);

            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            // Scale is reset and any animation finished before scrolling, so the scroll to the
            // initial offsets is the last change applied.
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }

    /**
     * Returns the scroll view, which wraps the content view, so callers place the whole pannable
     * frame.
     */
    public View getView() { return _scrollView; }

    public IContentLifecycle getLifecycleDelegate() { return _lifecycleDelegate; };
	/**
	 * setLayerType and getMemoryEstimate pass straight through to the content view.
	 */
	public boolean setLayerType(int layerType) { return _contentView.setLayerType(layerType); }
	public int getMemoryEstimate(IContentLifecycle.LifecycleState currentState) { return _contentView.getMemoryEstimate(currentState); }

    // IOverlayView
    public Overlay getData() { return _overlay; }
    public Article getArticle() { return _article; }
}
