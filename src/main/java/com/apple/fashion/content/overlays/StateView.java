/*
 * Lays out one state of a multi-state overlay as a view group. Its child overlays are built lazily
 * from the state's portrait or landscape list on the first in-view, near, far or outside lifecycle
 * event. Lifecycle, focus and visibility changes received by its ContentLifecycleDelegate are
 * forwarded to every child. Two ContentReadyHandlers over the children drive this view's ready
 * state and lift a shared visibility blocker from the children. Children keep unscaled sizes and
 * positions in RelativeLayout parameters; onMeasure and onLayout multiply them by the current
 * scaling factor, which setScalingFactor and addView also push down to scalable children.
 */
package com.apple.fashion.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.apple.fashion.analytics.overlays.ITrackableOverlay;
import com.apple.fashion.analytics.overlays.OverlayTracker;
import com.apple.fashion.content.ContentReadyHandler;
import com.apple.fashion.content.IContent;
import com.apple.fashion.content.IPlayableContent;
import com.apple.fashion.content.IScalableContent;
import com.apple.fashion.content.LoadPriority;
import com.apple.fashion.content.delegates.ContentLifecycleDelegate;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.content.overlays.binding.OverlayBindingActionService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.MultiStateOverlay;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A single state within a MultiStateOverlay.
 *
 * A class content element that represents a single state for a Multi-State
 * Overlay.  Responsible for determining which (if any) overlays should be
 * visible inside of this state and when.  Acts as a viewport container that
 * sits within the larger MultiStateOverlay, allowing the overlay to scale
 * and reposition correctly when State transitions occur.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

    /**
     * Passed to onStateTransitionBegin to say whether this state is being selected, being
     * deselected, or neither.
     */
    enum ActiveStateChange {
        BECOME_ACTIVE,
        BECOME_INACTIVE,
        NONE
    }

    /**
     * _anchorScalingFactor and _childViewport are only stored and forwarded to children, while
     * _scalingFactor also scales this view's own measurement and layout.
     */
    private float _anchorScalingFactor;
    private float _scalingFactor;
    private Rect _childViewport;
    /**
     * Set at the start of initializeChildOverlays, so the children are built at most once.
     */
    private boolean _isLoaded;
    private final Article _article;
    private final MultiStateOverlay.State _overlay;
    private final Orientation _orientation;

    OverlayFactory _overlayFactory;
    private final OverlayTracker _parentTracker;

    FolioViewUtils _folioViewUtils;
    ThreadUtils _threadUtils;

    /**
     * Holds only the overlays the factory could build, in model order. Every entry is an
     * IOverlayView, which the binding methods rely on when they cast.
     */
    private final List<IContent> _children;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private ContentReadyHandler _partialReadyHandler;
    private ContentReadyHandler _fullReadyHandler;

    /**
     * Only stores collaborators and creates the delegate; no children exist until a positional
     * lifecycle event arrives.
     */
    StateView(Context context, Article article, MultiStateOverlay.State overlay, final IOverlayDataStore store, Orientation orientation, OverlayFactory overlayFactory,
              final FolioViewUtils folioViewUtils, final ThreadUtils threadUtils, OverlayTracker parentTracker, SignalFactory signalFactory) {
        super(context);

        _anchorScalingFactor = 1.0f;
        _scalingFactor = 1.0f;
        _childViewport = null;
        _isLoaded = false;
        _partialReadyHandler = null;
        _fullReadyHandler = null;
        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = parentTracker;

        _children = new ArrayList<>();
        // Each positional callback below builds the children before forwarding, so whichever event
        // arrives first creates them. onExitFar, onFocus and onUnfocus only forward, and reach no
        // one if no positional event came earlier.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation windowLocation) {
                super.onNear(subPriority, windowLocation);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", subPriority, _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onNear(subPriority, windowLocation);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation windowLocation) {
                super.onFar(subPriority, windowLocation);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", subPriority, _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onFar(subPriority, windowLocation);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _article.getId(), _overlay.id);
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article.getId(), _overlay.id);
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _article.getId(), _overlay.id);
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(Object sender, int visibility) {
                // VISIBLE and INVISIBLE remove or add a blocker keyed by this view on each child.
                // Any other value, such as GONE, throws before the base class is told.
                switch (visibility) {
                    case View.VISIBLE: {
                        for(IContent child : _children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;
                    }
                    case View.INVISIBLE: {
                        for (IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;
                    }
                    default: {
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                    }
                }

                super.setContentVisibility(sender, visibility);
            }
        };

    }

    public String getName() {
        return _overlay.id;
    }

    /**
     * Walk the associated State object and instantiate any children views
     * needed to display the specified State.
     */
    private synchronized void initializeChildOverlays(IOverlayDataStore store) {
        // The synchronized modifier plus this flag keep concurrent lifecycle callbacks from
        // building the children twice.
        if(_isLoaded) {
            return;
        }

        _isLoaded = true;
        final List<Overlay> childOverlays;
        // Every orientation other than PORTRAIT takes the landscape children.
        if(_orientation == Orientation.PORTRAIT) {
            childOverlays = _overlay.portraitChildren;
        } else {
            childOverlays = _overlay.landscapeChildren;
        }

        if(childOverlays != null) {
            for(Overlay overlay : childOverlays) {
                final IOverlayView view = _overlayFactory.contentForOverlay(getContext(), _article,
                        overlay, store, _orientation);

                // Overlays the factory cannot build come back null and are skipped, so _children
                // may be shorter than the model list.
                if(view != null) {
                    _children.add(view);

                    final View v = view.getView();
                    // Bounds are stored unscaled. For example, left 100, top 50 and size 200x80
                    // become margins 100 and 50 and parameters of 200x80, which onMeasure and
                    // onLayout scale later.
                    final Rect r = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);
                    final RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(r.width(), r.height());

                    params.leftMargin = r.left;
                    params.topMargin = r.top;
                    // Goes through the addView override, which hands the current scaling factor to
                    // scalable children before attaching them.
                    addView(v, params);

                    // Links the child's tracker under the tracker this state was given.
                    if(v instanceof ITrackableOverlay) {
                        ((ITrackableOverlay) v).getTracker().setParent(_parentTracker);
                    }
                }
            }
        }

        // If we have no children, consider ourselves fully ready.
        if(_children.isEmpty()) {
            // With no children there is nothing to wait for, so the state is FULL at once and no
            // ready handlers are created.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        // Otherwise, create the ContentReadyHandler classes to manage readiness state.
        } else {
            // Block visibility on all children initially.
            for(IContent c : _children) {
                // The _children list object itself is the blocker token, so the full-ready handler
                // can later remove exactly this blocker from every child.
                c.getLifecycleDelegate().addVisibilityBlocker(_children);
            }

            // Built with PARTIAL. When it shows content, this state reports FULL; when it hides
            // content, the state drops back to NONE.
            _partialReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object sender) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                }

                @Override
                public void onHideContent(Object sender) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
            }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

            // Built with FULL. Showing lifts the shared blocker from all children at once, and
            // hiding puts it back on each of them.
            _fullReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object sender) {
                    for(IContent c : _children) {
                        c.getLifecycleDelegate().removeVisibilityBlocker(_children);
                    }
                }

                @Override
                public void onHideContent(Object sender) {
                    for(IContent c : _children) {
                        c.getLifecycleDelegate().addVisibilityBlocker(_children);
                    }
                }
            }, IContentLifecycle.ReadyState.FULL, _threadUtils);
        }
    }

    void registerChildrenForBinding(OverlayBindingActionService oba) {
        for(IContent child : _children) {
            // The cast holds because initializeChildOverlays adds only IOverlayView instances;
            // before initialization the loop does nothing.
            final IOverlayView view = (IOverlayView) child;
            oba.registerOverlay(view.getArticle(), view.getData(), view.getView());
        }
    }

    void unregisterChildrenForBinding(OverlayBindingActionService oba) {
        for(IContent child : _children) {
            final IOverlayView view = (IOverlayView) child;
            oba.unregisterOverlay(view.getArticle(), view.getData());
        }
    }

    void onStateTransitionBegin(ActiveStateChange activeStateChange) {
        switch (activeStateChange) {

            case BECOME_INACTIVE:
            {
                // media on overlays within the mso need to be paused when another state is selected
                for (IContent content : _children)
                {
                    if (content instanceof IPlayableContent)
                    {
                        IPlayableContent playableContent = (IPlayableContent)content;
                        playableContent.getPlayDelegate().pause();
                    }
                }
                break;
            }

            case BECOME_ACTIVE:
            {
                // Becoming active focuses this state, which the delegate forwards to every child;
                // NONE unfocuses it the same way.
                _lifecycleDelegate.onFocus();
                break;
            }

            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
        }
    }

    /**
     * Reset alpha of this content element if we were faded in/out.
     */
    void resetToInitialState() {
        // Only alpha is reset; layer types and visibility blockers are left as they are.
        setAlpha(1.0f);
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int type) {
        boolean changed = false;
        for (IContent content : _children)
        {
            // The child call comes before the ||, so every child is updated even after one has
            // reported a change. The result is true if any child changed.
            changed = content.setLayerType(type) || changed;
        }

        return changed;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sums the children's estimates for the given state, which is zero before any children
        // exist.
        int memoryEstimate = 0;
        for(IContent child : _children) {
            memoryEstimate += child.getMemoryEstimate(lifecycleState);
        }

        return memoryEstimate;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewportWhenScaled, boolean forceMetricRefresh) {
        // When the factor is unchanged and no refresh is forced, everything is skipped, including
        // storing a new anchor factor or viewport.
        if(forceMetricRefresh || scalingFactor != _scalingFactor) {
            _anchorScalingFactor = anchorScalingFactor;
            _childViewport = viewportWhenScaled;
            _scalingFactor = scalingFactor;

            // Iterates the attached child views rather than _children; only views that implement
            // IScalableContent receive the factor.
            for(int i = 0, l = getChildCount(); i < l; i++) {
                final View child = getChildAt(i);
                if(child instanceof IScalableContent) {
                    final IScalableContent scalableContent = (IScalableContent) child;
                    scalableContent.setScalingFactor(anchorScalingFactor, scalingFactor,
                            viewportWhenScaled, forceMetricRefresh);
                }
            }

            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewportWhenScaled, boolean forceMetricRefresh) {
        // Unlike setScalingFactor, this stores and forwards the viewport unconditionally and
        // always requests a new layout.
        _childViewport = viewportWhenScaled;

        for(int i = 0, l = getChildCount(); i < l; i++) {
            final View child = getChildAt(i);
            if(child instanceof IScalableContent) {
                final IScalableContent scalableContent = (IScalableContent) child;
                scalableContent.setViewportWhenScaled(_childViewport, forceMetricRefresh);
            }
        }

        requestLayout();
    }

    @Override
    public void addView(View child, int index, LayoutParams params)
    {
        // explicitly set the proper interpretation of layout parameters to our children
        if (child instanceof IScalableContent)
        {
            ((IScalableContent)child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }

        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for(IContent child : _children) {
            final View view = child.getView();
            final LayoutParams params = view.getLayoutParams();
            // Each child is measured exactly at its stored size times the factor: 200x80 at 1.5
            // gives 300x120.
            final int width = Math.round(params.width * _scalingFactor);
            final int height = Math.round(params.height * _scalingFactor);

            final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

        // Compute the target bounds in the FolioView coordinate system.
        final Rect targetBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
        // This view's own size comes from the parent overlay's bounds and ignores the incoming
        // measure specs: 400x300 at 0.5 measures 200x150.
        setMeasuredDimension(Math.round(targetBounds.width() * _scalingFactor),
                Math.round(targetBounds.height() * _scalingFactor));
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for(IContent child : _children) {
            final View view = child.getView();
            // GONE children keep their last position. Children without RelativeLayout parameters
            // are not laid out here.
            if(view.getVisibility() != View.GONE) {
                final LayoutParams params = view.getLayoutParams();
                if(params instanceof RelativeLayout.LayoutParams) {
                    final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) params;
                    // Each edge is scaled and rounded on its own: margin 100 and width 200 at 1.5
                    // give left 150 and right round(300 * 1.5) = 450.
                    final int left = Math.round(p.leftMargin * _scalingFactor);
                    final int top = Math.round(p.topMargin * _scalingFactor);
                    final int right = Math.round((p.leftMargin + p.width) * _scalingFactor);
                    final int bottom = Math.round((p.topMargin + p.height) * _scalingFactor);
                    view.layout(left, top, right, bottom);
                }
            }
        }
    }
}
