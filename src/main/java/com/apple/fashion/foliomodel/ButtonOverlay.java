/*
 * Bindable button overlay with per-orientation images for its visual states and a transition
 * duration.
 */
package com.apple.fashion.foliomodel;

public class ButtonOverlay extends BindableOverlay
{
    public int stateTransitionDuration;
    public Asset portraitNormalAsset;
    public Asset landscapeNormalAsset;
    public Asset portraitDownAsset;
    public Asset landscapeDownAsset;
    public Asset landscapeSelectedAsset;
    public Asset portraitDisabledAsset;
    public Asset landscapeDisabledAsset;

    public ButtonOverlay(String id)
    {
        super(id);

        // Defaults to 500, the same starting value MultiStateOverlay uses; the unit is not stated
        // here.
        stateTransitionDuration = 500;
    }
}
