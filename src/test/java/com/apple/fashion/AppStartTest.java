package com.apple.fashion;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;

import com.apple.fashion.testing.AppTestSupport;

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
}
