/*
 * Decodes images from files, byte arrays or asset descriptors into Android bitmaps, downsampling
 * by powers of two so that neither side exceeds MAX_BITMAP_SIZE. decodeFile and decodeByteArray
 * first read only the image bounds, then compute a sample size and the scaled dimensions. With a
 * sample size of 1 they decode into a pooled bitmap of exactly those dimensions; otherwise they
 * decode a fresh bitmap and hand it to the pool for reference counting. The injected BitmapPool is
 * the state these methods share, and callers receive RefCountedBitmap wrappers from it.
 */
package com.apple.fashion.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.apple.fashion.MainApplication;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.content.MemoryManager;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.model.Article;
import com.apple.fashion.utils.BitmapUtils;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * As a singleton, one instance and so one pool reference is shared by every caller that gets this
 * class from the graph.
 */
@Singleton
public class BitmapFactory
{
    //
    // constants
    //
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();


    //
    // fields
    //
    @Inject
    FileUtils _fileUtils;
    @Inject
    SettingsService _settingService;
    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
    BitmapPool _bitmapPool;
    @Inject
    FolioViewModel _model;
    @Inject
    MemoryManager _memoryManager;
    /**
     * This static field is filled by the separate static injection, not by the inject(this) call
     * in the constructor.
     */
    @Inject
    static DeviceUtils _deviceUtils;


    //
    // initialization
    //
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    @Inject
    public BitmapFactory()
    {
        // Dagger - Inject
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    //
    // public methods
    //

    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Article article, Overlay overlayParent, IContentLifecycle.LifecycleState lifeCycleState, Asset pageAsset, android.graphics.BitmapFactory.Options options)
    {
        // Stays null if decoding throws OutOfMemoryError, so the returned options then carry a
        // null inBitmap.
        Bitmap bitmap = null;

        // Computed before options may be replaced. Reuse is only considered when the caller passes
        // options that already hold a bitmap, as returned by a previous call.
        boolean isAbleToRecycle = options != null && options.inBitmap != null;


        if (options == null)
        {
            // New options are made mutable so the decoded bitmap can later serve as an inBitmap
            // target.
            options = new android.graphics.BitmapFactory.Options();
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(pageAsset.size);
        }
        else if (isAbleToRecycle)
        {
            // Reuse needs sample size 1 and an exact size match. For example, an old 1024x768
            // bitmap and a 1024x768 asset are kept and decoded into, while a 2048x1536 asset
            // recycles the old one. Options passed without an inBitmap are used unchanged, and
            // their sample size is not recomputed.
            if (options.inSampleSize != 1 || pageAsset.size.width != options.inBitmap.getWidth() || pageAsset.size.height != options.inBitmap.getHeight())
            {
                //if the two bitmaps are of different size, evict the old one
                options.inBitmap.recycle();
                options.inBitmap = null;
                options.inSampleSize = getMinimumInSampleSize(pageAsset.size);
            }
        }

        String decodeBitmapPath = pageAsset.uri.getPath();

        try
        {
            bitmap = android.graphics.BitmapFactory.decodeFile(decodeBitmapPath, options);
        }
        catch (OutOfMemoryError memoryError)
        {
            // The error is not rethrown; the memory manager is told the overlay and lifecycle
            // state instead.
            _memoryManager.onOutOfMemory(overlayParent, lifeCycleState);
        }

        // The decoded bitmap goes back in inBitmap, so passing these options into the next call
        // offers it for reuse.
        options.inBitmap = bitmap;

        return options;
    }


