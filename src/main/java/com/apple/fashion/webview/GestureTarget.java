package com.apple.fashion.webview;

/**
 * All the possible targets for gestures in FolioView.
 */
public enum GestureTarget {
    /**
     * Gesture occurs in the overlay WebView
     */
    WEBVIEW,

    /**
     * Gesture occurs in CentralView
     */
    CENTRAL,

    /**
     * Gesture could not be located
     */
    UNKNOWN
}
