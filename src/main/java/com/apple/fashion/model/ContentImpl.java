/*
 * Base state for downloadable content stored through ORMLite. It tracks the server and installed
 * versions, the install flag, the storage volume and the one state-changing operation allowed at a
 * time. Every field is guarded by a read/write lock. Each setter that changes a value clears the
 * persisted flag, which tells persist to write the row again. The setters that report changes
 * snapshot canDownload, canArchive and canUpdate before the change and dispatch the differences
 * after the lock is released, together with the direct change. Key-guarded setters accept only the
 * current ModificationKey. That key is handed to a state-changing operation when it is registered
 * and replaced when that operation completes.
 */
package com.apple.fashion.model;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.persistence.ModelObjectCache;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.persistence.PostConstruct;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.signal.collection.SignalingHashMap;
import com.apple.fashion.signal.collection.SignalingMap;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.ModificationKey;
import com.apple.fashion.utils.StorageLocation;
import com.apple.fashion.utils.StorageUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentImpl<T> implements Content<T>, PostConstruct {
    /**
     * Identity token checked by validateKey; it is replaced whenever the current state-changing
     * operation completes, which voids every copy handed out earlier.
     */
    protected ModificationKey modificationKey = new ModificationKey();
    protected final ReentrantReadWriteLock _lock         = new ReentrantReadWriteLock();
    protected final Lock                   _readLock     = _lock.readLock();
    protected final Lock                   _writeLock    = _lock.writeLock();

    public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SignalFactory _signalFactory;

    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    FileUtils          _fileUtils;

    @Inject
    StorageUtils       _storageUtils;

    @DatabaseField(columnName = "volumeId")
    protected String _volumeId;

    @DatabaseField(columnName = "currentServerVersion")
    protected int _currentServerVersion = -1;

    @DatabaseField(columnName = "installedVersion")
    protected int _installedVersion = -1;

    @DatabaseField(columnName = "isInstalled")
    protected boolean _isInstalled = false;

    @DatabaseField(columnName = "shouldPersist")
    protected boolean _shouldPersist = true;

    /**
     * Set once the stored operation reference has been resolved (or when there was nothing to
     * resolve), so the database lookup happens at most once.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

    @DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
    protected  Operation<?> _currentStateChangingOperation = null;

    /**
     * Keyed by operation id, so registering a second operation with the same id replaces the
     * first.
     */
    protected final SignalingHashMap<String, Operation<?>>  _currentOperations         = new SignalingHashMap<String, Operation<?>>();

    @DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
    protected File _tempFile = null;

    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File             _root = null;

    @DatabaseField(columnName = "localStorageId", id = true)
    protected String _localStorageId;

    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private boolean _hasPostConstructed = false;

    /**
     * Rows loaded from the database already match what is stored, so they start out marked as
     * persisted.
     */
    ContentImpl() {
        // for ormlite
        _persisted.set(true);
    }

    /**
     * Brand-new content gets a random UUID as its id, has no stored operation to load, and starts
     * unsaved so the first persist inserts it.
     */
    public ContentImpl(NewInstanceKey newInstanceKey) {
        _localStorageId = UUID.randomUUID().toString();
        _haveLoadedCurrentStateChangingOperation.set(true);
        _persisted.set(false);
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct() {
        return ! _hasPostConstructed;
    }

    /**
     * Puts this object into the DAO's object cache under its class and local storage id; a
     * SQLException while getting the DAO is logged rather than thrown.
     */
    protected void addToCache(Class<T> clazz) {
        try {
            ((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(clazz, _localStorageId, getTyped());
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
        }
    }

    /**
     * Returns the shared map itself rather than a copy, so the read lock only covers reading the
     * field, not how the caller uses the map afterwards.
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        _readLock.lock();

        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    public Operation<?> getCurrentStateChangingOperation() {
        return _getCurrentStateChangingOperation();
    }

    /**
     * The synchronized block with getAndSet makes only the first caller resolve the stored
     * reference. That reference is used only for its id and is replaced by the operation looked up
     * under that id. A failed lookup leaves the reference as it was and is not retried.
     */
    protected Operation<?> _getCurrentStateChangingOperation() {
        // the operation is loaded lazily from the database the first time it is asked for
        synchronized (_haveLoadedCurrentStateChangingOperation) {
            if (! _haveLoadedCurrentStateChangingOperation.getAndSet(true)) {
                if (_currentStateChangingOperation != null) {

                    try {
                        _currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());

                        if (_currentStateChangingOperation != null) {
                            _currentStateChangingOperation.setOwner(this);
                            // The resolved operation also goes into the current-operations map, so
                            // both views agree after loading.
                            _currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
                    }
                }
            }
        }

        // A thread that already holds the write lock, as registerOperation does, may still take
        // the read lock, so this call does not deadlock there.
        _readLock.lock();

        try {
            return _currentStateChangingOperation;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;
        _writeLock.lock();

        Queue<Object> calculatedPropertyValues = null;

        try {
            calculatedPropertyValues = getCalculatedPropertyValues();

            if (operation.isStateChanging()) {
                Operation<?> existingOperation = _getCurrentStateChangingOperation();

                // Rejects a second state-changing operation only when the existing one is a
                // different object with a non-null, different id. For example, another instance
                // carrying the same id does not throw; it replaces the stored one.
                if ( existingOperation != null && ! existingOperation.equals(operation)  && existingOperation.getId() != null && ! existingOperation.getId().equals(operation.getId()) ) {
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
                } else if (_getCurrentStateChangingOperation() != operation) {
                    _currentStateChangingOperation = operation;
                    _persisted.set(false);

                    changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _getCurrentStateChangingOperation());
                }

                // Only state-changing operations receive the key, which lets them call the
                // key-guarded setters until they complete.
                operation.provideKey(modificationKey);

                if (changes != null) {
                    // The persist task takes the read lock on the executor thread, so it waits
                    // until this method releases the write lock.
                    backgroundPersist();
                }
            }

            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();

            if (changes != null) {
                changes.addAll(getCalculatedChanges(calculatedPropertyValues));
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Runs persist on the background executor; a SQLException there is logged rather than passed
     * back to the caller.
     */
    private void backgroundPersist() {
        FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
                }
            }
        }, null);

        _executor.execute(task);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;
        _writeLock.lock();

        Queue<Object> calculatedPropertyValues   = null;

        try {
            calculatedPropertyValues = getCalculatedPropertyValues();

            _currentOperations.remove(operation.getId());

            if (_getCurrentStateChangingOperation() == operation) {
                _currentStateChangingOperation = null;
                _persisted.set(false);

                // A fresh key invalidates the one given to the finished operation, so it can no
                // longer change this content.
                modificationKey = new ModificationKey();

                changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
            }
        } finally {
            _writeLock.unlock();

            if (changes != null) {
                changes.addAll(getCalculatedChanges(calculatedPropertyValues));
                _changedSignal.dispatch(changes);
            }
        }

        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
        }
    }

    public int getCurrentServerVersion() {
        _readLock.lock();

        try {
            return _currentServerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sets the server version to -1, which makes canUpdate false. A change event is always
     * dispatched, even when the version was already -1.
     */
    public void markForDeletion(ModificationKey modificationKey) {
        if ( ! validateKey(modificationKey) ) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        int oldVersion = _currentServerVersion;

        Queue<Object> calculatedPropertyValues = null;

        try {
            calculatedPropertyValues = getCalculatedPropertyValues();

            _currentServerVersion = -1;
        } finally {
            _writeLock.unlock();

            // The new value is read after the lock is released, so a concurrent writer could
            // change it before the event is built.
            List<PropertyChange<T>> changes = PropertyChange.createList(this, "currentServerVersion", oldVersion, _currentServerVersion);
            changes.addAll(getCalculatedChanges(calculatedPropertyValues));
            _changedSignal.dispatch(changes);
        }
    }

    public int getInstalledVersion() {
        _readLock.lock();

        try {
            return _installedVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isInstalled() {
        _readLock.lock();

        try {
            return _isInstalled;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean shouldPersist() {
        _readLock.lock();

        try {
            return _shouldPersist;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * isNewStateChangingOperationAllowed takes its own locks, so it is called before this method
     * takes the read lock. The result is true only with no state-changing operation, not
     * installed, and an installed version of -1.
     */
    public boolean canDownload() {
        boolean newStateChangingOperationAllowed = isNewStateChangingOperationAllowed();
        _readLock.lock();

        try {
            return newStateChangingOperationAllowed && ( ! _isInstalled && _installedVersion == -1 );
        } finally {
            _readLock.unlock();
        }
    }

    public boolean canArchive() {
        boolean newStateChangingOperationAllowed = isNewStateChangingOperationAllowed();
        _readLock.lock();

        try {
            return newStateChangingOperationAllowed && _isInstalled;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * For example, installed 3 and server 5 gives true; server -1 (marked for deletion) or
     * installed -1 (never installed) gives false, as does installed equal to server.
     */
    public boolean canUpdate() {
        boolean newStateChangingOperationAllowed = isNewStateChangingOperationAllowed();
        _readLock.lock();

        try {
            return newStateChangingOperationAllowed && ( _installedVersion > -1 && _currentServerVersion != -1 && _installedVersion != _currentServerVersion );
        } finally {
            _readLock.unlock();
        }
    }

    public void setInstalledVersion(ModificationKey modificationKey, int installedVersion) {
        if ( !validateKey(modificationKey) ) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // Stays empty when the version is unchanged, so no signal is sent in that case.
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

        _writeLock.lock();
        try {
            if (_installedVersion != installedVersion) {
                Queue<Object> calculatedPropertyValues   = getCalculatedPropertyValues();

                changes.add(new PropertyChange<T>(this, "installedVersion", _installedVersion, installedVersion));

                _installedVersion = installedVersion;
                _persisted.set(false);

                changes.addAll(getCalculatedChanges(calculatedPropertyValues));
            }
        } finally {
            _writeLock.unlock();

            if (changes.size() > 0) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    public void setInstalled(ModificationKey modificationKey, boolean installed) {
        if ( !validateKey(modificationKey) ) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // The current flag and the calculated values are read before the write lock is taken; only
        // the assignment itself is locked.
        if (_isInstalled != installed) {
            List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

            Queue<Object> calculatedPropertyValues   = getCalculatedPropertyValues();

            changes.add(new PropertyChange<T>(this, "isInstalled", _isInstalled, installed));

            _writeLock.lock();
            try {
                _isInstalled = installed;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
                changes.addAll(getCalculatedChanges(calculatedPropertyValues));

                if (changes.size() > 0) {
                    _changedSignal.dispatch(changes);
                }
            }
        }
    }

    /**
     * Marks the row unsaved but dispatches no change event.
     */
    public void setShouldPersist(ModificationKey modificationKey, boolean shouldPersist) {
        if ( !validateKey(modificationKey) ) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if (_shouldPersist != shouldPersist) {
            _writeLock.lock();
            try {
                _shouldPersist = shouldPersist;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
            }
        }
    }

    /**
     * A new temp file is created in the app cache directory when none is recorded or the recorded
     * file no longer exists. Its path is saved with the row.
     */
    public File getTempFile(ModificationKey modificationKey) throws IOException {
        _writeLock.lock();

        try {
            if ( !validateKey(modificationKey) ) {
                throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
            }

            if (_tempFile == null || ! _tempFile.exists()) {
                File cacheDir = MainApplication.getAppContext().getCacheDir();
                _tempFile = File.createTempFile(_localStorageId, "temp_folio", cacheDir);
                _persisted.set(false);
            }

            return _tempFile;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Takes the write lock because it may cache the root. With no volume id, the path is rebuilt
     * under the currently selected location on every call, so it follows that selection. With a
     * volume id, it is cached and saved. Both cases return null when the location or its file is
     * unavailable.
     */
    public File getRoot() {
        _writeLock.lock();

        try {
            if (_root == null) {
                if (_volumeId == null) {
                    // without a volume the root is derived from the selected location and not stored
                    StorageLocation location = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
                    if (location == null) {
                        return null;
                    }

                    File root = location.getFile();
                    if (root == null) {
                        return null;
                    }

                    return _fileUtils.createFile(root, getLocalStorageId());
                } else {
                    StorageLocation location = _storageUtils.getLocation(_volumeId);
                    if (location == null) {
                        return null;
                    }

                    File root = location.getFile();
                    if (root == null) {
                        return null;
                    }

                    _root = _fileUtils.createFile(root, getLocalStorageId());
                    _persisted.set(false);
                }
            }

            return _root;
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();

        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    public void setVolumeId(ModificationKey modificationKey, String volumeId) {
        if ( !validateKey(modificationKey) ) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        try {
            if ( ! Objects.equal(volumeId, _volumeId) ) {
                _volumeId = volumeId;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    public String getVolumeId() {
        _readLock.lock();

        try {
            return _volumeId;
        } finally {
            _readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    public boolean isNewStateChangingOperationAllowed() {
        return _getCurrentStateChangingOperation() == null;
    }

    /**
     * Order matters: canDownload, canArchive, canUpdate, which is exactly the order
     * getCalculatedChanges consumes them.
     */
    protected Queue<Object> getCalculatedPropertyValues() {
        Queue<Object> values = new LinkedList<Object>();

        values.add(canDownload());
        values.add(canArchive());
        values.add(canUpdate());

        return values;
    }

    /**
     * Each entry is compared with the current value and only flipped values produce a change. A
     * queue with fewer than three entries throws IllegalArgumentException.
     */
    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        Object oldValue = null;

        // oldValues must be in the order produced by getCalculatedPropertyValues()

        if (oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        oldValue = oldValues.remove();
        if (((Boolean) oldValue).booleanValue() != canDownload()) {
            changes.add(new PropertyChange<T>(this, "canDownload", oldValue, canDownload()));
        }

        if (oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        oldValue = oldValues.remove();
        if (((Boolean)oldValue).booleanValue() != canArchive()) {
            changes.add(new PropertyChange<T>(this, "canArchive", oldValue, canArchive()));
        }

        if (oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        oldValue = oldValues.remove();
        if (((Boolean)oldValue).booleanValue() != canUpdate()) {
            changes.add(new PropertyChange<T>(this, "canUpdate", oldValue, canUpdate()));
        }

        return changes;
    }

    /**
     * These helpers map a null boxed value to false or -1, matching the defaults of the version
     * fields.
     */
    protected boolean safeAssign(Boolean bool) {
        return bool == null ? false : bool.booleanValue();
    }

    protected int safeAssign(Integer integer) {
        return integer == null ? -1 : integer.intValue();
    }

    protected long safeAssign(Long longValue) {
        return longValue == null ? -1 : longValue.longValue();
    }

    /**
     * Compares by identity, so only the exact key object currently held passes, not an equal copy.
     */
    public boolean validateKey(ModificationKey key) {
        _readLock.lock();

        try {
            return key == modificationKey;
        } finally {
            _readLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private T getTyped() {
        return (T)this;
    }

    /**
     * Runs under the read lock, so setters, which change fields under the write lock, cannot
     * change fields mid-write. Content that has been unpersisted is never written again.
     */
    public void persist() throws SQLException {
        _readLock.lock();

        try {
            // getAndSet lets only one caller write per round of changes. If createOrUpdate throws,
            // the state is marked unsaved again so a later call writes it.
            if ( ! _persisted.getAndSet(true) && ! _unpersisted.get() ) {
                try {
                    getInternalDao().createOrUpdate(getTyped());
                } catch (SQLException e) {
                    _persisted.set(false);
                    throw e;
                }
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Deletes the row at most once. After a successful delete, the persisted flag is set so that
     * later persist calls find nothing to write. A failed delete resets the flag so the delete can
     * be retried.
     */
    public void unpersist() throws SQLException {
        _writeLock.lock();

        try {
            if ( ! _unpersisted.getAndSet(true) ) {
                try {
                    getInternalDao().delete(getTyped());
                } catch (SQLException e) {
                    _unpersisted.set(false);
                    throw e;
                }
                _persisted.set(true);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Subclasses supply the DAO for their concrete type, keyed by the String local storage id.
     */
    protected abstract Dao<T, String> getInternalDao() throws SQLException;

    /**
     * Its only use here is as the parameter that selects the constructor for new content, with
     * NEW_INSTANCE as the shared value.
     */
    protected static class NewInstanceKey {}
}
