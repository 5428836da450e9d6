/*
 * Destination values for URL events, whose toString gives the reported text, such as
 * "InAppViewer".
 */
package com.apple.fashion.analytics;

public enum UrlDestination {
    IN_APP_VIEWER("InAppViewer"),
    IN_DEVICE_BROWSER("InDeviceBrowser"),
    IN_WEB_VIEWER("InWebViewer");

    private String _destination;

    UrlDestination(String destination) {
        _destination = destination;
    }

    @Override
    public String toString() {
        return _destination;
    }
}
