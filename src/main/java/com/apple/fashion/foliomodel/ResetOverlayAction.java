/*
 * Reset action with no fields beyond the inherited target and loop count.
 */
package com.apple.fashion.foliomodel;

public final class ResetOverlayAction extends OverlayAction
{
}
