package com.apple.fashion.library.operation;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.model.FolioPart;
import com.apple.fashion.model.Section;
import com.apple.fashion.persistence.ModelObjectCache;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Brings an installed folio up to the newer version on the server. The manifest fetched in
 * preDownload gives the new server versions of the sections and parts; only the sections that
 * changed are fetched again, part by part through a SectionUpdate, which replaces the changed parts
 * and keeps the unchanged ones. Sections that are new on the server are downloaded whole.
 */
@DatabaseTable
public class FolioUpdate
    extends BaseFolioDownload<FolioUpdate> {

    private static Dao<FolioUpdate, String> _dao = null;

    /**
     * Sections whose bytes are already in the progress without a section operation reporting them:
     * the ones the update leaves alone, and the ones it has finished.
     */
    private final Set<Section> _countedSections = new HashSet<Section>();

    /**
     * Lazily creates the DAO, in the same way as the other persisted operations. It is not
     * synchronized.
     */
    public static Dao<FolioUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }

    public FolioUpdate() {}

    @Override
    public void postConstruct() {
        // An update with an id is registered in the DAO object cache, so later queries return this
        // same instance.
        if (getId() != null) {
            try {
                ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
                objectCache.silentPut(FolioUpdate.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }
        super.postConstruct();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
        return FolioUpdate.getDao();
    }

    /**
     * Unlike a download, installed sections are not counted up front: a section being updated
     * reports its unchanged bytes itself, and the sections left alone are counted in
     * preDownloadExtra, once the manifest has told them apart.
     */
    @Override
    public FolioDownloadProgress getProgress() {
        synchronized (_progressLock) {
            if (_progress == null) {
                setProgress(new FolioDownloadProgress(_getFolio().getDownloadSize()));
            }
            return super.getProgress();
        }
    }

    @Override
    protected void preDownloadExtra() {
        long unchangedBytes = 0;
        synchronized (_countedSections) {
            for (Section section : _getFolio().getSections().values()) {
                if (!shouldDownloadSection(section) && _countedSections.add(section)) {
                    unchangedBytes += section.getDownloadSize();
                }
            }
        }

        if (unchangedBytes > 0) {
            synchronized (_progressLock) {
                updateProgress(getProgress().cloneForUpdate(null, null,
                        getProgress().getBytesDownloaded() + unchangedBytes, null, null, null));
            }
        }

        super.preDownloadExtra();
    }

    /**
     * A section is fetched when it has an unfinished operation, is new on the server, or its own
     * version or that of one of its parts differs from the server's (changed, added or removed
     * parts). A section no longer on the server that was never installed is left alone.
     */
    @Override
    protected boolean shouldDownloadSection(Section section) {
        if (section.getCurrentStateChangingOperation() != null) {
            return true;
        }

        if (!section.isInstalled()) {
            return section.getCurrentServerVersion() != -1;
        }

        if (section.getInstalledVersion() != section.getCurrentServerVersion()) {
            return true;
        }

        for (FolioPart<?> part : section.getPartsMap().values()) {
            if (!part.isInstalled() || part.getInstalledVersion() != part.getCurrentServerVersion()) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void downloadSection(Section section) {
        // A section that was never downloaded is fetched whole; any other is updated part by part.
        Operation<BaseSectionDownload.Progress> op;
        if (section.getInstalledVersion() == -1) {
            op = _operationFactory.createSectionDownload(section);
        } else {
            op = _operationFactory.createSectionUpdate(section);
        }
        DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.downloadSection: %s with %s", section, op.getClass().getSimpleName());

        watchOperation(section);
        try {
            op.start(_executor);
        } catch (DoubleStartException e) {
            // A DoubleStartException is logged and not rethrown.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    /**
     * Once a SectionUpdate is over for good (its row is removed), the parts it replaced are no
     * longer needed, so their files and rows are deleted. A failure that can still be resumed keeps
     * them.
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> finishedOp) {
        if (finishedOp.getState() == OperationState.COMPLETED) {
            synchronized (_countedSections) {
                _countedSections.add(((BaseSectionDownload<?>) finishedOp).getSection());
            }
        }

        if (finishedOp instanceof SectionUpdate
                && (finishedOp.getState() != OperationState.FAILED || finishedOp.isFailureTerminal())) {
            final List<FolioPart<?>> orphanedParts = ((SectionUpdate) finishedOp).getSectionBackupInfo().getOrphanedParts();
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    deleteParts(orphanedParts);
                }
            });
        }
    }

    private void deleteParts(List<FolioPart<?>> parts) {
        for (FolioPart<?> part : parts) {
            File root = part.getRoot();
            if (root != null && root.exists() && !_fileUtils.recursiveDelete(root, null)) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete [%s] of the replaced part %s", root, part);
            }

            try {
                part.unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove the replaced part %s", part);
            }
        }
    }

    // TrackerService has download events only; an update reports none.

    @Override
    protected void trackFailure(Throwable failureReason) {
    }

    @Override
    protected void trackComplete() {
    }

    @Override
    protected void trackCancel() {
    }

    @Override
    protected void trackStartResume() {
    }

    @Override
    protected void trackPaused() {
    }

    @Override
    protected void trackPausedByAnotherDownload() {
    }

    @Override
    protected void trackRecoverableError(Throwable failureReason) {
    }
}
