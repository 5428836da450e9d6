/*
 * Runs a resumable, database-persisted download of one folio as an Operation. doWork first runs
 * pre-download checks in parallel tasks: download allowance, entitlement, format version and free
 * space, manifest and metadata. It then moves sections from a priority queue into a one-slot
 * active collection and waits on a lock until no section is queued or active, and finally reports
 * completion. Signal handlers merge each section's byte counts into the folio progress, record
 * section failures and wake the waiting loop, which re-throws a recorded failure. The queue and
 * the active collection are serialized into a string column and restored lazily on first access,
 * and subclasses decide which sections to download and supply tracking and the DAO.
 */
package com.apple.fashion.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.distribution.EntitlementVerificationResponse;
import com.apple.fashion.foliomodel.parser.FolioXmlReader;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.library.operation.exceptions.FolioDownloadException;
import com.apple.fashion.library.operation.exceptions.ManifestRetrievalFailedException;
import com.apple.fashion.library.operation.exceptions.MetadataRetrievalFailedException;
import com.apple.fashion.library.operation.exceptions.NetworkUnavailableException;
import com.apple.fashion.library.operation.exceptions.OperationException;
import com.apple.fashion.library.operation.exceptions.SectionDownloadException;
import com.apple.fashion.library.preview.FolioPreviewProvider;
import com.apple.fashion.logging.LoggingService;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Section;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.apple.fashion.persistence.Persistable;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.persistence.PostConstruct;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.AlertUtils;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.NotificationHelper;
import com.apple.fashion.utils.PreferencesService;
import com.apple.fashion.utils.StorageLocation;
import com.apple.fashion.utils.StorageUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * T is the concrete persisted subclass type; it is used only to cast this object for the DAO in
 * persist and unpersist.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable,
        PostConstruct {

    /**
     * The injected fields are package-private so the injection adapter in this package can assign
     * them, and they stay null until members injection runs, so the constructor cannot use them.
     */
    @Inject
    TrackerService _trackerService;

    @Inject
    DownloadManager _downloadManager;

    @Inject
    NotificationHelper _notificationHelper;

    @Inject
    DistributionService _distributionService;

    @Inject
    PersistenceUtils _persistenceUtils;

    @Inject
    FolioXmlReader _folioXmlReader;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    StreamFactory _streamFactory;

    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    AlertUtils _alertUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    LoggingService _loggingService;

    @Inject
    SettingsService _settingsService;

    /**
     * Guards the one-time restore of both section collections from _serializedPersistenceData; the
     * flag is set on the first call to _getSectionQueue or _getActiveSections.
     */
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * Sections waiting to download, ordered by Section's natural ordering; processQueue polls it
     * and the done handler adds failed sections back.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
    /**
     * Capacity 1 means only one section downloads at a time; processQueue adds to it only while
     * its size is below 1, because add on a full ArrayBlockingQueue throws.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);

    /**
     * ORMLite stores this as a foreign key, so after a database load the object carries only its
     * id; _getFolio loads the full row on its first call.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * Holds the last progress seen for each section operation, so _progressHandler adds only the
     * change since the previous update; an entry is dropped when its section leaves the active
     * collection.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress =
            new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

    /**
     * Holds the last recorded section failure, or the pause reason set by the network handler. It
     * is stored with the row, re-thrown by checkForFailure, and cleared by resume.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Throwable _executionException = null;

    /**
     * Monitor that the doWork loop waits on; doMoreWork, cancel and suspend notify it.
     */
    private final Object _workLock = new Object();

    /**
     * Serializes the database create/update in persist and the delete in unpersist, which both run
     * on executor threads.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Set once by unpersist; after that persist does nothing, so a deleted row is never written
     * back.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Stays false until preDownloadExtra has run; resume clears it so the checks run again.
     */
    protected boolean _preDownloadComplete = false;

    /**
     * Created in acquireWifiLock at the start of doWork and released in doWork's finally block.
     */
    private WifiManager.WifiLock _wifiLock = null;

    /**
     * Static field, assigned by the static injection class in this package.
     */
    static @Inject PersistenceManager _persistenceManager;

    /**
     * Set during preDownload; postDownload reads its nonce, so it relies on pre-download having
     * completed.
     */
    protected EntitlementVerificationResponse _entitlementResponse;

    /**
     * Base64 text of the serialized section queue and active collection; persist writes it and
     * loadSerializedPersistenceData reads it once.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    /**
     * The registered handler for Signals changes from the NetworkUtils
     */
    private Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>() {
        @Override
        public void onDispatch(NetworkInfo args) {
            // This fires only when the user has not allowed data networks and the network is
            // metered. Storing the exception first makes pause skip trackPaused, and it makes
            // checkForFailure in the doWork loop re-throw it.
            if (!_preferencesService.getBoolean(R.string.useDataNetworkKey, false) && _networkUtils.isNetworkMetered()) {
                _executionException = new IOException("Mimicking legacy switch from mobile to wifi network");
                pause();
            }
        }
    };

    /**
     * Guards _executionException between the done handler, which sets it, and checkForFailure,
     * which throws it.
     */
    private final Object _exceptionLock = new Object();

    public BaseFolioDownload() {
        super(true);

        // Tells the Operation base that this download can be cancelled and paused and that it
        // reports determinate progress.
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // A download restored in the CANCELLED state is finished here on the executor: the folio
        // is reset and completion is forced, and forcing makes triggerCompletion remove the row.
        if (this.getState().equals(OperationState.CANCELLED)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _getFolio().reset(_key);
                    try {
                        BaseFolioDownload.this.triggerCompletion(true);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            });
        }
    }

    /**
     * Sets the Folio to be downloaded. This *MUST* be called before downloadSection is called
     *
     * @param folio The folio to download
     */
    public void setFolio(Folio folio) {
        // Setting the loaded flag stops _getFolio from replacing this folio with a database copy,
        // and the folio becomes the owner of this operation.
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    /**
     * Build the progress
     *
     * @return the current progress, rebuilt first if none has been set yet
     */
    @Override
    public FolioDownloadProgress getProgress() {
        // Builds the progress lazily under the progress lock so two callers cannot each create
        // one; resetProgress fills in bytes already downloaded.
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                resetProgress();
            }
            return super.getProgress();
        }
    }

    @Override
    public void doWork() throws Throwable {
        try {
            _downloadManager.monitor(this);

            // Each run starts out treating failures as recoverable.
            synchronized (_isFailureTerminalLock) {
                _isFailureTerminal = false;
            }

            // Keeps Wi-Fi awake for the whole download; the finally block releases the lock on
            // every exit path.
            acquireWifiLock();

            // Monitor network to prevent downloads from occurring over (metered) mobile network
            _networkUtils.monitorNetworkState();

            // The handler is registered here and removed in finally, so it can pause only this run
            // of the download.
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

            if (!_networkUtils.isOnline()) {
                throw new NetworkUnavailableException();
            }

            // _getFolio returns null only when no folio was set or restored.
            if (_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }
            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
                        "Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion() +
                                ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports."
                );
            }

            // persist only schedules the write on the executor, so the row is written in the
            // background before any section work starts.
            persist();

            checkForInterruption(false);

            // The folio records the server's current version as installed before any section is
            // fetched.
            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

            // Update the folio w/ the volume id to use, IF it hasn't been set yet
            if (_getFolio().getVolumeId() == null) {
                _getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
            } else {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
            }

            final long startTime = System.currentTimeMillis();

            // If we're empty, then lets add to the queue
            if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }

            // Loops until pre-download is done and nothing is queued or active. For example, with
            // two queued sections and pre-download done, each pass starts one section and then
            // waits for its done handler, and the loop ends after the second section finishes.
            while (!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
                // A pause during pre-download is swallowed and leaves _preDownloadComplete false,
                // so the next pass retries the checks.
                preDownloadIfNecessary();

                if (_preDownloadComplete) {
                    try {
                        processQueue();
                    } catch (Operation.PausedException exception) {
                        // pass - anticipated exception
                    }
                }

                // This waits only while something is outstanding. Wake-ups come from doMoreWork (a
                // section finishing, or resume) and from cancel's notifyAll. The check is made
                // under the lock, and an unfinished pre-download waits only while still paused,
                // so a wake-up sent just before the wait is not lost.
                synchronized (_workLock) {
                    if ((!_preDownloadComplete && isPaused()) || !_getActiveSections().isEmpty()) {
                        _workLock.wait();
                    }
                }

                checkForInterruption();
                // Throws a section failure recorded by the done handler, after pausing this
                // download.
                checkForFailure();
            }

            postDownload();

            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms",
                    _getFolio().getId(), (System.currentTimeMillis() - startTime));
        } catch (Throwable throwable) {
            // Shows a user-facing message if there is one, then re-throws so the caller still sees
            // the original throwable.
            handleDownloadException(throwable);
            throw throwable;
        } finally {
            releaseWifiLock();

            _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            _networkUtils.stopMonitoringNetworkState();
        }
    }

    private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException,
            InterruptedException, IOException {
        if (!_preDownloadComplete) {
            try {
                preDownload();
            } catch (Operation.PausedException exception) {
                // pass - anticipated exception
            }
        }
    }

    /**
     * An alert appears only for a ViewerException that carries a user-facing message, and only
     * while the current activity is a LibraryActivity that allows native alerts. Every error
     * raised while showing it is ignored, so it cannot replace the original throwable.
     */
    private void handleDownloadException(Throwable throwable) {
        if (throwable instanceof ViewerException) {
            final ViewerException ve = (ViewerException) throwable;
            if (ve.getUserFacingErrorMessage() != null) {
                try {
                    final Activity activity = MainApplication.getCurrentActivity();
                    if (activity instanceof LibraryActivity && !((LibraryActivity) activity).shouldDisableNativeAlert()) {
                        // Show error message
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String msg = ve.getUserFacingErrorMessage();
                                try {
                                    AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
                                    if (builder != null) {
                                        builder.setMessage(msg);
                                        builder.setNegativeButton(R.string.dismiss, null);
                                        final AlertDialog dialog = builder.create();
                                        // The activity is checked again on the UI thread because
                                        // it may have changed after the runnable was posted.
                                        if (MainApplication.getCurrentActivity() instanceof LibraryActivity) {
                                            dialog.show();
                                        }
                                    }
                                } catch (Throwable t) {
                                    /* Don't care */
                                }
                            }
                        });
                    }
                } catch (Throwable t) {
                    /* Don't care */
                }
            }
        }
    }

    @Override
    public boolean cancel() {
        boolean cancel = false;

        // Only when the base class accepts the cancel are the active section operations cancelled
        // and the doWork loop woken, so the loop sees the cancel without waiting for a section to
        // finish.
        if (super.cancel()) {
            for (Section section : _getActiveSections()) {
                Operation op = section.getCurrentStateChangingOperation();
                if (op != null) {
                    op.cancel();
                }
            }

            synchronized (_workLock) {
                _workLock.notifyAll();
            }

            cancel = true;
        }

        return cancel;
    }

    @Override
    public boolean suspend() {
        boolean suspend = false;

        // Mirrors cancel: active section operations are suspended and the waiting loop is woken
        // only if the base class accepted the suspend.
        if (super.suspend()) {
            for (Section section : _getActiveSections()) {
                Operation op = section.getCurrentStateChangingOperation();
                if (op != null) {
                    op.suspend();
                }
            }

            synchronized (_workLock) {
                _workLock.notifyAll();
            }

            suspend = true;
        }

        return suspend;
    }

    @Override
    public boolean pause() {
        boolean pause = false;

        // A pause caused by a recorded failure, including the metered-network case, is not tracked
        // as a pause.
        if (_executionException == null) {
            trackPaused();
        }

        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            for (Section section : _getActiveSections()) {
                Operation op = section.getCurrentStateChangingOperation();
                if (op != null) {
                    op.pause();
                }
            }

            // Saves the queue state so a restored download continues with the same sections.
            persistIfStarted();

            pause = true;
        }

        return pause;
    }

    @Override
    public boolean resume() {
        boolean resume = false;
        // Run the pre-download checks again after resuming
        _preDownloadComplete = false;

        // Clearing the failure here keeps checkForFailure from re-throwing it after the restart.
        _executionException = null;
        if (super.resume()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            // Progress returns to QUOTA_PENDING until pre-download moves it to METADATA and then
            // DOWNLOADING.
            updateProgress(
                    getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING)
            );

            persistIfStarted();

            // Wakes the doWork loop if it is waiting, so it reruns pre-download and continues with
            // the queue.
            doMoreWork();

            resume = true;
        }

        return resume;
    }

    public boolean addSection(Section section) {
        boolean addSection = false;

        // Only sections of this folio that the subclass accepts are queued, and the requested
        // total grows under the queue lock; for example, 10 MB requested plus a 4 MB section gives
        // 14 MB.
        if (_getFolio().getSections().values().contains(section) && shouldDownloadSection(section)) {
            synchronized (_getSectionQueue()) {
                addSection = _getSectionQueue().add(section);
                updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());

                persistIfStarted();
            }
        }

        return addSection;
    }

    public void persist() throws SQLException {
        // Does nothing once unpersisted. Both collections are snapshotted when the executor task
        // runs, not when persist is called, and a serialization error leaves the previous string
        // in place while the row is still written.
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);

                    // The order matters: index 0 is the queue and index 1 the active collection,
                    // matching the two reads in loadSerializedPersistenceData.
                    ArrayList operationLists = new ArrayList(2);
                    operationLists.add(0, _getSectionQueue());
                    operationLists.add(1, _getActiveSections());
                    try {
                        _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(operationLists);
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD,
                                e,
                                "There was a problem serializing the Section collections for foliodownload [%s]",
                                BaseFolioDownload.this);
                    }

                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                        } catch (SQLException exception) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, exception, "Failed to persist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    public void unpersist() throws SQLException {
        // getAndSet lets only the first of any concurrent calls schedule the delete.
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseFolioDownload.this);
                        } catch (SQLException exception) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, exception, "Failed to unpersist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns a reference to the associated Folio the download.
     * <b>Strictly</b> used for the UI when a reference to the Folio is needed.
     * The <code>Folio</code> returned should <b>not</b> be manipulated to affect
     * the state of the download.
     *
     * @return A reference to the <code>Folio</code>.
     */
    public Folio getFolio() {
        return _getFolio();
    }

    protected Folio _getFolio() {
        // On the first call after a database load, this replaces the id-only foreign folio with
        // the full row. A SQL error is logged and the id-only folio is kept, and the flag stays
        // set, so no later call retries.
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException exception) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }

    @Override
    protected void cleanUp() {
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }
        // Resets the folio's state using this operation's key after the row has been re-persisted.
        _getFolio().reset(_key);
    }

    @Override
    protected void triggerCompletion(boolean force) throws OperationException {
        super.triggerCompletion(force);
        // The cancel is tracked after the base class has settled the final state.
        if (getState() == OperationState.CANCELLED) {
            trackCancel();
        }

        // The row is removed when forced, on success or cancel, and on terminal failure. A
        // recoverable failure keeps the row so the download can be restored and retried.
        if (force || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException exception) {
                DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    protected PriorityBlockingQueue<Section> _getSectionQueue() {
        // Every access goes through the lazy restore, so persisted sections are present before
        // first use.
        loadSerializedPersistenceData();
        return _sectionQueue;
    }

    protected Collection<Section> _getActiveSections() {
        loadSerializedPersistenceData();
        return _activeSections;
    }

    // Load persistenceData if need
    private void loadSerializedPersistenceData() {
        // Runs at most once per object; a null or empty string leaves both collections empty, and
        // each section is looked up by id through the Section DAO via the Queryable.
        synchronized (_haveLoadedQueues) {
            if (!_haveLoadedQueues.getAndSet(true)) {
                try {
                    if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                        byte[] data = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                        ObjectInputStream inStream = new ObjectInputStream(new ByteArrayInputStream(data));
                        Queryable<Section> sectionQueryable = new Queryable<Section>() {
                            @Override
                            public Section queryForId(String id) throws SQLException {
                                return Section.getDao().queryForId(id);
                            }
                        };
                        // The reads must follow persist's write order: the queue first, then the
                        // active sections.
                        _persistenceUtils.readPersistedObjectCollection(inStream, _sectionQueue, sectionQueryable);
                        _persistenceUtils.readPersistedObjectCollection(inStream, _activeSections, sectionQueryable);
                        inStream.close();
                    }
                } catch (IOException e) {
                    // The flag is already set, so a failed restore is logged and never retried.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }

    private void acquireWifiLock() {
        Context context = MainApplication.getAppContext();
        if (context != null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // WIFI_MODE_FULL keeps the Wi-Fi radio fully active; the lock's tag is the
                // DOWNLOAD log category name.
                _wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
                if (!_wifiLock.isHeld()) {
                    _wifiLock.acquire();
                }
            }
        }
    }

    private void releaseWifiLock() {
        if (_wifiLock != null && _wifiLock.isHeld()) {
            _wifiLock.release();
        }
    }

    /**
     * The annotation allows the long StatFs getters; the SDK check in the format task falls back
     * to the int getters on older versions.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException,
            PausedException, InterruptedException, IOException {
        checkForInterruption(true);

        // Four tasks start at once on the executor: download allowance, entitlement, manifest and
        // metadata. The format and space task starts only after the entitlement has updated the
        // folio, because it reads the folio's format version, volume and size.
        FutureTask<Boolean> downloadAllowedTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return _distributionService.verifyDownloadAllowed();
            }
        });

        FutureTask<EntitlementVerificationResponse> entitlementVerificationTask = new FutureTask<EntitlementVerificationResponse>(
                new Callable<EntitlementVerificationResponse>() {
                    @Override
                    public EntitlementVerificationResponse call() throws Exception {
                        return _distributionService.verifyEntitlement(_getFolio());
                    }
                }
        );

        FutureTask<FolioDownloadException> formatCheckTask = new FutureTask<FolioDownloadException>(
                new Callable<FolioDownloadException>() {
                    @Override
                    public FolioDownloadException call() throws Exception {
                        FolioDownloadException deviceCapacityException = null;

                        // A folio whose format version is below the minimum the app can parse is
                        // rejected before storage is checked.
                        if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                            deviceCapacityException = new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
                                    "Attempting to download a " + _folio + "which format version ("
                                            + _folio.getFormatVersion() + ") is smaller than the min version("
                                            + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
                        } else {
                            // Is the volume still present?
                            final StorageLocation location = _storageUtils.getLocation(_folio.getVolumeId());
                            // A missing or unwritable storage volume fails the download before
                            // free space is measured.
                            if (location == null || !location.canWrite()) {
                                deviceCapacityException = new FolioDownloadException(
                                        ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                        "External storage is not present! Cannot download content."
                                );
                            } else {
                                // Get the statsFs of the folio
                                StatFs stats = _fileUtils.createStatFs(_getFolio().getRoot().getParent());

                                long bytesAvailable = 0;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    // Casting before multiplying avoids int overflow: 1,000,000
                                    // blocks of 4096 bytes is 4,096,000,000, which is past the int
                                    // limit of 2,147,483,647.
                                    bytesAvailable = (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
                                } else {
                                    bytesAvailable = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
                                }

                                if (bytesAvailable < _getFolio().getDownloadSize()) {
                                    deviceCapacityException = new FolioDownloadException(
                                            ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                            "There is not enough space to download " + _getFolio()
                                    );
                                }
                            }
                        }

                        return deviceCapacityException;
                    }
                }
        );

        FutureTask<FolioDescriptor> retrieveManifestTask = getManifestFuture();
        FutureTask<FolioDescriptor> retrieveMetadataTask = getMetadataFuture();

        _executor.execute(entitlementVerificationTask);
        _executor.execute(downloadAllowedTask);

        // retrieve the folio's manifest
        _executor.execute(retrieveManifestTask);
        // retrieve the folio's metadata
        _executor.execute(retrieveMetadataTask);

        try {
            // Each get blocks until its task finishes; an exception thrown inside a task surfaces
            // as the ExecutionException handled below.
            if (!downloadAllowedTask.get()) {
                throw new FolioDownloadException(
                        ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
                        "It appears that this publisher account has run out of downloads."
                );
            }

            checkForInterruption(true);
            _entitlementResponse = entitlementVerificationTask.get();

            checkForInterruption(true);
            // A null entitlement response means the entitlement is invalid and leads to the
            // ENTITLEMENT_VERIFICATION_FAILED branch.
            if (_entitlementResponse != null) {
                _getFolio().updateWith(_key, _entitlementResponse.folioDescriptor);

                _executor.execute(formatCheckTask);
                checkForInterruption(true);

                FolioDownloadException deviceCapacityException = formatCheckTask.get();
                if (deviceCapacityException != null) {
                    throw deviceCapacityException;
                }

                checkForInterruption(true);

                // calculate the total size to report to the UI -- note that if sections are already in
                // the download queue updateRequestedBytesProgress is called, which shouldn't cause problems
                long totalSize = 0;
                Iterator<Section> sections = _getSectionQueue().iterator();
                while (sections.hasNext()) {
                    totalSize += sections.next().getDownloadSize();
                }

                // The queue sum is used only when nothing has been requested yet (0 or less), so
                // sizes already added by addSection are kept; for example, queued sections of 3 MB
                // and 5 MB with no prior request report 8 MB.
                updateProgress(
                        getProgress().cloneForUpdate(_getFolio().getDownloadSize(),
                                (getProgress().getTotalRequestedBytes() <= 0 ? totalSize : null),
                                null, null, null, FolioDownloadProgress.State.METADATA)
                );

                trackStartResume();

                // attempt to update the folio info w/ the manifest results
                FolioDescriptor manifestDescriptor = retrieveManifestTask.get();

                checkForInterruption(true);
                // A null manifest or metadata result is tracked and thrown as a retrieval failure
                // before the folio is persisted.
                if (manifestDescriptor != null) {
                    _getFolio().updateWith(_key, manifestDescriptor);
                    checkForInterruption(true);

                    // attempt to update the folio info w/ the metadata results
                    FolioDescriptor metadataDescriptor = retrieveMetadataTask.get();

                    checkForInterruption(true);
                    if (metadataDescriptor != null) {
                        _getFolio().updateWith(_key, metadataDescriptor);
                    } else {
                        MetadataRetrievalFailedException ex = new MetadataRetrievalFailedException(
                                ViewerExceptionCode.UNKNOWN_ERROR
                        );
                        trackFailure(ex);
                        throw ex;
                    }
                } else {
                    ManifestRetrievalFailedException ex = new ManifestRetrievalFailedException(
                            ViewerExceptionCode.UNKNOWN_ERROR
                    );
                    trackFailure(ex);
                    throw ex;
                }
            } else {
                throw new FolioDownloadException(
                        ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
                        "The entitlement provided for the " + _getFolio() + " does not appear to be valid"
                );
            }
        } catch (ExecutionException e) {
            // Only these three causes are tracked and re-thrown; any other cause is only logged,
            // and execution goes on to the folio persist and preDownloadExtra below.
            Throwable realCause = e.getCause();

            if (realCause instanceof IllegalArgumentException) {
                trackFailure(realCause);
                throw (IllegalArgumentException) realCause;
            } else if (realCause instanceof ManifestRetrievalFailedException) {
                trackFailure(realCause);
                throw (ManifestRetrievalFailedException) realCause;
            } else if (realCause instanceof MetadataRetrievalFailedException) {
                trackFailure(realCause);
                throw (MetadataRetrievalFailedException) realCause;
            } else {
                DpsLog.e(DpsLogCategory.DOWNLOAD,
                        e,
                        "Caught unexpected pre-download exception");
            }
        }

        checkForInterruption(true);

        // once we've updated from the manifest it's a good idea to persist the folio
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    _getFolio().persist();
                } catch (SQLException exception) {
                    DpsLog.e(DpsLogCategory.DATABASE, exception, "Error when trying to persist folio to database");
                }
            }
        });

        preDownloadExtra();
    }

    // override the method to do more work
    protected void preDownloadExtra() {
        // An override must still set _preDownloadComplete, or the doWork loop keeps rerunning
        // pre-download.
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);

        _preDownloadComplete = true;
    }

    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveManifest(_folio);
            }
        });
    }

    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveMetadata(_folio);
            }
        });
    }

    protected void postDownload() throws FolioDownloadException {
        updateProgressState(FolioDownloadProgress.State.NONCE);
        // Sends the nonce from the pre-download entitlement response; a rejected reply fails the
        // download before the folio is marked installed and viewable.
        if (!_distributionService.sendDownloadComplete(_getFolio(), _entitlementResponse.downloadCompleteNonce)) {
            throw new FolioDownloadException(
                    ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED,
                    "Failed to send download complete"
            );
        }

        updateProgressState(FolioDownloadProgress.State.COMPLETED);

        trackComplete();

        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
    }

    @SuppressWarnings("unchecked")
    private void processQueue() throws InterruptedException {
        checkForInterruption(true);
        // This runs under this object's monitor. Sections already active, such as those restored
        // from the database, are started if they have no operation, resumed if their operation is
        // inactive, and watched otherwise. Then the single active slot is filled from the queue.
        synchronized (this) {
            if (!_getActiveSections().isEmpty()) {
                for (Section active : _getActiveSections()) {
                    Operation op = active.getCurrentStateChangingOperation();
                    if (op == null) {
                        downloadSection(active);
                    } else if (!op.isActive()) {
                        watchOperation(active);
                        op.resume();
                    } else {
                        watchOperation(active);
                    }
                }
            }

            Section next = null;
            while (_getActiveSections().size() < 1) {
                synchronized (_getSectionQueue()) {
                    next = _getSectionQueue().poll();
                }

                if (next == null) {
                    // An empty queue returns here, which skips the persist at the end.
                    return;
                }

                if (!shouldDownloadSection(next)) {
                    // Rejected sections are dropped from the queue, not re-queued.
                    continue;
                }

                _getActiveSections().add(next);
                Operation op = next.getCurrentStateChangingOperation();
                if (op != null) {
                    // An existing operation is watched before it resumes, so its progress and done
                    // signals are not missed.
                    watchOperation(next);
                    op.resume();
                } else {
                    downloadSection(next);
                }
            }
        }

        try {
            persist();
        } catch (SQLException exception) {
            DpsLog.e(DpsLogCategory.DATABASE,
                    exception,
                    "There was a problem persisting the queue changes for foliodownload [%s]",
                    BaseFolioDownload.this);
        }
    }

    @SuppressWarnings("unchecked")
    protected void watchOperation(Section section) {
        // Only BaseSectionDownload operations are watched; _doneHandler removes both handlers
        // again.
        Operation currentOperation = section.getCurrentStateChangingOperation();
        if (currentOperation instanceof BaseSectionDownload) {
            ((BaseSectionDownload) currentOperation).getProgressSignal().add(_progressHandler);
            ((BaseSectionDownload) currentOperation).getWorkDoneSignal().add(_doneHandler);
        }
    }

    /**
     * The registered handler for Signals changes from an Operation
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> args) {
            // grab the "last progress" for the section that sent this update
            BaseSectionDownload.Progress opProgress = _operationProgress.get(args);

            // get the difference of each of the download/extract/validate categories
            long downloadDiff = (opProgress == null ? 0 : opProgress.getBytesDownloaded());
            long extractDiff = (opProgress == null ? 0 : opProgress.getBytesExtracted());
            long validateDiff = (opProgress == null ? 0 : opProgress.getBytesValidated());

            // Each diff is the section's new total minus its last seen total; for example, if 300
            // bytes had been downloaded and now 500 have, 200 bytes are added to the folio total.
            downloadDiff = args.getProgress().getBytesDownloaded() - downloadDiff;
            extractDiff = args.getProgress().getBytesExtracted() - extractDiff;
            validateDiff = args.getProgress().getBytesValidated() - validateDiff;

            // notify the progress that we've updated the section
            FolioDownloadProgress update = getProgress().cloneForUpdate(null, null,
                    getProgress().getBytesDownloaded() + downloadDiff,
                    getProgress().getBytesExtracted() + extractDiff ,
                    getProgress().getBytesValidated() + validateDiff,
                    null);

            // remember the section's progress for use during the NEXT update the section
            _operationProgress.put(args, args.getProgress().clone());

            // issue the operation progress updates *ONLY* if the file download
            // is in an ACTIVE state
            if (OperationState.ACTIVE.equals(getState())) {
                updateDownloadProgress(update);
            }
        }
    };

    /**
     * A registered handler for hearing when an operation has completed
     * its work, so failed sections can be queued again
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> op) {
            // A failure is recorded under the lock shared with checkForFailure.
            synchronized (_exceptionLock) {
                // remember the section's failure, if there is one
                if (op.getThrowable() != null) {
                    _executionException = op.getThrowable();
                }
            }

            // Unsubscribing first means the finished operation sends no further updates to this
            // download.
            op.getWorkDoneSignal().remove(_doneHandler);
            op.getProgressSignal().remove(_progressHandler);

            // A section leaves the active collection only if no failure is recorded or its failure
            // is terminal. After a recoverable failure the section stays active, so the next
            // processQueue resumes its operation.
            if (op.isFailureTerminal() || _executionException == null) {
                _getActiveSections().remove(((BaseSectionDownload) op).getSection());
                _operationProgress.remove(op);

                if (_executionException != null) {
                    // queue the section again; the failure stays set
                    _getSectionQueue().add((Section) op.getOwner());
                }
            }

            // The subclass hook runs before the loop is woken.
            onSectionDownloadDone(op);
            doMoreWork();
        }
    };

    private void doMoreWork() {
        synchronized (_workLock) {
            // A single notify is enough because only doWork waits on _workLock in this class.
            _workLock.notify();
        }
    }

    private void updateDownloadProgress(DownloadProgress progress) {
        // Holding _progressLock keeps the read, clone and update together, against getProgress and
        // the other updaters.
        synchronized (_progressLock) {
            updateProgress(
                    getProgress().cloneForUpdate(progress.getTotalBytes(), null,
                            progress.getBytesDownloaded(), progress.getBytesExtracted(), progress.getBytesValidated(), null));
        }
    }

    protected void updateProgressState(FolioDownloadProgress.State state) {
        synchronized (_progressLock) {
            updateProgress(
                    getProgress().cloneForUpdate(null, null, null, null, null, state)
            );
        }
    }

    /**
     * Updates the requested bytes that this download will download
     *
     * @param requestedBytes The number of bytes to download
     */
    protected void updateRequestedBytesProgress(long requestedBytes) {
        synchronized (_progressLock) {
            updateProgress(
                    getProgress().cloneForUpdate(null, requestedBytes, null, null, null, null));
        }
    }

    private void checkForFailure() throws Throwable {
        // A FAILED state while this loop is still running is treated as an inconsistency and
        // thrown.
        if (getState() == OperationState.FAILED) {
            throw new IllegalStateException(
                    "FolioDownload appears to have failed but the thread is still executing!");
        }

        synchronized (_exceptionLock) {
            // Pauses first, and pause skips trackPaused because a failure is set. The failure is
            // then tracked as recoverable and thrown out of doWork.
            if (_executionException != null) {
                pause();
                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }

    /**
     * This method is used to reset the progress of the folio download before the download begins and
     * the first event is fired. This lets the setting of the progress happen atomically.
     */
    private void resetProgress() {
        // Downloaded bytes start as the partial bytes of active section downloads plus the full
        // size of installed sections. For example, one active section at 2 MB plus two installed 5
        // MB sections gives 12 MB.
        FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());

        long totalProgress = 0;
        for (Section section : _getActiveSections()) {
            section.associateFolio(_getFolio());
            if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
                BaseSectionDownload sectionDownload = (BaseSectionDownload) section.getCurrentStateChangingOperation();
                BaseSectionDownload.Progress prog = sectionDownload.getProgress();
                totalProgress += prog.getBytesDownloaded();

                // Seeding the last seen progress makes _progressHandler's first diff start from
                // these bytes instead of counting them again.
                _operationProgress.put(sectionDownload, prog);
            }
        }

        for (Section section : _getFolio().getSections().values()) {
            if (section.isInstalled()) {
                totalProgress += section.getDownloadSize();
            }
        }

        progress.setBytesDownloaded(totalProgress);
        setProgress(progress);
    }

    /**
     * This method should persist the download, but only if it's been started
     */
    protected void persistIfStarted() {
        // Before the operation has started, queue changes stay in memory only.
        if (_started.get()) {
            try {
                persist();
            } catch (SQLException exception) {
                DpsLog.e(DpsLogCategory.DATABASE, exception, "Unable to persist Operation update to the database");
            }
        }
    }

    public String getFolioName() {
        // For example, title Vogue, product P1 and issue 7 give "Vogue: P1: 7".
        return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
    }

    /**
     * Subclass hooks: addSection and processQueue filter sections through shouldDownloadSection.
     * The loop waits while a section is active, and only _doneHandler removes one, so the
     * operation that downloadSection starts must be watched through watchOperation.
     */
    protected abstract boolean shouldDownloadSection(Section section);

    protected abstract void downloadSection(Section section);

    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> finishedOp);

    /**
     * Used with the T cast in persist and unpersist to write and delete this download's row.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    protected abstract void trackFailure(Throwable failureReason);

    protected abstract void trackComplete();

    protected abstract void trackCancel();

    protected abstract void trackStartResume();

    protected abstract void trackPaused();

    protected abstract void trackPausedByAnotherDownload();

    protected abstract void trackRecoverableError(Throwable failureReason);
}
