/*
 * Frame-sequence overlay: ordered image lists for each orientation plus playback and interaction
 * settings.
 */
package com.apple.fashion.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay
{
    public boolean circularViewEnabled;
    public boolean swipeEnabled;
    public boolean tapEnabled;
    public float framesPerSecond;
    public boolean autoStart;
    public int autoStartDelay;
    public int loopCount;
    public boolean autoPlayStopAtLast;
    public boolean reverseImageOrder;
    public List<Asset> portraitAssets;
    public List<Asset> landscapeAssets;

    public ImageSequenceOverlay(String id)
    {
        super(id);

        // Defaults are swipe, tap and circular viewing on, 16 frames per second, no auto start and
        // no delay, loop count 0, and forward order. The asset lists stay null until assigned.
        circularViewEnabled = true;
        swipeEnabled = true;
        tapEnabled = true;
        framesPerSecond = 16.0f;
        autoStart = false;
        autoStartDelay = 0;
        loopCount = 0;
        autoPlayStopAtLast = false;
        reverseImageOrder = false;
    }
}
