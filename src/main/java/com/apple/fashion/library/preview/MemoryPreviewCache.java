package com.apple.fashion.library.preview;

import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * PreviewCache implementation that keeps bitmaps in memory.
 *
 * This cache is lightweight to query and thus not forced into a background thread.
 */
class MemoryPreviewCache implements PreviewCache {

	// All access goes through this object's lock.
	private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();
	
	// PreviewProvider methods
	
	/**
	 * @see com.apple.fashion.library.preview.PreviewProvider#getPreview(com.apple.fashion.library.preview.PreviewDescriptor)
	 */
	@Override
	public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
		
		Folio folio = descriptor.folio;
		Orientation orientation = descriptor.orientation;
		int width = descriptor.dimensions.width;
		int height = descriptor.dimensions.height;
		// The version comes from the folio for the requested orientation. After a folio's preview
		// version changes, older entries no longer match. They stay stored until trimCache drops
		// the folio, but they are never returned.
		int version = descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion();
		
		List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folio.getId());
		if (cacheEntries != null) {
			for (CacheEntry entry : cacheEntries) {
				// An entry matches only if width, height, orientation and version are all equal. A
				// size or version that is not stored counts as a miss.
				if (entry.width == width && entry.height == height && entry.orientation == orientation && entry.version == version) {
					// The cache's own reference is returned with no extra retain taken here.
					return entry.bitmapRefCounter;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * @see com.apple.fashion.library.preview.PreviewCache#isCached(com.apple.fashion.library.preview.PreviewDescriptor)
	 */
	@Override
	public synchronized boolean isCached(PreviewDescriptor descriptor) {
		// This uses the same matching rule as getPreview. Calling it while holding this lock is
		// fine because Java locks are reentrant.
		return getPreview(descriptor) != null;
	}
	
	/**
	 * @see com.apple.fashion.library.preview.PreviewCache#cachePreview(com.apple.fashion.image.RefCountedBitmap, com.apple.fashion.library.preview.PreviewDescriptor)
	 */
	@Override
	public synchronized boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
		
		Folio folio = descriptor.folio;
		Orientation orientation = descriptor.orientation;
		int width = descriptor.dimensions.width;
		int height = descriptor.dimensions.height;
		int version = descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion();
		
		// Retrieve the current cache entries for this folio, or make a new list.
		boolean alreadyPresent = false;
		List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folio.getId());
		if (cacheEntries != null) {
			for (CacheEntry entry : cacheEntries) {
				// This must stay the same key as in getPreview. Otherwise isCached and
				// cachePreview would disagree about what is stored.
				if (height == entry.height && width == entry.width && orientation == entry.orientation && version == entry.version) {
					alreadyPresent = true;
					break;
				}
			}
		} else {
			cacheEntries = new ArrayList<CacheEntry>(2);
			// The new list is registered before it is filled, so an id whose previews were all
			// dropped never occurs. Only trimCache removes ids.
			_folioIdToCacheEntries.put(folio.getId(), cacheEntries);
		}
		
		// Cache if it's not already there
		if (!alreadyPresent) {
			// A duplicate is neither added nor retained. The caller's own reference count is left
			// as it was in both cases.
			bitmap.retain(); // NOTE the CacheEntry is retained until the cache is trimmed
			cacheEntries.add(new CacheEntry(bitmap, orientation, width, height, version));	
		}
		
		// This returns true even when the entry was already present.
		return true;
	}
	
	/**
	 * @see com.apple.fashion.library.preview.PreviewCache#trimCache(java.util.Collection)
	 */
	@Override
	public synchronized void trimCache(Collection<Folio> requiredFolios) {
		// Folios are matched by getId(), not by Folio equality.
		Set<String> requiredFolioIds = new HashSet<String>(requiredFolios.size());
		for (Folio folio : requiredFolios) {
			requiredFolioIds.add(folio.getId());
		}
		
		// Keep track of ids we want to remove here. Removing them from _folioIdToCacheEntries while iterating
		// its keySet would raise a ConcurrentModificationException.
		List<String> idsToRemove = new ArrayList<String>();
		for (String cachedId : _folioIdToCacheEntries.keySet()) {
			if (!requiredFolioIds.contains(cachedId)) {
				idsToRemove.add(cachedId);
			}
		}
		
		// Go back through the ids we want to remove and uncache previews for them.
		for (String id : idsToRemove) {
			// Each dropped entry gives back the retain that cachePreview took.
			uncachePreviewsByFolioId(id);
		}
	}
	
	// Private methods
	
	private synchronized void uncachePreviewsByFolioId(String id) {
		// The list is removed before its bitmaps are released. An id that is not stored yields
		// null and does nothing.
		List<CacheEntry> allEntriesForId = _folioIdToCacheEntries.remove(id);
		if (allEntriesForId != null) {
			for (CacheEntry entry : allEntriesForId) {
				entry.bitmapRefCounter.release();
			}
		}
	}
	
	private static class CacheEntry {
		
		// Immutable fields, so entries can be read safely from any thread.
		public final RefCountedBitmap bitmapRefCounter;
		public final Orientation orientation;
		public final int width;
		public final int height;
		public final int version;
		
		CacheEntry(RefCountedBitmap bitmapRefCounter, Orientation orientation, int width, int height, int version) {	
			this.bitmapRefCounter = bitmapRefCounter;
			this.orientation = orientation;
			this.width = width;
			this.height = height;
			this.version = version;
		}
	}
}
