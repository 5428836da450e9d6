package com.apple.fashion.content.overlays;

import com.apple.fashion.content.IContent;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.model.Article;

/**
 * A base interface for all overlays.
 */
public interface IOverlayView extends IContent {
    /**
     * Returns the article associated with this overlay. May be null.
     */
    public Article getArticle();

    /**
     * Returns the data object associated with this overlay. May be null.
     */
    public Overlay getData();
}
