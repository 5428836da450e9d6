package com.apple.fashion.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.R;
import com.apple.fashion.auth.AuthenticationFragment;
import com.apple.fashion.jsapi.JsApiMediator;
import com.apple.fashion.testing.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The entitlement banner: the cover grid puts it above the covers when the app ships a banner
 * page (assets/banner/index.html) and is no content viewer; with the settings file's
 * AutoHideEntitlementBanner=false it then shows whether or not the reader is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementBannerViewTest {

    private LibraryActivity _library;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.forgetDaos();
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        _library = AppTestSupport.startLibrary();
    }

    /** The app as shipped has no banner page, so the cover grid has no banner: one header only. */
    @Test
    public void shippedLibraryHasNoBanner() {
        CoverGridView grid = (CoverGridView) _library.findViewById(R.id.adobe_library_grid_view);
        assertEquals(1, grid.getHeaderViewsCount());
    }

    /**
     * The banner, put in place as the cover grid puts it, loads the banner page; the page's
     * sign-in link (its displaySignIn call through the native bridge) opens the sign-in form.
     */
    @Test
    public void bannerSignInLinkOpensTheSignInForm() throws Exception {
        View container = LayoutInflater.from(_library).inflate(R.layout.entitlement_banner_spacer, null);
        EntitlementBannerView banner = (EntitlementBannerView) container.findViewById(R.id.EntitlementBannerView);
        assertEquals("file:///android_asset/banner/index.html", shadowOf(banner).getLastLoadedUrl());

        JsApiMediator bridge = (JsApiMediator) shadowOf(banner).getJavascriptInterface("_adobedps_native_bridge");
        bridge.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"page.bridge\"}},"
                + "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"banner\"}},"
                + "{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"call\","
                + "\"path\":\"authenticationService\",\"data\":{\"method\":\"displaySignIn\"}}]}}]");

        assertTrue(AppTestSupport.waitFor(() -> _library.getFragmentManager().findFragmentByTag("authDialog") != null));
        AuthenticationFragment form = (AuthenticationFragment) _library.getFragmentManager().findFragmentByTag("authDialog");
        assertNotNull(form.getDialog());
        assertTrue(form.getDialog().isShowing());
    }
}
