/*
 * Builds a two-dimensional scroll view sized to the overlay's current bounds. Its scrollable
 * content extent comes from the orientation's scrollable bounds, limited to the axes that may
 * scroll. The constructor creates a child view for each child overlay of the current orientation
 * through the overlay factory, gives each one a data store private to this frame, and places it by
 * margins measured from the content origin. The lifecycle delegate handles each event it overrides
 * and then forwards it to the children. It also turns the frame's visibility into visibility
 * blockers on the children. Layer type and memory estimate are both gathered from the children.
 */
package com.apple.fashion.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.apple.fashion.MainApplication;
import com.apple.fashion.content.ContentReadyHandler;
import com.apple.fashion.content.IContent;
import com.apple.fashion.content.delegates.ContentLifecycleDelegate;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.ScrollableFrameOverlay;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.folioview.view.ScrollView2D;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.apple.fashion.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A frame the size of the overlay bounds whose child overlays scroll inside it, over the
 * overlay's scrollable bounds, along the axes the overlay allows. Child bounds and the scrollable
 * bounds are relative to the frame. The frame passes its lifecycle on to its children and is ready
 * once all of them are at least partly ready.
 */
public class ScrollableFrameOverlayView implements IOverlayView
{
    /**
     * These are null until the inject call at the top of the constructor, so nothing in the
     * constructor may use them before that call.
     */
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject OverlayFactory _overlayFactory;
    @Inject ThreadUtils _threadUtils;

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final ScrollView2D _scrollView;
    /**
     * Holds only the children the factory produced, in the order of the child overlay list. The
     * lifecycle forwarding, the ready handler, setLayerType and getMemoryEstimate all walk this
     * list, and it is complete before any of them is built.
     */
    private final List<IContent> _children = new ArrayList<>();
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ContentReadyHandler _readyHandler;

    /**
     * The factory does not give the frame the page's data store, so its children keep their data
     * here, for the life of the frame.
     */
    private final IOverlayDataStore _childDataStore = new IOverlayDataStore() {
        // Keyed by the child Overlay through HashMap's equals and hashCode lookup, so a child that
        // stores data again replaces its earlier entry.
        private final Map<Overlay, Object> _data = new HashMap<>();

        @Override
        public void storeDataForOverlay(Overlay forOverlay, Object data) {
            _data.put(forOverlay, data);
        }

        @Override
        public Object retrieveDataForOverlay(Overlay forOverlay) {
            return _data.get(forOverlay);
        }
    };

    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay, Orientation orientation, SignalFactory signals)
    {
        // The injected fields are used below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(overlay.contentDescriptionForAutomation);

        Rect frame = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
        // A missing scrollable bounds falls back to a frame-sized rectangle at the origin, which
        // leaves no distance to scroll on either axis.
        Rect scrollable = orientation == Orientation.PORTRAIT ? overlay.portraitScrollableBounds : overlay.landscapeScrollableBounds;
        if (scrollable == null) {
            scrollable = new Rect(0, 0, frame.width(), frame.height());
        }

        // An axis that may not scroll keeps the frame's extent, so there is nothing to scroll on it.
        int contentLeft = overlay.allowHorizontalScroll ? scrollable.left : 0;
        int contentTop = overlay.allowVerticalScroll ? scrollable.top : 0;
        int contentWidth = overlay.allowHorizontalScroll ? scrollable.width() : frame.width();
        int contentHeight = overlay.allowVerticalScroll ? scrollable.height() : frame.height();

        // The clamp keeps the ratios below from dividing by zero when the frame is empty. In the
        // case above the ratios are 500/300, about 1.67, and 200/200, exactly 1.0.
        int frameWidth = Math.max(1, frame.width());
        int frameHeight = Math.max(1, frame.height());
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
                frameWidth, (float) contentWidth / frameWidth, frameHeight, (float) contentHeight / frameHeight);

        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        // A scroll bar shows only when indicators are requested and its axis may scroll.
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);

        // The children are chosen by the same orientation as the scrollable bounds, so their
        // positions and the content origin agree.
        List<Overlay> childOverlays = orientation == Orientation.PORTRAIT ? overlay.portraitChildren : overlay.landscapeChildren;
        for (Overlay child : childOverlays) {
            IOverlayView view = _overlayFactory.contentForOverlay(context, article, child, _childDataStore, orientation);
            // A child without a view is skipped, so _children can be shorter than the child
            // overlay list.
            if (view == null) {
                DpsLog.w(DpsLogCategory.OVERLAYS, "ScrollableFrameOverlayView %s: no view for child %s", overlay.id, child.id);
                continue;
            }

            Rect bounds = _folioViewUtils.getCurrentOverlayBounds(child, orientation);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
            // Child bounds are relative to the frame, and subtracting the content origin makes
            // them relative to the scroll content. With contentLeft -50, a child at left 0 gets a
            // margin of 50.
            params.leftMargin = bounds.left - contentLeft;
            params.topMargin = bounds.top - contentTop;

            _children.add(view);
            // The index -1 appends, so the drawing order follows the child overlay list.
            _scrollView.addView(view.getView(), -1, params);
        }

        // The frame's own origin is shown first, also when content lies above or left of it.
        _scrollView.scrollToScaledPosition(-contentLeft, -contentTop);

        // Each override calls super before it forwards to the children, so the frame's own state
        // changes before theirs.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signals)
        {
            @Override
            public void onInView() {
                super.onInView();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation windowLocation) {
                super.onNear(subPriority, windowLocation);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onNear(subPriority, windowLocation);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation windowLocation) {
                super.onFar(subPriority, windowLocation);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFar(subPriority, windowLocation);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(Object sender, int visibility) {
                // Hiding the frame hides its children too, so they do not auto-start unseen.
                for (IContent child : _children) {
                    // The blocker is keyed by this frame, so a later VISIBLE removes exactly what
                    // a hiding call added. The children are updated before super applies the
                    // visibility to the frame itself.
                    if (visibility == View.VISIBLE) {
                        child.getLifecycleDelegate().removeVisibilityBlocker(ScrollableFrameOverlayView.this);
                    } else {
                        child.getLifecycleDelegate().addVisibilityBlocker(ScrollableFrameOverlayView.this);
                    }
                }

                super.setContentVisibility(sender, visibility);
            }
        };

        // With no children the frame is ready at once.
        _readyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
            // The listener maps show to FULL and hide to NONE; the PARTIAL passed below is the
            // threshold given to the handler.
            @Override
            public void onShowContent(Object key) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object key) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean changed = false;
        for (IContent child : _children) {
            // The child call comes before the || so that every child is asked even after one has
            // reported a change. The result is true if any child changed.
            changed = child.setLayerType(layerType) || changed;
        }
        return changed;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // The frame adds nothing of its own, so with no children the estimate is 0.
        int memoryEstimate = 0;
        for (IContent child : _children) {
            memoryEstimate += child.getMemoryEstimate(lifecycleState);
        }
        return memoryEstimate;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
