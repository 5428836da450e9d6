package com.apple.fashion.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

public class DpsWebChromeClient extends WebChromeClient {

    private boolean _jsAlertsEnabled = false;

    public DpsWebChromeClient() {

    }

    /**
     * Logs console messages at the matching log level.
     *
     * @param consoleMessage message from console
     * @return true
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        return true;
    }

    /**
     * Logs JS alerts and, unless JS alerts are enabled, confirms them without showing them.
     * @param view the WebView host of the alert
     * @param url the URL of the page requesting the dialog
     * @param message the message to be displayed
     * @param result the result to tell the JS window which button was pressed
     *
     * @return true if the alert was handled here
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean consumeJsEvent = !_jsAlertsEnabled;
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);


        // If JS alerts are enabled, let the view handle the message, otherwise
        // only log it and mark the alert as handled
        if (consumeJsEvent){
            result.confirm();
        } else {
            consumeJsEvent = false;
        }

        return consumeJsEvent;
    }

    /**
     * Grants twice the estimated size to accommodate larger database requirements
     *
     * @param estimatedSize the estimated size the database needs to be for some new data
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        quotaUpdater.updateQuota(2 * estimatedSize);
    }

    public void setJsAlertsEnabled(boolean _jsAlertsEnabled) {
        this._jsAlertsEnabled = _jsAlertsEnabled;
    }
}
