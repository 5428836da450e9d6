package com.apple.fashion.library.preview;

import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.model.Folio;

import java.util.Collection;

/**
 * Interface that declares a thread-safe folio preview cache.
 */
public interface PreviewCache extends PreviewProvider {
	
	/**
	 * Add a preview that has been downloaded (or created) to the cache. Note that the cache should retain its own
	 * reference to the bitmap; when the cache's trimCache method drops it, the retained RefCountedBitmap should be
	 * released.
	 *
	 * @return true if the preview was successfully cached, false otherwise.
	 */
	boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor);
	
	/**
	 * Declare the collection of folios that are still needed. The cache should remove the previews for all other
	 * folios from itself and release its retains on them.
	 */
	public void trimCache(Collection<Folio> folios) throws InterruptedException;
	
	/**
	 * @return true if this preview is in the cache, false if not.
	 */
	boolean isCached(PreviewDescriptor descriptor);
}
