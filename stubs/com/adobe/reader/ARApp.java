/*
 * Stand-in for the com.adobe.reader PDF engine's ARApp (outside code that can't be had here), with only
 * the members the app calls: the engine's application state and its page bitmap pool.
 */
package com.adobe.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import javax.inject.Inject;

public class ARApp {
    /**
     * ApplicationModule lists ARApp for static injection, which Dagger 1 refuses for a class
     * without a static @Inject field; init() sets the same context.
     */
    @Inject
    static Context _appContext;

    private static final BitmapPool _bitmapPool = new BitmapPool();

    public static void init(Context context) {
        _appContext = context;
    }

    public static BitmapPool getBitmapPool() {
        return _bitmapPool;
    }

    /**
     * Keeps the last blank page bitmap so pages of the same size share it. The bitmap is never
     * drawn on again once handed out, so holders may read it while it is shared.
     */
    public static class BitmapPool {
        private Bitmap _page = null;
        private boolean _pageIsOverlay = false;

        synchronized Bitmap getPageBitmap(int width, int height, boolean isOverlay) {
            if (_page == null || _page.getWidth() != width || _page.getHeight() != height
                    || _pageIsOverlay != isOverlay) {
                _page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                _page.eraseColor(isOverlay ? Color.TRANSPARENT : Color.WHITE);
                _pageIsOverlay = isOverlay;
            }
            return _page;
        }

        /** A new document brings its own page sizes, so the kept page is dropped. */
        public synchronized void onNewPDFDocument() {
            _page = null;
        }

        public synchronized void releaseResource() {
            _page = null;
        }
    }
}
