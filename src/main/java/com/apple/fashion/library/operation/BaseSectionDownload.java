/*
 * Downloads every part of a section by running up to NUM_SIMULTANEOUS_PART_DOWNLOADS part
 * downloads at once, and stores its queues so an interrupted download can be restored. doWork
 * fills a priority queue with the parts not yet installed, then loops: processQueue moves parts
 * into the active collection and starts or resumes their PartDownload, and the worker thread waits
 * on _workLock until a part handler, resume or suspend calls doMoreWork. The part handlers fold
 * each part's progress into one section Progress, count failures per part, requeue failed parts
 * and free the slots of finished ones; a part failing twice in a row fails the section. The two
 * collections are serialized to Base64 text in a database column through ORMLite, and read back
 * lazily on first access. persist and loadSerializedPersistenceData lock _activeDownloads before
 * _downloadQueue.
 */
package com.apple.fashion.library.operation;

import android.util.Base64;

import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.library.operation.exceptions.OperationException;
import com.apple.fashion.library.operation.exceptions.PartDownloadException;
import com.apple.fashion.library.operation.exceptions.SectionDownloadException;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Content;
import com.apple.fashion.model.FolioPart;
import com.apple.fashion.model.OtherFolioPart;
import com.apple.fashion.model.Section;
import com.apple.fashion.model.vo.DownloadPriority;
import com.apple.fashion.persistence.Persistable;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.signal.collection.SignalingMap;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * T is the concrete row type whose DAO getInternalDao returns, so each subclass decides how this
 * operation is stored; the object is at once the running Operation and the persisted record of its
 * queues.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable {
    /**
     * Number of PartDownloads running simultaneously.
     */
    protected int NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;

    /**
     * As a foreign ORMLite field, a row loaded from the database holds only the section's id here;
     * _getSection replaces it with the full Section on first use.
     */
    @DatabaseField(columnName = "sectionId", foreign = true)
    private Section _section;

    @Inject PersistenceUtils _persistenceUtils;
    @Inject OperationFactory _operationFactory = null;
    @Inject BackgroundExecutor _executor;
    @Inject FolioViewModel _folioViewModel;
    @Inject SignalFactory _signalFactory;
    /**
     * Static, so it is filled once by the static injection and shared by every instance rather
     * than set per object.
     */
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Base64 text of the download queue and the active collection, written by persist and decoded
     * by loadSerializedPersistenceData.
     */
    @DatabaseField(columnName = "serializedPersistenceData") protected String _serializedPersistenceData;

    /**
     * Runs when a watched PartDownload reports progress and is ignored unless this section is
     * ACTIVE. It holds _progressLock, which getProgress also takes, and updateWith adds only the
     * change since the part's previous report, so bytes are not counted twice.
     */
    protected Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> partDownload) {
            if (getState() == OperationState.ACTIVE) {
                synchronized (_progressLock) {
                    Progress progress = getProgress().updateWith(partDownload.getProgress());
                    updateProgress(progress);
                }
            }
        }
    };

    /**
     * Runs when a watched PartDownload dispatches its removed signal. It records a failure or
     * clears the part's record, requeues a failed part, frees its slot and wakes doWork, all under
     * _workLock, then stores the new state.
     */
    protected Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> partDownload) {
            synchronized (_workLock) {

                // If this download has been cancelled we're going to cancel all of the active part downloads.
                // However it's possible that while we were cancelling, some of the parts actually finished.
                // So we should only doMoreWork when we've actually cleared a part from our active list.
                if (getState() == OperationState.CANCELLED) {
                    // While cancelled, a part is removed from the active set and doWork is woken
                    // only if the part was still listed, since cancel leaves the parts in place
                    // for this handler to clear.
                    synchronized (_activeDownloads) {
                        // If we ended up removing something from _activeDownloads we should kick off
                        // some more work since there might be additional space now.
                        if (_activeDownloads.remove(((PartDownload)partDownload).getPart())) {
                            doMoreWork();
                        }
                    }
                    return;
                }

                // Read before the handlers are detached below; it decides whether the part's slot
                // is freed.
                boolean operationSuspended = partDownload.getState().equals(OperationState.SUSPENDED);

                // Clean up listeners on the PartDownload.
                partDownload.getProgressSignal().remove(_partProgressHandler);
                partDownload.getRemovedSignal().remove(_partDoneHandler);

                // The owner of a PartDownload is the FolioPart it downloads, which keys
                // _failedParts and both collections.
                FolioPart part = (FolioPart) partDownload.getOwner();
                boolean hadFailure = partDownload.getState() == OperationState.FAILED;

                // restore the normal number of simultaneous part downloads
                if (part == _prioritizedArticle) {
                    NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;
                }

                // A first failure creates a record with count 1; a second failure of the same part
                // raises it to 2, which sectionConsideredFailed treats as a failed section. Any
                // success in between removes the record, so the count starts over.
                synchronized (_failedParts) {
                    if (hadFailure) {
                        OperationFailure operationFailure = _failedParts.get(part);
                        if (operationFailure == null) {
                            operationFailure = new OperationFailure();
                            operationFailure.lastFailedOperation = partDownload;
                            _failedParts.put(part, operationFailure);
                        } else {
                            operationFailure.lastFailedOperation = partDownload;
                            operationFailure.numberOfFailures++;
                        }
                    } else {
                        _failedParts.remove(part);
                    }
                }

                // There might be other people waiting to use this thread.
                // We should get the next one off the queue before allowing the rest of this method to execute.
                synchronized (_activeDownloads) {
                    if (hadFailure) {
                        // If the PartDownload failed we will have the SectionDownload deal with the failure.
                        // All we have to do is throw the part back in the queue.
                        _downloadQueue.add(part);
                    } else {
                        DpsLog.d(DpsLogCategory.DOWNLOAD, "Part(%s) download completed.", part);
                    }
                    // For a suspended part the || short-circuits: the part stays in
                    // _activeDownloads and doWork is not woken here, which suspend does itself.
                    if (operationSuspended || !_activeDownloads.remove(part)) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD, "PartDownload completed but was unable to be removed from activeDownload collection.");
                    } else {
                        doMoreWork();
                    }
                }
            }

            // This save runs outside _workLock; persist itself only queues the database write on
            // _executor.
            if (partDownload.getState() != OperationState.CANCELLED && partDownload.getState() != OperationState.SUSPENDED) {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the sectiondownload [%s]", this);
                }
            }
            // A no-op in this class; subclasses can override notifyOthersPartDone to react after
            // each part's handling.
            notifyOthersPartDone();
        }
    };

    /**
     * Keeps the createOrUpdate in persist and the delete in unpersist from running at the same
     * time on the executor.
     */
    private final Object _persistenceLock = new Object();

    /**
     * _haveLoadedSection false means _section may still be the id-only object loaded by ORMLite.
     * Once _unpersisted is true, persist never writes the row again.
     */
    protected AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    protected AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Maps each part to its failure record; guarded by its own monitor and cleared by resume, so a
     * resumed section gets fresh retries.
     */
    private final Map<FolioPart<?>, OperationFailure> _failedParts = new HashMap<FolioPart<?>, OperationFailure>();
    /**
     * Compared by reference in the comparator and in the done handler; while set, that part sorts
     * ahead of every other part.
     */
    protected Article _prioritizedArticle = null;

    /**
     * Makes loadSerializedPersistenceData decode the stored text at most once per object.
     */
    private final AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * Ordered by FolioPartComparator so poll returns the part to download next; 100 is only an
     * initial capacity and the queue grows as needed.
     */
    protected final PriorityQueue<FolioPart<?>> _downloadQueue = new PriorityQueue<FolioPart<?>>(100, new FolioPartComparator());
    /**
     * Parts that own a slot: a running, paused or created download, or a replacement waiting for
     * an old operation to be removed.
     */
    protected final Collection<FolioPart<?>> _activeDownloads = new ArrayBlockingQueue<FolioPart<?>>(NUM_SIMULTANEOUS_PART_DOWNLOADS);
    /**
     * Monitor that doWork waits on and doMoreWork notifies.
     */
    private final Object _workLock = new Object();

    /**
     * Package-private constructor. Because failure is not terminal, triggerCompletion keeps the
     * stored row after a FAILED run so the download can be restored.
     */
    BaseSectionDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _isFailureTerminal = false;
    }

    protected void notifyOthersPartDone() {
        return;
    }

    /**
     * Hook run by doWork after the queue is built and before any part starts.
     */
    abstract protected void preDownloadSection();
    /**
     * Subclasses return the ORMLite DAO for their row type; persist and unpersist call it from the
     * executor thread.
     */
    abstract public Dao<T, String> getInternalDao() throws SQLException;

    /**
     * Builds the queue and progress on first call. The lock is the same one the progress handler
     * takes, so that handler cannot interleave with the build; createQueuesAndProgress stores the
     * new progress through updateProgress, and the section is attached to it afterwards.
     */
    public Progress getProgress() {
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                createQueuesAndProgress();
                super.getProgress()._section = _getSection();
            }
            return super.getProgress();
        }
    }

    /**
     * Pauses the operation of each active part without removing the part, so resume finds it
     * again, then saves the state if the operation has started.
     */
    public boolean pause() {
        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] SectionDownload w/ id: %s, %d active part", this.getId(), _activeDownloads.size());
            synchronized (_activeDownloads) {
                for (FolioPart<?> part : _activeDownloads) {
                    Operation<?> stateChangingOperation = part.getCurrentStateChangingOperation();
                    if (stateChangingOperation == null) {
                        continue;
                    }
                    stateChangingOperation.pause();
                }

            }
            persistIfStarted();
            return true;
        }
        return false;
    }

    /**
     * Clears the failure records, then walks the active parts: an installed part is dropped, a
     * part with an operation gets the handlers reattached and is resumed, and a part without one
     * gets a new download. Finally it saves and wakes the work loop.
     */
    public boolean resume() {
        if (super.resume()) {
            synchronized (_failedParts) {
                _failedParts.clear();
            }
            synchronized (_activeDownloads) {
                for (FolioPart<?> part : _getActiveDownloads()) {
                    if (part.isInstalled()) {
                        _getActiveDownloads().remove(part);
                        continue;
                    }
                    Operation<?> stateChangingOperation = part.getCurrentStateChangingOperation();
                    // Both branches with an existing operation do the same thing: reattach the
                    // handlers and resume.
                    if (stateChangingOperation != null && stateChangingOperation.isActive() == false) {
                        watchOperation(stateChangingOperation);
                        stateChangingOperation.resume();
                    } else if (stateChangingOperation == null) {
                        startDownload(part);
                    } else {
                        watchOperation(stateChangingOperation);
                        stateChangingOperation.resume();
                    }
                }


            }
            persistIfStarted();
            doMoreWork();

            return true;
        }
        return false;
    }

    /**
     * Cancels each active part's operation. The parts stay in _activeDownloads until the done
     * handler sees the CANCELLED section state and removes them.
     */
    public boolean cancel() {
        if (super.cancel()) {
            synchronized (_activeDownloads) {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "[CANCEL] SectionDownload w/ id: %s, %d active part", this.getId(), _activeDownloads.size());
                for (FolioPart<?> part : _activeDownloads) {
                    Operation<?> stateChangingOperation = part.getCurrentStateChangingOperation();
                    if (stateChangingOperation == null) {
                        continue;
                    }
                    stateChangingOperation.cancel();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Suspends each active part's operation; the parts keep their slots.
     */
    public boolean suspend() {
        if (super.suspend()) {
            synchronized (_activeDownloads) {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "[SUSPEND] SectionDownload w/ id: %s, %d active part", this.getId(), _activeDownloads.size());
                for (FolioPart<?> part : _activeDownloads) {
                    Operation<?> stateChangingOperation = part.getCurrentStateChangingOperation();
                    if (stateChangingOperation == null) {
                        continue;
                    }

                    stateChangingOperation.suspend();
                }
            }
            // doWork waits on _workLock; wake it so its run sees the suspension and completes.
            doMoreWork();
            return true;
        }
        return false;
    }

    @Override
    public void doWork() throws Throwable {
        if (_getSection() == null) {
            throw new IllegalStateException("setSection was never called for SectionDownload");
        }

        // _getDownloadQueue is evaluated first and restores any stored collections; if both are
        // still empty, nothing was stored, so the queue is built from the section's parts.
        if ((_getDownloadQueue().size() == 0) && (_activeDownloads.size() == 0)) {
            createQueuesAndProgress();
        }

        preDownloadSection();

        while (true) {
            synchronized (_activeDownloads) {
                synchronized (_downloadQueue) {
                    if (_downloadQueue.size() == 0 && _activeDownloads.size() == 0) {
                        break;
                    }
                }
            }

            synchronized (_workLock) {
                processQueue();

                // wait releases _workLock until doMoreWork notifies it. There is no wait while
                // suspended, so the pass goes straight on to checkForInterruption.
                if (_getActiveDownloads().size() > 0 && !isSuspended()) {
                    _workLock.wait();
                }
            }

            checkForInterruption();
            checkForFailure();
        }

        // Reached only once every part has left both collections.
        _getSection().setInstalled(_key, true);
    }

    /**
     * Sets the loaded flag so _getSection keeps this object rather than querying the database, and
     * makes the section the operation's owner.
     */
    public void setSection(Section section) {
        _section = section;
        _haveLoadedSection.set(true);
        setOwner(section);
    }

    public Section getSection() {
        return _getSection();
    }

    /**
     * Returns at once; the write runs later on _executor. Nothing is written after unpersist has
     * run, or when both collections are empty at the time the task runs.
     */
    public void persist() throws SQLException {
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_activeDownloads) {         // Order of locks important
                        synchronized (_downloadQueue) {
                            if (_getDownloadQueue().size() > 0 || _activeDownloads.size() > 0) {
                                DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting PartDownload w/id: %s and section: %s", getId(), getSection());

                                // We have content to persist.
                                // 0th element will always be _downloadQueue.
                                // 1st element will always be _activeDownloads
                                ArrayList<Collection<FolioPart<?>>> collections = new ArrayList<Collection<FolioPart<?>>>(2);
                                // Index 0 must be the download queue and index 1 the active set,
                                // because loadSerializedPersistenceData reads them back in that
                                // order.
                                collections.add(0, _downloadQueue);
                                collections.add(1, _activeDownloads);
                                try {
                                    // If serialization throws, the earlier serialized text stays
                                    // in the field and is still written below.
                                    _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
                                } catch (IOException e) {
                                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectiondownload [%s]", BaseSectionDownload.this);
                                }
                                // need to persist it now.
                                synchronized (_persistenceLock) {
                                    try {
                                        getInternalDao().createOrUpdate((T) BaseSectionDownload.this);
                                    } catch (SQLException e) {
                                        DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist SectionDownload.");
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * getAndSet lets the delete happen at most once and stops later persist calls; the delete also
     * runs on _executor under _persistenceLock.
     */
    public void unpersist() throws SQLException {
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseSectionDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist SectionDownload.");
                        }
                    }
                }
            });
        }
    }

    /**
     * On first call after a database load, this replaces the id-only _section with the Section
     * queried by that id. If the query throws, the id-only object is returned; if it returns null,
     * _section becomes null and doWork throws an IllegalStateException.
     */
    protected Section _getSection() {
        synchronized (_haveLoadedSection) {
            if (!_haveLoadedSection.getAndSet(true)) {
                try {
                    setSection(Section.getDao().queryForId(_section.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                }
            }
        }
        return _section;
    }

    /**
     * Creates the folio part download queue and progress info.
     */
    protected void createQueuesAndProgress() {
        // Example: parts of 100, 200 and 300 bytes, where the first is installed, the second has a
        // version above -1 and 50 bytes in its temp file, and the third has version -1, give
        // totalSize 600 and downloaded 150; validated and extracted count only the installed 100.
        // The second and third parts are queued.
        long totalSize = 0, downloaded = 0, validated = 0, extracted = 0;

        SignalingMap<String, FolioPart<?>> parts = getSection().getPartsMap();

        synchronized (_downloadQueue) {
            for (FolioPart<?> part : parts.values()) {
                totalSize += part.getDownloadSize();
                if (part.isInstalled()) {
                    downloaded += part.getDownloadSize();
                    validated += part.getDownloadSize();
                    extracted += part.getDownloadSize();
                    continue;
                }

                // A version above -1 means bytes may already exist; they are counted from the live
                // PartDownload if there is one, or else from the temp file's length. At -1 the
                // part's stored progress is dropped, so updateWith later counts it from zero.
                if (part.getInstalledVersion() > -1) {
                    if (part.getCurrentStateChangingOperation() != null && part.getCurrentStateChangingOperation() instanceof PartDownload) {
                        PartDownload downloadOperation = (PartDownload)part.getCurrentStateChangingOperation();
                        PartDownload.Progress progress = downloadOperation.getProgress();
                        downloaded += progress.getBytesDownloaded();
                        validated += progress.getBytesValidated();
                        extracted += progress.getBytesExtracted();
                        // The map is static and keyed by content; seeding it here lets updateWith
                        // add only bytes beyond this point.
                        Progress._partProgressMap.put(progress.getContent(), progress);
                        // Attaches the handlers to a download that already exists, so its progress
                        // and completion reach this section.
                        downloadOperation.getProgressSignal().add(_partProgressHandler);
                        downloadOperation.getRemovedSignal().add(_partDoneHandler);
                    } else {
                        try {
                            // Compared by reference: associateSection runs only when the part is
                            // tied to a different Section object.
                            if (part.getSection() != _getSection()) {
                                part.associateSection(_getSection(), true);
                            }

                            // A failure here is logged and skips the rest of the block, but the
                            // part is still queued below.
                            long partDownloaded = part.getTempFile(_key).length();
                            downloaded += partDownloaded;

                            PartDownload.Progress progress = new PartDownload.Progress(part);
                            progress._bytesDownloaded = partDownloaded;
                            Progress._partProgressMap.put(part, progress);
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e);
                        }
                    }
                } else {
                    Progress._partProgressMap.remove(part);
                }

                // Skips parts already queued or active, so repeated calls do not add duplicates;
                // installed parts never reach this check.
                if (!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part)) {
                    _getDownloadQueue().add(part);
                }
            }
        }

        // this clobbers the info where we are incrementing rather than setting to absolute
        Progress progress = new Progress(_getSection(), totalSize);
        progress._bytesDownloaded = downloaded;
        progress._bytesValidated = validated;
        progress._bytesExtracted = extracted;
        updateProgress(progress);
    }

    @Override
    protected void cleanUp() {
        _getSection().setInstalledVersion(_key, -1);
    }

    @Override
    protected void triggerCompletion(boolean force) throws OperationException {
        super.triggerCompletion(force);

        if (force || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    /**
     * Both getters decode any stored collections before returning the live collection.
     */
    protected PriorityQueue<FolioPart<?>> _getDownloadQueue() {
        loadSerializedPersistenceData();

        synchronized (_downloadQueue) {
            return _downloadQueue;
        }
    }

    protected Collection<FolioPart<?>> _getActiveDownloads() {
        loadSerializedPersistenceData();

        synchronized (_activeDownloads) {
            return _activeDownloads;
        }
    }

    // Restores the queues from the serialized data, only once per load.
    @SuppressWarnings("unchecked")
    private void loadSerializedPersistenceData() {
        synchronized (_haveLoadedQueues) {
            // getAndSet marks the attempt before decoding, so a failed read is not retried.
            if (_haveLoadedQueues.getAndSet(true)) {
                return;
            }

            synchronized (_activeDownloads) {
                synchronized (_downloadQueue) {
                    if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                        // Decodes only when there is stored text and both collections are still
                        // empty, so live contents are never merged with old ones.
                        if (_downloadQueue.size() == 0 && _activeDownloads.size() == 0) {

                            try {
                                byte[] bytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                                ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));

                                // This is used for the read of the collections below.
                                Queryable<FolioPart<?>> folioPartQueryable = new Queryable<FolioPart<?>>() {
                                    @Override
                                    public FolioPart<?> queryForId(String id) throws SQLException {
                                        // Each stored part is rebuilt from its id through
                                        // FolioPart's own query.
                                        return FolioPart.queryForId(id);
                                    }
                                };

                                // The read order must match persist: the download queue first,
                                // then the active set.
                                _persistenceUtils.readPersistedObjectCollection(objectInputStream, _downloadQueue, folioPartQueryable);
                                _persistenceUtils.readPersistedObjectCollection(objectInputStream, _activeDownloads, folioPartQueryable);
                                objectInputStream.close();
                            } catch (StreamCorruptedException e) {
                                DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", this);
                            } catch (IOException e) {
                                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", this);
                            } catch (SQLException e) {
                                DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", this);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called after each pass of doWork. It throws an IllegalStateException if the state is already
     * FAILED; otherwise, once any part has failed twice in a row, it sets FAILED and throws a
     * SectionDownloadException.
     */
    private synchronized void checkForFailure() throws Throwable {
        if (getState() == OperationState.FAILED) {
            throw new IllegalStateException("SectionDownload appears to have failed but the thread is still executing!");
        }

        SectionDownloadException error = null;
        synchronized (_failedParts) {
            if (_failedParts.size() != 0 && sectionConsideredFailed()) {
                error = getError(_failedParts.values());
            }
        }
        if (error != null) {
            setState(OperationState.FAILED);
            throw error;
        }
    }

    /**
     * Example: records with counts 1 and 2 give a maximum of 2, so the section counts as failed;
     * any number of records with count 1 do not.
     */
    private boolean sectionConsideredFailed() {
        int maxNumberOfFailures = 0;
        synchronized (_failedParts) {
            for (OperationFailure failure : _failedParts.values()) {
                maxNumberOfFailures = Math.max(maxNumberOfFailures, failure.numberOfFailures);
            }
        }
        return maxNumberOfFailures >= 2;
    }

    /**
     * Collects the last throwable of every recorded part, including parts that have failed only
     * once.
     */
    private SectionDownloadException getError(Collection<OperationFailure> failedParts) {
        List<Throwable> throwables = new ArrayList<Throwable>();
        for (OperationFailure failure : failedParts) {
            throwables.add(failure.lastFailedOperation.getThrowable());
        }

        return new SectionDownloadException("Download of " + _getSection() + " failed", throwables);
    }

    /**
     * Moves parts from the download queue to the active downloads and starts, resumes
     * or restarts their downloads.
     *
     * @throws com.apple.fashion.library.operation.exceptions.PartDownloadException if a part
     *         already has an operation in an unexpected state
     */
    private void processQueue() throws PartDownloadException {
        synchronized (_workLock) {
            synchronized (_activeDownloads) {
                // The loop also stops when the operation stops being active or the section counts
                // as failed, which keeps a failing section from starting new parts.
                int downloadsAllowed = NUM_SIMULTANEOUS_PART_DOWNLOADS;
                while (isActive() && _activeDownloads.size() < downloadsAllowed && !sectionConsideredFailed()) {

                    FolioPart<?> part;
                    synchronized (_downloadQueue) {
                        // poll removes the part FolioPartComparator ranks first; a part that is
                        // already active is dropped from the queue this way, since the branch
                        // below skips it.
                        part = _downloadQueue.poll();
                    }

                    // An empty queue ends the method here, which also skips the persist at the
                    // end.
                    if (part == null) {
                        return;
                    }

                    // Skip parts that are already active.
                    if (!_activeDownloads.contains(part)) {
                        // See if we already have a PartDownload created.
                        Operation<?> stateChangingOperation = part.getCurrentStateChangingOperation();
                        if (stateChangingOperation == null) {
                            // There is no valid download for this FolioPart - so make one!
                            _activeDownloads.add(part);
                            startDownload(part);
                        } else {
                            // Any other kind of state-changing operation on the part throws, which
                            // ends doWork.
                            if (!(stateChangingOperation instanceof PartDownload)) {
                                throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE, "There is already a stateChangingOperation assocaited with " + part);
                            }
                            OperationState state = stateChangingOperation.getState();
                            // A download that was created but never started is started on
                            // _executor after the handlers are attached.
                            if (state == OperationState.INITIALIZED) {
                                _activeDownloads.add(part);
                                try {
                                    watchOperation(stateChangingOperation);
                                    stateChangingOperation.start(_executor);
                                } catch (Operation.DoubleStartException e) {
                                    DpsLog.w(DpsLogCategory.DOWNLOAD,e, "Unexpected DoubleStartException encountered.");
                                }
                            } else if (state == OperationState.PAUSED || state == OperationState.ACTIVE) {
                                _activeDownloads.add(part);
                                watchOperation(stateChangingOperation);
                                stateChangingOperation.resume();
                            } else if (state == OperationState.CANCELLED || state == OperationState.SUSPENDED) {
                                // The slot is taken at once, but the new download starts only when
                                // the old operation dispatches its removed signal.
                                _activeDownloads.add(part);
                                ((PartDownload)stateChangingOperation).getRemovedSignal().add(new Signal.Handler<Operation<PartDownload.Progress>>() {
                                    @Override
                                    public void onDispatch(Operation<PartDownload.Progress> value) {
                                        // Start a new download once the previous operation has been removed.
                                        startDownload(part);
                                    }
                                });
                            } else {
                                throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE, "A download for " + part + " already exists and seems to be in an Illegal state: " + stateChangingOperation.getState());
                            }

                        }
                    }
                }
            }
        }

        // Reached when the slot limit is met, the operation stops being active or the section
        // counts as failed; it stores the new split between queue and active set.
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem persisting sectiondownload [%s]", this);
        }
    }

    /**
     * A negative result makes o1 come out of the queue first. The order is: the prioritized
     * article, then a higher DownloadPriority ordinal, then OtherFolioParts, then parts from the
     * prioritized index onward in ascending order, then earlier articles in descending order.
     */
    private final class FolioPartComparator implements Comparator<FolioPart<?>> {

        @Override
        public int compare(FolioPart<?> o1, FolioPart<?> o2) {

            if (o1 == o2) {
                return 0;
            }

            // A null part sorts after every other part.
            if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            }

            if (o1 == _prioritizedArticle) {
                return -1;
            }

            if (o2 == _prioritizedArticle) {
                return 1;
            }

            DownloadPriority d1 = o1.getDownloadPriority();
            DownloadPriority d2 = o2.getDownloadPriority();
            // A higher ordinal downloads first.
            if (d1.ordinal() > d2.ordinal()) {
                return -1;
            } else if (d1.ordinal() < d2.ordinal()) {
                return 1;
            } else {

                // Download OtherFolioParts before any other parts.
                if (o1 instanceof OtherFolioPart && !(o2 instanceof OtherFolioPart)) {
                    return -1;
                } else if (!(o1 instanceof OtherFolioPart) && o2 instanceof OtherFolioPart) {
                    return 1;
                } else if (o1 instanceof OtherFolioPart && o2 instanceof OtherFolioPart) {
                    return 0;
                }

                // Example with prioritized index 3 and articles at 1, 2, 4 and 5: the order is 3,
                // 4, 5, 2, 1. Parts that are not articles get Integer.MAX_VALUE and so come after
                // every article from the pivot onward. With no prioritized article the pivot is 0,
                // so article 0 comes first and the rest ascend.
                int prioritizedPartIndex = _prioritizedArticle != null ? _prioritizedArticle.getIndex() : 0;
                int o1Index = o1 instanceof Article ? ((Article) o1).getIndex() : Integer.MAX_VALUE;
                int o2Index = o2 instanceof Article ? ((Article) o2).getIndex() : Integer.MAX_VALUE;

                if (o1Index == prioritizedPartIndex) {
                    // Always want to consume o1 next because it is the priortized Part.
                    return -1;
                } else if (o2Index == prioritizedPartIndex) {
                    return 1;
                } else if (o1Index >= prioritizedPartIndex && o2Index < prioritizedPartIndex) {
                    return -1;
                } else if (o2Index >= prioritizedPartIndex && o1Index < prioritizedPartIndex) {
                    return 1;
                } else if (o1Index > prioritizedPartIndex && o2Index > prioritizedPartIndex) {
                    // Sort whichever comes first.
                    if (o1Index < o2Index) {
                        return -1;
                    } else if (o2Index < o1Index) {
                        return 1;
                    }
                } else if (o1Index < prioritizedPartIndex && o2Index < prioritizedPartIndex) {
                    // Sort whichever comes later.
                    if (o1Index > o2Index) {
                        return -1;
                    } else if (o2Index > o1Index) {
                        return 1;
                    }
                }
            }
            return 0;
        }

    }

    /**
     * Creates a new PartDownload through the factory and attaches the handlers before starting it,
     * so the first progress and completion signals reach this section.
     */
    private void startDownload(FolioPart<?> part) {
        Operation<?> operation = _operationFactory.createPartDownload(part);
        try {
            watchOperation(operation);
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
        }
    }

    /**
     * NOTE: This method should be run from synchronized(_activeDownloads)
     */
    private void watchOperation(Operation<?> operation) {
        if (operation instanceof PartDownload) {
            ((PartDownload)operation).getProgressSignal().add(_partProgressHandler);
            ((PartDownload)operation).getRemovedSignal().add(_partDoneHandler);
        }
    }

    /**
     * notify wakes at most one waiting thread; in this class only the doWork loop waits on
     * _workLock.
     */
    private void doMoreWork() {
        synchronized (_workLock) {
            _workLock.notify();
        }
    }

    /**
     * _started comes from Operation; before the operation has started, nothing is stored.
     */
    private void persistIfStarted() {
        if (_started.get()) {
            // once started, persist the new state so it is known when resumed
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * The count starts at 1 because a record is only created on a part's first failure.
     */
    private class OperationFailure {
        public Operation<PartDownload.Progress> lastFailedOperation;
        public int numberOfFailures = 1;
    }

    /**
     * Section-wide byte totals built from part reports. _partProgressMap is static, so the last
     * report for each content is shared by the Progress of every section.
     */
    public static class Progress extends PartDownload.Progress {
        protected static final Map<Content<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<Content<?>, PartDownload.Progress>();
        protected Section _section;

        public Progress(Section section, long totalBytes) {
            super(totalBytes, null);
            this._section = section;
        }

        /**
         * Example: if the stored report for a part says 300 bytes and a new report says 500, the
         * section total grows by 200 and a clone of the new report replaces the stored one; with
         * no stored report the full 500 is added. A smaller new report makes the difference
         * negative and lowers the total.
         */
        protected synchronized Progress updateWith(PartDownload.Progress progress) {
            PartDownload.Progress storedProgress = _partProgressMap.get(progress.getContent());
            long bytesDownloaded = progress.getBytesDownloaded();
            long bytesValidated = progress.getBytesValidated();
            long bytesExtracted = progress.getBytesExtracted();

            if (storedProgress != null) {
                bytesDownloaded -= storedProgress.getBytesDownloaded();
                bytesValidated -= storedProgress.getBytesValidated();
                bytesExtracted -= storedProgress.getBytesExtracted();
            }

            if (bytesDownloaded < 0) {
                DpsLog.i(DpsLogCategory.DOWNLOAD,
                        "Progress for part [%s] is decreasing from %d to %d", progress.getContent(),
                        storedProgress.getBytesDownloaded(), bytesDownloaded);
            }
            _partProgressMap.put(progress.getContent(), progress.clone());
            _bytesDownloaded += bytesDownloaded;
            _bytesValidated += bytesValidated;
            _bytesExtracted += bytesExtracted;

            return this;
        }

        @Override
        public Progress clone() {
            Progress newInstance = new Progress(_section, _totalBytes);
            newInstance._bytesDownloaded = _bytesDownloaded;
            newInstance._bytesValidated = _bytesValidated;
            newInstance._bytesExtracted = _bytesExtracted;
            return newInstance;
        }
    }
}
