package com.apple.fashion.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.apple.fashion.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The PdfDocument abstract base class represents a PDF document.
 */
public abstract class PdfDocument {
    protected final PdfLibrary _pdfLibrary;
    protected final String _filePath;
    /**
     * Number of holders. The library closes and drops the document when releasePdfDocument takes
     * this to zero.
     */
    protected int _refCount = 0;
    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<>();
    /**
     * True while a render is in flight; subclasses use compareAndSet to allow only one at a time.
     */
    protected AtomicBoolean _renderPending = new AtomicBoolean(false);
    /**
     * Volatile so isOpened sees a close made on another thread without locking.
     */
    protected volatile boolean _opened = false;

    public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
        this._pdfLibrary = pdfLibrary;
        this._filePath = filePath;
    }

    /**
     * Increments the reference count of this PdfDocument instance.
     */
    public synchronized void AddRef() {
        ++_refCount;
    }

    /**
     * Decrements the reference count of this PdfDocument instance.
     *
     * @return The remaining reference count.
     */
    public synchronized int Release() {
        // Releasing more times than AddRef throws instead of going negative.
        if (_refCount <= 0) {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }

        --_refCount;
        return _refCount;
    }

    /**
     * Attach an IPdfDocumentAdviseSink instance to this PdfDocument.
     *
     * @param sink the IPdfDoucmentAdviseSink to add
     */
    public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
        // Null and already attached sinks are ignored, so each sink is notified at most once per
        // callback.
        if (sink != null && !_sinkList.contains(sink)) {
            _sinkList.add(sink);
        }
    }

    /**
     * Detach an IPdfDocumentAdviseSink instance to this PdfDocument.
     *
     * @param sink the IPdfDoucmentAdviseSink to remove
     */
    public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
        if (sink != null && _sinkList.contains(sink)) {
            _sinkList.remove(sink);
        }
    }

    /**
     * Default implementation does nothing and always reports success.
     */
    public boolean open() {
        return true;
    }

    /**
     * Determines if this PDF document is open or not. There may be occasions
     * when a PdfDocument is asynchronously closed by another PdfDocument consumer.
     * This method provides an accurate indication of the current opened state.
     *
     * @return True if the PDF is opened; false if it has been closed.
     */
    public boolean isOpened() {
        return _opened;
    }

    /**
     * Close this PDF document.
     */
    public synchronized void close() {
        _renderPending.set(false);
        _opened = false;
    }

    /**
     * Get the file path of this PDF document.
     *
     * @return A String containing the file path of this PDF document.
     */
    public String getFilePath() {
        return _filePath;
    }

    /**
     * Notifies all attached sinks of a fetched page bitmap.
     *
     * @param pageNum The current page number.
     * @param status The status of the request.
     * @param pdfBitmap The rendered page bitmap.
     * @param pageBox The Rect instance containing dimensions of the bitmap.
     */
    public void onPageBitmapReady(int pageNum, int status,
                                  Bitmap pdfBitmap, Rect pageBox) {
        // Cleared before notifying, so a sink may start the next request from inside its callback.
        _renderPending.set(false);

        // Since a background thread is used, there is a risk that the operating module already
        // detached the Sink by the time this callback is called. This lock is just to prevent
        // deleting from the list while the iterator is using it.
        List<IPdfDocumentAdviseSink> copyList;
        synchronized (this) {
            copyList = new ArrayList<>(_sinkList);    // Cloning list to avoid the Java ConcurrentModificationException
        }
        // Sinks are called outside the lock, so they may attach or detach during the callback. A
        // sink detached after the copy still receives this call.
        for (IPdfDocumentAdviseSink sink : copyList) {
            sink.onPageBitmapReady(pageNum, status, pdfBitmap, pageBox);
        }
    }

    /**
     * Render a bitmap representation of this PDF document.
     *
     * @param request The request used for asynchronously rendering a page bitmap.
     */
    public abstract void getPageBitmapAsync(PdfPageBitmapRequest request);

    /**
     * Synchronously render a bitmap representation of this PDF document.
     *
     * @param request The request used for synchronously rendering a page bitmap.
     * @return A RefCountedBitmap instance which contains a bitmap.
     * May return NULL if the operation fails.
     */
    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);

    /**
     * Notifies the PDF renderer to discard all state associated with any pending
     * or completed calls to getPageBitmap
     */
    public abstract void cancelGetPageBitmap();
}
