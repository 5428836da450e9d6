package com.apple.fashion.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.apple.fashion.MainApplication;
import com.apple.fashion.analytics.overlays.ITrackableOverlay;
import com.apple.fashion.analytics.overlays.OverlayStartTracker;
import com.apple.fashion.analytics.overlays.OverlayTracker;
import com.apple.fashion.content.IContent;
import com.apple.fashion.content.IScalableContent;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.content.overlays.binding.IBindableOverlayView;
import com.apple.fashion.content.overlays.binding.IOverlayActionTarget;
import com.apple.fashion.content.overlays.binding.OverlayBindingActionService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.ChangeStateOverlayAction;
import com.apple.fashion.foliomodel.IOverlayBinding;
import com.apple.fashion.foliomodel.MatchOverlayBinding;
import com.apple.fashion.foliomodel.MultiStateOverlay;
import com.apple.fashion.foliomodel.NextStateOverlayAction;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.foliomodel.OverlayAction;
import com.apple.fashion.foliomodel.PauseOverlayAction;
import com.apple.fashion.foliomodel.PlaySlideshowOverlayAction;
import com.apple.fashion.foliomodel.ResetOverlayAction;
import com.apple.fashion.foliomodel.StopOverlayAction;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.folioview.gesture.HasOnDoubleTapListener;
import com.apple.fashion.folioview.gesture.HasOnGestureListener;
import com.apple.fashion.folioview.gesture.OnGestureListener;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Shows a multi-state overlay (a container with states, or a slideshow): one StateView per state,
 * stacked, with only the current state visible. Actions change the state (change, next/previous,
 * reset) or play the states as a slideshow; taps and swipes are dispatched as events or change the
 * state as the overlay's swipe behaviour says. Every state change dispatches a "state" property
 * change whose value is the new state id.
 *
 * Hidden states carry a visibility blocker keyed by this view, the same key SlideshowAnimator
 * lifts and sets when it cross-fades two states. State changes run on the UI thread.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView, IOverlayActionTarget, ITrackableOverlay,
        IScalableContent, HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * The property that state changes are dispatched under, and that match bindings set.
     */
    static final String STATE_PROPERTY = "state";

    @Inject
    FolioViewUtils _folioViewUtils;

    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final Orientation _orientation;
    private final ThreadUtils _threadUtils;
    private final ActivityLifecycleService _activityLifecycleService;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final SignalFactory _signalFactory;
    private final OverlayStartTracker _tracker;

    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

    /**
     * In the overlay's state order, and by state id.
     */
    private final List<StateView> _stateViews = new ArrayList<>();
    private final Map<String, StateView> _stateViewsById = new LinkedHashMap<>();

    /**
     * The state shown, or null while nothing is shown (hidden until triggered, or no default).
     */
    private volatile StateView _currentState;

    /**
     * Shared by every SlideshowAnimator of this view.
     */
    private final Object _synchronizer = new Object();
    private SlideshowAnimator _animator = null;

    /**
     * The slideshow playing, if any. Only touched on the UI thread.
     */
    private PlaySlideshowTask _slideshowTask = null;

    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final GestureListener _gestureListener = new GestureListener();

    private final boolean _handlesClick;
    private final boolean _handlesDoubleClick;
    private final int _touchSlop;

    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    private Rect _viewport = null;

    /**
     * Signal handlers are weakly held by the signals, so these are kept in fields.
     */
    private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent content) {
            updateReadyState();
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopSlideshow();
                    }
                });
            }
        }
    };

    MultiStateOverlayView(Article article, MultiStateOverlay overlay, final IOverlayDataStore dataStore, Context context,
                          Orientation orientation, OverlayFactory overlayFactory, ActivityLifecycleService activityLifecycleService,
                          PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
                          OverlayBindingActionService bindingService) {
        super(context);

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _threadUtils = threadUtils;
        _activityLifecycleService = activityLifecycleService;
        _slideshowTaskFactory = slideshowTaskFactory;
        _signalFactory = signalFactory;
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);

        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // Taps are only claimed when this overlay's own bindings act on them; otherwise they go on
        // to the views around it.
        boolean handlesClick = false;
        boolean handlesDoubleClick = false;
        for (IOverlayBinding binding : overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).target == null) {
                OnEventOverlayBinding.Type type = ((OnEventOverlayBinding) binding).type;
                handlesClick |= type == OnEventOverlayBinding.Type.CLICK;
                handlesDoubleClick |= type == OnEventOverlayBinding.Type.DOUBLECLICK;
            }
        }
        _handlesClick = handlesClick;
        _handlesDoubleClick = handlesDoubleClick;

        // All states share one tracker, this overlay's, as the parent of their children's.
        for (MultiStateOverlay.State state : overlay.states.values()) {
            StateView stateView = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
            _stateViews.add(stateView);
            _stateViewsById.put(state.id, stateView);
            addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // A state stored by an earlier view of this overlay wins over the initial one.
        Object stored = dataStore.retrieveDataForOverlay(overlay);
        if (stored instanceof String && _stateViewsById.containsKey(stored)) {
            _currentState = _stateViewsById.get(stored);
        } else {
            _currentState = getInitialState();
        }

        for (StateView stateView : _stateViews) {
            if (stateView != _currentState) {
                stateView.getLifecycleDelegate().addVisibilityBlocker(this);
            }
        }

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, signalFactory) {

            @Override
            public void onInView() {
                boolean entering = getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW;

                super.onInView();

                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onInView();
                }

                if (entering) {
                    _tracker.trackView();
                    // Bindings on entering the view (such as a slideshow's auto play) run now.
                    dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                }

                dispatchState();
            }

            @Override
            public void onNear(int subPriority, WindowLocation windowLocation) {
                super.onNear(subPriority, windowLocation);

                postStopSlideshow();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onNear(subPriority, windowLocation);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation windowLocation) {
                super.onFar(subPriority, windowLocation);

                postStopSlideshow();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onFar(subPriority, windowLocation);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();

                postStopSlideshow();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                postStopSlideshow();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onExitFar();
                }

                // The state shown is kept so a later view of this overlay starts from it.
                StateView current = _currentState;
                dataStore.storeDataForOverlay(_overlay, current != null ? current.getName() : null);

                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);

                super.onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();

                StateView current = _currentState;
                if (current != null) {
                    current.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }

                // Listeners hooked up after entering the view (slideshow buttons) learn the state.
                dispatchState();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                postStopSlideshow();

                StateView current = _currentState;
                if (current != null) {
                    current.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }

                _tracker.trackStop();
            }
        };

        for (StateView stateView : _stateViews) {
            stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
        }
        updateReadyState();

        // A slideshow must not go on while the reader is paused.
        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
    }

    private StateView getInitialState() {
        if (_overlay.hiddenUntilTriggered || _overlay.defaultState == null) {
            return null;
        }

        return _stateViewsById.get(_overlay.defaultState.id);
    }

    /**
     * Ready when the state shown is ready; with nothing shown there is nothing to wait for.
     */
    private void updateReadyState() {
        StateView current = _currentState;
        if (current == null) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            _lifecycleDelegate.setReadyState(current.getLifecycleDelegate().getReadyState());
        }
    }

    // -------------------------------------------------------------------------
    // State changes (UI thread)
    // -------------------------------------------------------------------------

    /**
     * Shows the given state (null hides every state), cross-fading over the duration when the
     * overlay is in view and attached, at once otherwise.
     */
    private void goToState(final StateView next, int duration) {
        synchronized (_synchronizer) {
            final StateView previous = _currentState;
            if (next == previous) {
                return;
            }

            DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView %s: state %s -> %s", _overlay.id,
                    previous != null ? previous.getName() : null, next != null ? next.getName() : null);

            // A running cross-fade is ended where it is: its fade-out view is blocked again, and its
            // alpha put back for the next time it shows.
            if (_animator != null) {
                _animator.cancel();
                _animator = null;
            }
            for (StateView stateView : _stateViews) {
                if (stateView != previous) {
                    stateView.resetToInitialState();
                }
            }

            _currentState = next;

            if (previous != null) {
                previous.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
                previous.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
            }
            if (next != null && _lifecycleDelegate.isFocused()) {
                next.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
            }

            boolean animate = duration > 0 && getHandler() != null
                    && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;

            if (animate) {
                final SlideshowAnimator animator = new SlideshowAnimator(this, next, previous, duration,
                        _signalFactory, _synchronizer);
                animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
                    @Override
                    public void onDispatch(StateView fadeInView) {
                        // The faded-out state is blocked by now; its alpha is put back.
                        if (previous != null) {
                            previous.resetToInitialState();
                        }
                        if (_animator == animator) {
                            _animator = null;
                        }
                    }
                });
                _animator = animator;
                animator.start();
            } else {
                if (previous != null) {
                    previous.getLifecycleDelegate().addVisibilityBlocker(this);
                }
                if (next != null) {
                    next.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }
        }

        updateReadyState();
        dispatchState();
    }

    /**
     * Shows the state after (or before) the current one. Past either end it wraps around when
     * wrap is set, and stays otherwise. With no state shown, forward shows the first state and
     * backward the last. Returns false when the state did not change.
     */
    boolean goToAdjacentState(boolean forward, boolean wrap, int duration) {
        StateView next = getAdjacentState(forward, wrap);
        if (next == null || next == _currentState) {
            return false;
        }

        goToState(next, duration);
        return true;
    }

    private StateView getAdjacentState(boolean forward, boolean wrap) {
        int count = _stateViews.size();
        if (count == 0) {
            return null;
        }

        StateView current = _currentState;
        if (current == null) {
            return _stateViews.get(forward ? 0 : count - 1);
        }

        int index = _stateViews.indexOf(current) + (forward ? 1 : -1);
        if (index < 0 || index >= count) {
            if (!wrap) {
                return null;
            }
            index = (index + count) % count;
        }

        return _stateViews.get(index);
    }

    /**
     * Whether the state shown is the last one in the given direction.
     */
    boolean isAtLastState(boolean forward) {
        StateView current = _currentState;
        return current != null && _stateViews.indexOf(current) == (forward ? _stateViews.size() - 1 : 0);
    }

    int getStateCount() {
        return _stateViews.size();
    }

    ThreadUtils getThreadUtils() {
        return _threadUtils;
    }

    private void dispatchState() {
        StateView current = _currentState;

        IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
        change.view = this;
        change.name = STATE_PROPERTY;
        change.value = current != null ? current.getName() : null;

        _propertyChangeSignal.dispatch(change);
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.view = this;
        event.type = type;

        _eventSignal.dispatch(event);
    }

    // -------------------------------------------------------------------------
    // Slideshow (UI thread)
    // -------------------------------------------------------------------------

    private void playSlideshow(PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
        // A toggling play stops a slideshow that is playing instead of starting another.
        if (_slideshowTask != null && action.toggle) {
            stopSlideshow();
            delegate.done();
            return;
        }

        stopSlideshow();

        _slideshowTask = _slideshowTaskFactory.createTask(this, action, delegate);
        _slideshowTask.start();
    }

    private void stopSlideshow() {
        if (_slideshowTask != null) {
            PlaySlideshowTask task = _slideshowTask;
            _slideshowTask = null;
            task.cancel();
        }
    }

    private void postStopSlideshow() {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopSlideshow();
            }
        });
    }

    /**
     * Called by a task that played to its end.
     */
    void onSlideshowFinished(PlaySlideshowTask task) {
        if (_slideshowTask == task) {
            _slideshowTask = null;
        }
    }

    // -------------------------------------------------------------------------
    // IOverlayActionTarget
    // -------------------------------------------------------------------------

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type eventType) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean autoStarted = eventType == OnEventOverlayBinding.Type.ENTERVIEW;

                if (action instanceof ChangeStateOverlayAction) {
                    String stateId = ((ChangeStateOverlayAction) action).state;
                    StateView next = stateId != null ? _stateViewsById.get(stateId) : null;
                    if (next != null) {
                        _tracker.trackStart(autoStarted);
                        goToState(next, _overlay.stateTransitionDuration);
                    } else {
                        DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView %s has no state %s", _overlay.id, stateId);
                    }
                    delegate.done();
                } else if (action instanceof NextStateOverlayAction) {
                    NextStateOverlayAction next = (NextStateOverlayAction) action;
                    _tracker.trackStart(autoStarted);
                    goToAdjacentState(next.isForwardDirection, _overlay.circularViewEnabled && !next.stopAtEnd,
                            _overlay.stateTransitionDuration);
                    delegate.done();
                } else if (action instanceof ResetOverlayAction) {
                    stopSlideshow();
                    goToState(getInitialState(), 0);
                    delegate.done();
                } else if (action instanceof PlaySlideshowOverlayAction) {
                    _tracker.trackStart(autoStarted);
                    // The task reports done or cancel on the delegate when it ends.
                    playSlideshow((PlaySlideshowOverlayAction) action, delegate);
                } else if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction) {
                    stopSlideshow();
                    delegate.done();
                } else {
                    DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView %s ignores action %s", _overlay.id, action.getClass().getSimpleName());
                    delegate.done();
                }
            }
        });
    }

    // -------------------------------------------------------------------------
    // IBindableOverlayView
    // -------------------------------------------------------------------------

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public void handleMatch(final MatchOverlayBinding match, final boolean newMatchState) {
        // Only the state can be set here, to the state the binding names for the match result.
        if (STATE_PROPERTY.equals(match.attributeToSet)) {
            final String stateId = newMatchState ? match.valueToSetIfMatch : match.valueToSetIfNoMatch;
            if (stateId != null) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StateView next = _stateViewsById.get(stateId);
                        if (next != null) {
                            goToState(next, _overlay.stateTransitionDuration);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        for (StateView stateView : _stateViews) {
            stateView.registerChildrenForBinding(service);
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for (StateView stateView : _stateViews) {
            stateView.unregisterChildrenForBinding(service);
        }
    }

    // -------------------------------------------------------------------------
    // IContent / IOverlayView / ITrackableOverlay
    // -------------------------------------------------------------------------

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int memoryEstimate = 0;
        for (StateView stateView : _stateViews) {
            memoryEstimate += stateView.getMemoryEstimate(lifecycleState);
        }
        return memoryEstimate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean changed = false;
        for (StateView stateView : _stateViews) {
            changed = stateView.setLayerType(layerType) || changed;
        }
        return changed;
    }

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    // -------------------------------------------------------------------------
    // IScalableContent and layout
    // -------------------------------------------------------------------------

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewportWhenScaled, boolean forceMetricRefresh) {
        if (forceMetricRefresh || scalingFactor != _scalingFactor) {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
            _viewport = viewportWhenScaled;

            // The states cover this view exactly, so they share its viewport.
            for (StateView stateView : _stateViews) {
                stateView.setScalingFactor(anchorScalingFactor, scalingFactor, viewportWhenScaled, forceMetricRefresh);
            }

            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewportWhenScaled, boolean forceMetricRefresh) {
        _viewport = viewportWhenScaled;

        for (StateView stateView : _stateViews) {
            stateView.setViewportWhenScaled(viewportWhenScaled, forceMetricRefresh);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _viewport, true);
        }

        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sized by the parent; without a size from it, by the overlay bounds at the current scale.
        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);
        int width = bounds != null ? Math.round(bounds.width() * _scalingFactor) : 0;
        int height = bounds != null ? Math.round(bounds.height() * _scalingFactor) : 0;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));

        // StateView sizes itself from the same bounds.
        for (StateView stateView : _stateViews) {
            stateView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (StateView stateView : _stateViews) {
            if (stateView.getVisibility() != View.GONE) {
                stateView.layout(0, 0, stateView.getMeasuredWidth(), stateView.getMeasuredHeight());
            }
        }
    }

    // -------------------------------------------------------------------------
    // Gestures
    // -------------------------------------------------------------------------

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * Taps become CLICK and DOUBLECLICK events. A swipe along the overlay's swipe axis goes to the
     * next or previous state once it passes the touch slop; the rest of that gesture along the axis
     * is taken too, so the page does not move under it.
     */
    private class GestureListener extends OnGestureListener.SimpleOnGestureListener {

        private boolean _swipeActive = false;
        private boolean _swipeHandled = false;
        private int _swipeDistance = 0;

        @Override
        public boolean onDown(MotionEvent event) {
            _swipeActive = false;
            _swipeHandled = false;
            _swipeDistance = 0;

            return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
        }

        /**
         * The part of the delta along the swipe axis, positive towards the next state; 0 when
         * swiping is off.
         */
        private int forwardDelta(OnGestureListener.Vector2D delta) {
            switch (_overlay.swipeBehavior) {
                case HORIZONTAL:
                    return delta.x;
                case HORIZONTAL_REVERSE:
                    return -delta.x;
                case VERTICAL:
                    return delta.y;
                case VERTICAL_REVERSE:
                    return -delta.y;
                default:
                    return 0;
            }
        }

        private boolean isHorizontal() {
            return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                    || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
            int forward = forwardDelta(delta);
            if (forward == 0 || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                return null;
            }

            // A swipe towards a state that does not exist is left to the views around this one.
            if (!_swipeActive && getAdjacentState(forward > 0, _overlay.circularViewEnabled) == null) {
                return null;
            }

            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            if (isHorizontal()) {
                descriptor.consumed.set(delta.x, 0);
                descriptor.delta.set(0, delta.y);
            } else {
                descriptor.consumed.set(0, delta.y);
                descriptor.delta.set(delta.x, 0);
            }
            return descriptor;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D proposedDelta, OnGestureListener.Vector2D velocity,
                                                   OnGestureListener.ScrollDescriptor descriptor) {
            _swipeActive = true;
            _swipeDistance += forwardDelta(proposedDelta);

            if (!_swipeHandled && Math.abs(_swipeDistance) >= _touchSlop) {
                _swipeHandled = true;
                _tracker.trackStart(false);
                goToAdjacentState(_swipeDistance > 0, _overlay.circularViewEnabled, _overlay.stateTransitionDuration);
            }

            return descriptor.consumed;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling ending a swipe taken here must not move the page.
            return _swipeActive;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            dispatchEvent(OnEventOverlayBinding.Type.CLICK);
            return _handlesClick;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
            return _handlesDoubleClick;
        }
    }

    // -------------------------------------------------------------------------
    // Slideshow tasks
    // -------------------------------------------------------------------------

    /**
     * Creates the task that plays a slideshow on a view. OverlayFactory gives each view its own.
     */
    static class PlaySlideshowTaskFactory {

        PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
            return new PlaySlideshowTask(view, action, delegate);
        }
    }

    /**
     * Plays the states one after another on the UI thread: after each delay it moves to the
     * adjacent state (backward when the action says reverse), wrapping around at the end. One loop
     * is one step per state; a negative loop count plays until stopped, 0 plays one loop. With
     * stopAtEnd the last loop stops on the last state instead of going round to where it started.
     * The delegate is told done when the slideshow ends, and cancel when it is stopped.
     */
    static class PlaySlideshowTask implements Runnable {

        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;
        private final ExecutionDelegate _delegate;
        private final boolean _forward;
        private final boolean _forever;
        private final int _totalSteps;
        private final int _stepsPerLoop;
        private int _step = 0;
        private boolean _ended = false;

        PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
            _view = view;
            _action = action;
            _delegate = delegate;
            _forward = !action.reverseDirection;
            _forever = action.loopCount < 0;
            _stepsPerLoop = view.getStateCount();
            _totalSteps = Math.max(1, action.loopCount) * _stepsPerLoop;
        }

        void start() {
            if (_stepsPerLoop < 2) {
                end();
                return;
            }

            schedule();
        }

        void cancel() {
            if (!_ended) {
                _ended = true;
                _view.getThreadUtils().removeUiThreadRunnable(this);
                _delegate.cancel();
            }
        }

        @Override
        public void run() {
            if (_ended) {
                return;
            }

            _view.goToAdjacentState(_forward, true, _action.stateTransitionDurationInMs);
            _step++;

            boolean lastLoop = !_forever && _step > _totalSteps - _stepsPerLoop;
            if ((!_forever && _step >= _totalSteps) || (lastLoop && _action.stopAtEnd && _view.isAtLastState(_forward))) {
                end();
            } else {
                schedule();
            }
        }

        private void schedule() {
            _view.getThreadUtils().postOnUiThread(this, _action.delayInMs, true);
        }

        private void end() {
            _ended = true;
            _view.onSlideshowFinished(this);
            _delegate.done();
        }
    }
}
