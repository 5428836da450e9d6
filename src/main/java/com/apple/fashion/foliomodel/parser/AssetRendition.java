/*
 * One rendition of an asset: its kind, source URI, size and whether it includes overlays or is
 * paginated.
 */
package com.apple.fashion.foliomodel.parser;

import android.net.Uri;

import com.apple.fashion.foliomodel.Dimension;

class AssetRendition {
    public AssetType type;
    public Uri source;
    public Dimension size;
    public boolean includesOverlays = false;
    public boolean paginated = false;
}