    /**
     * Returns null when the pool has no bitmap of the needed size (no decode is tried then), when
     * decoding into the pooled bitmap fails, or when a fresh decode yields nothing the pool wraps.
     */
    public RefCountedBitmap decodeFile(String path)
    {
        // Normalized once, so the bounds read and the pixel decode open the same path.
        path = _fileUtils.normalizeUnicodeInFilePath(path);

        Dimension dimensions = getDimensions(path);

        // decode options
        int inSampleSize = getMinimumInSampleSize(dimensions);

        // Calculated dimensions
        dimensions = getScaledDimensions(dimensions, inSampleSize);

        RefCountedBitmap bitmap;

        // if sample size is 1, we can attempt to get a bitmap to reuse
        if(inSampleSize == 1)
        {
            // attempt to get bitmap
            bitmap = _bitmapPool.getBitmap(dimensions, Bitmap.Config.ARGB_8888, false);

            if(bitmap != null)
            {
                // options / reuse options
                android.graphics.BitmapFactory.Options decodeOptions = _bitmapUtils.createOptionsToRecycle(bitmap.getBitmap(), inSampleSize);

                Bitmap attempt = android.graphics.BitmapFactory.decodeFile(path, decodeOptions);

                // The decoder may return null or a different bitmap instead of filling the pooled
                // one; either way the pooled reference is released and there is no retry.
                if(attempt == null || attempt != bitmap.getBitmap())
                {
                    // failed to reuse bitmap
                    bitmap.release();
                    bitmap = null;
                }
                else
                {
                    bitmap.setOptions(decodeOptions);
                }
            }
        }
        else
        {
            // options / DO NOT reuse options
            android.graphics.BitmapFactory.Options decodeOptions = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);

            // A fresh bitmap is decoded at the reduced size, with no reuse target, because pooled
            // bitmaps are requested only at full size.
            Bitmap attempt = android.graphics.BitmapFactory.decodeFile(path, decodeOptions);

            bitmap = _bitmapPool.refCountBitmap(attempt, decodeOptions);
        }

        // The single null check covers a pool miss, a failed reuse and a failed fresh decode.
        if(bitmap == null)
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");

