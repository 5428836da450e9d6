/*
 * Tracks where one piece of content sits relative to the visible window, whether it is focused,
 * how ready it is to display, and what is keeping it hidden. The lifecycle callbacks set the state
 * and location, and rebuild the load priority from the content type, the state and a sub-priority.
 * setReadyState dispatches the ready-to-display signal whenever the ready state changes. A handler
 * set mirrors that signal so each handler is registered once. Visibility blockers form a set:
 * adding the first blocker hides the view, and removing the last one shows it again, each time
 * announcing the View constant.
 */
package com.apple.fashion.content.delegates;

import android.view.View;

import com.apple.fashion.content.IContent;
import com.apple.fashion.content.LoadPriority;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("UnusedDeclaration")
public class ContentLifecycleDelegate implements IContentLifecycle {

    // General tracking
    protected LoadPriority              _loadPriority;
    /**
     * Starts as OUTSIDE, so a delegate that has not been told its position reads as outside the
     * window.
     */
    protected LifecycleState            _state = LifecycleState.OUTSIDE;
    /**
     * Null while outside or after exit; FAR and NEAR store the edge they were given, and IN_VIEW
     * stores its own location.
     */
    protected WindowLocation            _location = null;
    protected boolean                   _isFocused = false;

    // Ready tracking
    protected final Set<Object>         _visibilityBlockers = new HashSet<> ();
    /**
     * Guarded by _readyStateLock, not by the instance monitor that the synchronized getters use.
     */
    protected ReadyState                _readyState = ReadyState.NONE;
    private final Object                _readyStateLock = new Object ();
    protected final IContent            _content;
    protected final LoadPriority.ContentType _contentType;

    // Signals
    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers added to the signal, so a duplicate add or an unknown remove never
     * reaches the signal.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;


    public ContentLifecycleDelegate(final IContent content, final LoadPriority.ContentType contentType, final SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;

        // Create signals.
        _readyToDisplaySignal        = signalFactory.createSignal ();
        _readyToDisplayHandlers      = new HashSet<> ();

        _changingVisibilitySignal    = signalFactory.createSignal ();
    }


    /* IContentLifecycle Impl */


    @Override
    public void onOutside () {
        // The load priority is kept here; only onExitFar clears it.
        _state    = LifecycleState.OUTSIDE;
        _location = null;
    }


    @Override
    public void onFar (final int subPriority, final WindowLocation edge) {
        _state    = LifecycleState.FAR;
        _location = edge;
        // It becomes the sub-priority of the load priority.
        updateLoadPriority (subPriority);
    }


    @Override
    public void onNear (final int subPriority, final WindowLocation edge) {
        _state    = LifecycleState.NEAR;
        _location = edge;
        updateLoadPriority (subPriority);
    }


    @Override
    public void onInView () {
        _state    = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        // In view always uses sub-priority 0.
        updateLoadPriority (0);
    }


    @Override
    public void onExitFar () {
        _state    = LifecycleState.EXIT_FAR;
        _location = null;
        // Cleared so that the next onFar, onNear or onInView builds a fresh priority through the
        // null check in updateLoadPriority.
        _loadPriority = null;

        // Clear signals just in case.
        _readyToDisplaySignal.removeAll ();
        // Clearing both the signal and the set keeps them consistent, so a handler can be added
        // again later.
        _readyToDisplayHandlers.clear ();
    }


    @Override
    public void onFocus () {
        _isFocused = true;
    }


    @Override
    public void onUnfocus () {
        _isFocused = false;
    }


    @Override
    public synchronized LifecycleState getLifecycleState () {
        return _state;
    }


    public synchronized WindowLocation getWindowLocation () {
        return _location;
    }


    @Override
    public synchronized boolean isFocused () {
        return _isFocused;
    }


    @Override
    public void setReadyState (final ReadyState readyState) {
        synchronized (_readyStateLock) {
            // Setting the same state again dispatches nothing: NONE to FULL dispatches once, and a
            // second FULL is ignored; handlers run while the lock is held.
            if (_readyState != readyState) {
                _readyState = readyState;
                _readyToDisplaySignal.dispatch (_content);
            }
        }
    }


    public synchronized LoadPriority getLoadPriority () {
        return _loadPriority;
    }


    /* Implementation */


    @Override
    public void addReadyToDisplayHandler (final Signal.Handler<IContent> handler) {
        // Set.add returns false for a handler that is already present, which keeps it from being
        // registered twice.
        if (_readyToDisplayHandlers.add (handler)) {
            _readyToDisplaySignal.add (handler);
        }
    }


    @Override
    public void removeReadyToDisplayHandler (final Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove (handler)) {
            _readyToDisplaySignal.remove (handler);
        }
    }


    @Override
    public ReadyState getReadyState () {
        synchronized (_readyStateLock) {
            return _readyState;
        }
    }


    @Override
    public boolean addVisibilityBlocker (final Object blocker) {
        boolean ret = true;

        // If this is a new blocker and the only one, hide the content.
        if (_visibilityBlockers.add (blocker) && _visibilityBlockers.size () == 1) {
            // Only the change from zero blockers to one hides the view. With blockers A and B: add
            // A returns true and hides, add B returns false, remove A returns false, remove B
            // returns true and shows.
            setContentVisibility (blocker, View.INVISIBLE);
        } else {

            // Already present, or other blockers already hide the content.
            ret = false;
        }

        return ret;
    }


    @Override
    public boolean removeVisibilityBlocker (final Object blocker) {
        boolean ret = false;

        // If this blocker existed and none remain, reveal the content.
        if (_visibilityBlockers.remove (blocker) && _visibilityBlockers.isEmpty ()) {
            // Reached only when the removed blocker was present and was the last one.
            setContentVisibility (blocker, View.VISIBLE);
            ret = true;
        }

        return ret;
    }


    /**
     * Changes the content view's visibility first, then announces the new value to visibility
     * listeners; subclasses may override this.
     */
    protected void setContentVisibility (final Object blocker, final int visibility) {
        _content.getView ().setVisibility (visibility);
        // Listeners receive View.VISIBLE or View.INVISIBLE.
        _changingVisibilitySignal.dispatch (visibility);
    }


    @Override
    public Signal<Integer> getChangingVisibilitySignal () {
        return _changingVisibilitySignal;
    }


    // Replaces the load priority object only when something changed.
    protected void updateLoadPriority (final int subPriority) {
        // Keeps the existing object when nothing differs: NEAR with sub-priority 2 followed by
        // NEAR with 2 reuses it, while FAR with 2 creates a new one.
        if (_loadPriority == null ||
            _loadPriority.getContentType ()    != _contentType ||
            _loadPriority.getLifecycleState () != _state       ||
            _loadPriority.getSubPriority ()    != subPriority) {

            _loadPriority = new LoadPriority (_contentType, _state, subPriority);
        }
    }
}
