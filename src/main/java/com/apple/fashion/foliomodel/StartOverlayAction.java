/*
 * Start action whose stopAtEnd flag defaults to false.
 */
package com.apple.fashion.foliomodel;

public final class StartOverlayAction extends OverlayAction
{
    public boolean stopAtEnd;

    public StartOverlayAction()
    {
        stopAtEnd = false;
    }
}