        return bitmap;
    }

    /**
     * Follows decodeFile step for step, but reads the byteArray range from offset to offset+length
     * and does no path normalization.
     */
    public RefCountedBitmap decodeByteArray(byte[] byteArray, int offset, int length)
    {
        Dimension dimensions = getDimensions(byteArray, offset, length);

        // decode options
        int inSampleSize = getMinimumInSampleSize(dimensions);

        // Calculated dimensions
        dimensions = getScaledDimensions(dimensions, inSampleSize);

        RefCountedBitmap bitmap;

        // If sample size is 1, we can attempt to get a bitmap to reuse.
        if(inSampleSize == 1)
        {
            // Attempt to get bitmap.
            bitmap = _bitmapPool.getBitmap(dimensions, Bitmap.Config.ARGB_8888, false);

            if(bitmap != null)
            {
                // Options / reuse options.
                android.graphics.BitmapFactory.Options decodeOptions = _bitmapUtils.createOptionsToRecycle(bitmap.getBitmap(), 1);

                Bitmap attempt = android.graphics.BitmapFactory.decodeByteArray(byteArray, offset, length, decodeOptions);

                // The success test is the reverse of decodeFile's; a failed reuse is logged here
                // and again at the null check below.
                if (attempt != null && attempt == bitmap.getBitmap())
                {
                    bitmap.setOptions(decodeOptions);
                }
                else
                {
                    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
                    bitmap.release();
                    bitmap = null;
                }
            }
        }
        else
        {
            // options / DO NOT reuse options
            android.graphics.BitmapFactory.Options decodeOptions = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);

            Bitmap attempt = android.graphics.BitmapFactory.decodeByteArray(byteArray, offset, length, decodeOptions);

            bitmap = _bitmapPool.refCountBitmap(attempt, decodeOptions);
        }

        if (bitmap == null)
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");

        return bitmap;
    }

    /**
     * Images within MAX_BITMAP_SIZE on both sides keep 1. Otherwise the larger side sets the
     * ratio, which is rounded up to a power of two. With 2048, a 5000x3000 image gives
     * ceil(2.44)=3, then ceil(log2 3)=2, so 4. A 4096x100 image gives 2.
     */
    public int getMinimumInSampleSize(Dimension dimension)
    {
        int inSampleSize = 1;
        if (dimension.width > MAX_BITMAP_SIZE || dimension.height > MAX_BITMAP_SIZE)
        {
            double baseSampleSize = (dimension.width > dimension.height)
                    ? Math.ceil(dimension.width / (double) MAX_BITMAP_SIZE)
                    : Math.ceil(dimension.height / (double) MAX_BITMAP_SIZE);
            // The base for our power calculation is 2 so we need to ceil the log of 2 for minimum sizing.
            int requestedSampleBaseTwo = (int)Math.ceil(Math.log((int) baseSampleSize) / Math.log(2));
            // image downscale factor     (image height and width get divided by inSampleSize)
            inSampleSize = (int)Math.pow(2, requestedSampleBaseTwo);
        }
        return inSampleSize;
    }

    /**
     * A sampleSize below 1 throws, and exactly 1 returns the same object. Other sizes divide with
     * truncation, so 5000x3000 at 4 gives 1250x750 and 1001 at 2 gives 500.
     */
    public Dimension getScaledDimensions(Dimension dimensions, int sampleSize)
    {
        if(sampleSize < 1)
            throw new IllegalArgumentException("inSample size must be greater than 0");

        if(sampleSize != 1)
            dimensions = new Dimension(dimensions.width / sampleSize , dimensions.height / sampleSize);

        return dimensions;
    }

    /**
     * Matching sizes return the input wrapper itself. Otherwise a pooled bitmap of the target size
     * is returned, and the caller keeps its reference to the source wrapper.
     */
    public RefCountedBitmap createScaledBitmap(RefCountedBitmap bitmap, int destinationWidth, int destinationHeight)
    {
        Bitmap sourceBitmap = bitmap.getBitmap();

        int srcWidth = sourceBitmap.getWidth();
        int srcHeight = sourceBitmap.getHeight();

        if (destinationWidth != srcWidth || destinationHeight != srcHeight)
        {
            // get a new bitmap from the pool.
            bitmap = _bitmapPool.getBitmap(new Dimension(destinationWidth, destinationHeight), Bitmap.Config.ARGB_8888, false);

            Canvas canvas = new Canvas();
            Paint filter = new Paint();
            filter.setFilterBitmap(true);
            canvas.setBitmap(bitmap.getBitmap());
            // A null source rectangle draws the whole source stretched into the destination
            // rectangle, and the filtering paint smooths the scaling.
            canvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, destinationWidth, destinationHeight), filter);

            // this bitmap was drawn through a canvas, so it has no decode options
            bitmap.setOptions(null);
        }

        return bitmap;
    }

    /**
     * Null input returns null. Otherwise the pool is drained first if it reports it cannot create
     * a bitmap of this size and config, freeing memory before the copy is made.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap)
    {
        RefCountedPdfBitmap refCountedPdfBitmap = null;
        if (bitmap != null)
        {
            // check if we can create the bitmap. If can't then drain the pool.
            if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()))
            {
                _bitmapPool.drain();
            }

            // The copy keeps the source's config and mutability, and is described by sample-size-1
            // options as a future reuse target.
            Bitmap bmCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(bmCopy, 1);

            refCountedPdfBitmap = _bitmapPool.refCountPdfBitmap(bmCopy, options);
        }

        return refCountedPdfBitmap;
    }

    public void releaseResources(boolean isLowMemory)
    {
        _bitmapPool.releaseResources(isLowMemory);
    }

    //
    // private helper methods
    //

    private Dimension getDimensions(String path)
    {
        android.graphics.BitmapFactory.Options options;
        options = new android.graphics.BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated; the size comes from outWidth
        // and outHeight.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    private Dimension getDimensions(byte[] byteArray, int offset, int length)
    {
        android.graphics.BitmapFactory.Options options;
        options = new android.graphics.BitmapFactory.Options();
        // Same bounds-only read as the path version, over the given slice of the array.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(byteArray, offset, length, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Runs once, when MAX_BITMAP_SIZE is initialized, from the system display metrics, so no
     * application context is needed. The longer screen side picks the limit: 1920 gives 2048, and
     * 2560 gives 4096. A side over 4096, such as 5000, logs an error and still gets 4096.
     */
    private static int getMaxBitmapSize()
    {
        int maxBitmapSize;
        
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        maxBitmapSize = Math.max(dm.widthPixels, dm.heightPixels);
        // Use 2048 for screens up to 2048 pixels, otherwise 4096.
        if (maxBitmapSize > 2048)
        {
            if (maxBitmapSize > 2048 && maxBitmapSize <= 4096)
            {
                maxBitmapSize = 4096;
            }
            else
            {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxBitmapSize);
                maxBitmapSize = 4096;
            }
        }
        else
        {
            maxBitmapSize = 2048;
        }
        
        // Logs the chosen limit at verbose level each time it is computed.
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);

        return maxBitmapSize;
    }
}
