/*
 * Distribution states, each tied to a lowercase text name that toString returns and fromString
 * parses back.
 */
package com.apple.fashion.model;

public enum DistributionState {
    DISABLED("disabled"),
    TEST("test"),
    PRODUCTION("production");

    private String _name;

    DistributionState(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }

    /**
     * Matches case-insensitively, so "TEST" gives TEST; null or any unknown name throws
     * IllegalArgumentException.
     */
    public static DistributionState fromString(String name) {
        if (name != null) {
            for (DistributionState state : DistributionState.values()) {
                if (name.equalsIgnoreCase(state.toString())) {
                    return state;
                }
            }
        }

        throw new IllegalArgumentException("Unknown state");
    }
}
