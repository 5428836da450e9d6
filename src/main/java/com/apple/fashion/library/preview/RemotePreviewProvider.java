/*
 * Fetches a folio's preview for one orientation from the distribution service and resizes it to
 * the descriptor's width and height before returning it. The caller receives the returned bitmap
 * reference, and null means the download yielded nothing.
 */
package com.apple.fashion.library.preview;

import android.os.Process;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;

/**
 * PreviewProvider implementation that downloads previews through the DistributionService and scales them.
 */
class RemotePreviewProvider implements PreviewProvider {
	
	private final DistributionService _distributionService;
	private final BitmapFactory _bitmapFactory;
	
	public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
		_distributionService = distributionService;
		_bitmapFactory = bitmapFactory;
	}
	
	// PreviewProvider methods
	
	/**
	 * @see com.apple.fashion.library.preview.PreviewProvider#getPreview(com.apple.fashion.library.preview.PreviewDescriptor)
	 */
	@Override
	public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
		
		Folio folio = descriptor.folio;
		Orientation orientation = descriptor.orientation;
		int width = descriptor.dimensions.width;
		int height = descriptor.dimensions.height;
		
		DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", Process.myTid(), descriptor);
		RefCountedBitmap bitmap = _distributionService.getLibraryPreview(folio, orientation);
		if (bitmap != null) {
			// The target size comes from the descriptor, whose height is derived from the folio's
			// target dimensions, so the downloaded image is scaled to exactly those pixels.
			RefCountedBitmap resizedBitmap = _bitmapFactory.createScaledBitmap(bitmap, width, height);
			// When the factory returns a new bitmap, the downloaded one is released and replaced;
			// if it returns the same instance, releasing it would drop the reference being
			// returned.
			if (resizedBitmap != bitmap) {
				bitmap.release();
				bitmap = resizedBitmap;
			}
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", Process.myTid(), descriptor);
		} else {
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", Process.myTid(), descriptor);
		}
		return bitmap;
	}
}
