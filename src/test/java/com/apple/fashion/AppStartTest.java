package com.apple.fashion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import com.apple.fashion.testing.AppTestSupport;
import com.apple.fashion.utils.PreferencesService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): the stub servers run on this machine, Robolectric creates MainApplication
 * and the manifest's launcher activity; this prints what the screen shows and saves a screenshot
 * to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
    }

    /** The app starts and the library shows the covers that the server offers. */
    @Test
    public void launcherShowsTheLibrary() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        final Activity activity = Robolectric.buildActivity(type, main).setup().get();
        final View screen = activity.getWindow().getDecorView();

        // Both issues of the stub server: the free one and the paid one at the store's price.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.shownTexts(screen).containsAll(
                java.util.Arrays.asList("May 2015", "Free", "June 2015", "$2.99"))));
        List<String> shown = AppTestSupport.shownTexts(screen);
        System.out.println("The screen shows: " + shown);

        Bitmap shot = AppTestSupport.draw(screen);
        File file = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * On a metered network an empty library asks before its update; "always" keeps that choice
     * and updates.
     */
    @Test
    public void anEmptyLibraryOnAMeteredNetworkAsksFirst() throws Exception {
        AppTestSupport.useNetwork(ConnectivityManager.TYPE_MOBILE);
        // The analytics question is answered already, so the metered one is the only dialog.
        PreferencesService preferences = AppTestSupport.get(PreferencesService.class);
        preferences.setBoolean(R.string.ANALYTICS_ENABLED_PREF, false);
        Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Button always = question.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(library.getString(R.string.METERED_CONNECTION_ALWAYS), always.getText().toString());

        AppTestSupport.tap(always);

        assertEquals(Boolean.TRUE, preferences.getBoolean(R.string.ALLOW_METERED_NETWORK));
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.shownTexts(library.getWindow().getDecorView()).contains("May 2015")));
    }
}
