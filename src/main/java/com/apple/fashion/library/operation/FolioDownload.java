/*
 * A folio download operation built on BaseFolioDownload. It starts a SectionDownload for each
 * section that is not yet installed and lets callers move an article to the front of the download.
 * Requests that arrive before the pre-download step finishes, or that match no active section
 * download, wait in a pending queue. preDownloadExtra applies that queue to the first active
 * section. Each watched section download's priority-done signal marks the folio viewable and saves
 * it on the background executor. The track methods turn start, resume, completion, failure,
 * cancellation and pause into analytics events.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.analytics.AnalyticsFolioDownloadErrorType;
import com.apple.fashion.analytics.AnalyticsFolioDownloadPathingState;
import com.apple.fashion.analytics.PurchaseType;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.operation.exceptions.FolioDownloadException;
import com.apple.fashion.library.operation.exceptions.ManifestRetrievalFailedException;
import com.apple.fashion.library.operation.exceptions.MetadataRetrievalFailedException;
import com.apple.fashion.library.operation.exceptions.SectionDownloadException;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Section;
import com.apple.fashion.persistence.ModelObjectCache;
import com.apple.fashion.signal.Signal;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload
    extends BaseFolioDownload<FolioDownload> {

    /**
     * Created on the first getDao call and reused after that.
     */
    private static Dao<FolioDownload,String> _dao = null;
    private Article _lastPrioratized = null;
    private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();
    /**
     * Runs when a watched SectionDownload reports that its priority content is done. It sets the
     * folio viewable only if the folio is not viewable yet, and it writes the change on _executor
     * rather than on the thread that dispatched the signal.
     */
    private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void signal) {
            if(!_getFolio().isViewable()){
                _getFolio().setViewable(_key, true);
                // Captured in a final local so the Runnable keeps the same folio instance.
                final Folio folioToPersist = _getFolio();
                Runnable persist = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            folioToPersist.persist();
                        }catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
                        }
                    }
                };
                _executor.execute(persist);
            }
        }
    };

    public static Dao<FolioDownload, String> getDao() throws SQLException{
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }
        return _dao;
    }

    public FolioDownload(){};

    @Override
    public void postConstruct() {
        // Only a download that already has an id is placed in the DAO's object cache. It goes in
        // before super.postConstruct, so lookups by that id return this instance. The DAO's cache
        // must be a ModelObjectCache for the cast to succeed.
        if(getId() != null) {
            try {
                ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
                objectCache.silentPut(FolioDownload.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
            }
        }
        super.postConstruct();
    }

    /**
     * This method is intended to put the specified article at the front of the download queue.
     * It will ignore attempts to re-prioritize the most recently prioritized article
     *
     * @param article
     * @return if article was activated and valid for reprioritization
     */
    public boolean prioritizeArticle(final Article article){

        // Ignore repeated calls with the most recently prioritized article
        if (article == _lastPrioratized) {
            // A repeat request reports success without queuing the article again.
            return true;
        }

        // For viewable folios with an active download of the article's section, reprioritize now. Otherwise add to the pending queue
        if (_getFolio().isViewable()) {
            // _preDownloadComplete becomes true in preDownloadExtra. Until then every request goes
            // to the pending queue.
            if(_preDownloadComplete) {
                Section containingSection = article.getSection();
                if (_getActiveSections().contains(containingSection)) {
                    Operation currentOp = containingSection.getCurrentStateChangingOperation();
                    // The article is reprioritized directly only when its section's current
                    // operation is a SectionDownload that is still active.
                    if (currentOp instanceof SectionDownload && currentOp.isActive()) {
                        _lastPrioratized = article;

                        SectionDownload sectionDownload = (SectionDownload) currentOp;
                        sectionDownload.reprioritizeArticle(article);
                        return true;
                    }
                }
            }

            synchronized (_pendingPrioritizedArticleQueue) {
                // Removing first and then appending moves a repeated article to the tail, so each
                // article appears once, in the order it was last requested. For example, [A, B]
                // followed by a request for A becomes [B, A].
                _pendingPrioritizedArticleQueue.remove(article);
                _pendingPrioritizedArticleQueue.add(article);
            }
            return true;
        }

        // For a folio that is not viewable, the article is neither queued nor reprioritized.
        return false;
	}

	@Override
	public Dao<FolioDownload, String> getInternalDao() throws SQLException{
		return FolioDownload.getDao();
	}

	@Override
    protected void preDownloadExtra() {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        // From here on, prioritizeArticle can reach active section downloads directly.
        _preDownloadComplete = true;

        //Prioritize any pending articles within the download of the first active section.
        if(_getActiveSections().size() > 0) {
            // Takes the first section in the collection's iteration order. A null current
            // operation is passed on, and prioritizePendingArticles then only clears the queue.
            Section firstSection = (Section) _getActiveSections().toArray()[0];
            SectionDownload sectionDownloadFirst = (SectionDownload) firstSection.getCurrentStateChangingOperation();
            prioritizePendingArticles(sectionDownloadFirst);
        }
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        // Sections that are already installed are skipped.
        return (!section.isInstalled());
    }

    @Override
	protected void downloadSection(Section section) {
		Operation op = _operationFactory.createSectionDownload(section);
		// The section is watched after its operation is created and before the operation starts.
		watchOperation(section);
		try {
			op.start(_executor);
		} catch (DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}

    @Override
    protected void watchOperation(Section section) {
        super.watchOperation(section);
        Operation currentOp = section.getCurrentStateChangingOperation();
        if (currentOp instanceof SectionDownload) {
            SectionDownload op = (SectionDownload) currentOp;
            // addOnce means the handler runs at most once for each section download.
            op.getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
        }
    }

    /**
     * Nothing extra happens when a section download finishes.
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {

    }

    private void prioritizePendingArticles(SectionDownload currentlyDownloadedSection) {
        synchronized (_pendingPrioritizedArticleQueue) {
            // With no target section, the loop is skipped, but the queue is still cleared below,
            // so the pending requests are dropped.
            if (!_pendingPrioritizedArticleQueue.isEmpty() && currentlyDownloadedSection != null) {
                // We need to update the priority activeQueue for the current section to account for at least one
                // of the recently updated articles which may be in this section
                // Articles are passed on oldest request first.
                for(Article article : _pendingPrioritizedArticleQueue) {
                    currentlyDownloadedSection.reprioritizeArticle(article);
                }

                // Remember the last one so that repeated requests for it are ignored
                _lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
            }
            //All pending priority articles (live or not) are being deleted after processing for first download section
            _pendingPrioritizedArticleQueue.clear();
        }
    }

    @Override
    protected void trackStartResume() {
        Folio folio = _getFolio();
        // Nothing active and no bytes downloaded counts as a fresh start. Anything else counts as
        // a resume.
        if(_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0) {

            PurchaseType purchaseType = PurchaseType.calculateDownloadEntitlementType(folio);
            // The entitlement type recorded here is what trackComplete reads back to report the
            // purchase type.
            folio.setDownloadEntitlementType(_key, purchaseType.getViewerPurchaseTypeNotation());

            _trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), purchaseType, folio.getSubscriberId(), folio.getSubscriberType());
        } else {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete() {
        Folio folio = _getFolio();
        _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable throwable) {

        // For metadata and manifest failures, NETWORK_UNAVAILABLE maps to NETWORK_ERROR,
        // INTERNAL_SERVER_ERROR and PARSE_ERROR map to FULFILLMENT_ERROR, and any other code maps
        // to VIEWER_ERROR.
        if(throwable instanceof MetadataRetrievalFailedException || throwable instanceof ManifestRetrievalFailedException) {
            ViewerException fdException = (ViewerException) throwable;
            ViewerExceptionCode errorCode = fdException.getErrorCode();
            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
            } else if(errorCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR || errorCode == ViewerExceptionCode.PARSE_ERROR){
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
            } else {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
            }
        } else {
            _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        }
    }

    @Override
    protected void trackCancel() {
        // A cancel is reported only if the download had made progress: active sections or at least
        // one byte downloaded.
        if(!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0) {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable throwable) {
        // Stays null for throwable types that neither branch handles. The firstNonNull call below
        // then reports VIEWER_ERROR.
        AnalyticsFolioDownloadErrorType errorType = null;

        if(throwable instanceof SectionDownloadException) {
            SectionDownloadException exception = (SectionDownloadException) throwable;
            ViewerExceptionCode errorCode = exception.getErrorCode();
            switch (errorCode) {
                case NETWORK_UNAVAILABLE:
                    errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
                    break;
                case FULFILLMENT_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
                    break;
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
                    break;
                case UNKNOWN_ERROR:
                default:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
            }
        } else if(throwable instanceof FolioDownloadException) {
            FolioDownloadException exception = (FolioDownloadException) throwable;
            ViewerExceptionCode errorCode = exception.getErrorCode();
            switch (errorCode) {
                case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
                default:
                    // A FolioDownloadException with any code other than
                    // DOWNLOAD_COMPLETE_NOT_ACCEPTED returns without tracking anything.
                    return;
            }
        }
        errorType = MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        _trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
    }

    @Override
    protected void trackPaused() {
        // User pauses and pauses caused by another download are reported with different pathing
        // states.
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload() {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
