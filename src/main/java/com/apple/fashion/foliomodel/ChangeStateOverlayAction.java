/*
 * Action that switches its inherited target to the state whose id is held in state.
 */
package com.apple.fashion.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction
{
    public String state;
}
