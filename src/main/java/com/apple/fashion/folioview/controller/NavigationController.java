package com.apple.fashion.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.apple.fashion.InAppBrowserActivity;
import com.apple.fashion.LibraryActivity;
import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.foliomodel.Tile;
import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.ScrollPosition;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.collection.SignalingList;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.UriUtils;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class that manages the "navto:" and "goto:" URI requests that drive the folio viewing infrastructure.
 */
@Singleton
public class NavigationController {
    /**
     * Used to indicate whether to position page at the beginning or end of article.
     */
    public enum ArticleBoundary {
        FIRST,
        LAST
    }

    /**
     * Used to specify how the folio position should be set when calling
     * {@link NavigationController#setFolioPosition(Article, NavigationController.SetFolioPositionOptions)}.
     */
    public enum SetFolioPositionOptions {
        NONE,
        RESET_ARTICLE_POSITION
    }

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    /**
     * These fields are volatile so that a folio set on one thread is visible to navigation calls
     * on another.
     */
    private volatile Folio _folio = null;
    private volatile FolioBackStackManager _backStackManager = null;

    @Inject
    public NavigationController() {
    }

    /**
     * Sets the current folio for which this controller handles navigation requests.
     * 
     * @param folio
     *        the folio instance to use for navigation requests
     */
    public void setCurrentFolio(Folio folio) {
        _folio = folio;
        // A back stack manager is requested for every folio set, so saved positions belong to that
        // folio.
        _backStackManager = _controllerFactory.createBackStackManager(_folio);
    }

