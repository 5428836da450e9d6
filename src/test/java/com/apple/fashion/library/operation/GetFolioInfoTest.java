/*
 * Runs the folio-info lookup operation against the test servers that AppTestSupport starts, for a
 * product the server lists and for one it does not. Both tests go through runGetFolioInfo. It
 * waits until the model has no state-changing operation, starts the lookup on the background
 * executor, then waits until the lookup is done and the model is free again. setUp clears the
 * stored folios before it fetches the LibraryModel. tearDown points the fulfillment server back at
 * stubs/folios, because the first test redirects it to a temporary copy.
 */
package com.apple.fashion.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.OtherFolioPart;
import com.apple.fashion.model.Section;
import com.apple.fashion.testing.AppTestSupport;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetFolioInfoTest {

    /**
     * Product ID that the fulfillment server maps to the folio with ID sample-folio, as the first
     * test's assertions show.
     */
    private static final String SAMPLE_PRODUCT = "com.apple.fashion.issue.2015_05";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private LibraryModel _model;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        // Clears the folios before the model is fetched, so unknownProductFails can expect an
        // empty folio map however earlier tests in this JVM left the database.
        forgetStoredFolios();
        _model = AppTestSupport.get(LibraryModel.class);
        AppTestSupport.mountStorage();
    }

    @After
    public void tearDown() {
        // Restores the default served folder; otherwise a later test would be served the version 2
        // copy, or a temporary folder that has already been deleted.
        AppTestSupport.fulfillment.setFolder(new File("stubs/folios"));
    }

    /** Folio info reports the folio; a newer version on the server makes an installed one updatable. */
    @Test
    public void reportsTheFolioAndANewerVersion() throws Exception {
        Folio folio = getFolioInfo(SAMPLE_PRODUCT);
        assertEquals("sample-folio", folio.getId());
        assertEquals("Fashion Sample", folio.getMagazineTitle());
        assertEquals("May 2015", folio.getFolioNumber());
        assertTrue(folio.isFree());
        assertEquals(1, folio.getCurrentServerVersion());
        assertTrue(_model.getFolios().containsKey("sample-folio"));

        // Installs version 1, so the installed version equals the server's and canUpdate is false.
        FolioDownload download = AppTestSupport.runToEnd(AppTestSupport.get(OperationFactory.class).createFolioDownload(folio));
        assertEquals(OperationState.COMPLETED, download.getState());
        assertFalse(folio.canUpdate());

        // Serves a copy of the sample folio whose folio.properties has version=2 in place of
        // version=1, so the next lookup sees a server version one above the installed one.
        File folder = temp.newFolder("folios");
        AppTestSupport.copyFolder(new File("stubs/folios/sample-folio"), new File(folder, "sample-folio"));
        Path properties = new File(folder, "sample-folio/folio.properties").toPath();
        Files.write(properties, new String(Files.readAllBytes(properties), StandardCharsets.UTF_8)
                .replace("version=1", "version=2").getBytes(StandardCharsets.UTF_8));
        AppTestSupport.fulfillment.setFolder(folder);

        Folio updated = getFolioInfo(SAMPLE_PRODUCT);
        assertEquals(2, updated.getCurrentServerVersion());
        assertTrue(updated.canUpdate());
    }

    /** A product that the server doesn't list ends the operation in failure and adds no folio. */
    @Test
    public void unknownProductFails() throws Exception {
        GetFolioInfo info = runGetFolioInfo("com.apple.fashion.issue.none");
        assertEquals(OperationState.FAILED, info.getState());
        assertTrue(_model.getFolios().isEmpty());
    }

    private Folio getFolioInfo(String productId) throws Exception {
        GetFolioInfo info = runGetFolioInfo(productId);
        assertEquals(OperationState.COMPLETED, info.getState());
        return info.getFolio();
    }

    private GetFolioInfo runGetFolioInfo(String productId) throws Exception {
        // Waits until no state-changing operation is running, so this lookup does not overlap one
        // still in progress, such as the download in the first test.
        assertTrue(AppTestSupport.waitFor(() -> _model.getCurrentStateChangingOperation() == null));
        // The model is passed in so the operation can add the folio to it, which the containsKey
        // assertion checks.
        final GetFolioInfo info = AppTestSupport.get(OperationFactory.class).createGetFolioInfo(null, productId, _model);
        info.start(AppTestSupport.get(BackgroundExecutor.class));
        // Done alone is not enough: the model's current operation must also be cleared before the
        // folio map and the next lookup are used.
        assertTrue(AppTestSupport.waitFor(() -> info.isDone() && _model.getCurrentStateChangingOperation() == null));
        return info;
    }

    /** The model's DAOs are static: folios that an earlier test in this JVM stored are dropped. */
    private static void forgetStoredFolios() throws SQLException {
        // The object cache is cleared first so no cached Folio outlives its row. Section, article
        // and other-part rows are deleted too, so no parts of an earlier folio remain.
        Folio.getDao().getObjectCache().clearAll();
        Folio.getDao().deleteBuilder().delete();
        Section.getDao().deleteBuilder().delete();
        Article.getDao().deleteBuilder().delete();
        OtherFolioPart.getDao().deleteBuilder().delete();
    }
}
