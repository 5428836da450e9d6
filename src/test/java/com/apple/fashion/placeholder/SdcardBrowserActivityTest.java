package com.apple.fashion.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A folio folder on external storage is picked in the browser and opens in the reader. */
@RunWith(RobolectricTestRunner.class)
public class SdcardBrowserActivityTest {

    @Test
    public void folioFolderOnExternalStorageOpensInTheReader() throws Exception {
        // The reader checks the app's storage location for the folio's volume.
        AppTestSupport.mountStorage();
        // The sample folio's content as it is published: a folder with Folio.xml and its articles.
        AppTestSupport.copyFolder(new File("stubs/folios/sample-folio"),
                new File(Environment.getExternalStorageDirectory(), "folios/sample-folio"));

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
        ListView list = (ListView) AppTestSupport.findView(browser.getWindow().getDecorView(), view -> view instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
