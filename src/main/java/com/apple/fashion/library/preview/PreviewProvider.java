package com.apple.fashion.library.preview;

import com.apple.fashion.image.RefCountedBitmap;

/**
 * Interface that declares a thread-safe preview provider.
 */
interface PreviewProvider {
	
	/**
	 * Returns the preview for the given descriptor. Implementations may block, so you should not call this
	 * function on the main thread!
	 *
	 * @return A RefCountedBitmap, or null if no preview is available.
	 */
	RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
