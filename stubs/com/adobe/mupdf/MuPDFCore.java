/*
 * Stand-in for MuPDF's MuPDFCore (a native PDF renderer that can't be had here), with only the
 * members the app calls. It opens the file with a plain reader of the PDF's page tree, reports the
 * page count, and draws a page as a blank white page (transparent for an overlay layer).
 */
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import standin.pdf.PlainPdf;

public class MuPDFCore {
    private PlainPdf _pdf;

    /**
     * @throws Exception when the file can't be read as a PDF.
     */
    public MuPDFCore(Context context, String filename) throws Exception {
        _pdf = PlainPdf.open(filename);
    }

    public int countPages() {
        return _pdf.getPageCount();
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of page `page` scaled to pageW x pageH into
     * bitmap, which is patch-sized.
     */
    public void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY,
                         int patchW, int patchH, boolean isOverlay) {
        if (page < 0 || page >= _pdf.getPageCount()) {
            throw new IllegalArgumentException("No page " + page + " in a document of "
                    + _pdf.getPageCount() + " pages");
        }
        bitmap.eraseColor(isOverlay ? Color.TRANSPARENT : Color.WHITE);
    }

    public void onDestroy() {
        _pdf = null;
    }
}
