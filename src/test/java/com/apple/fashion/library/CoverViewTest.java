/*
 * On a metered connection, tapping a downloadable cover shows a question with OK, Always and
 * Cancel, and only OK starts a download. setUp calls no useWifi, so the host's default mobile
 * connection stays in effect. It brings the library up to date with the sample folio, starts the
 * library and waits until its update is over and the cover is shown. tapAndGetQuestion taps the
 * cover and returns the dialog. downloadsCreated counts the download operations registered so far,
 * which tells whether a tap started one.
 */
package com.apple.fashion.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.R;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.FolioDownload;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.OperationManager;
import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * On a metered network (the host's default, a mobile connection): a tap on a downloadable
 * cover asks before the download.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverViewTest {

    private LibraryActivity _library;
    private LibraryModel _model;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.mountStorage();
        // The library has its folios already, so it does not ask before its own update.
        _model = AppTestSupport.get(LibraryModel.class);
        AppTestSupport.updateLibrary("sample-folio");
        _library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Both conditions are needed: the cover can appear while the model's update operation is
        // still running.
        assertTrue(AppTestSupport.waitFor(() -> _model.getCurrentStateChangingOperation() == null
                && AppTestSupport.findCover(_library.getWindow().getDecorView(), "May 2015") != null));
    }

    /** Taps the cover and returns the dialog that asks, after checking its three buttons. */
    private AlertDialog tapAndGetQuestion(View cover) throws Exception {
        // The test taps twice, and without this reset the second call would find the first,
        // already dismissed dialog at once.
        ShadowAlertDialog.reset();
        cover.performClick();
        assertTrue(AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Button labels are compared with the string resources, so the check holds in any locale
        // the resources provide.
        assertEquals(_library.getString(R.string.alert_button_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(_library.getString(R.string.alert_button_always), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(_library.getString(R.string.alert_button_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    /** Cancel starts no download; OK starts it, and the issue downloads. */
    @Test
    public void meteredDownloadAsksAndStartsOnlyOnOk() throws Exception {
        final Folio folio = _model.getFolios().get("sample-folio");
        View cover = AppTestSupport.findCover(_library.getWindow().getDecorView(), "May 2015");

        AlertDialog question = tapAndGetQuestion(cover);
        AppTestSupport.tap(question.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(question.isShowing());
        // Zero means Cancel registered no FolioDownload, and the folio stays downloadable.
        assertEquals(0, downloadsCreated());
        assertTrue(folio.canDownload());

        // The question comes back after Cancel, so Cancel does not stop later taps from asking.
        question = tapAndGetQuestion(cover);
        AppTestSupport.tap(question.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(question.isShowing());
        // Exactly one download, so OK starts a single operation.
        assertEquals(1, downloadsCreated());
        assertTrue(AppTestSupport.waitFor(() -> folio.isViewable() && folio.getCurrentStateChangingOperation() == null));
    }

    /** The downloads created so far: OperationFactory registers each operation it creates. */
    private static int downloadsCreated() {
        // Only FolioDownload instances are counted; other current operations, such as a library
        // update, are skipped.
        int count = 0;
        for (Operation<?> operation : AppTestSupport.get(OperationManager.class).getCurrentOperations().values()) {
            if (operation instanceof FolioDownload) {
                count++;
            }
        }
        return count;
    }
}
