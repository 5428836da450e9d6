/*
 * Receives calls from JavaScript running in a web overlay and turns them into native actions.
 * openInNewWindow routes a URL by its scheme to navigation, to the in-app handler or to an
 * external intent. jsEvent forwards touch and scroll events to the JavascriptEventHandler given at
 * construction, and api15CanScroll asks that same handler whether content at a point can scroll.
 * Injected collaborators are filled during construction.
 */
package com.apple.fashion.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.folioview.controller.NavigationController;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.UriUtils;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * A JavascriptInterface used to bridge messages into our native code from JS
 */
public class DpsWebViewJavascriptInterface {

    private JavascriptEventHandler _handler;
    private String _webOverlayId;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    NavigationController _navigationController;

    public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The handler is required because jsEvent and api15CanScroll call it without a null check.
        // Injection has already run by the time this throws.
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(String rawUrl) {
        // A null or empty URL is ignored without logging.
        if (!Strings.isNullOrEmpty(rawUrl)) {

            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", rawUrl);

            // Declared final so the Runnables below can capture it.
            final Uri uri = Uri.parse(rawUrl); // to handle percent encoding correctly, use the Uri class

            // Schemes are compared without regard to case, so NAVTO and navto are routed alike.
            // navto and goto are posted to the UI thread because JavascriptInterface methods are
            // invoked off it.
            if ("navto".equalsIgnoreCase(uri.getScheme())) {

                _threadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });

            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {

                _threadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });

            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {

                // File and http URIs go to the navigation controller directly from the calling
                // thread, without being posted to the UI thread.
                _navigationController.handleUri(uri, true);

            } else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {

                // Any other scheme goes to the external intent handler with this overlay's id, and
                // a false return is logged here as an error.
                DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", rawUrl);

            }

        }
    }


    /**
     * Called when a JS event is fired (i.e. content is scrolled).
     */
    @JavascriptInterface
    public void jsEvent(String eventName, int pageX, int pageY, int originX, int originY, boolean defaultPrevented) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventName, pageX, pageY, defaultPrevented);
        _handler.onJSEvent(eventName, pageX, pageY, originX, originY, defaultPrevented);
    }

    /**
     * Called by the JS adapter on API 15 devices to ask whether the content can scroll.
     */
    @JavascriptInterface
    public boolean api15CanScroll(int pageX, int pageY, int originX, int originY) {
        return _handler.canScroll(pageX, pageY, originX, originY);
    }

}
