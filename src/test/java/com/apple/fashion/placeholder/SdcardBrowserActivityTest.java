package com.apple.fashion.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** J16: a folio folder on external storage is picked in the browser and opens in the reader. */
@RunWith(RobolectricTestRunner.class)
public class SdcardBrowserActivityTest {

    @Test
    public void folioFolderOnExternalStorageOpensInTheReader() throws Exception {
        // The app's external files directory (its "internal" storage location) is mounted and
        // has room, as the reader checks for the folio's volume.
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
        // The sample folio's content as it is published: a folder with Folio.xml and its articles.
        copy(new File("stubs/folios/sample-folio").toPath(),
                new File(Environment.getExternalStorageDirectory(), "folios/sample-folio").toPath());

        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        // The storage root lists "folios", which holds no Folio.xml and so is entered; it lists
        // the folio's folder, which opens.
        click(browser, "folios");
        click(browser, "sample-folio");

        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());
        FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();

        assertFalse(reader.isFinishing());
        final Folio folio = AppTestSupport.get(FolioViewModel.class).getCurrentFolio();
        assertEquals(3, folio.getArticles().size());
        // The reader parses the first article from the folder.
        assertTrue(AppTestSupport.waitFor(() -> folio.getArticles().get(0).isArticleManifestLoaded()));
    }

    private static void click(SdcardBrowserActivity browser, String name) {
        ListView list = findList(browser.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void copy(final Path from, final Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }
}
