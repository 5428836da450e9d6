/*
 * Archives a downloaded issue through OperationFactory and checks that the folio goes back to how
 * it was before its download. The download helper creates a download, runs it on the background
 * executor and waits until it is done and the folio has let go of it. It is used once before the
 * archive and once after it. The content folders are collected while the folio is installed, so
 * their removal can be checked once the archive has run.
 */
package com.apple.fashion.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Archiving a downloaded issue through OperationFactory, as the HTML library's ArchiveTransaction does. */
@RunWith(RobolectricTestRunner.class)
public class FolioArchiveTest {

    private OperationFactory _factory;
    private BackgroundExecutor _executor;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        AppTestSupport.mountStorage();
        _factory = AppTestSupport.get(OperationFactory.class);
        _executor = AppTestSupport.get(BackgroundExecutor.class);
    }

    private void download(final Folio folio) throws Exception {
        final FolioDownload download = _factory.createFolioDownload(folio);
        download.start(_executor);
        // isDone alone is not enough: the folio must also have let go of the operation before its
        // state is checked.
        assertTrue(AppTestSupport.waitFor(() -> download.isDone() && folio.getCurrentStateChangingOperation() == null));
        assertEquals(OperationState.COMPLETED, download.getState());
        assertTrue(folio.isViewable());
    }

    /**
     * The archive of the downloaded sample folio deletes its files and leaves it as before its
     * download: not installed, not viewable, and downloadable again, which then works.
     */
    @Test
    public void archiveRemovesTheContentAndTheFolioDownloadsAgain() throws Exception {
        final Folio folio = AppTestSupport.updateLibrary("sample-folio");
        download(folio);
        // The folio root and every article root are gathered before archiving, since these are the
        // files the archive must delete.
        List<File> roots = new ArrayList<File>();
        roots.add(folio.getRoot());
        for (Article article : folio.getArticles()) {
            roots.add(article.getRoot());
        }
        assertTrue(folio.canArchive());

        final FolioArchive archive = _factory.createFolioArchive(folio);
        archive.start(_executor);

        // This waits in the same way as the download helper, so the folio's flags have settled
        // before they are asserted.
        assertTrue(AppTestSupport.waitFor(() -> archive.isDone() && folio.getCurrentStateChangingOperation() == null));
        assertEquals(OperationState.COMPLETED, archive.getState());
        assertFalse(folio.isInstalled());
        assertFalse(folio.isViewable());
        for (File root : roots) {
            assertFalse(root + " is left", root.exists());
        }
        assertTrue(folio.canDownload());
        // Downloading again must complete and leave the folio viewable, as the first download did.
        download(folio);
    }
}
