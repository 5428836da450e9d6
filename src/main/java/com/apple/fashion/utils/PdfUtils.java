package com.apple.fashion.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.HorizontalJustification;
import com.apple.fashion.foliomodel.PdfAsset;
import com.apple.fashion.foliomodel.ScalingBehavior;
import com.apple.fashion.foliomodel.VerticalJustification;
import com.apple.fashion.image.BitmapFactory;

public class PdfUtils {
    public static boolean engraveRenderedDuration = false;
    public static boolean enableMuPDF = true;

    /**
     * Calculates the size of the asset scaled by the given factor.
     *
     * @param size The size of the asset.
     * @param factor The magnification factor.
     * @return The size scaled by factor.
     */
    public static Dimension calScaledSize(Dimension size, double factor) {
        // Rounds to the nearest pixel, e.g. 101 x 1.5 = 151.5 becomes 152.
        int width = (int)Math.round(size.width * factor);
        int height = (int)Math.round(size.height * factor);

        return new Dimension(width, height);
    }

    /**
     * Calculates the overlay rect taking into account the aspect ratio, justification etc.
     * of the overlay since it gets clipped by the viewport.
     *
     * @param windowSize The dimension of the viewport on window.
     * @param cropBoxSize The dimension of the crop box.
     * @param scalingBehavior The scaling behavior for the overlay.
     * @param scaleFactor The scale factor used for the overlay.
     * @param vJustification The vertical justification of the overlay when not isomorphic.
     * @param hJustification The horizontal justification of the overlay when not isomorphic.
     * @return The calculated rect.
     */
    public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize,
                                            ScalingBehavior scalingBehavior, double scaleFactor,
                                            VerticalJustification vJustification, HorizontalJustification hJustification) {

        // Stays null when either size is null or empty, so callers must handle a null result.
        Rect rect = null;
        if (windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        }
        else if (cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
        }
        else {
            // Factors that would stretch the crop box to fill the window, e.g. a 1024x768 window
            // over a 512x512 crop box gives 2.0 and 1.5.
            double widthScalingFactor = (double) windowSize.width / cropBoxSize.width;
            double heightScalingFactor = (double) windowSize.height / cropBoxSize.height;

            double subsequentWidthScalingFactor = scaleFactor;
            double subsequentHeightScalingFactor = scaleFactor;

            // Isomorphic keeps the aspect ratio by taking the smaller factor (1.5 above, giving
            // 768x768). Anisomorphic stretches each axis to the window. Any other behavior keeps
            // the caller's scaleFactor on both axes.
            if (ScalingBehavior.ISOMORPHIC == scalingBehavior) {
                scaleFactor = Math.min(widthScalingFactor, heightScalingFactor);
                subsequentWidthScalingFactor = scaleFactor;
                subsequentHeightScalingFactor = scaleFactor;
            } else if (ScalingBehavior.ANISOMORPHIC == scalingBehavior) {
                subsequentWidthScalingFactor = widthScalingFactor;
                subsequentHeightScalingFactor = heightScalingFactor;
            }

            int leftOffset, topOffset;
            // Clamped to the window, so the rect never extends past it and the offsets below are
            // never negative.
            int scaledWidth = (int) Math.min(Math.round(cropBoxSize.width * subsequentWidthScalingFactor), windowSize.width);
            int scaledHeight = (int) Math.min(Math.round(cropBoxSize.height * subsequentHeightScalingFactor), windowSize.height);

            if (VerticalJustification.TOP == vJustification ) {
                topOffset = 0;
            } else if (VerticalJustification.BOTTOM == vJustification) {
                topOffset = windowSize.height - scaledHeight;
            } else {
                // Centered for any justification other than TOP or BOTTOM, including null. An odd
                // remainder is dropped, e.g. (1024 - 768) / 2 = 128.
                topOffset = (windowSize.height - scaledHeight) / 2 ;
            }

            if (HorizontalJustification.LEFT == hJustification) {
                leftOffset = 0;
            } else if (HorizontalJustification.RIGHT == hJustification) {
                leftOffset = windowSize.width - scaledWidth;
            } else {
                leftOffset = (windowSize.width - scaledWidth) / 2;
            }
            // Window coordinates given as left, top, right, bottom.
            rect = new Rect(leftOffset, topOffset, leftOffset + scaledWidth, topOffset + scaledHeight);
        }
        return rect;
    }

    /**
     * Calculates the overlay source rect clipped into the current viewport.
     *
     * @param windowSize The dimension of the viewport on window.
     * @param cropBoxSize The dimension of the crop box.
     * @param currentViewPort The viewport of the overlay.
     * @param scalingBehavior The scaling behavior for the overlay.
     * @param scaleFactor The scale factor used for the overlay.
     * @param vJustification The vertical justification of the overlay when not isomorphic.
     * @param hJustification The horizontal justification of the overlay when not isomorphic.
     * @return The calculated rect.
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize,
                                                                Dimension cropBoxSize,
                                                                Rect currentViewPort,
                                                                ScalingBehavior scalingBehavior,
                                                                double scaleFactor,
                                                                VerticalJustification vJustification,
                                                                HorizontalJustification hJustification) {

        // Full crop box size at scaleFactor, before any clipping.
        int width = (int)Math.round(cropBoxSize.width * scaleFactor);
        int height =  (int)Math.round(cropBoxSize.height * scaleFactor);

        Rect sourceRect = new Rect(0, 0, width, height);

        // Moves the rect to where the overlay sits in the window, so it shares coordinates with
        // the viewport.
        Point offset = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior,
                scaleFactor, vJustification, hJustification);
        if (offset != null) {
            sourceRect.offset(offset.x, offset.y);
        }

        // A null or empty viewport leaves the rect unclipped. If the two do not overlap,
        // Rect.intersect leaves the rect unchanged.
        if (currentViewPort != null && !currentViewPort.isEmpty()) {
            sourceRect.intersect(currentViewPort);
        }

        if (offset != null) {
            // Shifts back to overlay-local coordinates. A coordinate smaller than the offset is
            // kept as it is.
            int left = sourceRect.left >= offset.x ? sourceRect.left - offset.x : sourceRect.left;
            int top = sourceRect.top >= offset.y ? sourceRect.top - offset.y : sourceRect.top;
            // Width and height are read before set changes the rect, so the clipped size is
            // preserved.
            sourceRect.set(left, top, left + sourceRect.width(), top + sourceRect.height());
        }
        return sourceRect;
    }

    /**
     * Calculates the overlay offset taking into account the aspect ratio, justification etc.
     * of the overlay since it gets clipped by the viewport.
     *
     * @param windowSize The dimension of the viewport on window.
     * @param cropBoxSize The dimension of the crop box.
     * @param scalingBehavior The scaling behavior for the overlay.
     * @param scaleFactor The scale factor used for the overlay.
     * @param vJustification The vertical justification of the overlay when not isomorphic.
     * @param hJustification The horizontal justification of the overlay when not isomorphic.
     * @return The calculated offset.
     */
    private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize,
                                          ScalingBehavior scalingBehavior, double scaleFactor,
                                          VerticalJustification vJustification, HorizontalJustification hJustification) {
        // The offset is the top-left corner of the overlay rect.
        Rect rect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, scaleFactor, vJustification, hJustification);
        return rect == null ? null : new Point(rect.left, rect.top);
    }

    /**
     * The factor that scales the asset size down to the maximum bitmap size.
     *
     * @param pdfAsset The asset to be rendered and used for the size.
     * @return The maximum constrained factor, or 1 if the asset or its size is missing.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset pdfAsset) {
        // Stays 1, meaning no scaling, when the asset is null or its size is empty.
        float scale = 1;
        if (pdfAsset != null && !pdfAsset.size.isNull()) {
            int biggerDimension = Math.max(pdfAsset.size.width, pdfAsset.size.height);
            // Fits the longer side to MAX_BITMAP_SIZE, e.g. a 4000x2000 asset gets MAX_BITMAP_SIZE
            // / 4000. Assets smaller than the limit get a factor above 1.
            scale = ((float)BitmapFactory.MAX_BITMAP_SIZE) / biggerDimension;
        }
        return scale;
    }
}