    /**
     * Sets the position to the given article and boundary.
     * 
     * @param article
     *        the article to navigate to
     * @param boundary
     *        the boundary defining the position within the article to navigate to
     * @param scrollPositionOptions
     *        the options for the scroll position that should be used when navigating.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary,
            ScrollPosition.ScrollPositionOptions scrollPositionOptions) {

        verifyInitialized();

        if (boundary == null) {
            throw new IllegalArgumentException("boundary argument should not be null.");
        }

        if (article == null) {
            throw new IllegalArgumentException("article argument should not be null.");
        }

        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article);
        if (tiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.",
                    article.getId());
            return;
        }

        // With an empty tile list, either boundary yields an out-of-range index.
        // getOffsetForTileIndex then returns -1 and the position is left unchanged.
        int targetIdx = (boundary == ArticleBoundary.FIRST) ? 0 : (tiles.size() - 1);
        int targetOffset = getOffsetForTileIndex(article, targetIdx);

        // A negative offset is the "no such tile" result and means nothing is set.
        if (targetOffset >= 0) {
            // Offset, focus and both range indices all refer to the single target tile.
            ScrollPosition newScrollPosition = new ScrollPosition(targetOffset, targetIdx, targetIdx, targetIdx);
            newScrollPosition.setOptions(scrollPositionOptions);
            article.setScrollPosition(newScrollPosition, this, true);
        }
    }

    /**
     * Sets the position to the given article and boundary.
     * 
     * @param article
     *        the article to navigate to
     * @param boundary
     *        the boundary defining the position within the article to navigate to
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary) {
        setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
    }

    /**
     * Sets the position to the given page number within the given article index.
     * 
     * @param articleIndex
     *        index of the article to navigate to
     * @param pageNumber
     *        the page number within the article to navigate to
     * @param isArticleRightBinding
     *        whether the article should be treated as right-binding
     */
    public void setArticlePosition(int articleIndex, double pageNumber, boolean isArticleRightBinding) {

        verifyInitialized();

        if (pageNumber < 0) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", pageNumber,
                    articleIndex);
            return;
        }

        if (!isArticleIndexValid(articleIndex)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to invalid article index %s.", articleIndex);
            return;
        }

        Article article = _folio.getArticles().get(articleIndex);
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article);
        if (tiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW,
                    "Unable to navigate to find tiles for current orientation in article index %s.", articleIndex);
            return;
        }

        // Fractional pages below the tile count pass this check, so 4.9 with five tiles is
        // accepted. The check runs before mirroring.
        if (pageNumber >= tiles.size()) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", pageNumber,
                    articleIndex);
            return;
        }

        if (isArticleRightBinding && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
            // A right-binding folio in horizontal layout counts pages from the other end, so the
            // request is mirrored. With five tiles, page 1.5 becomes 5 - 1.5 - 1 = 2.5.
            pageNumber = Math.max(0, tiles.size() - pageNumber - 1);
        }

        // The integer part picks the tile and the fraction is a proportional offset into it. Page
        // 2.25 on a tile at left 2048 with width 1024 gives 2048 + round(0.25 * 1024) = 2304.
        double floor = Math.floor(pageNumber);
        double remainder = pageNumber - floor;
        int tileIndex = (int) floor;
        Tile tile = tiles.get(tileIndex);

        int offset;
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
            offset = tile.bounds.left + (int) Math.round(remainder * tile.bounds.width());
        }
        else {
            offset = tile.bounds.top + (int) Math.round(remainder * tile.bounds.height());
        }

        ScrollPosition newScrollPosition = new ScrollPosition(offset, tileIndex, tileIndex, tileIndex);
        newScrollPosition.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        article.setScrollPosition(newScrollPosition, this, true);
    }

    /**
     * Sets the folio position to the given article by bringing it into view.
     * 
     * @param article
     *        the article to set as focused within the folio
     */
    public void setFolioPosition(Article article) {
        setFolioPosition(article, SetFolioPositionOptions.NONE);
    }

    /**
     * Sets the folio position to the given article by bringing it into view.
     * 
     * @param article
     *        the article to set as focused within the folio
     * @param setFolioPositionOptions
     *        an options value describing how to set the folio position
     */
    public void setFolioPosition(Article article, SetFolioPositionOptions setFolioPositionOptions) {

        verifyInitialized();
        // An article not present in the current folio resolves to -1 and the call does nothing.
        setFolioPosition(getArticleIndexById(_folio, article.getId()), setFolioPositionOptions);
    }

    /**
     * Sets the folio position to a particular article by index
     * 
     * @param articleIndex
     *        the article position in the folio
     * @param setFolioPositionOptions
     *        an options value describing how to set the folio position
     */
    public void setFolioPosition(int articleIndex, SetFolioPositionOptions setFolioPositionOptions) {

        verifyInitialized();

        // Out-of-range indices, including the -1 returned for an unknown article ID, are ignored
        // without logging.
        if (articleIndex < 0 || articleIndex >= _folio.getArticles().size()) {
            return;
        }

        Article targetArticle = _folio.getArticles().get(articleIndex);

        if (setFolioPositionOptions == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
            // specify the correct bias so that the sequence of pages matches the DPS authoring even
            // when flattened for a right-binding folio
            boolean isDoubleSafeSpread = isFlattenedAndRightBinding(targetArticle);
            setArticlePosition(targetArticle,
                    isDoubleSafeSpread ? ArticleBoundary.LAST : ArticleBoundary.FIRST,
                    ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }

        Dimension dimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        // The offset of the focused article is the combined width of all previous articles,
        // i.e. the index of the article multiplied by the width of each article.
        _folio.setScrollPosition(new ScrollPosition(articleIndex * dimensions.width, articleIndex, articleIndex,
                articleIndex), this, true);
    }

    /**
     * Handles a "navto" URI.
     * 
     * @param uri
     *        the URI string to handle
     */
    public void handleNavToUri(Uri uri) {
        verifyInitialized();

        // The scheme is compared case-insensitively, so "NAVTO:" is accepted.
        if (!"navto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri);
            return;
        }

        String authority = uri.getAuthority();

        // navto://<article-id>/<qualifier?>#<page>
        int articleIndex = getArticleIndexById(_folio, authority);

        List<String> qualifierSegments = uri.getPathSegments();
        String fragment = uri.getFragment();

        // A "relative" authority with no path segment does not enter this branch. It is looked up
        // as an ordinary article ID instead.
        if (authority.equalsIgnoreCase("relative") && qualifierSegments != null && !qualifierSegments.isEmpty()) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", uri);

            // navto://relative/<qualifier>
            if (qualifierSegments.size() != 1) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1", uri, qualifierSegments.size());
            }
            else {
                String qualifier = qualifierSegments.get(0);
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", uri, qualifier);

                int currentFolioPos = _folio.getScrollPosition().getFocusIndex();
                if (qualifier.equalsIgnoreCase("first")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);

                    // In a right-binding folio, reading order runs from the highest index down, so
                    // the first article is at size - 1 and "next" decrements.
                    int firstPos = _folio.isRightBinding() ? _folio.getArticles().size() - 1 : 0;
                    if (firstPos != currentFolioPos) {
                        handleFragments(fragment, firstPos);
                        setFolioPosition(firstPos, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                    }
                }
                else if (qualifier.equalsIgnoreCase("last")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]", uri, qualifier);

                    int lastPos = _folio.isRightBinding() ? 0 : _folio.getArticles().size() - 1;
                    if (lastPos != currentFolioPos) {
                        handleFragments(fragment, lastPos);
                        setFolioPosition(lastPos, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                    }
                }
                else if (qualifier.equalsIgnoreCase("next")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_NEXT [%s] currentFolioPos [%s]", uri, qualifier,
                            _folio.getScrollPosition().getFocusIndex());
                    int nextArticlePos = _folio.isRightBinding() ? currentFolioPos - 1 : currentFolioPos + 1;
                    // Navigating to the article that already has focus is skipped entirely,
                    // including its fragment.
                    if (isArticleIndexValid(nextArticlePos) && nextArticlePos != currentFolioPos) {
                        handleFragments(fragment, nextArticlePos);
                        setFolioPosition(nextArticlePos, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                    }
                }
                else if (qualifier.equalsIgnoreCase("previous")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier);
                    int previousArticlePos = _folio.isRightBinding() ? currentFolioPos + 1 : currentFolioPos - 1;
                    if (isArticleIndexValid(previousArticlePos) && previousArticlePos != currentFolioPos) {
                        handleFragments(fragment, previousArticlePos);
                        setFolioPosition(previousArticlePos, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                    }
                }
                else if (isInteger(qualifier)) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", uri, qualifier);

                    // A numeric qualifier counts in reading order, so a right-binding folio maps
                    // it from the end. With 10 articles, 2 becomes 10 - 2 - 1 = 7. A negative or
                    // too-large number falls outside the range and is ignored.
                    int targetArticlePos = _folio.isRightBinding() ? _folio.getArticles().size()
                            - Integer.parseInt(qualifier) - 1 : Integer.parseInt(qualifier);
                    if (isArticleIndexValid(targetArticlePos) && targetArticlePos != currentFolioPos) {
                        handleFragments(fragment, targetArticlePos);
                        setFolioPosition(targetArticlePos, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                    }
                }
                else if (qualifier.equalsIgnoreCase("current")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);
                    currentFolioPos = _folio.getScrollPosition().getFocusIndex();
                    // Only "current" permits next/previous fragments, which step relative to the
                    // page focused in this article.
                    handleFragments(fragment, currentFolioPos, true);
                    // Same rule as the absolute case: a fragment keeps its own in-article
                    // position, and no fragment resets the article.
                    setFolioPosition(currentFolioPos, fragment == null ? SetFolioPositionOptions.RESET_ARTICLE_POSITION
                            : SetFolioPositionOptions.NONE);
                }
                else if (qualifier.equalsIgnoreCase("reset")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", uri, qualifier);
                    // A reset moves the folio and every article back to the start, then reopens
                    // the folio activity.
                    resetToBeginningOfFolio();
                }
                else {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier", uri, qualifier);
                }
            }
        }
        else {
            handleFragments(fragment, articleIndex);
            // With a fragment, NONE keeps the article position that handleFragments just set.
            // Without one, the article is reset to its starting boundary. handleFragments must
            // therefore run first.
            setFolioPosition(articleIndex, fragment == null ? SetFolioPositionOptions.RESET_ARTICLE_POSITION
                    : SetFolioPositionOptions.NONE);
        }
    }

    /**
     * Handles a generic URI, attempting to open it within the app if possible.
     * 
     * @param uri
     *        the uri to handle
     * @param bestEffort
     *        a flag that will trigger the method to launch in-app whatever it can if true
     */
    public void handleUri(Uri uri, boolean bestEffort) {
        String mimeType = UriUtils.getMimeType(uri);
        // With bestEffort, a URI of unknown type or any HTML type opens in the in-app browser.
        // Everything else goes to the system.
        if (bestEffort && (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH).contains("html"))) {
            Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
                intent.putExtra("url", uri.toString());
                // REORDER_TO_FRONT brings an existing browser activity forward instead of stacking
                // another instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                currentActivity.startActivity(intent);
            }
            else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
            }
        }
        else {
            // Let the system handle everything else.
            _externalIntentHandler.handleUri(uri);
        }
    }

    /**
     * Handles a "goto" uri within the folio.
     * 
     * @param uri
     *        the uri to handle
     */
    public void handleGoToUri(Uri uri) {
        verifyInitialized();

        if (!"goto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri);
            return;
        }

        String authority = uri.getAuthority();
        String path = uri.getPath();

        // Authority and path must match exactly, including case. This differs from the
        // case-insensitive scheme check. Other goto targets are ignored without logging.
        if (authority.compareTo("ApplicationViewState") == 0
                && path.compareTo("/library") == 0) {
            gotoLibrary();
        }
        else if (authority.compareTo("FolioNavigation") == 0
                && path.compareTo("/lastview") == 0) {
            goToLastSavedPosition();
        }
    }

    /**
     * Goes to the library.
     */
    public void gotoLibrary() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, LibraryActivity.class);
            // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing library instance
            // and reuses that instance rather than recreating it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            currentActivity.startActivity(intent);
        }
        else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
        }
    }

    /**
     * Navigates to the last saved position in the viewable folio.
     */
    public void goToLastSavedPosition() {
        verifyInitialized();
        _backStackManager.goBackToLastSavedLocation();
    }

    /**
     * Returns whether there's a saved position to go back to.
     * 
     * @return true if there's a position to go back to, otherwise false
     */
    public boolean canGoToPreviousReadingPosition() {
        verifyInitialized();
        return _backStackManager.canGoToPreviousReadingPosition();
    }

    /**
     * Returns a signal triggered when a new position is saved.
     * 
     * @return signal triggered when a new position is saved
     */
    public Signal<Void> getNewPositionSavedSignal() {
        verifyInitialized();
        return _backStackManager.getNewPositionSavedSignal();
    }

    /**
     * Returns a signal triggered when navigating back to a saved position.
     * 
     * @return signal triggered when navigating back to a saved position
     */
    public Signal<Void> getNavigatedBackSignal() {
        verifyInitialized();
        return _backStackManager.getNavigatedBackSignal();
    }

    /**
     * Parses fragment identifiers for an article and navigates to that position within the article.
     * 
     * @param fragments
     *        the fragment identifier portion of the URI
     * @param articleIndex
     *        the index of the article requested by the non-fragment portion of the URI
     */
    private void handleFragments(String fragments, int articleIndex) {
        handleFragments(fragments, articleIndex, false);
    }

    /**
     * Parses fragment identifiers for an article and navigates to that position within the article.
     * 
     * @param fragments
     *        the fragment identifier portion of the URI
     * @param articleIndex
     *        the index of the article requested by the non-fragment portion of the URI
     * @param allowRelativeNav
     *        a flag that allows relative URI paths (next/prev)
     */
    private void handleFragments(String fragments, int articleIndex, boolean allowRelativeNav) {
        if (fragments == null) {
            // No fragments, nothing to handle.
            return;
        }

        if (!isArticleIndexValid(articleIndex)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to handle fragment %s page of unknown article index %s.",
                    fragments, articleIndex);
            return;
        }

        Article article = _folio.getArticles().get(articleIndex);

        // HTML articles take the fragment as a named anchor, so page numbers and boundaries are
        // not parsed for them.
        if (_folioViewUtils.isCurrentArticleHTML(article)) {
            // If this is an HTML article, we treat our fragments as named anchors to
            // consume below.
            article.setNamedAnchor(fragments);
        }
        else {
            ArticleBoundary boundary = parseBoundary(fragments);
            if (boundary != null) {
                // If this is a pan-and-scan article that is right-to-left, the beginning and end
                // of an article are swapped, and the navigation needs to account for that
                if (isFlattenedAndRightBinding(article)) {
                    // In a flattened right-binding article the start and end are swapped, so
                    // "first" and "last" trade places.
                    boundary = boundary == ArticleBoundary.FIRST ? ArticleBoundary.LAST : ArticleBoundary.FIRST;
                }
                setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
            }
            else if (allowRelativeNav && fragments.equalsIgnoreCase("next")) {
                // The focused page number is already in reading order, because
                // getCurrentFocusedPageNumber mirrors it. setArticlePosition mirrors it back for
                // horizontal right-binding articles.
                int nextPage = getCurrentFocusedPageNumber(article) + 1;
                if (nextPage >= 0 && nextPage <= _folioViewUtils.getCurrentArticleNumberOfPages(article)) {
                    setArticlePosition(articleIndex, nextPage, _folio.isRightBinding());
                }
            }
            else if (allowRelativeNav && fragments.equalsIgnoreCase("previous")) {
                int previousPage = getCurrentFocusedPageNumber(article) - 1;
                if (previousPage >= 0 && previousPage <= _folioViewUtils.getCurrentArticleNumberOfPages(article)) {
                    setArticlePosition(articleIndex, previousPage, _folio.isRightBinding());
                }
            }
            else {
                // We couldn't parse this fragment as a boundary (first/last), then it should be a
                // page number.
                try {
                    // Double.valueOf allows fractional pages such as "2.5", which land part-way
                    // into a tile.
                    double pageNumber = Double.valueOf(fragments);
                    setArticlePosition(articleIndex, pageNumber, _folio.isRightBinding());
                }
                catch (NumberFormatException ignored) {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
                }
            }
        }
    }

    /**
     * Returns the x or y axis offset for the tile at the given index for the given article,
     * depending on the current layout policy.
     * 
     * @param article
     *        the article to find the tile offset for
     * @param tileIndex
     *        the index of the tile to find the offset position for
     * @return the x or y axis offset for the tile at the given index for the given article
     */
    private int getOffsetForTileIndex(Article article, int tileIndex) {
        // -1 is returned when the tiles are missing or the index is out of range. Callers treat
        // any negative value as "do not move".
        int targetOffset = -1;
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article);
        if (tiles != null && tileIndex >= 0 && tileIndex < tiles.size()) {
            LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(article);
            if (layoutPolicy == LayoutType.HORIZONTAL) {
                targetOffset = tiles.get(tileIndex).bounds.left;
            }
            else {
                targetOffset = tiles.get(tileIndex).bounds.top;
            }
        }
        return targetOffset;
    }

    /**
     * Returns the index of the article with the given ID in the given folio.
     * 
     * @param folio
     *        the folio to search for the article index in
     * @param articleId
     *        identifier of the article to return the index for
     * @return the index of the article with the given ID in the given folio
     */
    private int getArticleIndexById(Folio folio, String articleId) {
        SignalingList<Article> articles = folio.getArticles();
        for (int i = 0; i < articles.size(); i++) {
            // IDs are matched case-insensitively and the first match wins. A null articleId never
            // matches, so the result is -1.
            if (articles.get(i).getId().equalsIgnoreCase(articleId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Verify that the navigation controller is in an initialized state with a folio instance set,
     * and throw an exception if not.
     */
    private void verifyInitialized() {
        // Every public navigation entry point except handleUri and gotoLibrary calls this first.
        // Calling them before setCurrentFolio throws.
        if (_folio == null) {
            throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
        }
    }

    /**
     * Parses an article boundary option from the given string if possible and returns it, or
     * returns null if no boundary could be parsed.
     * 
     * @param boundaryStr
     *        string which possibly contains a boundary description
     * @return the article boundary parsed from the given string
     */
    private static ArticleBoundary parseBoundary(String boundaryStr) {
        ArticleBoundary boundary = null;
        // Matching is case-insensitive. Any other string yields null, and callers then try other
        // interpretations.
        if (boundaryStr.equalsIgnoreCase("first")) {
            boundary = ArticleBoundary.FIRST;
        }
        else if (boundaryStr.equalsIgnoreCase("last")) {
            boundary = ArticleBoundary.LAST;
        }
        return boundary;
    }

    /**
     * Return whether the given string can be parsed as an integer.
     * 
     * @param input
     *        the string to parse as an integer and return whether it is possible or not
     * @return true if the string can be parsed, otherwise false
     */
    private boolean isInteger(String input) {
        // Integer.parseInt accepts a leading sign, so "-3" and "+3" count as integers. "3.0" and
        // values outside the int range do not.
        try {
            Integer.parseInt(input);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns whether a given article index is valid within the current folio and can be navigated
     * to.
     * 
     * @param articleIndex
     *        the index to check within the current folio
     * @return true if the article index is valid, otherwise false
     */
    private boolean isArticleIndexValid(int articleIndex) {
        // This also checks for a null folio, so it is usable where verifyInitialized was not
        // called.
        return _folio != null && articleIndex >= 0 && articleIndex < _folio.getArticles().size();
    }

    /**
     * Resets the viewing state of the Folio to the beginning.
     */
    private void resetToBeginningOfFolio() {
        if (_folio.isRightBinding()) {
            setFolioPosition(_folio.getArticles().size() - 1,
                    SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }
        else {
            setFolioPosition(0, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }

        // Every article is reset after the folio moves, and all of this happens before the
        // activity is reopened so it starts from these positions.
        for (Article article : _folio.getArticles()) {
            //all new double safe articles should start at last (which is where their end is)
            boolean isDoubleSafeSpread = isFlattenedAndRightBinding(article);
            setArticlePosition(article,
                    isDoubleSafeSpread ? ArticleBoundary.LAST : ArticleBoundary.FIRST,
                    ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }

        reopenFolioActivity();
    }

    /**
     * Reopen the folio activity, starting from the reset position.
     */
    private void reopenFolioActivity() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent folioIntent = new Intent(currentActivity, FolioActivity.class);
            // CLEAR_TOP removes activities above an existing FolioActivity. The folio ID and reset
            // flag travel with the intent.
            folioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            folioIntent.putExtra("folioId", _folio.getId());
            folioIntent.putExtra("isResetActivity", true);
            currentActivity.startActivity(folioIntent);
        }
        else {
            DpsLog.e(DpsLogCategory.ACTIVITY,
                    "Cannot reopen Folio activity because the currentActivity is null");
        }
    }

    /**
     * Returns the page number of the page that is currently focused on in the given article.
     * 
     * @param article
     *        the article to return focused page information for
     * @return page number of the currently focused page in the given article
     */
    private int getCurrentFocusedPageNumber(Article article) {
        ScrollPosition scrollPosition = article.getScrollPosition();
        // The tile focus index is converted to reading order when the article is flattened and
        // right-binding. With 8 pages, focus index 7 is page 0.
        return isFlattenedAndRightBinding(article) ? _folioViewUtils.getCurrentArticleNumberOfPages(article)
                - scrollPosition.getFocusIndex() - 1 : scrollPosition.getFocusIndex();
    }

    /**
     * Return true if the article is flattened and the folio is right binding.
     * 
     * @return true if the article is flattened and the folio is right binding
     */
    private boolean isFlattenedAndRightBinding(Article article) {
        // Here "flattened" means the current layout policy is HORIZONTAL.
        return _folio.isRightBinding()
                && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL;

    }
}
