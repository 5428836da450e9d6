/*
 * Builds StorageLocation objects for code in this package, and hides I/O failures from the
 * directory-based constructor.
 */
package com.apple.fashion.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {
	
	@Inject
	public StorageLocationFactory() {}

	StorageLocation createStorageLocation(File file) {
		StorageLocation storageLocation = null;
		// An IOException yields null, so callers must check the result. A null file still throws
		// NullPointerException.
		try {
			storageLocation = new StorageLocation(file);
		} catch (IOException e) {
		}
		return storageLocation;
	}

	StorageLocation createStorageLocation(String volumeId, long totalBytes) {
		return new StorageLocation(volumeId, totalBytes);
	}
}
