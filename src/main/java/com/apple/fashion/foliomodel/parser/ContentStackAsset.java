/*
 * Groups the content, scrubber and thumbnail renditions of one asset in a content stack; any of
 * them may be null.
 */
package com.apple.fashion.foliomodel.parser;

class ContentStackAsset {
    public AssetRendition content;
    public AssetRendition scrubber;
    public AssetRendition thumbnail;
}
