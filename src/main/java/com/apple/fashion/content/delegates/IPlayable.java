/*
 * Contract for starting, pausing and resetting playable content and for setting its volume. State
 * changes are reported to one listener along with the content.
 */
package com.apple.fashion.content.delegates;

import com.apple.fashion.content.IPlayableContent;

public interface IPlayable {

    /**
     * The three states that play, pause and reset move between.
     */
    static enum PlayState {
        RESET,
        PLAYING,
        PAUSED
    }

    /**
     * Receives the content whose state changed and its new state.
     */
    static interface OnPlayStateChangedListener {
        void onPlayStateChange (final IPlayableContent content, final PlayState state);
    }

    boolean play ();

    boolean pause ();

    void release ();

    boolean reset ();

    PlayState getPlayState ();

    void setOnPlayStateChangedListener (final OnPlayStateChangedListener listener);

    boolean changeVolume (final float volume);

    float getVolume ();

}
