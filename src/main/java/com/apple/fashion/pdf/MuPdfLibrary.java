package com.apple.fashion.pdf;

import android.content.Context;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.image.BitmapPool;

import javax.inject.Inject;

/**
 * _bitmapPool is static and set by static injection. It must be in place before newPdfDocument
 * runs.
 */
public class MuPdfLibrary extends PdfLibrary {
    // Dagger Injected members
    @Inject
    static BitmapPool _bitmapPool; // Will be injected

    // Worker Thread
    private static MuPdfWorkerThread _workerThread = null;

    /**
     * Construct a MuPdfLibraray instance
     *
     * @param context An Android context for use by this PDF library instance.
     */
    public MuPdfLibrary(Context context) {
        super(context);
        _initialized = true;

        // Start worker thread and wait until ready
        Object readySignal = new Object();
        // Blocks until the worker thread has its Handler, so postToWorkerThread finds it set. The
        // loop guards against spurious wakeups, and an interrupt ends the wait early.
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();
        synchronized(readySignal) {
            try {
                while (!_workerThread.isReady()) {
                    readySignal.wait();
                }
            } catch (InterruptedException ex) {
                // Stop waiting when interrupted.
            }
        }
    }

    @Override
    public synchronized MuPdfDocument newPdfDocument(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        MuPdfDocument pdfDocument = (MuPdfDocument) _pdfDocMap.get(filePath);
        if (pdfDocument == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDocument = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdfDocument);
        }
        pdfDocument.AddRef();
        return pdfDocument;
    }

    @Override
    public void postToWorkerThread(Runnable runnable) {
        _workerThread.post(runnable);
    }
}
