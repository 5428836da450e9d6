package com.apple.fashion.analytics;

import com.apple.fashion.content.HtmlAssetView;
import com.apple.fashion.content.IContent;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.ScrollPosition;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class that encapsulates folio specific analytics.
 */
@Singleton
public class AnalyticsFolioController
{
    /////////////////////////
    // Private Members
    /////////////////////////
    private int _currentStackIndex = -1;
    private int _currentScreenIndex = -1;
    private Article _currentArticle = null;
    private BitSet _pagesViewedForCurrentArticle = null;
    /**
     * Integer.MAX_VALUE means the page count is unknown. nextClearBit never reaches it, so end of
     * article is not reported.
     */
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE;
    private HtmlAssetView _htmlView = null;
    private int _htmlViewHeight = 0;
    private String _folioId = null;

    @Inject
    TrackerService _trackerService;

    @Inject
    FolioViewUtils _folioViewUtils;

    ///////////////////////////////////////
    // Public Construction and Destruction
    ///////////////////////////////////////
    public AnalyticsFolioController()
    {
    }

    /**
     * Resets all position state and detaches this controller from any html view it was attached
     * to.
     */
    private void clearCurrentPosition()
    {
        _folioId = null;
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        _currentArticleNumberOfPages = Integer.MAX_VALUE;
        _htmlViewHeight = 0;

        if(_htmlView != null)
        {
            _htmlView.detachAnalyticsContentTracker();
        }

        _htmlView = null;
    }

    ///////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////

    public void updateAnalyticsContentInformation(Article article, boolean isHtmlArticle, IContent htmlView)
    {
        Folio folio = article.getFolio();
        updateFolioInformation(folio);

        int articleIndex = article.getIndex();
        ScrollPosition scrollPosition = folio.getScrollPosition();

        // Only the article at the folio's focus index is tracked; updates from other articles are
        // ignored.
        if(articleIndex == scrollPosition.getFocusIndex())
        {
            // A folio change resets the index to -1 first, so the first article of a folio always
            // counts as new.
            boolean isNewArticle = _currentStackIndex != articleIndex;

            if(isNewArticle)
            {
                updateArticleInformation(articleIndex, isHtmlArticle, htmlView, article, folio);
            }

            updatePageInformation(isNewArticle, isHtmlArticle, folio);
        }
    }

    private void updateFolioInformation(Folio folio)
    {
        // Always taken on the first call, since _folioId starts null.
        if((_folioId == null) || !_folioId.equals(folio.getId()))
        {
            // The folio has changed, so clear all current information.
            clearCurrentPosition();

            // Update the internal folio information.
            _folioId = folio.getId();

            // Update the tracker with the new information.
            _trackerService.setFolio(_folioId, folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType(), folio.getSupportedOrientations());
        }
    }

    private void updateArticleInformation(int articleIndex, boolean isHtmlArticle, IContent htmlView, Article article, Folio folio)
    {
        // Detach before replacing, so the previous article's view is no longer attached to this
        // controller.
        if(_htmlView != null)
        {
            _htmlView.detachAnalyticsContentTracker();
        }

        // Update the tracker with the new article.
        _trackerService.setArticleInformation(article.getTitle(), article.isAdvertisement(), articleIndex, _folioViewUtils.getCurrentArticleLayoutPolicy(article));

        _currentStackIndex = articleIndex;
        _currentArticle = article;

        if(isHtmlArticle)
        {
            processHtmlArticle(htmlView);
        }
        else
        {
            // The article is not an HTML article, so we probably don't have access to the content height.  Ask it directly.
            _htmlView = null;
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle);
        }

        // Keep the pages viewed for the current article.
        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();

