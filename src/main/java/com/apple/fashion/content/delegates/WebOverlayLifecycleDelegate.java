/*
 * Loads and unloads a web overlay's content as the overlay moves through window states, focus
 * changes and auto-start. Every load and unload goes through postExclusively, which cancels both
 * queued runnables before posting, so only the latest request runs on the view's thread. With
 * auto-start on and no delay, content loads on entering near or in view; otherwise loading waits
 * for onAutoStart. Coming out of view hides the soft keyboard and clears the view's focus.
 */
package com.apple.fashion.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.apple.fashion.content.overlays.OverlayLifecycleDelegate;
import com.apple.fashion.content.overlays.web.WebOverlayView;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {

    /**
     * The {@link WebOverlayView} to act on.
     */
    private final WebOverlayView _webOverlayView;

    /**
     * Guards posting of load and unload requests, so that only the latest one stays queued.
     */
    private final Object _loadContentLock = new Object();

    /**
     * Load in the remote content.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.loadContent();
        }
    };

    /**
     * Unload fetched content.
     */
    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };

    /**
     * Delay before auto-starting.
     */
    private final int _autoStartDelay;

    /**
     * If the {@link #_webOverlayView} should auto-start.
     */
    private final boolean _shouldAutoStart;

    WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart,
            int autoStartDelayInMs, Executor executor, ActivityLifecycleService alService,
            SignalFactory signalFactory) {
        // The base overlay delegate also receives the auto-start settings and the executor.
        super(webOverlayView, shouldAutoStart, autoStartDelayInMs, executor, alService, signalFactory);
        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelayInMs;
        _shouldAutoStart = shouldAutoStart;
    }

    @Override
    public void onAutoStart() {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
        // Records a tracked start and loads only when auto-start is enabled.
        if (_shouldAutoStart) {
            _webOverlayView.getTracker().trackStart(true);
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart() {
        // Requires in view and focused, with either no blockers or the overlay view itself as the
        // sole blocker, so the view's own blocker does not prevent a start.
        return _state == LifecycleState.IN_VIEW
                && _isFocused
                && (_visibilityBlockers.isEmpty()
                || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
    }

    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        // An immediate auto-start loads now; otherwise nothing is posted, and ready state FULL is
        // set, which dispatches the ready signal if the state changed.
        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        } else {
            setReadyState(ReadyState.FULL);
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation edge) {
        // Captured before super.onNear overwrites _state.
        LifecycleState oldState = _state;
        super.onNear(subPriority, edge);

        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

        // On the way out of view: hide the keyboard and drop focus.
        if (oldState.ordinal() > LifecycleState.NEAR.ordinal()) {
            // By enum order, a state above NEAR is only IN_VIEW, so this runs when leaving full
            // view.
            InputMethodManager imm = (InputMethodManager) _webOverlayView.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            // Uses the view's window token with flags 0 to dismiss any open keyboard.
            imm.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);

            _webOverlayView.clearFocus();
        }

        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        LifecycleState oldState = _state;
        super.onOutside();

        // On the way out of the window.
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        // Unloads only if the overlay was inside (FAR, NEAR or IN_VIEW); coming from EXIT_FAR or
        // OUTSIDE posts nothing.
        if (oldState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            unloadContent();
        }

        resetAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        // Unloads unconditionally, whatever the previous state.
        unloadContent();
        resetAutoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // For example, NEAR with auto-start on and delay 0 takes the reload branch, while the same
        // overlay with delay 500 is unloaded.
        if (_state.ordinal() <= LifecycleState.OUTSIDE.ordinal() || !_shouldAutoStart || _autoStartDelay != 0) {

            // An overlay that is on the outside or does not auto-start immediately should be unloaded.
            unloadContent();

        } else {

            // An overlay inside the window that auto-starts immediately should be reloaded.
            _webOverlayView.forceNextReload();
        }
    }

    /**
     * Posts a load of remote content.
     */
    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    /**
     * Posts an unload of remote content.
     */
    private void unloadContent() {
        postExclusively(_unloadRunnable);

    }

    private void postExclusively(Runnable runnable) {
        synchronized (_loadContentLock) {
            // Removing before posting, under the lock, means a load followed quickly by an unload
            // leaves only the unload queued.
            removeSupercededCallbacks();
            _webOverlayView.post(runnable);
        }
    }

    /**
     * Removes both runnables every time, whichever one is about to be posted.
     */
    private void removeSupercededCallbacks() {
        _webOverlayView.removeCallbacks(_unloadRunnable);
        _webOverlayView.removeCallbacks(_loadRunnable);
    }
}
