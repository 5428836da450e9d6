package com.apple.fashion.pdf;

import android.graphics.Rect;

import com.apple.fashion.image.RefCountedPdfBitmap;

/**
 * status and pageNum start at -1 until a result is filled in.
 */
public class PdfPageBitmapResponse {
    public int status = -1;
    public int pageNum = -1;
    public RefCountedPdfBitmap refPdfBitmap = null;
    public Rect cropBox = null; // The src area where is taken from the un-cropped PDF page at zoom=scale
}
