/*
 * Action that steps its target's state in one direction; stopAtEnd starts false and must be set
 * separately.
 */
package com.apple.fashion.foliomodel;

public final class NextStateOverlayAction extends OverlayAction
{
    public boolean isForwardDirection;
    public boolean stopAtEnd;

    public NextStateOverlayAction(boolean isForwardDirection)
    {
        this.isForwardDirection = isForwardDirection;

        stopAtEnd = false;
    }
}
