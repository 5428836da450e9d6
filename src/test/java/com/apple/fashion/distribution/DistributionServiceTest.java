/*
 * Runs library updates through the app's LibraryModel against the local stub servers over
 * simulated Wi-Fi, and compares the listed folio ids with the folders under stubs/folios that hold
 * a folio.properties file. setUp starts the servers and empties the static folio table; update
 * waits for any running state-changing operation, starts one update and waits until it and any
 * follow-on operation have finished. One test loads a preview and compares it byte for byte;
 * another points the fulfillment server at a temporary copy, changes that copy and checks that the
 * next update follows the change.
 */
package com.apple.fashion.distribution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.LibraryUpdate;
import com.apple.fashion.library.operation.LoadPreview;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.library.operation.OperationState;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.testing.AppTestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistributionServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Servers and network come first, since every update fetches the listing from them.
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        // The model's DAOs are static: folios that an earlier test in this JVM stored are dropped.
        Folio.getDao().getObjectCache().clearAll();
        // Both the object cache and the table are emptied, so no folio from an earlier test
        // survives in either place.
        Folio.getDao().deleteBuilder().delete();
    }

    /** A library update lists exactly the folios in the server's folder. */
    @Test
    public void libraryUpdateListsTheServersFolios() throws Exception {
        LibraryModel library = AppTestSupport.get(LibraryModel.class);
        update(library);
        // Both sides are TreeSets of ids, so the comparison ignores order and requires the same
        // members exactly.
        assertEquals(foliosIn(new File("stubs/folios")), new TreeSet<String>(library.getFolios().keySet()));
    }

    /** A listed folio's preview comes from the server into the image cache. */
    @Test
    public void previewOfAListedFolioLoads() throws Exception {
        LibraryModel library = AppTestSupport.get(LibraryModel.class);
        update(library);
        Folio folio = library.getFolios().get("sample-folio");
        // A portrait preview is requested, which is why the bytes are compared with the folder's
        // portrait.png.
        LoadPreview preview = AppTestSupport.runToEnd(AppTestSupport.get(OperationFactory.class)
                .createLoadPreview(null, folio, Orientation.PORTRAIT, 100, 100));
        assertEquals(OperationState.COMPLETED, preview.getState());
        // The byte comparison requires the cached file to be an exact copy of the server's image.
        assertArrayEquals(Files.readAllBytes(new File("stubs/folios/sample-folio/portrait.png").toPath()),
                Files.readAllBytes(new File(preview.getPreviewImagePath()).toPath()));
    }

    /** A folio taken out of the server's folder, and one put in, show on the next update. */
    @Test
    public void folderChangeShowsOnTheNextUpdate() throws Exception {
        File folder = temp.newFolder("folios");
        AppTestSupport.copyFolder(new File("stubs/folios"), folder);
        // The server now serves the writable copy; tearDown points it back at stubs/folios for
        // later tests.
        AppTestSupport.fulfillment.setFolder(folder);
        LibraryModel library = AppTestSupport.get(LibraryModel.class);
        update(library);
        assertEquals(foliosIn(folder), new TreeSet<String>(library.getFolios().keySet()));
        // Unchanged: the server answers "not modified" and the library stays.
        update(library);
        assertEquals(foliosIn(folder), new TreeSet<String>(library.getFolios().keySet()));

        // paid-folio is removed and extra-folio is added as a copy of sample-folio, so the
        // expected set becomes exactly extra-folio and sample-folio.
        deleteTree(new File(folder, "paid-folio").toPath());
        File extra = new File(folder, "extra-folio");
        AppTestSupport.copyFolder(new File(folder, "sample-folio"), extra);
        File properties = new File(extra, "folio.properties");
        String text = new String(Files.readAllBytes(properties.toPath()), StandardCharsets.UTF_8);
        // Both spellings of the month are rewritten, so the copied properties no longer carry
        // sample-folio's values.
        Files.write(properties.toPath(), text.replace("2015-05", "2015-07").replace("2015_05", "2015_07")
                .getBytes(StandardCharsets.UTF_8));
        // The listing's dates have whole seconds: the change is a moment after the first listing.
        assertTrue(folder.setLastModified(System.currentTimeMillis() + 2000));
        update(library);
        assertEquals(new TreeSet<String>(Arrays.asList("extra-folio", "sample-folio")),
                new TreeSet<String>(library.getFolios().keySet()));
    }

    @After
    public void tearDown() {
        // The fulfillment server is shared by the tests, so its folder is reset even when the
        // folder test fails midway.
        AppTestSupport.fulfillment.setFolder(new File("stubs/folios"));
    }

    /**
     * Reverse ordering places every path after the paths beneath it, for example folder/a/b before
     * folder/a, so each directory is already empty when it is deleted; try-with-resources closes
     * the walk's stream.
     */
    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    private static void update(final LibraryModel library) throws Exception {
        // The first wait lets any earlier operation finish before the update starts.
        assertTrue(AppTestSupport.waitFor(() -> library.getCurrentStateChangingOperation() == null));
        final LibraryUpdate update = library.update();
        // The second wait needs both the update to be done and the library to be idle again, so
        // any work the update leads to has also finished before COMPLETED is required.
        assertTrue(AppTestSupport.waitFor(() -> update.isDone() && library.getCurrentStateChangingOperation() == null));
        assertEquals(OperationState.COMPLETED, update.getState());
    }

    private static Set<String> foliosIn(File folder) {
        Set<String> ids = new TreeSet<String>();
        for (File dir : folder.listFiles()) {
            // Only directories with a folio.properties file count as folios, so other entries in
            // the folder are left out of the expected set.
            if (new File(dir, "folio.properties").isFile()) {
                ids.add(dir.getName());
            }
        }
        return ids;
    }
}
