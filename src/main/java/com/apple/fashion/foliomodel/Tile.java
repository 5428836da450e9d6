/*
 * Page tile holding an index, a content asset, bounds, two thumbnails and a mutable list of
 * overlays placed on it. Every field except the overlay list's contents is fixed at construction.
 */
package com.apple.fashion.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile
{
    public final int index;

    final public List<Overlay> overlays = new ArrayList<Overlay>();
    public final Asset content;
    public final Rect bounds;
    public final Asset browseThumbnail;
    public final Asset scrubberThumbnail;

    public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail)
    {
        super();

        this.index = index;
        this.content = content;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;
    }
}
