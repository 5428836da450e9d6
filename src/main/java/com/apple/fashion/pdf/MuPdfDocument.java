/*
 * PDF document backed by the MuPDF core. It opens the file in its constructor, renders page
 * regions synchronously into pooled bitmaps, and hands teardown of the core to the library's
 * worker thread. _renderPending allows only one render at a time, and a second call made while one
 * is running throws. getPageBitmapAsync is a no-op, so callers must use getPageBitmapSync.
 */
package com.apple.fashion.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.image.BitmapPool;
import com.apple.fashion.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument {
    private final BitmapPool _bitmapPool;
    private MuPDFCore _muPdfCore = null;
    private int _numPages = 0;

    /**
     * Any exception from the core leaves the document not opened. A file that opens but has zero
     * pages stays opened and is only logged.
     */
    public MuPdfDocument(MuPdfLibrary pdfLibrary, BitmapPool bitmapPool, String filePath) {
        super(pdfLibrary, filePath);

        _bitmapPool = bitmapPool;
        try {
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _opened = true;
        } catch (Exception ex) {
            _opened = false;
        }

        if (!_opened || _numPages == 0) {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    @Override
    public synchronized void close() {
        super.close(); // Sets '_opened' to false.

        // The core is destroyed on the library's worker thread, after any tasks posted earlier,
        // rather than on the caller's thread.
        _pdfLibrary.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest request) {
        // Intentionally unimplemented in favor of getPageBitmapSync().
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
        RefCountedBitmap refPdfBitmap = null;
        if (_opened) {

            if (!_renderPending.compareAndSet(false, true)) {
                throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
            }

            // Save as current PDF user.
            _pdfLibrary.onGetPageBitmap(this);

            Dimension size = new Dimension(
                    request.srcRect.width(), request.srcRect.height());
            try {
                refPdfBitmap = _bitmapPool.getBitmap(size, Bitmap.Config.ARGB_8888, false);

                if (refPdfBitmap != null) {
                    int pageW = (int) Math.round(request.declaredSize.width * request.zoomLevel);
                    int pageH = (int) Math.round(request.declaredSize.height * request.zoomLevel);
                    _muPdfCore.drawPage(refPdfBitmap.getBitmap(),
                            request.pageNum, pageW, pageH, request.srcRect.left,
                            request.srcRect.top, request.srcRect.width(), request.srcRect.height(),
                            request.isOverlay);

                    // Thread.interrupted also clears the interrupt flag, so the null result is the
                    // caller's only sign that the render was interrupted; the bitmap is released
                    // first so it goes back to the pool.
                    if (Thread.interrupted()) {
                        refPdfBitmap.release();
                        refPdfBitmap = null;
                    }
                }
            } catch (OutOfMemoryError oom) {
                throw oom;
            } finally {
                // The flag is cleared even when drawing throws, so the next render is not rejected
                // as still pending.
                _renderPending.set(false);
            }
        }

        return refPdfBitmap;
    }

    @Override
    public void cancelGetPageBitmap() {
        // This only clears the busy flag; a draw already running inside the core is not stopped.
        _renderPending.set(false);
    }

    private void closeInternal() {
        if (_muPdfCore != null) {
            // Because the field is nulled after destroying the core, running this a second time
            // does nothing.
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }
}
