package com.apple.fashion.content.delegates;

import com.apple.fashion.content.IContent;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.signal.Signal;

/**
 * Interface for {@link IContent} classes to transition through different
 * {@link WindowLocation} states as well as when they're ready to be displayed.
 */
public interface IContentLifecycle {

    /**
     * Subclasses compare ordinals, so this order matters: EXIT_FAR < OUTSIDE < FAR < NEAR <
     * IN_VIEW, with IN_VIEW nearest the window.
     */
    static enum LifecycleState {
        EXIT_FAR,
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW,
    }

    /**
     * In ContentLifecycleDelegate, any change to a different value fires the ready-to-display
     * signal.
     */
    static enum ReadyState {
        NONE,
        PARTIAL,
        FULL
    }

    // Lifecycle
    void onOutside ();

    void onFar (final int subPriority, final WindowLocation edge);

    void onNear (final int subPriority, final WindowLocation edge);

    void onInView ();

    void onExitFar ();

    void onFocus ();

    void onUnfocus ();

    LifecycleState getLifecycleState ();

    boolean isFocused ();

    // Ready state
    void setReadyState (final ReadyState readyState);

    void addReadyToDisplayHandler (final Signal.Handler<IContent> handler);

    void removeReadyToDisplayHandler (final Signal.Handler<IContent> handler);

    ReadyState getReadyState ();

    /**
     * Both return true only when the call changed the content's visibility.
     */
    boolean addVisibilityBlocker (final Object blocker);

    boolean removeVisibilityBlocker (final Object blocker);

    /**
     * Produces an Integer based off {@link View#setVisibility(int)}'s
     * Integer value.
     *
     * @return Signal
     */
    Signal<Integer> getChangingVisibilitySignal ();
}
