/*
 * Maps the lowercase strings "top", "bottom" and "center" to vertical justification constants,
 * with toString giving each constant's string and fromString doing the reverse lookup.
 */
package com.apple.fashion.foliomodel;

public enum VerticalJustification {
    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");
    private String _name;

    VerticalJustification(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }
    /**
     * Matches the whole text exactly, with case, against any CharSequence; null or an unmatched
     * value throws IllegalArgumentException instead of returning null.
     */
    public static VerticalJustification fromString(CharSequence name) {
        if (name != null) {
            for (VerticalJustification justification : VerticalJustification.values()) {
                if(justification.toString().contentEquals(name)) {
                    return justification;
                }
            }
        }
        throw new IllegalArgumentException("Unknown justification value");
    }
}