        if(_pagesViewedForCurrentArticle == null)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
        }
    }

    private void processHtmlArticle(IContent htmlView)
    {
        // This is an HTML article.
        if(htmlView instanceof HtmlAssetView)
        {
            _htmlView = (HtmlAssetView) htmlView;

            // Ask our content views for the information about content height.
            int contentHeight = _htmlView.getContentHeight();
            _htmlViewHeight = _htmlView.getHeight();

            if((contentHeight > 0) && (_htmlViewHeight > 0))
            {
                // If we have the content height updated, we can get an accurate number of pages.
                _currentArticleNumberOfPages = (int) Math.ceil((double) contentHeight / (double) _htmlViewHeight);
            }
            else
            {
                // We hope that this value will change based on a content height later on.  In the interim we
                // should set the bit set size so that we can get as many views as we need.
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                _htmlViewHeight = 0;
            }

            // Attach the html view to the analytics controller and set a callback for when the content height is updated.
            _htmlView.setAnalyticsContentTracker(this, contentHeight <= 0);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);
            _htmlView = null;
        }
    }

    public void htmlContentHeightUpdated(int newContentHeight, int height)
    {
        _htmlViewHeight = height;
        // A height of 0 makes the division infinite, which the cast turns into Integer.MAX_VALUE;
        // if both are 0, NaN casts to 0. _htmlView must be non-null here.
        _currentArticleNumberOfPages = (int) Math.ceil((double) newContentHeight / (double) _htmlViewHeight);
        markPageViewedForHtmlContent(_htmlView.getScrollY());
    }

    public void markPageViewedForHtmlContent(int scrollY)
    {
        if(_htmlViewHeight != 0)
        {
            // For example, scrollY 1400 over height 1000 gives 1.4, which rounds to page 1. With 3
            // pages, ceil(1.4) = 2 is the last page, so pages 1 and 2 are both marked.
            float pageNumberFloat = (float) scrollY / (float) _htmlViewHeight;
            int pageNumberRounded = Math.round(pageNumberFloat);

            // Pages beyond the known count are ignored.
            if(pageNumberRounded <= (_currentArticleNumberOfPages - 1))
            {
                // mark this page as viewed.
                markPageViewed(pageNumberRounded);

                // If the page number was rounded down and its ceil is the last page, the round and the ceil
                // disagree about what this page is.  In that case we want to manually set the last page
                // as viewed as well as the rounded one.
                if((pageNumberFloat > pageNumberRounded) && (Math.ceil(pageNumberFloat) == (_currentArticleNumberOfPages - 1)))
                {
                    markPageViewed(_currentArticleNumberOfPages - 1);
                }
            }
        }
    }

    private void updatePageInformation(boolean isNewArticle, boolean isHtmlArticle, Folio folio)
    {
        // Get our scroll position.
        boolean isSmoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
        ScrollPosition scrollPosition = _currentArticle.getScrollPosition();

        // Smooth-scrolling articles are reported as a single screen at index 0.
        int currentScreenIndex = isSmoothScrolling ? 0 : scrollPosition.getFocusIndex();

        // A content view is tracked only when the article or the screen changes, not on every
        // update.
        if(isNewArticle || (_currentScreenIndex != currentScreenIndex))
        {
            // At this point, we have established that it is a change is in viewable content.
            _trackerService.trackFolioContentView(currentScreenIndex);
            _currentScreenIndex = currentScreenIndex;
        }

        if(!isHtmlArticle)
        {
            // Mark the current page as viewed.
            markPageViewed(scrollPosition.getFocusIndex());

            if(isSmoothScrolling)
            {
                // If we happen to be on the last page due to a smooth scrolling article, mark the last page as viewed.
                if(scrollPosition.getLastIndex() == (_currentArticleNumberOfPages - 1))
                {
                    markPageViewed(_currentArticleNumberOfPages - 1);
                }
            }
        }
        else if(_htmlView != null)
        {
            // Mark the page as viewed from the html view's own scroll position rather than the
            // folio scroll position.
            markPageViewedForHtmlContent(_htmlView.getScrollY());
        }
    }

    /**
     * Pages already marked return early, so the article is notified and end of article is checked
     * only when a new page gets marked.
     */
    private void markPageViewed(int pageIndex)
    {
        if(_pagesViewedForCurrentArticle == null)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
        }
        else if(!_pagesViewedForCurrentArticle.get(pageIndex))
        {
            // Mark the page as viewed in the current articles bitset.
            _pagesViewedForCurrentArticle.set(pageIndex);

            // let the article know that the pages viewed information has been modified!
            _currentArticle.pagesViewedWasModified();

            trackEndOfArticleIfNecessary();
        }
    }

    private void trackEndOfArticleIfNecessary()
    {
        if(_pagesViewedForCurrentArticle == null)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
        }
        else if(_pagesViewedForCurrentArticle.nextClearBit(0) >= _currentArticleNumberOfPages)
        {
            _trackerService.trackFolioEndOfArticleReached();
        }
    }

    public void notifyOfRemovingFolio()
    {
        // Are we removing the folio because of a configuration change?
        boolean shouldClearCurrentPosition = !_trackerService.isFolioActivityRecreatedDueToChangingConfiguration();

        // On a configuration change the position is kept, so the recreated folio view continues
        // the same article without a new content view.
        if(shouldClearCurrentPosition)
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio view is exited.");
            clearCurrentPosition();
        }
    }
}
