/*
 * Stand-in for the com.adobe.reader PDF engine's IPdfDocumentAdviseSink (outside code that can't be had
 * here): the callback through which a document reports a rendered page.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {
    /**
     * @param pageNum The page rendered.
     * @param status 0 on success, otherwise an error code.
     * @param bitmap The page bitmap, or null on error.
     * @param pageBox The page's box in PDF points, or null on error.
     */
    void onPageBitmapReady(int pageNum, int status, Bitmap bitmap, Rect pageBox);
}
