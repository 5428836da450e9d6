/*
 * Pause action with no fields beyond its inherited target and loop count.
 */
package com.apple.fashion.foliomodel;

public final class PauseOverlayAction extends OverlayAction
{
}
