/*
 * Action holding a time in milliseconds, zero by default.
 */
package com.apple.fashion.foliomodel;

public final class SleepOverlayAction extends OverlayAction
{
    public int timeInMs;

    public SleepOverlayAction()
    {
        timeInMs = 0;
    }
}
