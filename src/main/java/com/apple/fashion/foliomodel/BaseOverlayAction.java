/*
 * Root of every overlay action and action group, holding a loop count that defaults to 1.
 */
package com.apple.fashion.foliomodel;

public abstract class BaseOverlayAction
{
    public int loopCount;

    public BaseOverlayAction()
    {
        loopCount = 1;
    }
}
