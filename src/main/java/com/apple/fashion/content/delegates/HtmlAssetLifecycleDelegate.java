package com.apple.fashion.content.delegates;

import com.apple.fashion.content.HtmlAssetView;
import com.apple.fashion.content.LoadPriority;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.signal.SignalFactory;

/**
 * Loads the HTML asset when it comes near or into view and unloads it when it leaves. Work is
 * posted to the view's queue.
 */
public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {

    private final HtmlAssetView _htmlAssetView;

    /**
     * Guards posting of load and unload requests, so that only the latest one stays queued.
     */
    private final Object _loadContentLock = new Object();

    /**
     * Load in the remote content.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.loadContent();
        }
    };

    /**
     * Unload fetched content.
     */
    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.unloadContent();
        }
    };

    /**
     * Package-private; built through ContentLifecycleDelegateFactory.
     */
    HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, final LoadPriority.ContentType contentType,
                               final SignalFactory signalFactory) {
        super(htmlAssetView, contentType, signalFactory);
        _htmlAssetView = htmlAssetView;
    }

    @Override
    public void onInView() {
        // Super runs first, so _state and _location are updated before the load is posted.
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        loadContent();
    }

    @Override
    public void onNear(int subPriority, WindowLocation edge) {
        super.onNear(subPriority, edge);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        loadContent();
    }

    @Override
    public void onOutside() {
        super.onOutside();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // An ordinal above OUTSIDE means FAR, NEAR or IN_VIEW. EXIT_FAR and OUTSIDE fall through
        // to the unload.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            // An html asset view that is unfocused while still inside the window should be reloaded.
            _htmlAssetView.forceNextReload();

        } else {

            // An html asset view that is on the outside should be unloaded.
            unloadContent();
        }
    }

    /**
     * Posts a load of remote content.
     */
    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    /**
     * Posts an unload of remote content.
     */
    private void unloadContent() {
        postExclusively(_unloadRunnable);

    }

    private void postExclusively(Runnable runnable) {
        synchronized (_loadContentLock) {
            // Dropping both queued runnables first means a quick load followed by an unload leaves
            // only the unload to run.
            removeSupercededCallbacks();
            _htmlAssetView.post(runnable);
        }
    }

    private void removeSupercededCallbacks() {
        // Both are removed whichever one is posted next, so the same runnable is never queued
        // twice.
        _htmlAssetView.removeCallbacks(_unloadRunnable);
        _htmlAssetView.removeCallbacks(_loadRunnable);
    }
}
