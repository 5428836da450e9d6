/*
 * Checks that a folio download in which the server fails one part sends a ViewerArticleError event
 * to the logging service. The test adds sample-folio to the library, has the fulfillment server
 * fail the part credits and starts the download. It polls until the download is done and the event
 * is logged, then checks the event's issue, account and data fields. tearDown calls failPart(null)
 * to undo the failing part for later tests.
 */
package com.apple.fashion.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.apple.fashion.library.operation.FolioDownload;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote logging: client errors reach the logging service. */
@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        AppTestSupport.mountStorage();
    }

    @After
    public void tearDown() {
        AppTestSupport.fulfillment.failPart(null);
    }

    /** A part of an issue that the server fails to serve is reported as an article error. */
    @Test
    public void partThatTheServerFailsIsLogged() throws Exception {
        Folio folio = AppTestSupport.updateLibrary("sample-folio");
        AppTestSupport.fulfillment.failPart("credits");

        FolioDownload download = AppTestSupport.get(OperationFactory.class).createFolioDownload(folio);
        download.start(AppTestSupport.get(BackgroundExecutor.class));

        // Both conditions are polled, since the event can be logged apart from the moment the
        // download ends.
        assertTrue(AppTestSupport.waitFor(() -> download.isDone() && articleError() != null));
        Map<String, String> event = articleError();
        assertEquals("sample-folio", event.get("issueId"));
        assertEquals("fashion", event.get("accountId"));
        // The data string is the assertion message, so a failure shows everything that was logged.
        assertTrue(event.get("data"), event.get("data").contains("articleId=credits"));
        assertTrue(event.get("data"), event.get("data").contains("underlayingReason=RequestFailed"));
        assertTrue(event.get("data"), event.get("data").contains("httpStatusCode=500"));
    }

    private static Map<String, String> articleError() {
        // Returns the first logged event whose code is ViewerArticleError, or null if none has
        // been logged yet.
        for (Map<String, String> event : AppTestSupport.service.getLoggedEvents()) {
            if ("ViewerArticleError".equals(event.get("code"))) {
                return event;
            }
        }
        return null;
    }
}
