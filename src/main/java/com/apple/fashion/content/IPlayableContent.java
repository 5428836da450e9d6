package com.apple.fashion.content;

import com.apple.fashion.content.delegates.IPlayable;

/**
 * Implemented by {@link IContent} implementations that have
 * functionality that is playable or playback (e.g. video, audio).
 *
 */

public interface IPlayableContent {
    /**
     * Delegate that controls playback of this content.
     */
    public IPlayable getPlayDelegate();
}
