package com.apple.fashion.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bitmap shared by reference count. Whoever gets it from the BitmapPool holds the first
 * reference; retain adds one and release gives one back. The release that brings the count to
 * zero hands the bitmap back to its pool, which keeps it for reuse or recycles it. That happens
 * exactly once: a released bitmap can be neither retained nor released again.
 */
public class RefCountedBitmap
{
    //
    // fields
    //
    private final Bitmap _bitmap;
    private final BitmapPool _bitmapPool;
    /**
     * Shared with the views made by toPdf(), so the bitmap goes back only when all of them have
     * released it.
     */
    private final AtomicInteger _refCount;
    private volatile android.graphics.BitmapFactory.Options _options;

    /**
     * Only PDF bitmaps set these; a plain bitmap has no viewport and is drawn whole.
     */
    protected volatile Rect _viewport = null;
    protected volatile float _scalingFactor = 1.0f;


    //
    // initialization
    //
    RefCountedBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options, BitmapPool bitmapPool)
    {
        if (bitmap == null)
        {
            throw new IllegalArgumentException("Cannot reference count a null bitmap.");
        }

        _bitmap = bitmap;
        _options = options;
        _bitmapPool = bitmapPool;
        _refCount = new AtomicInteger(1);
    }

    /**
     * Another view of the same bitmap, counted together with the original.
     */
    RefCountedBitmap(RefCountedBitmap shared)
    {
        _bitmap = shared._bitmap;
        _options = shared._options;
        _bitmapPool = shared._bitmapPool;
        _refCount = shared._refCount;
    }


    //
    // public methods
    //

    /**
     * Null once the last reference has been released, since the pool may then reuse or recycle
     * the pixels.
     */
    public Bitmap getBitmap()
    {
        return _refCount.get() > 0 ? _bitmap : null;
    }

    public void retain()
    {
        int count;
        do
        {
            count = _refCount.get();
            // At zero the bitmap already went back to the pool, so it cannot be held again.
            if (count <= 0)
            {
                throw new IllegalStateException("Cannot retain a bitmap that was already released.");
            }
        }
        while (!_refCount.compareAndSet(count, count + 1));
    }

    public void release()
    {
        int count;
        do
        {
            count = _refCount.get();
            if (count <= 0)
            {
                throw new IllegalStateException("Bitmap released more times than it was retained.");
            }
        }
        while (!_refCount.compareAndSet(count, count - 1));

        // Only the release that took the count from one to zero gets here.
        if (count == 1)
        {
            _bitmapPool.reclaim(_bitmap);
        }
    }

    /**
     * Records how the pixels were decoded; null for pixels drawn through a canvas.
     */
    public void setOptions(android.graphics.BitmapFactory.Options options)
    {
        _options = options;
    }

    /**
     * Returns a PDF view of this bitmap that holds its own reference, so the caller may release
     * this one and keep the returned one.
     */
    public RefCountedPdfBitmap toPdf()
    {
        retain();
        return new RefCountedPdfBitmap(this);
    }

    public Rect getViewport()
    {
        return _viewport;
    }

    public float getScalingFactor()
    {
        return _scalingFactor;
    }
}
