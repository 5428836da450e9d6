/*
 * Asset for raster image content; it adds nothing to Asset's Uri and size.
 */
package com.apple.fashion.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset
{
    public RasterAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
