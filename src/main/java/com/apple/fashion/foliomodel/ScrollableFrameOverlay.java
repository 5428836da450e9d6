/*
 * Bindable scrolling frame that holds child overlays for each orientation, scroll settings and
 * optional scrollable bounds.
 */
package com.apple.fashion.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay
{
    public boolean showScrollIndicators;
    public boolean allowVerticalScroll;
    public boolean allowHorizontalScroll;
    public Rect portraitScrollableBounds;
    public Rect landscapeScrollableBounds;

    /**
     * Three-level overlay arrays for each orientation; they start null, and nothing in this class
     * fills them.
     */
    public Overlay[][][] portraitOverlayChunkGrid;
    public Overlay[][][] landscapeOverlayChunkGrid;

    final public List<Overlay> portraitChildren = new ArrayList<Overlay>();
    final public List<Overlay> landscapeChildren = new ArrayList<Overlay>();

    public ScrollableFrameOverlay(String id)
    {
        super(id);

        // Scroll indicators default to on and both scroll directions to off. Scrollable bounds
        // stay null until set, and the child lists are final and start empty.
        showScrollIndicators = true;
        allowVerticalScroll = false;
        allowHorizontalScroll = false;
        portraitScrollableBounds = null;
        landscapeScrollableBounds = null;
    }
}
