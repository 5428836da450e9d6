/*
 * Makes sure a folio's library preview image is on local disk, downloading it when missing, and
 * exposes the file's absolute path once the work succeeds. It runs as an Operation: the instance
 * is injected and then post-constructed, which registers it with its folio. Operation.run then
 * calls doWork on the executor thread.
 */
package com.apple.fashion.library.operation;

import android.graphics.Bitmap;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void>
{
	@Inject
	DistributionService _distributionService;
	
	@Inject
	LibraryModel _libraryModel;
	
	@Inject
	FolioViewUtils _folioViewUtils;
	
	@Inject
	ImageLoader _imageloader;
	
	private Folio _folio;
	private Orientation _orientation;
	
	private String _previewImagePath;
	
	protected LoadPreview(Folio folio, Orientation orientation, int width, int height)
	{
		super(false);
		
		_folio = folio;
		_orientation = orientation;
		
		_imageloader = ImageLoader.getInstance();
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		
		// Must follow super.postConstruct, which creates the signals and registers with the
		// operation manager; the folio then becomes the owner that triggerCompletion notifies.
		setOwner(_folio);
	}
	

	@Override
    protected void doWork() throws Throwable
    {
		String previewImageUrl = _distributionService.getLibraryPreviewURL(_folio, _orientation);
		File localPreviewImage = _imageloader.getDiscCache().get(previewImageUrl);
		
		// The image is not on disk, download it.
		if (!localPreviewImage.exists())
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", android.os.Process.myTid(), _folio.getId());
			Bitmap loadedBitmap = _imageloader.loadImageSync(previewImageUrl);
			
			if(loadedBitmap == null)
			{
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", android.os.Process.myTid(), _folio.getId());
				// Operation.run catches this, stores it as the throwable and moves the state to
				// FAILED, leaving the preview path null.
				throw new FileNotFoundException(_folio.getId() + " download failed.");
			}
			
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", android.os.Process.myTid(), _folio.getId());
		}
		
		// This is the path of the cache file looked up before any download, not a value returned
		// by loadImageSync.
		_previewImagePath = localPreviewImage.getAbsolutePath();
    }
	
	public String getPreviewImagePath()
	{
		return _previewImagePath;
	}
}
