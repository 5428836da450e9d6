/*
 * Names every overlay type, and fromString turns an overlay type string into its constant.
 */
package com.apple.fashion.foliomodel.parser;

public enum OverlayType {
    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    /**
     * This constant's key is the string "360" rather than a word.
     */
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    /**
     * This key contains a space, so the input text must match "scrollable frame" exactly.
     */
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");

    private String _name;
    OverlayType(String name) {
        _name = name;
    }
    public String toString() {
        return _name;
    }

    /**
     * Uses exact, case-sensitive equals, so "Video" does not match; null or unmatched names throw
     * IllegalArgumentException.
     */
    public static OverlayType fromString(String name) {
        if (name != null) {
            for (OverlayType t : values()) {
                if (name.equals(t.toString())) {
                    return t;
                }
            }
        }
        throw new IllegalArgumentException("Unknown overlay type");
    }
}
