/*
 * Keeps the play state and volume for a playable content item without doing any playback itself.
 * play, pause and reset change state only from allowed states, and each notifies the single
 * listener with the playable and the new state when it succeeds. Every boolean method returns true
 * only when it actually changed something.
 */
package com.apple.fashion.content.delegates;

import com.apple.fashion.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {

    private OnPlayStateChangedListener _listener;

    /**
     * New delegates start in RESET.
     */
    private PlayState _state = PlayState.RESET;

    /**
     * Kept within 0 to 1 by changeVolume.
     */
    private float _volume = 1.0f;

    private final IPlayableContent _playable;


    public ContentPlayDelegate (final IPlayableContent playable) {
        _playable = playable;
    }


    @Override
    public boolean play () {
        boolean ret = false;

        // Plays from RESET or PAUSED; a second play while PLAYING returns false and notifies no
        // one.
        if (_state != PlayState.PLAYING) {
            _state = PlayState.PLAYING;
            if (_listener != null) {
                _listener.onPlayStateChange (_playable, PlayState.PLAYING);
            }

            ret = true;

        }

        return ret;
    }


    @Override
    public boolean pause () {
        boolean ret = false;

        // Pauses only from PLAYING; calling it while PAUSED or RESET returns false.
        if (_state == PlayState.PLAYING) {

            _state = PlayState.PAUSED;

            if (_listener != null) {
                _listener.onPlayStateChange (_playable, PlayState.PAUSED);
            }

            ret = true;
        }

        return ret;
    }


    @Override
    public void release () {
        if (_state == PlayState.PLAYING) {

        }
    }


    @Override
    public boolean reset () {
        boolean ret = false;

        // Resets from PLAYING or PAUSED.
        if (_state != PlayState.RESET) {

            _state = PlayState.RESET;

            if (_listener != null) {
                _listener.onPlayStateChange (_playable, PlayState.RESET);
            }

            ret = true;
        }

        return ret;
    }


    @Override
    public PlayState getPlayState () {
        return _state;
    }


    @Override
    public void setOnPlayStateChangedListener (final OnPlayStateChangedListener listener) {
        // Holds a single listener: a new one replaces the old, and null turns notifications off.
        _listener = listener;
    }


    @Override
    public boolean changeVolume (final float volume) {
        // Validate our passed in volume
        if (volume < 0 || volume > 1) {
            // For example, 1.5 or -0.1 throws, while 0 and 1 are accepted.
            throw new IllegalArgumentException ("Volume must fall within the range of 0 and 1 inclusive.");
        }

        boolean ret = false;

        // A volume change returns true but does not notify the listener.
        if (_volume != volume) {
            _volume = volume;
            ret     = true;
        }

        return ret;
    }


    @Override
    public float getVolume () {
        return _volume;
    }

}
