/*
 * Holds the parsed settings for a video overlay: its source URI plus playback flags and a start
 * delay, with field initializers supplying the defaults.
 */
package com.apple.fashion.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
    public Uri uri;
    public boolean playInContext = true;
    public boolean showControlsByDefault = false;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean hideWhenFinishedPlaying = true;
    public boolean allowPause = true;

    public VideoOverlay(String id) {
        super(id);
    }
}
