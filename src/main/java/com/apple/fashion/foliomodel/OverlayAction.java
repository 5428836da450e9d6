/*
 * Base for single actions, adding the target each action applies to.
 */
package com.apple.fashion.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction
{
    public String target;

    public OverlayAction()
    {
    }
}
