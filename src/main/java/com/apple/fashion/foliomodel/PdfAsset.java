/*
 * Asset for one PDF page; pageIndex always ends up as the argument passed in.
 */
package com.apple.fashion.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset
{
    public int pageIndex;

    public PdfAsset(Uri uri, int pageIndex, Dimension size)
    {
        super(uri, size);

        this.pageIndex = 0;
        this.pageIndex = pageIndex;
    }
}
