package com.apple.fashion.pdf;

import android.content.Context;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static, so every library instance shares one map, one current document and one
 * context. Constructing another instance replaces the map and the context.
 */
public abstract class PdfLibrary {
    protected static boolean _initialized = false; // True if all static resources have been initialized; false otherwise
    protected static Context _appContext = null;    // Application context used by this library instance
    protected static PdfDocument _currentPdf = null;
    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

    /**
     * Construct a PdfLibraray instance
     *
     * @param context An Android context for use by this PDF library instance.
     */
    public PdfLibrary(Context context) {
        if (context == null) {
            throw new NullPointerException("context was null");
        }

        _appContext = context;
        _pdfDocMap = new ConcurrentHashMap<>();
    }

    /**
     * Construct a new PDF document which effectively encapsulates all
     * logic required to manage PDF document handles associated with 3rd party PDF libraries.
     *
     * @param filePath String of the document on disk to instantiate the PdfDocument.
     * @return A new PdfDocument instance or an existing one if exists.
     */
    public abstract PdfDocument newPdfDocument(String filePath);

    /**
     * Drops one reference. At zero the document is closed and removed, so a later newPdfDocument
     * for that path builds a fresh one. Does nothing for null or before _initialized is set.
     */
    public synchronized void releasePdfDocument(PdfDocument pdfDocument) {
        if (_initialized && pdfDocument != null && pdfDocument.Release() == 0) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDocument.getFilePath());
            pdfDocument.close();
            _pdfDocMap.remove(pdfDocument.getFilePath());
        }
    }

    /**
     * Keeps an extra reference on the document being rendered so it stays open while it is
     * current. The reference on the previous current document is given up first.
     */
    public synchronized void onGetPageBitmap(PdfDocument docPdf) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", docPdf.getFilePath());

        // Release current and set new
        releasePdfDocument(_currentPdf);
        _currentPdf = docPdf;
        _currentPdf.AddRef();
    }

    /**
     * Frees up memory resources associated with PDF processing.
     */
    public synchronized void releaseResources() {
        // Anything still in the map after dropping the current document was not released by its
        // holders. It is closed and cleared regardless of reference counts.
        if (_initialized) {
            releasePdfDocument(_currentPdf);
            _currentPdf = null;

            if (!_pdfDocMap.isEmpty()) {
                DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());
                for (Map.Entry<String, PdfDocument> entry : _pdfDocMap.entrySet()) {
                    entry.getValue().close();
                }
                _pdfDocMap.clear();
            }
        }
    }

    public PdfDocument getCurrentPdf() {
        return _currentPdf;
    }

    public abstract void postToWorkerThread(Runnable runnable);
}
