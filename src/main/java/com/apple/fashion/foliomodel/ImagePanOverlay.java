/*
 * Pannable image overlay with an asset and an initial viewport for each orientation.
 */
package com.apple.fashion.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay
{
    public PointF anchorPoint;
    public Asset portraitAsset;
    public Asset landscapeAsset;
    public Rect portraitInitialViewport;
    public Rect landscapeInitialViewport;

    public ImagePanOverlay(String id)
    {
        super(id);

        // The anchor defaults to (0.5, 0.5); the assets and viewports stay null until set.
        anchorPoint = new PointF(0.5f, 0.5f);
    }
}
