package com.apple.fashion.content;

import android.graphics.Rect;

/**
 * Implemented by {@link IContent} implementations that wish to support
 * the ability to scale their visible area.
 *
 */
public interface IScalableContent {
    /**
     * Sets the scaling factor and viewport rect, forcing a layout, if appropriate.
     *
     * This method is meant to be called by the layout engine when the
     * containing view scales.
     *
     * @param initialScale           The start scaling factor.
     * @param scaledFactor           The scaling factor (1.0 means no scaling; 0.5 means scaled to half-size).
     * @param parentViewportRect     The parent views viewport.
     * @param forceUpdate            If true, forces the update in all cases.
     */
    public void setScalingFactor(float initialScale, float scaledFactor, Rect parentViewportRect, boolean forceUpdate);

    /**
     * This method is meant to be called by the layout engine to
     * cache the rect of the view port in scaled mode
     * independently of scaling factor.
     *
     * @param parentViewportRect     The parent views viewport in scaled mode.
     * @param forceUpdate            If true, forces the update in all cases.
     */
    public void setViewportWhenScaled(Rect parentViewportRect, boolean forceUpdate);
}
