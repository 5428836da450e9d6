package com.apple.fashion.pdf;

import android.graphics.Rect;

import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.HorizontalJustification;
import com.apple.fashion.foliomodel.ScalingBehavior;
import com.apple.fashion.foliomodel.VerticalJustification;

/**
 * pageNum -1 means unset. MuPdfDocument draws srcRect out of a page sized declaredSize times
 * zoomLevel; for example, 400x600 at zoom 2 gives 800x1200.
 */
public class PdfPageBitmapRequest {
    public String filePath = null;
    public int pageNum = -1;
    public double zoomLevel = 1.0;
    public double anchorZoomLevel = 1.0;
    public Rect srcRect = null; // The src rect in zoom level
    public Dimension declaredSize = null; // The page's declared size at zoom 1; the full page is this times zoomLevel
    public Dimension windowSize = null;
    public Rect viewportRect = null; // The window viewport rect
    public boolean isOverlay = false; // This request is for effect layer rendering
    public ScalingBehavior scalingBehavior = null;
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
