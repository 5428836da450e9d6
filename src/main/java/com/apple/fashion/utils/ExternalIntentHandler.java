package com.apple.fashion.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.apple.fashion.MainApplication;
import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.analytics.UrlDestination;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalIntentHandler {

    @Inject
    TrackerService _trackerService;

    public ExternalIntentHandler() {
        super();
        // Self-injection fills _trackerService, so the application graph must already exist when
        // this is constructed.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Tracks a URL click analytics event for http/https Uris, then hands the Uri to handleUri().
     */
    public boolean handleUriWithAnalytics(Uri uri, String source, OverlayType type) {
        // Tracking happens only for http/https Uris and only while an activity is current.
        // handleUri runs in every case, so tracking never decides whether the Uri is opened.
        if (UriUtils.isHttpUri(uri)) {
            //tracking for external links clicked from webview
            if (MainApplication.getCurrentActivity() != null) {
                _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, source, type);
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }
        return handleUri(uri);
    }

    /**
     * Handles external URIs by passing them to be handled by an appropriate Android
     * application, if available.
     */
    public boolean handleUri(Uri uri) {
        final String overrideMimeType = UriUtils.getMimeType(uri);
        final boolean canLaunch;

        // The MIME check ignores case, so "text/HTML" also takes this path. Explicit class names
        // aim each intent at one specific browser package.
        if (UriUtils.isFileUri(uri) && overrideMimeType != null && overrideMimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            // Local html files: try Chrome first, then the stock browser.
            Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
            chromeIntent.setDataAndType(uri, overrideMimeType);
            chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

            Intent defaultBrowserIntent = new Intent(Intent.ACTION_VIEW);
            defaultBrowserIntent.setDataAndType(uri, overrideMimeType);
            defaultBrowserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // Short-circuit: the second browser intent is only tried when the first is not
            // handled.
            canLaunch = handleIntent(chromeIntent) || handleIntent(defaultBrowserIntent);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, overrideMimeType);
            canLaunch = handleIntent(intent);
        }
        if (!canLaunch) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }

        return canLaunch;
    }

    /**
     * Check to see if there is an application that can handle the passed-in URI on this device
     *
     * @param uri to check
     * @return <code>true</code> if there is an application that can handle the given URI
     */
    public boolean canHandleUri(final Uri uri) {
        if (uri != null) {
            // A null Uri or no current activity returns false rather than throwing. Unlike
            // handleUri, the MIME type is not set here, so the two can disagree.
            Context activity = MainApplication.getCurrentActivity();
            if (activity != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> resolves = activity.getPackageManager().
                        queryIntentActivities(intent, 0);
                return resolves != null && !resolves.isEmpty();
            }
        }
        return false;
    }

    /**
     * Handles an external Android intent.
     *
     * @param intent The intent to resolve for handling.
     * @return Whether or not the intent was handled.
     */
    public boolean handleIntent(Intent intent) {
        boolean handled = false;
        // A current Activity is required. Without one the intent is logged and reported as not
        // handled.
        Activity cxt = MainApplication.getCurrentActivity();
        if (cxt == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
        } else {
            handled = handleIntent(intent, cxt);
        }

        return handled;
    }

    private boolean handleIntent(Intent intent, Context cxt) {
        boolean handled;
        // Resolving first avoids starting an intent that no activity can take. An
        // ActivityNotFoundException from startActivity is logged, not rethrown.
        List<ResolveInfo> resolves = cxt.getPackageManager().queryIntentActivities(intent, 0);
        if (resolves == null || resolves.isEmpty()) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
            handled = false;
        } else {
            try {
                cxt.startActivity(intent);
                handled = true;
            } catch (ActivityNotFoundException anfe) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, anfe);
                handled = false;
            }
        }
        return handled;
    }
}
