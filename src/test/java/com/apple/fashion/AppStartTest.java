package com.apple.fashion;

import static org.junit.Assert.assertTrue;

import com.apple.fashion.testing.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
    }

    /** J1, J2: the app starts and the library shows the covers that the server offers. */
    @Test
    public void libraryShowsTheServersFolios() throws Exception {
        final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.shownTexts(activity.getWindow().getDecorView())
                .toString().contains("Sample")));
    }
}
