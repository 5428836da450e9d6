package com.apple.fashion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.apple.fashion.jsapi.JsApiMediator;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.testing.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The HTML library: its page (the app's library/index.html asset) is loaded and talks to the
 * app through the native bridge. The app here ships no such asset, so LibraryActivity shows the
 * native library; this test puts the HTML library fragment in its place as LibraryActivity does
 * when the asset is there.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlLibraryFragmentTest {

    private static final String BRIDGE = "page.bridge";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
    }

    /** The page's library API, once ready, is handed the server's folios. */
    @Test
    public void pageBridgeAnswersWithTheServersFolios() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final LibraryModel model = AppTestSupport.get(LibraryModel.class);
        assertTrue(AppTestSupport.waitFor(() -> model.getFolios().size() == 2 && model.getCurrentStateChangingOperation() == null));

        HtmlLibraryFragment fragment = new HtmlLibraryFragment();
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "libraryFragmentTag").commitNow();
        WebView page = (WebView) fragment.getView();
        assertEquals("file:///android_asset/library/index.html", shadowOf(page).getLastLoadedUrl());

        // What the page's script sends: where its bridge is, then that its library API is ready.
        JsApiMediator bridge = (JsApiMediator) shadowOf(page).getJavascriptInterface("_adobedps_native_bridge");
        bridge.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"" + BRIDGE + "\"}},"
                + "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"library-page\"}}]");

        // Called on the main thread, the answer is loaded into the page before out() returns.
        String prefix = "javascript:" + BRIDGE + ".input(";
        String suffix = ",'_initialize')";
        String call = shadowOf(page).getLastLoadedUrl();
        assertTrue(call, call.startsWith(prefix) && call.endsWith(suffix));
        JSONArray messages = new JSONArray(call.substring(prefix.length(), call.length() - suffix.length()));
        List<String> folioIds = new ArrayList<String>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if ("libraryService".equals(message.getString("path"))) {
                JSONArray folios = message.getJSONObject("update").getJSONArray("folioMap");
                for (int j = 0; j < folios.length(); j++) {
                    folioIds.add(folios.getJSONObject(j).getString("id"));
                }
            }
        }
        folioIds.sort(null);
        assertEquals("[paid-folio, sample-folio]", folioIds.toString());
    }
}
