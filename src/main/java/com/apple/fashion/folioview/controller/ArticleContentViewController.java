package com.apple.fashion.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.apple.fashion.MainApplication;
import com.apple.fashion.analytics.AnalyticsFolioController;
import com.apple.fashion.content.ContentFactory;
import com.apple.fashion.content.HtmlAssetView;
import com.apple.fashion.content.IContent;
import com.apple.fashion.content.MemoryManager;
import com.apple.fashion.content.OnImmediateScreenChangeListener;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.content.overlays.IOverlayDataStore;
import com.apple.fashion.content.overlays.IOverlayView;
import com.apple.fashion.content.overlays.OverlayFactory;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.Tile;
import com.apple.fashion.folioview.view.ScrollView2D;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.model.ScrollPosition;
import com.apple.fashion.signal.ChangeSignalMessage;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.apple.fashion.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Controls the content of one article whose manifest is loaded: a scroll view holding the
 * article's tiles (pages) in the article's layout, each tile's page content from ContentFactory
 * and its overlays from OverlayFactory.
 *
 * Tile content exists only while the tile holds a window location. Each memory pass the article
 * controller hands over its window (updateWindowSize): the location the article sits at becomes
 * the article's focus tile and the other locations go to the tiles around it, along the layout
 * axis. Tiles leaving the window are dropped (onExitFar) and tiles entering it are built; the
 * folio controller then adds their memory estimates and sets their lifecycle states. The content
 * of the focus article's in-view tile is focused.
 *
 * The scroll view and the article's scroll position follow each other: scrolling sets the
 * position (tile offset and visible tile indices, in the article's unscaled units) and positions
 * set elsewhere (navigation) scroll the view.
 */
public class ArticleContentViewController implements ScrollView2D.ScrollListener {

    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject AnalyticsFolioController _analyticsFolioController;

    private final Article _article;
    private final Context _context;
    private final float _scale;
    private final Dimension _scaleHtmlArticlesToFillDimension;
    private int _distanceFromFocusArticle;
    private boolean _visibleToUser;

    private final ScrollView2D _scrollView;

    private List<Tile> _tiles;
    private boolean _horizontal = false;
    /**
     * Scale from content units to pixels. Content units are the article's units, stretched by
     * _stretchX and _stretchY when an HTML article is scaled to fill the view.
     */
    private float _contentScale = 1f;
    private float _stretchX = 1f;
    private float _stretchY = 1f;
    /**
     * The size of the article view in pixels, standing in for the scroll view's size until it is
     * laid out.
     */
    private Dimension _viewportSize = new Dimension(0, 0);

    /**
     * Page content first, then the overlays, per tile index. Only tiles in the window have one.
     */
    private final SparseArray<List<IContent>> _tileContents = new SparseArray<List<IContent>>();
    /**
     * The tile at each window location (by ordinal) in the current pass, or -1.
     */
    private final int[] _tileAtWindowLocation = new int[WindowLocation.values().length];
    private int _focusedTileIndex = -1;
    /**
     * The tiles whose content was told it entered the screen; -1 when none.
     */
    private int _immediateFirstIndex = -1;
    private int _immediateLastIndex = -1;

    /**
     * Data the overlays keep across the rebuilding of their views, for the current tiles.
     */
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();
    private final IOverlayDataStore _overlayDataStore = new IOverlayDataStore() {
        @Override
        public void storeDataForOverlay(Overlay forOverlay, Object data) {
            _overlayData.put(forOverlay, data);
        }

        @Override
        public Object retrieveDataForOverlay(Overlay forOverlay) {
            return _overlayData.get(forOverlay);
        }
    };

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(final ChangeSignalMessage<ScrollPosition> message) {
            // Views are only touched on the UI thread; on it this runs at once.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleScrollPositionChange(message);
                }
            });
        }
    };

    ArticleContentViewController(Article article, Context context, int distanceFromFocusArticle, boolean visibleToUser,
                                 float scale, Dimension scaleHtmlArticlesToFillDimension) {
        // The injected factories are used right below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _context = context;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _scale = scale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        Arrays.fill(_tileAtWindowLocation, -1);

        _scrollView = _viewFactory.createScrollView(_context);
        _scrollView.addScrollListener(this);
        // At an edge the swipe goes on to the folio's scroll view.
        _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);

        _tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        layoutScrollView();
        scrollToArticlePosition();
        updateImmediateScreenTiles();

        _article.getScrollPositionChangedSignal().add(_scrollPositionChangedHandler);
    }

    public View getView() {
        return _scrollView;
    }

    /**
     * Takes up the article's current tiles when they have changed (a manifest parsed again): the
     * old content goes and the scroll view is laid out anew. The next memory pass builds the new
     * content.
     */
    void updateContent() {
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        if (tiles != null && tiles != _tiles) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Article (%s) tiles changed, laying out its content again", _article.getId());

            removeAllTileContents();
            Arrays.fill(_tileAtWindowLocation, -1);
            _overlayData.clear();

            _tiles = tiles;
            layoutScrollView();
            scrollToArticlePosition();
        }
    }

    /**
     * Drops all content and stops following the article's position; the view stays, empty.
     */
    void removeContentAndDisableController() {
        _article.getScrollPositionChangedSignal().remove(_scrollPositionChangedHandler);

        removeAllTileContents();
        Arrays.fill(_tileAtWindowLocation, -1);
    }

    /**
     * Follows the article's position again, catching up with changes made while disabled.
     * Content comes back with the next memory pass.
     */
    void enableController() {
        _article.getScrollPositionChangedSignal().add(_scrollPositionChangedHandler);

        scrollToArticlePosition();
        updateImmediateScreenTiles();
    }

    /**
     * Only the focus article (distance 0) has focused content, consumes a pending named anchor
     * and reports to analytics.
     */
    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        _distanceFromFocusArticle = distanceFromFocusArticle;

        if (_distanceFromFocusArticle != 0) {
            setFocusedTile(-1);
        } else {
            navigateToNamedAnchor();
            updateAnalytics();
        }

        setImmediateVisibility(visibleToUser);
    }

    /**
     * Tells the content of the tiles on screen that they entered or left the user's view.
     */
    void setImmediateVisibility(boolean visibleToUser) {
        _visibleToUser = visibleToUser;
        updateImmediateScreenTiles();
    }

    /**
     * Every window location is assigned by now: drops the content of tiles that left the window
     * and builds it for tiles that entered, so the memory estimates can be taken.
     */
    void onLifecycleUpdateStarting() {
        boolean[] inWindow = new boolean[_tiles.size()];
        for (int tileIndex : _tileAtWindowLocation) {
            if (tileIndex >= 0) {
                inWindow[tileIndex] = true;
            }
        }

        for (int i = _tileContents.size() - 1; i >= 0; i--) {
            int tileIndex = _tileContents.keyAt(i);
            if (!inWindow[tileIndex]) {
                removeTileContent(tileIndex);
            }
        }

        for (int tileIndex = 0; tileIndex < inWindow.length; tileIndex++) {
            if (inWindow[tileIndex] && _tileContents.get(tileIndex) == null) {
                createTileContent(tileIndex);
            }
        }
    }

    /**
     * Consumes the part of the window the article's tiles use: the article's focus tile takes the
     * center location and the tiles before and after it the locations along the layout axis (up
     * and down for a vertical article, left and right for a horizontal one) as far as there are
     * tiles. A side location stays the article's alone for a vertical article. The remaining
     * locations are left to the other articles.
     */
    void updateWindowSize(WindowSize windowSize) {
        Arrays.fill(_tileAtWindowLocation, -1);

        int tileCount = _tiles.size();
        if (tileCount == 0) {
            windowSize.consumeVerticalSlice();
            return;
        }

        int focusTileIndex = clampTileIndex(_article.getScrollPosition().getFocusIndex());
        WindowLocation center = windowSize.getCenterLocation();
        int[] consumedTiles = new int[2];

        if (_horizontal) {
            windowSize.unconsumeAroundHorizontalSlice(consumedTiles, focusTileIndex, 0, tileCount - 1);
        } else {
            windowSize.unconsumeAroundVerticalSlice(consumedTiles, focusTileIndex, 0, tileCount - 1);
        }

        for (WindowLocation location : WindowLocation.values()) {
            if (windowSize.get(location)) {
                int tileIndex;
                if (_horizontal) {
                    tileIndex = focusTileIndex + location.getDistanceFromInView() - center.getDistanceFromInView();
                } else if (center == WindowLocation.IN_VIEW) {
                    tileIndex = focusTileIndex + location.getDistanceFromInView();
                } else {
                    tileIndex = focusTileIndex;
                }
                _tileAtWindowLocation[location.ordinal()] = tileIndex;
            }
        }

        DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) window around tile %d uses tiles %d to %d",
                _article.getId(), focusTileIndex, consumedTiles[0], consumedTiles[1]);
    }

    /**
     * Adds the estimate of the content at the location for the location's lifecycle state.
     * Returns false as soon as some of it does not fit.
     */
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        List<IContent> contents = getContentsAt(windowLocation);
        if (contents != null) {
            IContentLifecycle.LifecycleState state = windowLocation.getLifecycleState();
            for (IContent content : contents) {
                if (!_memoryManager.addContent(content, windowLocation, state)) {
                    return false;
                }
            }
        }
        return true;
    }

    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState nextState) {
        int tileIndex = _tileAtWindowLocation[windowLocation.ordinal()];
        List<IContent> contents = getContentsAt(windowLocation);
        if (contents == null) {
            return;
        }

        if (nextState == IContentLifecycle.LifecycleState.EXIT_FAR) {
            removeTileContent(tileIndex);
            return;
        }

        for (IContent content : contents) {
            IContentLifecycle lifecycle = content.getLifecycleDelegate();
            switch (nextState) {
                case IN_VIEW:
                    lifecycle.onInView();
                    break;
                case NEAR:
                    lifecycle.onNear(windowLocation.getSubPriorityWithinWindow(), windowLocation);
                    break;
                case FAR:
                    lifecycle.onFar(windowLocation.getSubPriorityWithinWindow(), windowLocation);
                    break;
                case OUTSIDE:
                    lifecycle.onOutside();
                    break;
                default:
                    break;
            }
        }

        // Focus follows the state, so content only auto-starts once it is in view.
        if (windowLocation == WindowLocation.IN_VIEW) {
            setFocusedTile(nextState == IContentLifecycle.LifecycleState.IN_VIEW && _distanceFromFocusArticle == 0 ? tileIndex : -1);
        } else if (tileIndex == _focusedTileIndex) {
            setFocusedTile(-1);
        }
    }

    void setContentScaleToDefault() {
        _scrollView.setScaleToDefault();
    }

    /**
     * Turns the scroll offset into the article's position: the offset, the first and last
     * visible tiles and the focus tile, in article units.
     */
    @Override
    public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
        if (_tiles.isEmpty()) {
            return;
        }

        float pixelsPerUnit = _contentScale * (_horizontal ? _stretchX : _stretchY);
        int pixelOffset = _horizontal ? l : t;
        int viewportLength = _horizontal
                ? (_scrollView.getWidth() > 0 ? _scrollView.getWidth() : _viewportSize.width)
                : (_scrollView.getHeight() > 0 ? _scrollView.getHeight() : _viewportSize.height);

        int offset = Math.round(pixelOffset / pixelsPerUnit);
        int end = Math.round((pixelOffset + viewportLength) / pixelsPerUnit);
        int firstIndex = getTileIndexAt(offset);
        // The end is exclusive: a view ending on a tile boundary does not show the next tile.
        int lastIndex = getTileIndexAt(Math.max(offset, end - 1));

        // The focus tile is the one at the middle of the view, so that a tile shorter than the
        // view (a page fitted into a taller view) still becomes the focus when scrolled to.
        int focusIndex = getTileIndexAt(Math.round((pixelOffset + viewportLength / 2f) / pixelsPerUnit));

        // Sent as this controller so the change does not scroll the view again.
        _article.setScrollPosition(new ScrollPosition(offset, firstIndex, lastIndex, focusIndex), this, false);
    }

    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> message) {
        ScrollPosition oldPosition = message.getOldValue();
        ScrollPosition newPosition = message.getNewValue();

        if (message.getSender() != this) {
            _scrollView.finishAnimation();
            scrollToArticlePosition();
        }

        if (newPosition.getOptions() == ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE) {
            _scrollView.setScaleToDefault();
            _memoryManager.onLifecycleWindowsInvalidated();
        } else if (oldPosition.getFocusIndex() != newPosition.getFocusIndex()) {
            // Another focus tile changes the window around it.
            _memoryManager.onLifecycleWindowsInvalidated();
        }

        updateImmediateScreenTiles();

        if (_distanceFromFocusArticle == 0) {
            updateAnalytics();
        }
    }

    /**
     * Sets the scroll view's scale and viewport and the size of the scrollable content for the
     * current tiles. A horizontal article snaps to its pages.
     */
    private void layoutScrollView() {
        _horizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL;
        Dimension articleSize = _folioViewUtils.getCurrentArticleDimensions(_article);

        if (_scaleHtmlArticlesToFillDimension != null) {
            // The article view has the fill size. HTML articles are stretched to it at scale 1;
            // others are scaled to fit in it.
            _viewportSize = _scaleHtmlArticlesToFillDimension;
            if (_folioViewUtils.isCurrentArticleHTML(_article)) {
                _contentScale = 1f;
                _stretchX = _viewportSize.width / (float) articleSize.width;
                _stretchY = _viewportSize.height / (float) articleSize.height;
            } else {
                _contentScale = Math.min(_viewportSize.width / (float) articleSize.width,
                                         _viewportSize.height / (float) articleSize.height);
                _stretchX = 1f;
                _stretchY = 1f;
            }
        } else {
            // The article view has the folio's size at the folio's scale.
            Dimension folioSize = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
            _viewportSize = new Dimension(Math.round(folioSize.width * _scale), Math.round(folioSize.height * _scale));
            _contentScale = _scale;
            _stretchX = 1f;
            _stretchY = 1f;
        }

        _scrollView.setScalingFactor(_contentScale, _contentScale,
                                     new Rect(0, 0, _viewportSize.width, _viewportSize.height), true);

        Rect contentBounds = new Rect();
        for (Tile tile : _tiles) {
            contentBounds.union(toContentRect(tile.bounds));
        }
        Rect page = toContentRect(new Rect(0, 0, articleSize.width, articleSize.height));
        int chunkWidth = Math.max(1, page.width());
        int chunkHeight = Math.max(1, page.height());

        _scrollView.setDimensionsOfScrollableContent(
                _horizontal ? ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.NONE,
                chunkWidth, Math.max(1f, contentBounds.right / (float) chunkWidth),
                chunkHeight, Math.max(1f, contentBounds.bottom / (float) chunkHeight));
    }

    private void scrollToArticlePosition() {
        int offset = _article.getScrollPosition().getOffset();
        if (_horizontal) {
            _scrollView.scrollToScaledPosition(Math.round(offset * _stretchX), 0);
        } else {
            _scrollView.scrollToScaledPosition(0, Math.round(offset * _stretchY));
        }
    }

    /**
     * Builds the tile's page content and overlays and adds their views at their bounds.
     */
    private void createTileContent(int tileIndex) {
        Tile tile = _tiles.get(tileIndex);
        List<IContent> contents = new ArrayList<IContent>();

        IContent page = _contentFactory.contentForTile(_article, tile, _context);
        if (page != null) {
            contents.add(page);
            addContentView(page, tile.bounds);
        } else {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "No content for tile %d of article %s", tileIndex, _article.getId());
        }

        Orientation orientation = _folioViewUtils.getArticleOrientation(_article);
        for (Overlay overlay : tile.overlays) {
            Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
            if (bounds != null) {
                IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article, overlay, _overlayDataStore, orientation);
                if (overlayView != null) {
                    contents.add(overlayView);
                    addContentView(overlayView, bounds);
                }
            }
        }

        _tileContents.put(tileIndex, contents);

        if (tileIndex >= _immediateFirstIndex && tileIndex <= _immediateLastIndex) {
            setImmediateScreen(contents, true);
        }
    }

    /**
     * Ends the tile's content for good (onExitFar) and removes its views.
     */
    private void removeTileContent(int tileIndex) {
        List<IContent> contents = _tileContents.get(tileIndex);
        if (contents == null) {
            return;
        }

        if (tileIndex == _focusedTileIndex) {
            setFocusedTile(-1);
        }
        if (tileIndex >= _immediateFirstIndex && tileIndex <= _immediateLastIndex) {
            setImmediateScreen(contents, false);
        }

        for (IContent content : contents) {
            content.getLifecycleDelegate().onExitFar();

            View view = content.getView();
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }

        _tileContents.remove(tileIndex);
    }

    private void removeAllTileContents() {
        for (int i = _tileContents.size() - 1; i >= 0; i--) {
            removeTileContent(_tileContents.keyAt(i));
        }
    }

    private void addContentView(IContent content, Rect articleBounds) {
        Rect bounds = toContentRect(articleBounds);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        _scrollView.addView(content.getView(), params);
    }

    private void setFocusedTile(int tileIndex) {
        if (_focusedTileIndex == tileIndex) {
            return;
        }

        List<IContent> contents = _focusedTileIndex >= 0 ? _tileContents.get(_focusedTileIndex) : null;
        if (contents != null) {
            for (IContent content : contents) {
                content.getLifecycleDelegate().onUnfocus();
            }
        }

        _focusedTileIndex = tileIndex;

        contents = tileIndex >= 0 ? _tileContents.get(tileIndex) : null;
        if (contents != null) {
            for (IContent content : contents) {
                content.getLifecycleDelegate().onFocus();
            }
        }
    }

    /**
     * While the article is visible, its visible tiles are those of its scroll position. Content
     * of tiles coming on screen is told it entered, content of tiles going off it that it left.
     */
    private void updateImmediateScreenTiles() {
        int firstIndex = -1;
        int lastIndex = -1;
        if (_visibleToUser && !_tiles.isEmpty()) {
            ScrollPosition scrollPosition = _article.getScrollPosition();
            firstIndex = clampTileIndex(scrollPosition.getFirstIndex());
            lastIndex = clampTileIndex(scrollPosition.getLastIndex());
        }

        for (int i = 0; i < _tileContents.size(); i++) {
            int tileIndex = _tileContents.keyAt(i);
            boolean wasOnScreen = tileIndex >= _immediateFirstIndex && tileIndex <= _immediateLastIndex;
            boolean isOnScreen = tileIndex >= firstIndex && tileIndex <= lastIndex;
            if (wasOnScreen != isOnScreen) {
                setImmediateScreen(_tileContents.valueAt(i), isOnScreen);
            }
        }

        _immediateFirstIndex = firstIndex;
        _immediateLastIndex = lastIndex;
    }

    private static void setImmediateScreen(List<IContent> contents, boolean onScreen) {
        for (IContent content : contents) {
            if (content instanceof OnImmediateScreenChangeListener) {
                if (onScreen) {
                    ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
                } else {
                    ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
                }
            }
        }
    }

    /**
     * A named anchor set by navigation is taken by the article's HTML content, if it has any now;
     * otherwise it stays for the content built later.
     */
    private void navigateToNamedAnchor() {
        HtmlAssetView htmlView = getHtmlContent();
        if (htmlView != null) {
            String namedAnchor = _article.getAndResetNamedAnchor();
            if (namedAnchor != null) {
                htmlView.navToNamedAnchor(namedAnchor);
            }
        }
    }

    private void updateAnalytics() {
        boolean isHtmlArticle = _folioViewUtils.isCurrentArticleHTML(_article);
        _analyticsFolioController.updateAnalyticsContentInformation(_article, isHtmlArticle, isHtmlArticle ? getHtmlContent() : null);
    }

    private HtmlAssetView getHtmlContent() {
        for (int i = 0; i < _tileContents.size(); i++) {
            for (IContent content : _tileContents.valueAt(i)) {
                if (content instanceof HtmlAssetView) {
                    return (HtmlAssetView) content;
                }
            }
        }
        return null;
    }

    private List<IContent> getContentsAt(WindowLocation windowLocation) {
        int tileIndex = _tileAtWindowLocation[windowLocation.ordinal()];
        return tileIndex >= 0 ? _tileContents.get(tileIndex) : null;
    }

    /**
     * The last tile starting at or before the offset (article units), else the first tile.
     */
    private int getTileIndexAt(int offset) {
        for (int i = _tiles.size() - 1; i > 0; i--) {
            Rect bounds = _tiles.get(i).bounds;
            if ((_horizontal ? bounds.left : bounds.top) <= offset) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A stored position may come from other tiles (another orientation); it is kept within the
     * current ones.
     */
    private int clampTileIndex(int tileIndex) {
        return Math.max(0, Math.min(tileIndex, _tiles.size() - 1));
    }

    private Rect toContentRect(Rect articleRect) {
        return new Rect(Math.round(articleRect.left * _stretchX), Math.round(articleRect.top * _stretchY),
                        Math.round(articleRect.right * _stretchX), Math.round(articleRect.bottom * _stretchY));
    }
}
