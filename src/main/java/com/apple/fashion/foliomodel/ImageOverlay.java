/*
 * Single-image overlay with portrait and landscape assets, optional PDF thumbnails, and layout
 * settings for scaling and justification.
 */
package com.apple.fashion.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay
{
    public int backgroundColor;
    public ScalingBehavior scalingBehavior;
    public VerticalJustification verticalJustification;
    public HorizontalJustification horizontalJustification;
    public Asset portraitAsset;
    public Asset landscapeAsset;
    public Asset portraitPdfThumbnail;
    public Asset landscapePdfThumbnail;
    public int pdfBackgroundColor;

    public ImageOverlay(String id)
    {
        super(id);

        // Defaults are a transparent background, no scaling, centring on both axes, and a white
        // backdrop for PDF content; all assets stay null until set.
        backgroundColor = Color.TRANSPARENT;
        scalingBehavior = ScalingBehavior.NONE;
        verticalJustification = VerticalJustification.CENTER;
        horizontalJustification = HorizontalJustification.CENTER;
        pdfBackgroundColor = Color.WHITE;
    }
}
