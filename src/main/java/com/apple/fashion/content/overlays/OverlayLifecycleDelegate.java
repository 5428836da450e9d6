/*
 * Extends the content lifecycle for overlay views with two jobs. It keeps the overlay registered
 * with the binding action service while it is near, far or in view. It fires onAutoStart once the
 * overlay is in view, focused and unblocked, optionally after a delay on an executor. Lifecycle
 * callbacks retry or cancel the pending start, a FolioActivity pause cancels it too, and onExitFar
 * removes both the registration and the pause handler.
 */
package com.apple.fashion.content.overlays;

import android.app.Activity;

import com.apple.fashion.content.LoadPriority;
import com.apple.fashion.content.delegates.ContentLifecycleDelegate;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.content.overlays.binding.OverlayBindingActionService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.model.Article;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

    private boolean _autoStart;
    private int _autoStartDelay;
    private DelayedStarter _starter;
    private Executor _executor;
    private final ActivityLifecycleService _activityLifecycleService;
    /**
     * Non-null only when an ActivityLifecycleService was supplied; kept so onExitFar can remove
     * the same handler instance.
     */
    private final Signal.Handler<Activity> _activityPausedHandler;
    private OverlayBindingActionService _bindingService;

    public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {

        this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {

        // No auto-start, executor or activity service, so no pause handler is registered.
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {

        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);

        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;
        if (activityLifecycleService != null) {
            _activityLifecycleService = activityLifecycleService;
            // Pauses of activities other than FolioActivity are ignored.
            _activityPausedHandler = new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity activity) {
                    if (activity instanceof FolioActivity) {
                        cancelAutoStart();
                    }
                }
            };

            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        } else {
            _activityLifecycleService = null;
            _activityPausedHandler = null;
        }
    }

    @Override
    public void onInView() {

        // Registration comes before the base transition and autoStart after it, so canAutoStart
        // sees the state left by the base call.
        registerWithBindingService();
        super.onInView();
        autoStart();
    }

    public void onAutoStart() {

    }

    public void manuallyStart() {
        // Outside IN_VIEW this logs an error and does nothing; in view it cancels any pending
        // auto-start.
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
            return;
        }
        cancelAutoStart();
    }

    @Override
    public void onNear(int subPriority, WindowLocation windowLocation) {

        registerWithBindingService();
        super.onNear(subPriority, windowLocation);
        cancelAutoStart();
    }

    @Override
    public void onFar(int subPriority, WindowLocation windowLocation) {

        registerWithBindingService();
        super.onFar(subPriority, windowLocation);
        cancelAutoStart();
    }

    @Override
    public void onExitFar() {

        super.onExitFar();
        cancelAutoStart();

        unregisterWithBindingService();
        if (null != _activityLifecycleService) {
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        }
    }

    @Override
    public void onFocus() {

        super.onFocus();
        autoStart();
    }

    @Override
    public void onUnfocus() {

        super.onUnfocus();
        // Unfocus drops the starter even if it has already fired, which lets the next focus start
        // the overlay again.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object instance) {

        // Removing a blocker may leave none, so auto-start is retried; the base result is returned
        // unchanged.
        boolean isEmpty = super.removeVisibilityBlocker(instance);
        autoStart();
        return isEmpty;
    }

    protected boolean canAutoStart() {

        return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused &&
                _visibilityBlockers.isEmpty();
    }

    private void autoStart() {

        // A non-null _starter means a start is pending or has already fired, so a new starter is
        // made only when none is held.
        if (_autoStart && _starter == null) {
            if (canAutoStart()) {
                // With zero or negative delay the starter runs on the executor if there is one,
                // else synchronously on the calling thread; a positive delay always goes through
                // _executor.
                if (_autoStartDelay <= 0) {
                    _starter = new DelayedStarter(0);
                    if (_executor != null) {
                        _executor.execute(_starter);
                    } else {
                        _starter.run();
                    }
                } else {
                    _starter = new DelayedStarter(_autoStartDelay);
                    _executor.execute(_starter);
                }
            }
        }
    }

    protected void resetAutoStart() {
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    /**
     * Unlike resetAutoStart, this keeps the starter when cancel reports it already fired, so a
     * started overlay is not auto-started again on near, far or pause until unfocus resets it.
     */
    private void cancelAutoStart() {

        if (_starter != null && _starter.cancel()) {
            _starter = null;
        }
    }

    /**
     * One-shot task: it optionally waits, then calls onAutoStart if not cancelled and the overlay
     * is still in view and focused. Both methods lock the starter, so cancel blocks while
     * onAutoStart runs and then reports it as started.
     */
    private class DelayedStarter implements Runnable {
        private boolean _canceled = false;
        private boolean _hasStarted = false;
        private int _delay;

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        @Override
        public synchronized void run() {

            if (_delay > 0) {
                try {
                    // wait releases the lock, so cancel can run during the delay and wake the
                    // starter early through notifyAll.
                    this.wait(_delay);
                } catch (InterruptedException e) {
                    // woken early; fall through to the start check
                }
            }
            // State and focus are read again because they may have changed during the delay;
            // visibility blockers are not rechecked here.
            if (!_canceled && (_state == IContentLifecycle.LifecycleState.IN_VIEW) && _isFocused) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        public synchronized boolean cancel() {

            _canceled = true;
            this.notifyAll();
            // True means onAutoStart has not run and now never will.
            return !_hasStarted;
        }
    }

    private void registerWithBindingService() {

        if (_bindingService != null) {

            // The cast holds because every constructor takes an IOverlayView as content.
            Article article = ((IOverlayView) _content).getArticle();
            Overlay overlay = ((IOverlayView) _content).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService() {

        if (_bindingService != null) {

            Article article = ((IOverlayView) _content).getArticle();
            Overlay overlay = ((IOverlayView) _content).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }
}
