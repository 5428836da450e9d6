/*
 * Both tests ask an app component to open a URL from the local stub server, read the intent the
 * current screen started, build the named activity from that intent and check the URL its web view
 * last loaded. The settings screen built before each test stands as that current screen, so
 * started intents are read from its shadow.
 */
package com.apple.fashion.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.apple.fashion.InAppBrowserActivity;
import com.apple.fashion.R;
import com.apple.fashion.WebViewActivity;
import com.apple.fashion.folioview.controller.NavigationController;
import com.apple.fashion.jsapi.DialogApi;
import com.apple.fashion.jsapi.JsApiAction;
import com.apple.fashion.library.settings.SettingsActivity;
import com.apple.fashion.testing.AppTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A link opened in the app's own browser loads there. */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    /**
     * Port 8703 is where startServers puts the ServiceServer.
     */
    private static final String URL = "http://localhost:8703/help/index.html";

    private Activity _current;

    @Before
    public void setUp() throws Exception {
        // Only the first call in the JVM starts servers; later calls find fulfillment set and
        // return at once.
        AppTestSupport.startServers();
        // Any screen of the app; the openers start the browser from the current activity.
        _current = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** A folio link opened in the app (NavigationController) shows in InAppBrowserActivity. */
    @Test
    public void folioLinkLoadsInTheInAppBrowser() throws Exception {
        AppTestSupport.get(NavigationController.class).handleUri(Uri.parse(URL), true);

        // A null intent here means nothing was started, and the next line then throws.
        Intent started = shadowOf(_current).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
        // Building from the started intent, not a fresh one, passes the browser whatever the
        // opener put in it.
        Activity browser = Robolectric.buildActivity(InAppBrowserActivity.class, started).setup().get();
        WebView webView = (WebView) browser.findViewById(R.id.web_view);
        assertNotNull(webView);
        // getLastLoadedUrl gives the URL of the web view's last load call, compared as the whole
        // string.
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    /** The page's dialogService "open" call (DialogApi) shows the URL in WebViewActivity. */
    @Test
    public void dialogServiceOpenLoadsInTheWebViewScreen() throws Exception {
        // The call's shape: action "call", path naming the service, data holding the method and
        // its url.
        JSONObject call = new JSONObject().put("action", "call").put("path", "dialogService")
                .put("data", new JSONObject().put("method", "open").put("url", URL));
        AppTestSupport.get(DialogApi.class).processAction(new JsApiAction(call));

        Intent started = shadowOf(_current).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        Activity browser = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        WebView webView = (WebView) browser.findViewById(R.id.web_view);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }
}
