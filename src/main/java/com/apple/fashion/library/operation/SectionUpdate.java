/*
 * Updates an installed section to its current server version as a persisted operation. While
 * ACTIVE, createQueuesAndProgress sorts each part into one of four cases. Unchanged installed
 * parts count as done. Changed parts are replaced by newly created parts and the old ones are
 * orphaned, with OtherFolioPart folders renamed aside first. New parts are queued. Parts whose
 * server version is -1 are orphaned. The orphaned and new lists are serialized into a column by
 * persist and restored on first access through loadSerializedData, so getSectionBackupInfo still
 * works after the object is reloaded.
 */
package com.apple.fashion.library.operation;

import android.util.Base64;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.FolioFactory;
import com.apple.fashion.model.FolioPart;
import com.apple.fashion.model.OtherFolioPart;
import com.apple.fashion.model.vo.ArticleInstallationDescriptor;
import com.apple.fashion.persistence.ModelObjectCache;
import com.apple.fashion.signal.collection.SignalingMap;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate>
{
	/**
	 * Created on the first call and shared by every SectionUpdate instance.
	 */
	public static Dao<SectionUpdate, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		}

		return _dao;
	}
	private static Dao<SectionUpdate, String> _dao = null;

	/**
	 * Set by SectionUpdate$$InjectAdapter.injectMembers, which then injects the
	 * BaseSectionDownload members.
	 */
	@Inject
	FolioFactory _folioFactory;

	SectionUpdate()
	{
		super();
	}

	/**
	 * When an id exists, registers this instance in the DAO's object cache so lookups by id find
	 * it.
	 */
	@Override
	public void postConstruct()
	{
		try
		{
			if (getId() != null)
			{
				((ModelObjectCache)getDao().getObjectCache()).silentPut(SectionUpdate.class, this.getId(), this);
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
		}
		super.postConstruct();
	}

	@Override
	public void persist() throws SQLException
	{
		// Serializes only when at least one list has entries. Otherwise the column keeps whatever
		// value it already had. Both getters load persisted data first.
		if((_getOrphanedParts().size() > 0) || (_getNewParts().size() > 0))
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", getId(), getSection());
			// Add collections to an arraylist for serialization
			ArrayList partLists = new ArrayList(2);
			// Orphaned parts go in slot 0 and new parts in slot 1, the same order
			// loadSerializedData reads them back.
			partLists.add(0, _getOrphanedParts());
			partLists.add(1, _getNewParts());

			try
			{
				this._serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(partLists);
			}
			catch (IOException ioException)
			{
				DpsLog.e(DpsLogCategory.DOWNLOAD, ioException, "There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
			}
		}
		super.persist();
	}


	/**
	 * Holds the operation's own lists, not copies, so later changes to the update show through it.
	 */
	public static class SectionBackupInfo
	{
		SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts)
		{
			_orphanedParts = orphanedParts;
			_newParts = newParts;
		}
		public ArrayList<FolioPart<?>> getOrphanedParts()
		{
			return _orphanedParts;
		}
		private ArrayList<FolioPart<?>> _orphanedParts;
		public ArrayList<FolioPart<?>> getNewParts()
		{
			return _newParts;
		}
		private ArrayList<FolioPart<?>> _newParts;
	}

	/**
	 * Returns the parts which have been orphaned and the new parts
	 * which have been created by this update.
	 */
	public SectionBackupInfo getSectionBackupInfo()
	{
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}


	/*
	 * @see com.apple.fashion.library.operation.BaseSectionDownload#getInternalDao()
	 */
	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException
	{
		return SectionUpdate.getDao();
	}

	/*
	 * @see com.apple.fashion.library.operation.BaseSectionDownload#createQueuesAndProgress()
	 */
	@Override
	protected void createQueuesAndProgress()
	{
		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());
		// When the state is not ACTIVE, the base class builds the queues and progress. The
		// replacement logic below runs only while ACTIVE.
		if (this.getState() != OperationState.ACTIVE)
		{
			super.createQueuesAndProgress();
		}
		else
		{
			// since we can't call super, then we need to populate the arrays
			long totalSize, installedSize;
			totalSize = installedSize = 0;
			long verifiedSize = 0;
			long unzippedSize = 0;

			SignalingMap<String, FolioPart<?>> parts = getSection().getPartsMap();
			synchronized (_downloadQueue)
			{
				ArrayList<FolioPart<?>> needToOrphan = new ArrayList<FolioPart<?>>();
				ArrayList<FolioPart<?>> needToAdd = new ArrayList<FolioPart<?>>();

				for (FolioPart<?> part : parts.values())
				{
					// A server version of -1 marks a part that is absent from the updated section,
					// so it is orphaned.
					if (part.getCurrentServerVersion() != -1)    // make sure that the part is in the section being updated
					{
						totalSize += part.getDownloadSize();
						// Example: an unchanged installed part of 100 bytes adds 100 to the total
						// and 100 to each of the downloaded, validated and extracted counts.
						if (part.isInstalled() && ! part.canUpdate())   // part is existing, unchanged
						{
							// installed parts count as fully downloaded, validated and extracted
							installedSize += part.getDownloadSize();
							verifiedSize += part.getDownloadSize();
							unzippedSize += part.getDownloadSize();
						}
						else if (part.getInstalledVersion() > -1)   // part is existing, changed
						{
							// Reached when the part was installed before but can be updated. Its
							// old progress entry is dropped because a new part takes its place.
							Progress._partProgressMap.remove(part); // reset the part's progress for progress mode
							// create a replacement part for the new server version
							FolioPart<?> newPart = null;
							ArticleInstallationDescriptor newPartDescriptor = part.createArticleInstallationDescriptor(false);
							if (part instanceof Article)
							{
								newPart = _folioFactory.createArticle(newPartDescriptor, this._getSection().getFolio());
							}
							else if (part instanceof OtherFolioPart)
							{
								// back up the old OtherFolioPart folder before it is replaced
								this.backupOtherFolioPartDir(part);
								newPart = _folioFactory.createOtherFolioPart(newPartDescriptor, this._getSection().getFolio());
							}
							DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s",
									part.getLocalStorageId(), newPart.getLocalStorageId());
							// The old part is orphaned and its replacement is queued, and both are
							// recorded for getSectionBackupInfo.
							needToOrphan.add(part);
							needToAdd.add(newPart);
						}
						else    // part is new
						{
							// Reached when the part has never been installed; the existing object
							// is queued as it is.
							needToAdd.add(part);
						}
					}
					else    // part no longer in section
					{
						needToOrphan.add(part);
					}
				}

				// orphan old items
				for (FolioPart<?> orphanedPart : needToOrphan)
				{
					// Each orphaned part is saved straight away. A database error is only logged
					// and the loop moves on.
					orphanedPart.orphan();
					try
					{
						orphanedPart.persist();
					} catch (SQLException sqe)
					{
						DpsLog.e(DpsLogCategory.DATABASE, sqe);
					}
					Progress._partProgressMap.remove(orphanedPart); // reset the part's progress for progress mode
				}

				_getOrphanedParts().addAll(needToOrphan);

				// add the new and changed parts to the folio
				for (FolioPart<?> newPart : needToAdd)
				{
					newPart.associateSection(_getSection(), true);
					newPart.associateFolio(_getSection().getFolio());
					// Skips parts that are already queued or downloading, so nothing is added
					// twice.
					if (! _getDownloadQueue().contains(newPart) && ! _activeDownloads.contains(newPart))
					{
						_getDownloadQueue().add(newPart);
					}
					try
					{
						newPart.persist();
					}
					catch (SQLException sqe)
					{
						DpsLog.e(DpsLogCategory.DATABASE, sqe);
					}
					Progress._partProgressMap.remove(newPart); // reset the part's progress for progress mode
				}

				_getNewParts().addAll(needToAdd);
				// re sort articles on the folio so that the newly added items are in the correct spot
				Collections.sort(_getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));


			}

			// Example: with parts totalling 500 bytes, 200 of them unchanged and installed,
			// progress starts at 200 of 500 for download, validation and extraction.
			Progress progress = new Progress(_getSection(), totalSize);
			progress._bytesDownloaded = installedSize;
			progress._bytesValidated = verifiedSize;
			progress._bytesExtracted = unzippedSize;
			updateProgress(progress);
		}
	}

	/**
	 * Unlike SectionDownload, this does not rebuild the queue, which createQueuesAndProgress has
	 * already filled.
	 */
	protected void preDownloadSection()
	{
		try
		{
			persist();

			// Persist the version immediately before beginning download
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
		}
		catch (SQLException sqlException)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", sqlException.toString());
		}
	}

	/**
	 * Goes through loadSerializedData so that persisted parts are restored before the list is read
	 * or changed.
	 */
	private ArrayList<FolioPart<?>> _getOrphanedParts()
	{
		this.loadSerializedData();
		return this._orphanedParts;
	}

	private ArrayList<FolioPart<?>> _getNewParts()
	{
		this.loadSerializedData();
		return this._newParts;
	}

	private void loadSerializedData()
	{
		synchronized (_haveLoadedSerializedData)
		{
			// getAndSet makes the load run at most once per instance, even if that attempt fails.
			if(! _haveLoadedSerializedData.getAndSet(true))
			{
				try
				{
					synchronized (_orphanedParts)
					{
						synchronized (_newParts)
						{
							// Reads only when the column has text and both lists are still empty,
							// so existing in-memory entries are never overwritten.
							if(_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0 && _orphanedParts.size() == 0 && _newParts.size() == 0)
							{
								// The column text is Base64-decoded. The two collections are then
								// read in the order persist wrote them, and each part is resolved
								// by id through FolioPart.queryForId.
								byte[] serializedData = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
								ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedData));
								_persistenceUtils.readPersistedObjectCollection(ois, _orphanedParts, new Queryable<FolioPart<?>>()
								{
									@Override
									public FolioPart<?> queryForId(String id) throws SQLException
									{
										return FolioPart.queryForId(id);
									}
								});
								_persistenceUtils.readPersistedObjectCollection(ois, _newParts, new Queryable<FolioPart<?>>()
								{
									@Override
									public FolioPart<?> queryForId(String id) throws SQLException
									{
										return FolioPart.queryForId(id);
									}
								});
								ois.close();
							}
						}   // end synchronized newParts
					}   // end synchronized orphanedParts
				}
				catch (SQLException sqlException)
				{
					DpsLog.w(DpsLogCategory.DATABASE, sqlException, "Unable to read persisted data for sectionupdate [%s]", this);
				}
				catch (IOException ioException)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, ioException, "Unable to read persisted data for sectionupdate [%s]", this);
				}
			}
		}
	}

	private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);
	/**
	 * Stores the output of writeObjectCollectionsForPersistence, which loadSerializedData decodes
	 * as Base64.
	 */
	@DatabaseField(columnName = "serializedUpdatedParts")
	protected String _serializedUpdatedParts;

	private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
	private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

	/**
	 * Backup the old OtherFolioPart directory before we update the other article.
	 */
	private void backupOtherFolioPartDir(FolioPart<?> orphanedPart)
	{
		// Only OtherFolioPart roots that are directories get moved. The folder is renamed with a
		// TEMP_BACKUP suffix, so /x/part becomes /x/partTEMP_BACKUP. On success the part's root
		// points to the new folder; on failure a warning is logged and the root stays as it was.
		if (orphanedPart instanceof OtherFolioPart)
		{
			File file = orphanedPart.getRoot();

			if (file != null)
			{
				try
				{
					if (file.isDirectory())
					{
						File newDir = new File(file.getAbsolutePath() + "TEMP_BACKUP");
						DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s", orphanedPart.getRoot().getAbsolutePath(), newDir.getAbsolutePath());
						if (file.renameTo(newDir))
						{
							((OtherFolioPart)orphanedPart).setRoot(this._key, newDir);
						}
						else
						{
							DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", newDir.getAbsolutePath());
						}
					}
				}
				catch (SecurityException e)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", file.getAbsolutePath());
				}
				catch (NullPointerException e)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", file.getAbsolutePath());
				}
			}
		}
	}


}
