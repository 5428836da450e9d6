/*
 * Connects the PDF library abstraction to a native Adobe Reader engine. The constructor loads the
 * native library from the app's data directory and, only if that succeeds, initializes the engine
 * and creates a viewer held in a static field. Documents are handed out per file path from the
 * inherited map: a repeated path gets the same object back, and each request adds a reference.
 * Worker-thread posting and cache trimming go through that viewer and do nothing while it is null.
 */
package com.apple.fashion.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary
{
    /**
     * Static, so one viewer is shared by all instances, and a later successful construction
     * replaces it.
     */
    private static ARViewer _arViewer = null;

    public TetraPdfLibrary(Context context)
    {
        super(context);

        String libPath = context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so";

        // The inherited _initialized flag records whether the native loader reported success;
        // newPdfDocument checks it before doing anything.
        _initialized = JNIInitializer.ensureInit(libPath);
        if (_initialized)
        {
            ARApp.init(_appContext);
            _arViewer = new ARViewer(_appContext, this);
        }
        else
        {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    @Override
    public synchronized PdfDocument newPdfDocument(String filePath)
    {
        // The path is validated before the initialization check, so a bad path throws even when
        // the engine failed to load.
        if (filePath == null || filePath.isEmpty())
        {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        PdfDocument pdfDocument = null;

        // When initialization failed, the method returns null instead of throwing, so callers must
        // handle a null document.
        if (_initialized)
        {
            ARApp.getBitmapPool().onNewPDFDocument();

            // Example: two calls with "a.pdf" build one TetraPdfDocument, cache it, and call
            // AddRef on it twice.
            pdfDocument = _pdfDocMap.get(filePath);
            if (pdfDocument == null)
            {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
                pdfDocument = new TetraPdfDocument(this, filePath);

                _pdfDocMap.put(filePath, pdfDocument);
            }

            pdfDocument.AddRef();
        }

        return pdfDocument;
    }

    @Override
    public void postToWorkerThread(Runnable task)
    {
        if (_arViewer != null)
        {
            _arViewer.postToWorkerThread(task);
        }
    }

    @Override
    public synchronized void releaseResources()
    {
        super.releaseResources();

        // Passing null names no view manager to remove.
        trimCache(null);
        ARApp.getBitmapPool().releaseResource();
    }

    public synchronized void trimCache(ARDocViewManager docViewManagerToBeRemoved)
    {
        if (_arViewer != null)
            _arViewer.trimCache(docViewManagerToBeRemoved);
    }
}
