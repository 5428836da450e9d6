/*
 * Link overlay holding the target Uri and its description, confirmation and in-app flags that both
 * start false, and optional up and down state image Uris.
 */
package com.apple.fashion.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay
{
    public boolean requestNavigationConfirmation;
    public boolean openInApplication;
    public Uri uri;
    public String uriDescription;
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;

    public HyperlinkOverlay(String id)
    {
        super(id);

        requestNavigationConfirmation = false;
        openInApplication = false;
    }
}
