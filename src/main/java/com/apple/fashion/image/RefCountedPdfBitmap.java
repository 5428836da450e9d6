package com.apple.fashion.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A rendered PDF region: besides the bitmap it records which part of the page it shows
 * (viewport), at what zoom (scaling factor), and the crop box the PDF engine reported.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap
{
    private volatile Rect _cropBox = null;

    RefCountedPdfBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options, BitmapPool bitmapPool)
    {
        super(bitmap, options, bitmapPool);
    }

    /**
     * Shares the bitmap and its reference count with the given one.
     */
    RefCountedPdfBitmap(RefCountedBitmap shared)
    {
        super(shared);
    }

    public void setViewport(Rect viewport)
    {
        _viewport = viewport;
    }

    public void setScalingFactor(float scalingFactor)
    {
        _scalingFactor = scalingFactor;
    }

    public void setCropBox(Rect cropBox)
    {
        _cropBox = cropBox;
    }

    public Rect getCropBox()
    {
        return _cropBox;
    }
}
