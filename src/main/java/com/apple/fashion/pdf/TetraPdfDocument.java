/*
 * PDF document that delegates opening, rendering and closing to a PageView built for this
 * document, and supports only asynchronous rendering; getPageBitmapSync always returns null. While
 * the document is not opened, a request opens it through the view. Once onOpened sets the flag,
 * later requests ask the view for a page bitmap.
 */
package com.apple.fashion.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.apple.fashion.image.RefCountedBitmap;

/**
 * The TetraPdfDocument class specifically implements the abstract
 * PdfDocument interface such that it encapsulates all of Tetra's PDF support.
 */
public class TetraPdfDocument extends PdfDocument {
    private final PageView _pageView = new PageView(this);

    public TetraPdfDocument(TetraPdfLibrary pdfLibrary, String filePath) {
        super(pdfLibrary, filePath);
    }

    @Override
    public synchronized void close() {
        super.close(); // Sets '_opened' to false.

        _pageView.closeDocument();
    }

    public void postToWorkerThread(Runnable runnable) {
        if (_pdfLibrary == null) {
            throw new IllegalStateException("_pdfLibrary is null");
        }
        ((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(runnable);
    }

    @Override
    public synchronized void getPageBitmapAsync(PdfPageBitmapRequest request) {
        if (!_renderPending.compareAndSet(false, true)) {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }

        _pdfLibrary.onGetPageBitmap(this);

        if (!_opened) {
            _pageView.openDocument(request);
        } else {
            _pageView.getPageBitmap(request);
        }
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
        // Intentionally unimplemented in favor of getPageBitmapAsync().
        return null;
    }

    @Override
    public void cancelGetPageBitmap() {
        // getAndSet means the view is told to cancel only when a request was actually pending, and
        // only once when cancels race each other.
        if (_renderPending.getAndSet(false)) {
            _pageView.cancelGetPageBitmap();
        }
    }

    public void trimCache(ARDocViewManager dvm) {
        // Does nothing when no library is set, whereas postToWorkerThread throws in that case.
        if (_pdfLibrary != null) {
            ((TetraPdfLibrary)_pdfLibrary).trimCache(dvm);
        }
    }

    public void onOpened() {
        _opened = true;
    }

    public PageView getPageView(){
        return _pageView;
    }
}
