/*
 * Stand-in for the com.adobe.reader PDF engine's ARViewer (outside code that can't be had here), with only
 * the members the app calls: the engine's worker thread, on which documents open and pages render,
 * and the trimming of a document's cached state.
 */
package com.adobe.reader;

import android.content.Context;

import com.apple.fashion.pdf.TetraPdfLibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer {
    private final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ARViewerWorker");
            thread.setDaemon(true);
            return thread;
        }
    });

    public ARViewer(Context context, TetraPdfLibrary library) {
    }

    /** Runs tasks one at a time, in order. */
    public void postToWorkerThread(Runnable task) {
        _worker.execute(task);
    }

    /**
     * Drops the parsed document of the given doc view manager; null drops nothing.
     */
    public void trimCache(ARDocViewManager docViewManagerToBeRemoved) {
        if (docViewManagerToBeRemoved != null) {
            docViewManagerToBeRemoved.close();
        }
    }
}
