package com.apple.fashion.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.utils.BitmapUtils;
import com.apple.fashion.utils.DeviceUtils;

import java.util.Iterator;
import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton that hands out ref-counted bitmaps and takes them back when their last reference is
 * released. Bitmaps given back are kept, up to a byte budget, to be handed out again for the same
 * size and config; the oldest ones are recycled when the budget is exceeded.
 */
@Singleton
public class BitmapPool
{
    //
    // fields
    //
    private final DeviceUtils _deviceUtils;
    private final BitmapUtils _bitmapUtils;
    /**
     * An eighth of the heap the application may use.
     */
    private final long _maxPooledBytes;
    /**
     * Bitmaps no one holds, oldest first. Guarded by this object's lock, like _pooledBytes.
     */
    private final LinkedList<Bitmap> _freeBitmaps = new LinkedList<Bitmap>();
    private long _pooledBytes = 0;


    //
    // initialization
    //
    @Inject
    public BitmapPool(DeviceUtils deviceUtils, BitmapUtils bitmapUtils)
    {
        _deviceUtils = deviceUtils;
        _bitmapUtils = bitmapUtils;
        _maxPooledBytes = (long) _deviceUtils.getMaxMemory() * 1024 * 1024 / 8;
    }


    //
    // public methods
    //

    /**
     * Returns a bitmap of the given size and config, reused from the pool when one is free,
     * otherwise newly allocated. Its pixels are cleared to transparent only if clear is true. Null
     * for an empty size.
     */
    public RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean clear)
    {
        if (size == null || size.width <= 0 || size.height <= 0)
        {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap invalid size: %s", size);
            return null;
        }

        Bitmap bitmap = takeFreeBitmap(size.width, size.height, config);
        if (bitmap != null)
        {
            if (clear)
            {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
        }
        else
        {
            // A new bitmap starts out transparent.
            bitmap = createBitmap(size.width, size.height, config);
        }

        return new RefCountedBitmap(bitmap, null, this);
    }

    /**
     * Takes a bitmap that was allocated elsewhere under reference counting. Null in, null out.
     */
    public RefCountedBitmap refCountBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options)
    {
        return bitmap == null ? null : new RefCountedBitmap(bitmap, options, this);
    }

    /**
     * Same as refCountBitmap, for a rendered PDF region.
     */
    public RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options)
    {
        return bitmap == null ? null : new RefCountedPdfBitmap(bitmap, options, this);
    }

    /**
     * Whether a bitmap of this size and config fits in the heap that is still free.
     */
    public boolean canCreateBitmap(int width, int height, Bitmap.Config config)
    {
        long neededBytes = _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config);
        long freeBytes = (long) _deviceUtils.getMaxMemory() * 1024 * 1024 - _deviceUtils.getCurrentMemoryUsage();
        return neededBytes < freeBytes;
    }

    /**
     * Recycles every pooled bitmap. Bitmaps still held by someone are not touched.
     */
    public synchronized void drain()
    {
        DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain %d bitmaps, %d bytes", _freeBitmaps.size(), _pooledBytes);
        trimTo(0);
    }

    /**
     * Gives pooled memory back: all of it when memory is low, otherwise down to half the budget so
     * a few bitmaps stay ready for reuse.
     */
    public synchronized void releaseResources(boolean isLowMemory)
    {
        DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.releaseResources isLowMemory=%b", isLowMemory);
        if (isLowMemory)
        {
            drain();
        }
        else
        {
            trimTo(_maxPooledBytes / 2);
        }
    }


    //
    // package methods
    //

    /**
     * Called once per bitmap, by the release that drops its last reference.
     */
    synchronized void reclaim(Bitmap bitmap)
    {
        if (bitmap.isRecycled())
        {
            return;
        }

        int bytes = bitmap.getByteCount();
        // Only mutable bitmaps can be drawn or decoded into again.
        if (!bitmap.isMutable() || bytes > _maxPooledBytes)
        {
            bitmap.recycle();
            return;
        }

        _freeBitmaps.addLast(bitmap);
        _pooledBytes += bytes;
        trimTo(_maxPooledBytes);
    }


    //
    // private helper methods
    //

    private synchronized Bitmap takeFreeBitmap(int width, int height, Bitmap.Config config)
    {
        for (Iterator<Bitmap> iter = _freeBitmaps.iterator(); iter.hasNext();)
        {
            Bitmap bitmap = iter.next();
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config)
            {
                iter.remove();
                _pooledBytes -= bitmap.getByteCount();
                return bitmap;
            }
        }
        return null;
    }

    private Bitmap createBitmap(int width, int height, Bitmap.Config config)
    {
        try
        {
            return Bitmap.createBitmap(width, height, config);
        }
        catch (OutOfMemoryError e)
        {
            // The pooled bitmaps are memory no one uses; one more try once they are gone. A second
            // failure reaches the caller.
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap out of memory for %dx%d, draining the pool", width, height);
            drain();
            return Bitmap.createBitmap(width, height, config);
        }
    }

    /**
     * Recycles the oldest pooled bitmaps until at most maxBytes are pooled.
     */
    private synchronized void trimTo(long maxBytes)
    {
        while (_pooledBytes > maxBytes && !_freeBitmaps.isEmpty())
        {
            Bitmap bitmap = _freeBitmaps.removeFirst();
            _pooledBytes -= bitmap.getByteCount();
            bitmap.recycle();
        }
    }
}
