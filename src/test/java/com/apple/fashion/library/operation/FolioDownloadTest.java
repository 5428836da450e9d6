package com.apple.fashion.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.exceptions.DistributionException;
import com.apple.fashion.library.operation.exceptions.SectionDownloadException;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.FolioPart;
import com.apple.fashion.model.OtherFolioPart;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.model.Section;
import com.apple.fashion.persistence.ApplicationOpenHelper;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.testing.AppTestSupport;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloading an issue and updating it, started as the library starts them: the library
 * update brings the folio, then OperationFactory's download or update runs on the background
 * executor against the fulfillment stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioDownloadTest {

    private static final String FOLIO_ID = "download-test-folio";

    private File _sample;
    private LibraryModel _model;
    private OperationFactory _factory;
    private BackgroundExecutor _executor;
    /** Signals hold their handlers weakly. */
    private final List<Object> _handlers = new ArrayList<Object>();

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        AppTestSupport.forgetDaos();
        // Earlier tests leave their libraries in the database, which stays open for the process.
        ConnectionSource database = AppTestSupport.get(ApplicationOpenHelper.class).getConnectionSource();
        for (Class<?> persisted : new Class<?>[] { Folio.class, Section.class, Article.class, OtherFolioPart.class,
                FolioDownload.class, FolioUpdate.class, SectionDownload.class, SectionUpdate.class }) {
            TableUtils.createTableIfNotExists(database, persisted);
            TableUtils.clearTable(database, persisted);
        }
        // The server offers a copy of the sample folio under an id of its own, which no other
        // test's app (some still at work in this process) has in the database.
        File folios = _temp.newFolder("folios");
        _sample = new File(folios, FOLIO_ID);
        AppTestSupport.copyFolder(new File("stubs/folios/sample-folio"), _sample);
        AppTestSupport.fulfillment.setFolder(folios);
        _model = AppTestSupport.get(LibraryModel.class);
        _factory = AppTestSupport.get(OperationFactory.class);
        _executor = AppTestSupport.get(BackgroundExecutor.class);
        AppTestSupport.mountStorage();
    }

    @After
    public void tearDown() {
        AppTestSupport.fulfillment.failPart(null);
        AppTestSupport.fulfillment.setFolder(new File("stubs/folios"));
    }

    /** The library learns of the folio from the server, as the library view's update does. */
    private Folio updateLibrary() throws Exception {
        Folio folio = AppTestSupport.updateLibrary(FOLIO_ID);
        // What the cover checks before it starts a download.
        assertTrue(folio.canDownload());
        return folio;
    }

    /** The sample folio downloads: its sections and articles are on disk and parse. */
    @Test
    public void downloadsTheSampleFolio() throws Exception {
        final Folio folio = updateLibrary();
        final FolioDownload download = AppTestSupport.runToEnd(_factory.createFolioDownload(folio));

        assertEquals(OperationState.COMPLETED, download.getState());
        // A finished download is not run again.
        assertFalse(download.resume());
        assertEquals(OperationState.COMPLETED, download.getState());
        assertTrue(folio.isInstalled());
        assertTrue(folio.isViewable());
        assertFalse(folio.getSections().isEmpty());
        for (Section section : folio.getSections().values()) {
            assertTrue(section.isInstalled());
        }
        assertEquals(3, folio.getArticles().size());
        for (Article article : folio.getArticles()) {
            assertTrue(article.isInstalled());
            assertTrue(new File(article.getRoot(), "Folio.xml").isFile());
        }
        assertTrue(new File(folio.getArticles().get(1).getRoot(), "button.png").isFile());

        // The folio view parses the downloaded articles.
        AppTestSupport.runToEnd(_factory.createFolioParse(folio, 0));
        for (Article article : folio.getArticles()) {
            assertTrue(article.isArticleManifestLoaded());
        }
        assertEquals("Spring Looks", folio.getArticles().get(1).getTitle());
    }

    /**
     * Cancelled as soon as its first article is on disk, the download leaves the folio as it was
     * before: nothing installed, nothing viewable, the article's files gone.
     */
    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void cancelledDownloadLeavesTheFolioNotDownloaded() throws Exception {
        final Folio folio = updateLibrary();
        final FolioDownload download = _factory.createFolioDownload(folio);
        final AtomicReference<FolioPart<?>> first = new AtomicReference<FolioPart<?>>();
        // The parts come with the manifest that the download fetches; the first one installed
        // cancels the download, on the part download's thread, before the folio can complete.
        final Signal.Handler<List<PropertyChange<FolioPart<?>>>> installed = changes -> {
            FolioPart<?> part = (FolioPart<?>) changes.get(0).getChangedObject();
            if (part.isInstalled() && first.compareAndSet(null, part)) {
                download.cancel();
            }
        };
        Signal.Handler<List<FolioPart<?>>> added = parts -> {
            for (FolioPart<?> part : parts) {
                ((Signal) part.getChangedSignal()).add(installed);
            }
        };
        _handlers.add(installed);
        _handlers.add(added);
        folio.getPartsMap().getAddSignal().add(added);
        download.start(_executor);

        assertTrue(AppTestSupport.waitFor(() -> download.isDone() && folio.getCurrentStateChangingOperation() == null));
        assertEquals(OperationState.CANCELLED, download.getState());
        assertNotNull(first.get());
        assertFalse(first.get().isInstalled());
        assertFalse(new File(first.get().getRoot(), "Folio.xml").exists());
        assertFalse(folio.isInstalled());
        assertFalse(folio.isViewable());
        for (Section section : folio.getSections().values()) {
            assertFalse(section.isInstalled());
        }
    }

    /**
     * A part that the server fails to serve (500, again on the retry) fails its section, and the
     * folio download ends in that error without the folio being downloaded.
     */
    @Test
    public void partThatTheServerFailsEndsTheDownloadInError() throws Exception {
        final Folio folio = updateLibrary();
        AppTestSupport.fulfillment.failPart("credits");
        final FolioDownload download = AppTestSupport.runToEnd(_factory.createFolioDownload(folio));

        assertEquals(OperationState.FAILED, download.getState());
        SectionDownloadException error = (SectionDownloadException) download.getThrowable();
        assertEquals(ViewerExceptionCode.FULFILLMENT_ERROR, error.getErrorCode());
        assertEquals(500, ((DistributionException) error.getCause()).getResponseCode());
        assertFalse(folio.isInstalled());
        assertFalse(folio.getPartsMap().get("credits").isInstalled());
        // The failed download stays with the folio so that it can be resumed.
        assertSame(download, folio.getCurrentStateChangingOperation());
    }

    /**
     * Once the server has a newer version of the downloaded folio, its update replaces the
     * changed parts with the new ones and drops the old ones' files.
     */
    @Test
    public void updateReplacesTheChangedParts() throws Exception {
        final Folio folio = updateLibrary();
        FolioDownload download = _factory.createFolioDownload(folio);
        download.start(_executor);
        assertTrue(AppTestSupport.waitFor(() -> download.isDone() && folio.getCurrentStateChangingOperation() == null));
        assertEquals(OperationState.COMPLETED, download.getState());
        Article oldSpring = (Article) folio.getPartsMap().get("spring");
        final File oldRoot = oldSpring.getRoot();

        // The publisher puts out version 2, with a changed article; the library learns of it.
        long later = System.currentTimeMillis() + 5000;
        replace(new File(_sample, "folio.properties"), "version=1", "version=2", later);
        replace(new File(_sample, "spring/Folio.xml"), "<title>Spring Looks</title>", "<title>Summer Looks</title>", later);
        assertNotNull(_model.update());
        assertTrue(AppTestSupport.waitFor(() -> _model.getCurrentStateChangingOperation() == null
                && folio.getCurrentServerVersion() == 2));

        final FolioUpdate update = _factory.createFolioUpdate(folio);
        update.start(_executor);
        assertTrue(AppTestSupport.waitFor(() -> update.isDone() && folio.getCurrentStateChangingOperation() == null
                && !oldRoot.exists()));
        assertEquals(OperationState.COMPLETED, update.getState());
        assertEquals(2, folio.getInstalledVersion());
        assertTrue(folio.isViewable());
        Article spring = (Article) folio.getPartsMap().get("spring");
        assertNotSame(oldSpring, spring);
        assertTrue(spring.isInstalled());
        assertEquals(2, spring.getInstalledVersion());
        String manifest = new String(Files.readAllBytes(new File(spring.getRoot(), "Folio.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(manifest.contains("Summer Looks"));
        assertEquals(3, folio.getArticles().size());
        assertTrue(folio.getArticles().contains(spring));
    }

    private static void replace(File file, String text, String replacement, long modified) throws IOException {
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(content.contains(text));
        Files.write(file.toPath(), content.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        assertTrue(file.setLastModified(modified));
    }
}
