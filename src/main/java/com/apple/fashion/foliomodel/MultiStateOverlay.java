/*
 * Bindable overlay made of named states, each holding its own portrait and landscape child
 * overlays. States sit in a map keyed by id in insertion order, and each State keeps a reference
 * back to its parent. defaultState is a separate reference from that map.
 */
package com.apple.fashion.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay
{
    public enum SwipeBehavior
    {
        NONE, VERTICAL, VERTICAL_REVERSE, HORIZONTAL, HORIZONTAL_REVERSE,
    }

    /**
     * A State's references are final, but its child lists are mutable and start empty. toString
     * returns the id, so a state prints as its map key.
     */
    public static class State
    {
        public final String id;
        public final MultiStateOverlay parent;
        public final List<Overlay> portraitChildren;
        public final List<Overlay> landscapeChildren;

        public State(String id, MultiStateOverlay parent)
        {
            this.id = id;
            this.parent = parent;
            this.portraitChildren = new ArrayList<Overlay>();
            this.landscapeChildren = new ArrayList<Overlay>();
        }

        @Override
        public String toString()
        {
            return id;
        }
    }

    public SwipeBehavior swipeBehavior;
    public boolean hiddenUntilTriggered;
    public boolean circularViewEnabled;
    public State defaultState;
    public int stateTransitionDuration;
    public final Map<String, State> states;

    public MultiStateOverlay(String id)
    {
        super(id);

        // Defaults are no swipe, visible, not circular and a transition duration of 500.
        // defaultState stays null until set, and the map starts empty.
        swipeBehavior = SwipeBehavior.NONE;
        hiddenUntilTriggered = false;
        circularViewEnabled = false;
        stateTransitionDuration = 500;

        states = new LinkedHashMap<String, State>();
    }
}
