package com.apple.fashion.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.R;
import com.apple.fashion.folioview.toc.TocListView;
import com.apple.fashion.folioview.view.FolioDrawerLayout;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reading an issue and its raster pages: the sample folio (cover; spring, two pages and a
 * button; credits) is downloaded and opened from its cover in the library, and the reader is
 * driven by touches on the screen and by its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioActivityTest {

    /** The solid colours of the sample folio's page images. */
    private static final int COVER = Color.rgb(200, 40, 60);
    private static final int SPRING_PAGE_1 = Color.rgb(40, 120, 200);
    private static final int SPRING_PAGE_2 = Color.rgb(60, 170, 90);

    private Folio _folio;
    private FolioActivity _activity;
    private View _screen;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.forgetDaos();
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        AppTestSupport.mountStorage();

        // The first tap on the cover downloads the issue, the second opens it.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        View libraryScreen = library.getWindow().getDecorView();
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.findCover(libraryScreen, "May 2015") != null));
        AppTestSupport.findCover(libraryScreen, "May 2015").performClick();
        final LibraryModel model = AppTestSupport.get(LibraryModel.class);
        _folio = model.getFolios().get("sample-folio");
        assertTrue(AppTestSupport.waitFor(() -> _folio.isViewable() && _folio.getCurrentStateChangingOperation() == null));
        AppTestSupport.findCover(libraryScreen, "May 2015").performClick();
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(library).peekNextStartedActivity() != null));
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());

        _activity = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
        _screen = _activity.getWindow().getDecorView();
    }

    /** The reader opens on the first article and shows its page. */
    @Test
    public void opensOnTheFirstArticleAndShowsItsPage() throws Exception {
        assertTrue(AppTestSupport.waitFor(() -> shows(COVER)));
        assertEquals(0, _folio.getScrollPosition().getFocusIndex());
    }

    /**
     * A swipe to the left moves to the next article, and scrolling up within it to its next page;
     * the pages shown follow.
     */
    @Test
    public void swipeGoesToTheNextArticleAndScrollToItsNextPage() throws Exception {
        assertTrue(AppTestSupport.waitFor(() -> shows(COVER)));

        drag(300, 200, 20, 200);
        assertTrue(AppTestSupport.waitFor(() -> shows(SPRING_PAGE_1)));
        assertEquals(1, _folio.getScrollPosition().getFocusIndex());
        assertEquals(0, _folio.getArticles().get(1).getScrollPosition().getFocusIndex());

        drag(160, 400, 160, 20);
        assertTrue(AppTestSupport.waitFor(() -> shows(SPRING_PAGE_2)));
        assertEquals(1, _folio.getScrollPosition().getFocusIndex());
        assertEquals(1, _folio.getArticles().get(1).getScrollPosition().getFocusIndex());
    }

    /**
     * The table of contents (from the menu) lists the articles and opens the one chosen; the
     * back item, shown once there is somewhere to go back to, returns to the article before.
     */
    @Test
    public void tableOfContentsOpensTheChosenArticleAndBackReturns() throws Exception {
        assertTrue(AppTestSupport.waitFor(() -> shows(COVER)));
        FolioDrawerLayout drawer = (FolioDrawerLayout) _screen.findViewById(R.id.main_toc_list).getParent();
        assertFalse(backItemShown());

        assertTrue(shadowOf(_activity).clickMenuItem(R.id.action_table_of_contents));
        assertTrue(AppTestSupport.waitFor(() -> frames() && drawer.isDrawerOpen(Gravity.LEFT)));
        ListView toc = (TocListView) _screen.findViewById(R.id.main_toc_list);
        String listed = AppTestSupport.shownTexts(toc).toString();
        assertTrue(listed, listed.contains("Cover") && listed.contains("Spring Looks") && listed.contains("Credits"));

        View credits = findRow(toc, "Credits");
        toc.performItemClick(credits, toc.indexOfChild(credits), 0);
        assertTrue(AppTestSupport.waitFor(() -> frames() && !drawer.isDrawerVisible(Gravity.LEFT)));
        assertEquals(2, _folio.getScrollPosition().getFocusIndex());
        assertTrue(backItemShown());

        assertTrue(shadowOf(_activity).clickMenuItem(R.id.action_back));
        assertTrue(AppTestSupport.waitFor(() -> shows(COVER)));
        assertEquals(0, _folio.getScrollPosition().getFocusIndex());
        assertFalse(backItemShown());
    }

    /** The back item of the reader's menu. */
    private boolean backItemShown() {
        MenuItem back = ReflectionHelpers.getField(_activity, "_backButton");
        return back.isVisible();
    }

    /** A finger drag on the screen from (x0, y0) to (x1, y1), in screen pixels, over 300 ms. */
    private void drag(float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        _activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            _activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        _activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Lets 40 frames of 16 ms pass. The scroll views and the drawer animate while they are drawn,
     * which the host does not do by itself.
     */
    private boolean frames() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            AppTestSupport.draw(_screen);
        }
        return true;
    }

    /** Whether the middle of the screen shows the colour, once the frames have passed. */
    private boolean shows(int color) {
        frames();
        return AppTestSupport.centerColor(_screen) == color;
    }

    private static View findRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.shownTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " is not listed");
    }
}
