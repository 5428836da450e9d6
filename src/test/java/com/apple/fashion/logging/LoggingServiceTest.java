package com.apple.fashion.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.FolioDownload;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** J17, remote logging: client errors reach the logging service. */
@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        AppTestSupport.fulfillment.failPart(null);
    }

    /** A part of an issue that the server fails to serve is reported as an article error. */
    @Test
    public void partThatTheServerFailsIsLogged() throws Exception {
        final LibraryModel model = AppTestSupport.get(LibraryModel.class);
        assertTrue(AppTestSupport.waitFor(() -> model.getCurrentStateChangingOperation() == null));
        assertNotNull(model.update());
        assertTrue(AppTestSupport.waitFor(() -> model.getCurrentStateChangingOperation() == null
                && model.getFolios().get("sample-folio") != null));
        Folio folio = model.getFolios().get("sample-folio");
        AppTestSupport.fulfillment.failPart("credits");

        FolioDownload download = AppTestSupport.get(OperationFactory.class).createFolioDownload(folio);
        download.start(AppTestSupport.get(BackgroundExecutor.class));

        assertTrue(AppTestSupport.waitFor(() -> download.isDone() && articleError() != null));
        Map<String, String> event = articleError();
        assertEquals("sample-folio", event.get("issueId"));
        assertEquals("fashion", event.get("accountId"));
        assertTrue(event.get("data"), event.get("data").contains("articleId=credits"));
        assertTrue(event.get("data"), event.get("data").contains("underlayingReason=RequestFailed"));
        assertTrue(event.get("data"), event.get("data").contains("httpStatusCode=500"));
    }

    private static Map<String, String> articleError() {
        for (Map<String, String> event : AppTestSupport.service.getLoggedEvents()) {
            if ("ViewerArticleError".equals(event.get("code"))) {
                return event;
            }
        }
        return null;
    }
}
