/*
 * Keeps a back stack of reading positions for a folio, so the reader can return to where they were
 * before moving elsewhere. Scroll-position signals from the folio and from horizontally laid-out
 * articles, and each article's manifest-loaded change, all lead into saveCurrentReadingPosition.
 * That method decides whether the move is large enough to push a new entry. The top of the stack
 * is the current position; goBackToLastSavedLocation pops it and restores the entry beneath,
 * naming itself as sender so its own handlers skip the resulting signals. One signal fires after a
 * save that leaves at least two entries, another after each step back.
 */
package com.apple.fashion.folioview.controller;

import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.model.ScrollPosition;
import com.apple.fashion.signal.ChangeSignalMessage;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

public class FolioBackStackManager
{
    /**
     * Sentinel for no recorded article position. It is tested by identity, so only this exact
     * instance counts as empty. Its first index of -1 makes any real visible page look like a move
     * forward.
     */
    private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);

    private Folio _folio = null;
    /**
     * Newest entry is on top and is the current position; saveReadingPosition caps the stack at 26
     * entries.
     */
    private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler =
    new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> p_msg) {
            // Skips signals raised by this manager's own restoring in goBackToLastSavedLocation,
            // so stepping back does not push the restored position again.
            if(p_msg.getSender() != FolioBackStackManager.this) {
                saveCurrentReadingPosition();
            }
        }
    };

    /**
     * Attached only to articles whose current layout policy is horizontal, so page moves inside
     * those articles can create entries.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = 
    new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> p_msg) {
            if(p_msg.getSender() != FolioBackStackManager.this) {
                saveCurrentReadingPosition();
            }
        }
    };

    FolioViewUtils _folioViewUtils;

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
    new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> p_changeList)
        {
            // Only the first isArticleManifestLoaded change in a batch is handled; the loop stops
            // there.
            for(PropertyChange<Article> changedProperty : p_changeList) {
                if(changedProperty.getPropertyName().equals("isArticleManifestLoaded")) {
                    FolioBackStackManager.this.parsedArticle(changedProperty.getChangedObject());
                    break;
                }
            }
        }
    };

    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    /**
     * Rejects a null folio and subscribes to the folio's scroll signal and to every article's
     * change signal. For articles already loaded, it does at once what parsedArticle does for
     * later ones, so the focused article's position can become the first entry.
     */
    FolioBackStackManager(Folio p_folio, SignalFactory p_signalFactory, FolioViewUtils p_folioViewUtils)
    {
        if(p_folio == null) {
            throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
        }

        _folioViewUtils = p_folioViewUtils;
        _newPositionSavedSignal = p_signalFactory.createSignal();
        _navigatedBackSignal = p_signalFactory.createSignal();

        _folio = p_folio;
        _folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);

        /* Whittle down the list of articles we need to observe to the ones that have an active article view,
         * as well as listen for whenever an article finishes parsing.
         */
        for(Article article : _folio.getArticles()) {
            article.getChangedSignal().add(_changeHandler);
            if(article.isArticleManifestLoaded()) { 
                if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                    article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
                }
                if(_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
                    saveCurrentReadingPosition();
                }
            }
        }
    }

    /**
     * Runs when an article's manifest loads, since its layout policy is needed to decide whether
     * to watch its page scrolling; if it is the focused article, its position is recorded now.
     */
    private void parsedArticle(Article p_article)
    {
        if(_folioViewUtils.getCurrentArticleLayoutPolicy(p_article) == LayoutType.HORIZONTAL) {
            p_article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
        }
        if(_folio.getArticles().indexOf(p_article) == _folio.getScrollPosition().getFocusIndex()) {
            saveCurrentReadingPosition();
        }
    }

    /**
     * Pushes an entry, then drops the oldest from the bottom once there are more than 26, leaving
     * 26. The saved signal fires only when at least two entries exist, that is, when going back is
     * possible.
     */
    private void saveReadingPosition(ReadingPosition p_position)
    {
        _readingPositions.push(p_position);

        if(_readingPositions.size() > 26) {
            _readingPositions.remove(0);
        }

        if(canGoToPreviousReadingPosition()) {
            _newPositionSavedSignal.dispatch(null);
        }
    }

    /**
     * Compares the current folio and article position with the top entry. It pushes a new entry
     * only when the reader moved to another article or, in a horizontal article, to pages wholly
     * outside the saved page.
     */
    private void saveCurrentReadingPosition()
    {
        boolean shouldSave = false;
        boolean savePosition = false;
        ReadingPosition savedPosition;

        // On an empty stack the comparison base is the current folio position itself, so the folio
        // indices match and shouldSave is set true to record the first position.
        if(_readingPositions.isEmpty()) {
            savedPosition = new ReadingPosition();
            savedPosition.folioPosition = _folio.getScrollPosition();
            shouldSave = true;
        }
        else {
            savedPosition = _readingPositions.peek();
        }

        ScrollPosition folioPosition = savedPosition.folioPosition;
        int folioSavedIndex = folioPosition.getFocusIndex();
        int folioCurrentIndex = _folio.getScrollPosition().getFocusIndex();

        ReadingPosition positionToSave = new ReadingPosition();
        positionToSave.folioPosition = folioPosition;
        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

        if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(folioPosition)) {
            // Special case for right to left reading folios.
            shouldSave = false;
        }
        else if (folioCurrentIndex != folioSavedIndex) {
            // Entering another article snaps the folio position to that article; for example,
            // width 768 and index 3 give (2304, 3, 3, 3).
            shouldSave = true;
            positionToSave.folioPosition = new ScrollPosition
                    (folioDimensions.width * folioCurrentIndex, folioCurrentIndex, folioCurrentIndex, folioCurrentIndex);
        }

        ScrollPosition articlePosition;
        // Uses the article at the folio's current focus, not the one in the saved entry.
        Article article = _folio.getArticles().get(folioCurrentIndex);
        LayoutType type = _folioViewUtils.getCurrentArticleLayoutPolicy(article);

        // Without a layout policy nothing is saved.
        if(type != null) {
            if(type == LayoutType.HORIZONTAL) {
                // Saved first page index; it is -1 when the top entry holds the sentinel, so any
                // visible page counts as moved past it.
                int index = savedPosition.articlePosition.getFirstIndex();
                articlePosition = article.getScrollPosition();
                int firstIndex = articlePosition.getFirstIndex();
                int lastIndex = articlePosition.getLastIndex();
                int pageWidth = folioDimensions.width;

                if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(articlePosition)) {
                    // LeftRight folio; first article is at the end of scroller.
                    // NOT setting savePosition for this case.
                }
                // If we're looking at a horizontal article and moved horizontally out of previous
                // saved position to a new one then save
                else if(firstIndex < index && lastIndex < index) {
                    // All visible pages lie before the saved page, so the last visible one is
                    // saved; for example, saved page 5 and visible pages 2..3 with page width 768
                    // give (2304, 3, 3, 3).
                    savePosition = true;
                    positionToSave.articlePosition = new ScrollPosition(lastIndex * pageWidth, lastIndex, lastIndex, lastIndex);
                }
                else if(firstIndex > index && lastIndex > index) {
                    // All visible pages lie after the saved page, so the first visible one is
                    // saved.
                    savePosition = true;
                    positionToSave.articlePosition = new ScrollPosition(firstIndex * pageWidth, firstIndex, firstIndex, firstIndex);
                }
                else {
                    // Still overlapping the saved page: the exact scroll position is kept and
                    // saved only if the folio itself moved.
                    positionToSave.articlePosition = articlePosition;
                    savePosition = shouldSave;
                }
            }
            else {
                // Non-horizontal articles keep the sentinel article position, so going back to
                // this entry restores only the folio position.
                savePosition = shouldSave;
            }
        }

        if(savePosition) {
            saveReadingPosition(positionToSave);
        }
    }

    public void goBackToLastSavedLocation()
    {
        if(this.canGoToPreviousReadingPosition())
        {
            _readingPositions.pop(); // Remove the current position

            // Peeks rather than pops, so the restored entry becomes the new top and serves as the
            // current position for later comparisons.
            ReadingPosition previousPosition = _readingPositions.peek();

            // If the previous position has a valid article position then apply it
            if(previousPosition.articlePosition != DEFAULT_ARTICLE_POSITION) {
                Article article = _folio.getArticles().get(previousPosition.folioPosition.getFocusIndex());
                // Scrolls the target article before moving the folio; both calls pass this manager
                // as sender.
                article.setScrollPosition(previousPosition.articlePosition, this, true);
            }
            _folio.setScrollPosition(previousPosition.folioPosition, this, true);

            // Fires only after an actual step back; with fewer than two entries the method does
            // nothing.
            _navigatedBackSignal.dispatch(null);
        }
    }

    public boolean canGoToPreviousReadingPosition() 
    {
        // We need at least two positions to go back.
        return _readingPositions.size() >= 2;
    }
    
    public Signal<Void> getNewPositionSavedSignal()
    {
        return _newPositionSavedSignal;
    }

    public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }

    /**
     * One back-stack entry: the folio scroll position plus, for horizontal articles, the article's
     * scroll position, or the sentinel when none applies.
     */
    private class ReadingPosition
    {
        public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
        public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
    }
}
