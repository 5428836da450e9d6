/*
 * Action carrying slideshow timing and direction settings for its target.
 */
package com.apple.fashion.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction
{
    public boolean stopAtEnd;
    public int delayInMs;
    public boolean reverseDirection;
    public boolean toggle;
    public int stateTransitionDurationInMs;

    public PlaySlideshowOverlayAction()
    {
        // Defaults are a 2000 ms delay, zero transition time, forward direction, and no stop at
        // end or toggle.
        stopAtEnd = false;
        delayInMs = 2000;
        reverseDirection = false;
        toggle = false;
        stateTransitionDurationInMs = 0;
    }
}
