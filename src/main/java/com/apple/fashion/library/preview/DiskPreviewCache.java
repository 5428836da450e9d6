package com.apple.fashion.library.preview;

import android.graphics.Bitmap;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.persistence.ApplicationOpenHelper;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * PreviewCache implementation that keeps previews as image files in one directory, with a
 * FolioPreviewRecord per folio, orientation and size telling which file holds it and for which
 * preview version. It outlives the memory cache and the process, so a preview the memory cache
 * dropped is read back from here before it is downloaded again.
 *
 * Reads decode a new bitmap each time: the caller owns the returned reference. Nothing is retained
 * by this cache, since it keeps the pixels on disk.
 */
class DiskPreviewCache implements PreviewCache {

	private final File _cacheDirectory;
	private final RecordManager _recordManager;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final BitmapFactory _bitmapFactory;

	/**
	 * Opened on the executor, so the constructor does no disk work. Every call waits for it.
	 */
	private final CountDownLatch _opened = new CountDownLatch(1);
	// Written before _opened counts down, read after awaiting it.
	private volatile boolean _available = false;

	DiskPreviewCache(File cacheDirectory,
					 RecordManager recordManager,
					 FileUtils fileUtils,
					 StreamFactory streamFactory,
					 BitmapFactory bitmapFactory,
					 BackgroundExecutor executor) {
		_cacheDirectory = cacheDirectory;
		_recordManager = recordManager;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_bitmapFactory = bitmapFactory;

		executor.execute(new Runnable() {
			@Override
			public void run() {
				open();
			}
		});
	}

	// PreviewProvider methods

	/**
	 * @see com.apple.fashion.library.preview.PreviewProvider#getPreview(com.apple.fashion.library.preview.PreviewDescriptor)
	 */
	@Override
	public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
		_opened.await();

		File file = getCachedFile(descriptor);
		if (file == null) {
			return null;
		}

		RefCountedBitmap bitmap = _bitmapFactory.decodeFile(file.getPath());

		// A load that was cancelled meanwhile would drop the bitmap, so it is given back here.
		if (Thread.interrupted()) {
			if (bitmap != null) {
				bitmap.release();
			}
			throw new InterruptedException();
		}

		DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Read %s.", descriptor,
				bitmap != null ? "succeeded" : "failed");
		return bitmap;
	}

	// PreviewCache methods

	/**
	 * @see com.apple.fashion.library.preview.PreviewCache#isCached(com.apple.fashion.library.preview.PreviewDescriptor)
	 */
	@Override
	public boolean isCached(PreviewDescriptor descriptor) {
		try {
			_opened.await();
		} catch (InterruptedException e) {
			// Keeps the interrupt for the caller, which checks it.
			Thread.currentThread().interrupt();
			return false;
		}
		return getCachedFile(descriptor) != null;
	}

	/**
	 * Writes the bitmap to a new file, then points the record at it and deletes the file it
	 * replaces. A preview already stored in the same version is not written again.
	 *
	 * @see com.apple.fashion.library.preview.PreviewCache#cachePreview(com.apple.fashion.image.RefCountedBitmap, com.apple.fashion.library.preview.PreviewDescriptor)
	 */
	@Override
	public boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
		try {
			_opened.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}

		if (!_available) {
			return false;
		}

		if (getCachedFile(descriptor) != null) {
			return true;
		}

		Bitmap pixels = bitmap.getBitmap();
		if (pixels == null) {
			return false;
		}

		File file = null;
		try {
			file = _fileUtils.createTempFile("preview", ".png", _cacheDirectory);
			boolean written;
			OutputStream out = _streamFactory.createFileOutputStream(file, false);
			try {
				written = pixels.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}

			if (!written) {
				DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Could not encode preview.", descriptor);
				file.delete();
				return false;
			}

			File replaced = null;
			synchronized (this) {
				FolioPreviewRecord record = _recordManager.find(descriptor);
				if (record == null) {
					record = new FolioPreviewRecord();
					record.folioId = descriptor.folio.getId();
					record.orientation = descriptor.orientation;
					record.width = descriptor.dimensions.width;
					record.height = descriptor.dimensions.height;
				} else {
					replaced = record.cachedImageFile;
				}
				record.version = getVersion(descriptor);
				record.cachedImageFile = file;
				_recordManager.save(record);
			}

			if (replaced != null && !replaced.equals(file)) {
				replaced.delete();
			}

			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Cached in %s.", descriptor, file);
			return true;
		} catch (IOException | SQLException e) {
			DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Failed to cache preview.", descriptor);
			if (file != null) {
				file.delete();
			}
			return false;
		}
	}

	/**
	 * Deletes the files and records of every folio not in the collection.
	 *
	 * @see com.apple.fashion.library.preview.PreviewCache#trimCache(java.util.Collection)
	 */
	@Override
	public void trimCache(Collection<Folio> requiredFolios) throws InterruptedException {
		_opened.await();

		if (!_available) {
			return;
		}

		// Folios are matched by getId(), as in the memory cache.
		Set<String> requiredFolioIds = new HashSet<String>(requiredFolios.size());
		for (Folio folio : requiredFolios) {
			requiredFolioIds.add(folio.getId());
		}

		synchronized (this) {
			try {
				for (FolioPreviewRecord record : _recordManager.queryAll()) {
					if (!requiredFolioIds.contains(record.folioId)) {
						deleteRecord(record);
					}
				}
			} catch (SQLException e) {
				DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Failed to trim.");
			}
		}
	}

	// Private methods

	/**
	 * Opens the records, then drops records whose file is gone and files no record names, such as
	 * those of a write that was cut short.
	 */
	private void open() {
		try {
			if (_fileUtils.ensureDirExists(_cacheDirectory) == null) {
				DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] No cache directory %s.", _cacheDirectory);
				return;
			}

			_recordManager.open();

			synchronized (this) {
				Set<File> recordedFiles = new HashSet<File>();
				for (FolioPreviewRecord record : _recordManager.queryAll()) {
					if (record.cachedImageFile == null || !record.cachedImageFile.isFile()) {
						_recordManager.delete(record);
					} else {
						recordedFiles.add(record.cachedImageFile);
					}
				}

				File[] files = _cacheDirectory.listFiles();
				if (files != null) {
					for (File file : files) {
						if (!recordedFiles.contains(file)) {
							_fileUtils.recursiveDelete(file, null);
						}
					}
				}
			}

			_available = true;
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Failed to open the preview records.");
		} finally {
			_opened.countDown();
		}
	}

	/**
	 * The file holding this preview in the folio's current preview version, or null.
	 */
	private synchronized File getCachedFile(PreviewDescriptor descriptor) {
		if (!_available) {
			return null;
		}

		try {
			FolioPreviewRecord record = _recordManager.find(descriptor);
			// A record of an older version is a miss; the next cachePreview replaces it.
			if (record != null && record.version == getVersion(descriptor) &&
					record.cachedImageFile != null && record.cachedImageFile.isFile()) {
				return record.cachedImageFile;
			}
		} catch (SQLException e) {
			DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Failed to look up preview.", descriptor);
		}
		return null;
	}

	private synchronized void deleteRecord(FolioPreviewRecord record) throws SQLException {
		if (record.cachedImageFile != null) {
			record.cachedImageFile.delete();
		}
		_recordManager.delete(record);
	}

	private static int getVersion(PreviewDescriptor descriptor) {
		// The same version rule as the memory cache.
		return descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion();
	}

	/**
	 * Reads and writes the FolioPreviewRecord table. Nothing touches the database before open().
	 */
	static class RecordManager {

		private final ApplicationOpenHelper _helper;
		private Dao<FolioPreviewRecord, Integer> _dao = null;

		RecordManager(ApplicationOpenHelper helper) {
			_helper = helper;
		}

		void open() throws SQLException {
			ConnectionSource source = _helper.getConnectionSource();
			TableUtils.createTableIfNotExists(source, FolioPreviewRecord.class);
			_dao = DaoManager.createDao(source, FolioPreviewRecord.class);
		}

		/**
		 * The record of the descriptor's folio, orientation, width and height, of any version.
		 */
		FolioPreviewRecord find(PreviewDescriptor descriptor) throws SQLException {
			return _dao.queryBuilder().where()
					.eq("folioId", new SelectArg(descriptor.folio.getId()))
					.and().eq("orientation", new SelectArg(descriptor.orientation))
					.and().eq("width", new SelectArg(descriptor.dimensions.width))
					.and().eq("height", new SelectArg(descriptor.dimensions.height))
					.queryForFirst();
		}

		List<FolioPreviewRecord> queryAll() throws SQLException {
			return _dao.queryForAll();
		}

		void save(FolioPreviewRecord record) throws SQLException {
			_dao.createOrUpdate(record);
		}

		void delete(FolioPreviewRecord record) throws SQLException {
			_dao.delete(record);
		}
	}
}
