/*
 * Base for content assets: a Uri, checked non-null only when assertions are enabled, plus a
 * Dimension size.
 */
package com.apple.fashion.foliomodel;

import android.net.Uri;

public abstract class Asset
{
    public Uri uri;
    public Dimension size;

    public Asset(Uri uri, Dimension size)
    {
        assert(uri != null);

        this.uri = uri;
        this.size = size;
    }
}
