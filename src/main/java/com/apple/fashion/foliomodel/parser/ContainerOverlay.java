/*
 * Holds a bindable container overlay's settings, its child overlays for each orientation, and
 * named states and events. Lists and maps are final and start empty, so callers fill them in
 * place. The nested LayoutPolicy enum turns the layout string into a constant.
 */
package com.apple.fashion.foliomodel.parser;

import com.apple.fashion.foliomodel.BindableOverlay;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay {
    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
    public boolean showScrollIndicators = true;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    /**
     * Defaults to 500; the code gives no unit.
     */
    public int stateTransitionDuration = 500;

    /**
     * Portrait and landscape children are separate lists, so a child meant for both orientations
     * must be added to each.
     */
    public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
    public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();

    /**
     * LinkedHashMap keeps the order in which states were added, so iteration follows that order.
     */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
    /**
     * Starts null; nothing here checks that it names a key in overlayStates.
     */
    public String defaultState;

    public ContainerOverlay(String id) {
        super(id);
    }

    enum LayoutPolicy {
        NONE("none"),
        SNAP("snap");
        private String _name;
        LayoutPolicy(String name) {
            _name = name;
        }
        public String toString() {
            return _name;
        }
        /**
         * Exact, case-sensitive match on "none" or "snap"; null or any other text throws
         * IllegalArgumentException.
         */
        public static LayoutPolicy fromString(CharSequence name) {
            if (name != null) {
                for (LayoutPolicy policy : LayoutPolicy.values()) {
                    if (policy.toString().contentEquals(name)) {
                        return policy;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }
}
