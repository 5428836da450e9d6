/*
 * Resolves which orientation-specific variant of folio and article data applies now. A folio's
 * current orientation comes from its supported orientations, using the device orientation only
 * when both are allowed. An article always takes its folio's orientation. Each article lookup then
 * picks the portrait or landscape tiles, page count, layout policy, smooth-scrolling flag,
 * dimensions or overlay bounds. The device source is a static field filled by static injection, so
 * it must be injected before a folio supporting both orientations is queried.
 */
package com.apple.fashion.folioview.controller;

import android.graphics.Rect;

import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.HtmlAsset;
import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.TargetDimension;
import com.apple.fashion.foliomodel.Tile;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewUtils
{
    @Inject
    static DeviceUtils _deviceUtils;

    @Inject
    public FolioViewUtils() {
    }

    public Orientation getCurrentFolioOrientation(Folio p_folio)
    {
        // Any supported-orientations value other than BOTH or LANDSCAPE_ONLY, including null,
        // leaves this at portrait.
        Orientation folioOrientation = Orientation.PORTRAIT; // Default

        if(p_folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
            folioOrientation = _deviceUtils.getCurrentOrientation();
        }
        else if(p_folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
            folioOrientation = Orientation.LANDSCAPE;
        }

        return folioOrientation;
    }

    public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation)
    {
        // Any orientation other than PORTRAIT, including null, selects the landscape bounds.
        if(orientation == Orientation.PORTRAIT){
            return overlay.portraitBounds;
        } else {
            return overlay.landscapeBounds;
        }
    }

    public Rect getCurrentOverlayBounds(Overlay overlay, Article article)
    {
        Orientation currentArticleOrientation = getArticleOrientation(article);
        return getCurrentOverlayBounds(overlay, currentArticleOrientation);
    }

     public Orientation getArticleOrientation(Article article)
     {
         Folio folio = article.getFolio();
         return getCurrentFolioOrientation(folio);
     }

     public boolean articleIsPortrait(Article article)
     {
         return (getArticleOrientation(article) == Orientation.PORTRAIT);
     }

    /**
     * Picks width and height from the folio's target dimensions by orientation; for example,
     * narrow 768 and wide 1024 give 768x1024 in portrait and 1024x768 in landscape.
     */
    public Dimension getCurrentFolioDimensions(Folio folio)
    {
        TargetDimension targetDimensions = folio.getTargetDimensions();
        Orientation currentFolioOrientation = getCurrentFolioOrientation(folio);
        int width;
        int height;

        if(currentFolioOrientation == Orientation.PORTRAIT) {
            width = targetDimensions.narrowDimension;
            height = targetDimensions.wideDimension;
        }
        else {
            // Landscape keeps TargetDimension's wide-first order; portrait is the swapped case.
            width = targetDimensions.wideDimension;
            height = targetDimensions.narrowDimension;
        }

        return new Dimension(width, height);
    }

    public List<Tile> getCurrentArticleTiles(Article article)
    {
        List<Tile> tiles;
        if(articleIsPortrait(article)) {
            tiles = article.getPortraitTiles();
        }
        else {
            tiles = article.getLandscapeTiles();
        }

        return tiles;
    }

    /**
     * A stored count of -1 means unknown and is replaced by the number of tiles for that
     * orientation; with no tile list it stays -1.
     */
    public int getCurrentArticleNumberOfPages(Article article)
    {
        int nPages;
        if(articleIsPortrait(article)) {
            nPages = article.getPortraitPages();
            if(nPages == -1) {
                List<Tile> tiles = article.getPortraitTiles();
                if(tiles != null) {
                    nPages = tiles.size();
                }
            }
        }
        else {
            nPages = article.getLandscapePages();
            if(nPages == -1) {
                List<Tile> tiles = article.getLandscapeTiles();
                if(tiles != null) {
                    nPages = tiles.size();
                }
            }
        }
        return nPages;
    }

    public LayoutType getCurrentArticleLayoutPolicy(Article article)
    {
        if(articleIsPortrait(article)) {
            return article.getPortraitLayoutPolicy();
        } else {
            return article.getLandscapeLayoutPolicy();
        }
    }

    public boolean isCurrentArticleSmoothscrolling(Article article)
    {
        if(articleIsPortrait(article)) {
            return article.isPortraitSmoothscrolling();
        } else {
            return article.isLandscapeSmoothscrolling();
        }
    }

    /**
     * Same swap as the folio dimensions, but it uses the article's own target dimensions.
     */
    public Dimension getCurrentArticleDimensions(Article article)
    {
        TargetDimension targetDimensions = article.getTargetDimensions();
        return articleIsPortrait(article) ?
                new Dimension(targetDimensions.narrowDimension, targetDimensions.wideDimension) :
                new Dimension(targetDimensions.wideDimension, targetDimensions.narrowDimension);
    }

    /**
     * Returns true at the first current-orientation tile with HTML content; a missing tile list
     * counts as not HTML.
     */
    public boolean isCurrentArticleHTML(Article article)
    {
        List<Tile> currentArticleTiles = getCurrentArticleTiles(article);

        if(currentArticleTiles != null) {
            for(Tile tile : currentArticleTiles){
                if(tile.content instanceof HtmlAsset){
                    return true;
                }
            }
        }
        return false;
    }
}
