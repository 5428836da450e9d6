/*
 * Holds a slideshow overlay's playback settings, its assets keyed by string id, and a layout for
 * each orientation. The defaults come from the field initializers, while the asset maps and
 * layouts stay null until set. Each Layout holds the display bounds and a list of Buttons. Each
 * Button holds the default, selected and target ids, a stop flag and hit bounds.
 */
package com.apple.fashion.foliomodel.parser;

import android.graphics.Rect;

import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay {
    public boolean crossFadeImages = true;
    public float crossFadeImageDelay = 0.5f;
    public boolean defaultSelected = true;
    public boolean autoStart = false;
    public float autoStartDelay = 0.0f;
    public int loopCount = -1;
    public boolean reverseImageOrder = false;
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    public boolean swipeStop = false;
    public float autoTransitionDuration = 2.0f;
    public boolean autoPlayStopAtLast = false;

    /**
     * LinkedHashMap keeps assets in insertion order, so the slide order is the order in which they
     * were added.
     */
    public LinkedHashMap<String, Asset> portraitAssets;
    public Layout portraitLayout;

    public LinkedHashMap<String, Asset> landscapeAssets;
    public Layout landscapeLayout;

    public SlideshowOverlay(String id) {
        super(id);
    }

    /**
     * Holds the display rectangle and buttons for one orientation; the buttons list may be null.
     */
    final static class Layout {
        public Rect displayBounds;
        public List<Button> buttons;
    }

    /**
     * Holds one slideshow button: the ids it shows normally and when selected, the id it targets,
     * whether it can stop playback, and its rectangle.
     */
    final static class Button {
         public String defaultId;
         public String selectedId;
         public String targetId;
         public boolean stopEnabled;
         public Rect bounds;
    }
}
