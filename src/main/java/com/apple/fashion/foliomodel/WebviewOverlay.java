/*
 * Holds the parsed settings for a web view overlay: the content URI plus display and start flags,
 * each defaulting through its field initializer.
 */
package com.apple.fashion.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
    public Uri uri;
    public boolean hasSoftBottom = false;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean useTransparentBackground = false;
    public boolean userInteractionEnabled = true;
    public boolean scaleContentToFit = false;
    public boolean isTrustedContent = false;

    public WebviewOverlay(String id) {
        super(id);
    }
}
