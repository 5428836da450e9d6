/*
 * An Operation that archives a folio and stores itself as a database row through ORMLite while it
 * runs. doWork saves that row, tells the download and playback managers, and resets the folio.
 * When the content-viewer setting is on and the user is not authenticated, it also removes the
 * folio from the library model and deletes the folio's row. triggerCompletion deletes the
 * archive's own row once the work is over or cannot be retried. A flag stops that deletion from
 * running twice and blocks any later persist, and the folio is loaded lazily from its stored id.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.exceptions.OperationException;
import com.apple.fashion.model.Folio;
import com.apple.fashion.persistence.Persistable;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable {

	/**
	 * Created on the first getDao call and reused after that.
	 */
	private static Dao<FolioArchive,String> _dao = null;

    @Inject
    DownloadManager _downloadManager;

    @Inject
    MediaPlaybackManager _mediaPlaybackManager;

	@Inject
	BackgroundExecutor _executor;

    @Inject
    SettingsService _settingsService;

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    FileUtils _fileUtils;

    @Inject
    LibraryModel _libraryModel;

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Needs the static _persistenceManager to be injected already, or the first call has nothing
	 * to create the DAO with.
	 */
	public static Dao<FolioArchive,String> getDao() throws SQLException {
		if (_dao == null)
			_dao = _persistenceManager.createDao(FolioArchive.class);
		return _dao;
	}

	/**
	 * Stored as a foreign key column, so a row read back from the database carries a Folio that
	 * holds only its id until _getFolio loads it.
	 */
	@DatabaseField(columnName = "folioId", foreign = true)
	private Folio _folio;

	/**
	 * Set to true by setFolio, or by the first _getFolio call even when that load fails.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	private final Object _persistenceLock = new Object();
    /**
     * Becomes true once unpersist starts, and then persist stops writing.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	protected FolioArchive() {
        super(true);
	}

    @Override
    public void postConstruct() {
        super.postConstruct();
        // An archive restored in the PAUSED state is resumed as soon as it is constructed.
        if(getState().equals(OperationState.PAUSED)) {
            resume();
        }
    }

	public void setFolio(Folio folio) {
		_folio = folio;
		_haveLoadedFolio.set(true);
        setOwner(folio);
	}

	public void persist() throws SQLException {
        // Skipped after unpersist, so a late persist cannot bring back a deleted row.
        if(!_unpersisted.get()){
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
            synchronized (_persistenceLock) {
                getDao().createOrUpdate(this);
            }
        }
	}
	
	public void unpersist() throws SQLException {
        // getAndSet lets only the first caller delete the row. Any later call returns at once.
        if(_unpersisted.getAndSet(true)){
            return;
        }

		synchronized(_persistenceLock) {
			try {
				getDao().delete(this);
			} catch (SQLException e) {
				// Clearing the flag on failure lets a later call try the delete again, and it lets
				// persist write again.
				_unpersisted.set(false);
				throw e;
			}
		}
	}
	
	protected Folio _getFolio() {
		// Locking on the flag makes concurrent callers wait for the one load. If the query throws,
		// the flag stays true and _folio stays the id-only object.
		synchronized (_haveLoadedFolio) {
			if (!_haveLoadedFolio.getAndSet(true))
				try {
					setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
		}
		return _folio;
	}
	
	@Override
	protected void doWork() throws Throwable {
		// The archive's row is saved before the folio is touched.
		persist();
        _downloadManager.informOfArchive(_folio);
        _mediaPlaybackManager.informOfArchive(_folio);
        _folio.reset(_key);

        if (_settingsService.isAdobeContentViewer()) {
            if (!_authenticationProvider.isAuthenticated()) {
                List<Folio> folios = new ArrayList<Folio>();
                folios.add(_folio);
                _libraryModel.removeFolios(_key, folios);

                // The folio's own row is deleted too, and then the library model saves its new
                // contents.
                _folio.unpersist();

                _libraryModel.persist();
            }
        }
	}

    @Override
    protected void triggerCompletion(boolean force) throws OperationException {
        super.triggerCompletion(force);
        // A failure that can still be retried keeps the row. A forced completion, any state other
        // than FAILED, or a terminal failure deletes it.
        if(force || getState() != OperationState.FAILED || isFailureTerminal()){
            try {
                unpersist();
            } catch (SQLException e) {
                // A delete error is logged, not thrown, so completion still goes ahead.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }
}
