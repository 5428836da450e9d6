/*
 * Stand-in for the com.adobe.reader PDF engine's PageView (outside code that can't be had here), with only
 * the members the app calls. It opens its document and renders pages on the engine's worker
 * thread, and reports each result through TetraPdfDocument.onPageBitmapReady: a blank white page
 * (transparent for an overlay layer) of the requested size, with the page's /MediaBox size as the
 * page box, or an error status when the file can't be read or has no such page.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.apple.fashion.pdf.PdfPageBitmapRequest;
import com.apple.fashion.pdf.TetraPdfDocument;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class PageView {
    private static final int STATUS_OK = 0;
    private static final int STATUS_FAILED = 2;
    private static final int STATUS_OUT_OF_MEMORY = 7;

    private final TetraPdfDocument _document;
    /** Used on the worker thread only. */
    private ARDocViewManager _docViewManager = null;
    /**
     * Number of the latest request. A cancel or close moves it on, so results of earlier requests
     * are dropped.
     */
    private final AtomicInteger _requestId = new AtomicInteger(0);

    public PageView(TetraPdfDocument document) {
        _document = document;
    }

    public void openDocument(final PdfPageBitmapRequest request) {
        final int requestId = _requestId.incrementAndGet();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Cancelled or closed before it ran: the document is not marked opened.
                if (requestId != _requestId.get()) {
                    return;
                }
                if (_docViewManager == null) {
                    try {
                        _docViewManager = new ARDocViewManager(_document.getFilePath());
                    } catch (IOException e) {
                        report(requestId, request.pageNum, STATUS_FAILED, null, null);
                        return;
                    }
                }
                _document.onOpened();
                render(requestId, request);
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest request) {
        final int requestId = _requestId.incrementAndGet();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                render(requestId, request);
            }
        });
    }

    public void cancelGetPageBitmap() {
        _requestId.incrementAndGet();
    }

    public void closeDocument() {
        _requestId.incrementAndGet();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (_docViewManager != null) {
                    _document.trimCache(_docViewManager);
                    _docViewManager = null;
                }
            }
        });
    }

    private void render(int requestId, PdfPageBitmapRequest request) {
        int page = request.pageNum;
        if (_docViewManager == null || page < 0 || page >= _docViewManager.getPageCount()
                || request.srcRect == null || request.srcRect.isEmpty()) {
            report(requestId, page, STATUS_FAILED, null, null);
            return;
        }

        Bitmap bitmap;
        try {
            bitmap = ARApp.getBitmapPool().getPageBitmap(request.srcRect.width(),
                    request.srcRect.height(), request.isOverlay);
        } catch (OutOfMemoryError e) {
            report(requestId, page, STATUS_OUT_OF_MEMORY, null, null);
            return;
        }
        Rect pageBox = new Rect(0, 0, Math.round(_docViewManager.getPageWidth(page)),
                Math.round(_docViewManager.getPageHeight(page)));
        report(requestId, page, STATUS_OK, bitmap, pageBox);
    }

    private void report(int requestId, int pageNum, int status, Bitmap bitmap, Rect pageBox) {
        if (requestId == _requestId.get()) {
            _document.onPageBitmapReady(pageNum, status, bitmap, pageBox);
        }
    }
}
