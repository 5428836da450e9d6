/*
 * Reads the HTML folio manifest from the test resources, makes it the current folio and parses its
 * first article, then asks ContentFactory for the content of that article's first portrait tile on
 * a plain activity. The test requires that content to be an HtmlAssetView that stays invisible
 * after it is attached, and that once its lifecycle delegate reports it in view and the main
 * looper runs the queued work, it has loaded the article's page.html and become visible.
 */
package com.apple.fashion.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.apple.fashion.foliomodel.parser.FolioXmlReader;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.library.operation.ArticleParse;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * HTML pages: the page of an article whose asset is a web page (src/test/resources/html),
 * built by ContentFactory as an article's page is built, shows in a web view.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlAssetViewTest {

    /**
     * Hidden until it comes into view on a page of an activity, the article's page then loads its
     * HTML file and shows.
     */
    @Test
    public void webPageAssetLoadsTheArticlesFileWhenInView() throws Exception {
        // The folder is found through the classpath resource, so the test works wherever the
        // resources are copied; its file URI also roots the page path that the final URL check
        // expects.
        File folioDir = new File(getClass().getResource("/html/Folio.xml").toURI()).getParentFile();
        Folio folio = AppTestSupport.get(FolioXmlReader.class)
                .readTopLevelFolioXml(new FileInputStream(new File(folioDir, "Folio.xml")), Uri.fromFile(folioDir));
        AppTestSupport.get(FolioViewModel.class).setCurrentFolio(folio);
        Article article = folio.getArticles().get(0);
        // The parse runs synchronously on the test thread, and the null throwable check means the
        // tiles used below come from a completed parse.
        ArticleParse parse = AppTestSupport.get(OperationFactory.class).createArticleParse(article, false);
        parse.run();
        assertNull(parse.getThrowable());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        IContent content = AppTestSupport.get(ContentFactory.class)
                .contentForTile(article, article.getPortraitTiles().get(0), activity);
        assertTrue(content instanceof HtmlAssetView);
        HtmlAssetView web = (HtmlAssetView) content;
        // A 768 x 1024 portrait-sized frame; the view is attached to the page before it is told it
        // is in view.
        page.addView(web, new FrameLayout.LayoutParams(768, 1024));
        assertEquals(View.INVISIBLE, web.getVisibility());

        // onInView alone does not finish the load; idling the main looper runs the queued work
        // before the URL and visibility are read.
        web.getLifecycleDelegate().onInView();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Uri.fromFile(new File(folioDir, "article/page.html")).toString(), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
