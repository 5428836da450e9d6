/*
 * Action that opens a Uri, with flags for asking confirmation and for opening inside the app.
 */
package com.apple.fashion.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction
{
    public Uri uri;
    public boolean requestConfirmation;
    public boolean openInApp;

    public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp)
    {
        // These defaults are overwritten at once by the arguments, so the final values are always
        // the ones passed in.
        this.uri = null;
        this.requestConfirmation = false;
        this.openInApp = false;

        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }
}
