/*
 * Describes one overlay asset: its source string, tag, id, size, orientation and asset type, which
 * defaults to RASTER.
 */
package com.apple.fashion.foliomodel.parser;

import com.apple.fashion.foliomodel.Dimension;

class OverlayAsset {
    public String source;
    public String tag;
    public AssetType type = AssetType.RASTER;
    public boolean isLandscape;

    public String id;

    public Dimension size;
}
