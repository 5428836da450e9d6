/*
 * Describes an audio overlay: the sound Uri, start and background playback settings, and separate
 * play and pause image lists for each orientation.
 */
package com.apple.fashion.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay
{
    public Uri uri;
    public boolean autoStart;
    public int autoStartDelay;
    public boolean continuePlayingInBackground;
    /**
     * These four asset lists are not created here and stay null until assigned.
     */
    public List<Asset> portraitPlayAssets;
    public List<Asset> landscapePlayAssets;
    public List<Asset> portraitPauseAssets;
    public List<Asset> landscapePauseAssets;

    public AudioOverlay(String id)
    {
        super(id);

        autoStart = false;
        autoStartDelay = 0;
        continuePlayingInBackground = false;
    }
}
