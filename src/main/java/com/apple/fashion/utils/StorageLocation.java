/*
 * Describes one storage volume, either a directory on disk or a volume known only by id and size.
 * The directory constructor creates the directory and, unless it is the app's external files
 * directory, gives it a persistent .volumeid and a .nomedia marker. That app directory instead
 * gets the fixed id "internal". Size queries read the directory when there is one and return 0
 * otherwise.
 */
package com.apple.fashion.utils;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Tracks storage locations on external media.
 */
public class StorageLocation {

    /**
     * Null only when the object is built from a volume id and size.
     */
    private final File _file; /* directory */
    private String _volumeId = null;
    private Long _totalBytes = null; /* bytes */
    
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;
    
    private final boolean _isInternal;

    StorageLocation(File file) throws IOException {
    	// Injection must happen first, because the constructor uses _fileUtils below.
    	MainApplication.getApplication().getApplicationGraph().inject(this);
    	
    	if (file == null) {
    		
    		throw new NullPointerException("file must not be null");
    	}
    	
        _file = file;
        // Uses File.equals, so the path must equal the one returned by getExternalFilesDir(null)
        // for this location to count as internal.
        _isInternal = _file.equals(MainApplication
                .getAppContext()
                .getExternalFilesDir(null));

        _fileUtils.ensureDirExists(_file);

        if (!_isInternal) {
            // Make sure there is a .volumeid file.  Create one if necessary.
            File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
            boolean foundExistingId = volumeIdFile.exists();
            if (foundExistingId) {
                try {
                	
                	String existingId = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
                    // A null first line is treated like a missing file, so a fresh id is written
                    // below.
                    if (existingId == null) {
                        
                    	foundExistingId = false;
                    } else {
                        _volumeId = existingId;
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    // A failed read is logged and also falls through to writing a new id, which
                    // replaces the file's contents.
                    foundExistingId = false;
                }
            }

            if (!foundExistingId) {
                // We didn't find a volume ID, so we need to make a new one.
                String newId = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(newId.getBytes(Charsets.UTF_8), volumeIdFile);
                    _volumeId = newId;
                } catch (IOException e) {
                	DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    // There's something wrong with this volume.
                    throw e;
                }
            }

            // Keep media scanners out of this location.
            File noMediaFile = _fileUtils.createFile(_file, ".nomedia");
            if (!noMediaFile.exists()) {
                try {
                	_fileUtils.touch(noMediaFile);
                } catch (IOException e) {
                	DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        } else {
            _volumeId = "internal";
        }
    }

    /**
     * Builds a location with no directory: getFreeBytes returns 0 and getTotalBytes returns the
     * given value.
     */
    StorageLocation(String volumeId, long totalBytes) {
    	MainApplication.getApplication().getApplicationGraph().inject(this);
    	
        _volumeId = volumeId;
        _totalBytes = totalBytes;
        _isInternal = false;
        _file = null;
    }

    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    public String getVolumeId() {
        return _volumeId;
    }

    public long getTotalBytes() {
    	// Computed once and then cached, so later changes to the volume size are not seen.
    	if (_totalBytes == null) {
    		_totalBytes = (_file == null) ? 0 : _file.getTotalSpace();
    	}
        return _totalBytes;
    }

    public long getFreeBytes() {
        // Not cached, so each call reads the current free space.
        return (_file == null) ? 0 :  _file.getUsableSpace();
    }

    public File getFile() {
        return _file;
    }

    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        // Both hashCode and equals use only the file and the volume id, so the cached total bytes
        // never affect equality.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StorageLocation) {
            StorageLocation other = (StorageLocation) obj;
            return Objects.equal(_file, other._file) &&
                    Objects.equal(_volumeId, other._volumeId);
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("file", _file)
                .add("volumedId", _volumeId)
                .toString();
    }
}
