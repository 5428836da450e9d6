/*
 * Describes the nine positions around the in-view one, each with a lifecycle state, a signed
 * distance, a sub-priority and an enabled flag. Distances are positive to the right and down and
 * negative to the left and up, with 1 for near and 2 for far. Sub-priority orders right, down,
 * left and up as 0 to 3. Because enum constants are single shared instances, setLifecycleState
 * changes the state every user sees until reset restores the declared value.
 */
package com.apple.fashion.folioview.controller;

import com.apple.fashion.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation
{
    IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),
    NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(LifecycleState.NEAR, -1, 3, true),
    FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(LifecycleState.FAR, -2, 2, true),
    FAR_UP(LifecycleState.FAR, -2, 3, true);

    /**
     * The only field that is not final, so a lifecycle state set here is shared process-wide by
     * every holder of this constant.
     */
    private LifecycleState _state;
    private final LifecycleState _initialState;
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;
    private final boolean _enabled;

    WindowLocation(LifecycleState lifecycle, int distanceFromCenter, int subpriorityWithinWindow, boolean enabled)
    {
        _initialState = lifecycle;
        _state = lifecycle;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subpriorityWithinWindow;
        _enabled = enabled;
    }

    public LifecycleState getLifecycleState()
    {
        return _state;
    }

    public void setLifecycleState(LifecycleState lifecycleState)
    {
        _state = lifecycleState;
    }

    /**
     * Returns the signed distance; for example FAR_LEFT gives -2 and NEAR_DOWN gives 1.
     */
    public int getDistanceFromInView()
    {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow()
    {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void reset()
    {
        _state = _initialState;
    }
}
