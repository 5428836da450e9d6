/*
 * Reads the sample folio's manifests with the app's FolioXmlReader. The first test reads the
 * top-level Folio.xml for the title and the articles in order, each rooted at the folder named by
 * its id, then reads one article's Folio.xml for its title, page counts, page images and the first
 * page's overlay. The second test feeds truncated, wrongly rooted and id-less manifests and
 * requires every one of them to end in FolioReaderException.
 */
package com.apple.fashion.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.apple.fashion.foliomodel.ButtonOverlay;
import com.apple.fashion.foliomodel.Tile;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.testing.AppTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {

    /**
     * Made absolute so that the expected File and URI values built from it are absolute, like the
     * root URI handed to the reader.
     */
    private static final File SAMPLE = new File("stubs/folios/sample-folio").getAbsoluteFile();

    /** The sample folio's manifest gives its articles in order; an article's gives its pages and overlays. */
    @Test
    public void readsTheSampleFoliosArticlesAndAssets() throws Exception {
        FolioXmlReader reader = AppTestSupport.get(FolioXmlReader.class);

        Folio folio = reader.readTopLevelFolioXml(new FileInputStream(new File(SAMPLE, "Folio.xml")), Uri.fromFile(SAMPLE));
        assertEquals("Fashion Sample", folio.getMagazineTitle());
        List<String> articles = new ArrayList<String>();
        for (Article article : folio.getArticles()) {
            // An id@index string checks name and position together; for example, cover@0 must be
            // the first article.
            articles.add(article.getId() + "@" + article.getIndex());
            assertEquals(new File(SAMPLE, article.getId()), article.getRoot());
        }
        assertEquals("[cover@0, spring@1, credits@2]", articles.toString());

        File spring = new File(SAMPLE, "spring");
        ArticleDescriptor article = reader.readArticleFolioXml(new FileInputStream(new File(spring, "Folio.xml")), spring, false);
        assertEquals("Spring Looks", article.title);
        // Integer.valueOf makes both arguments objects, matching the boxed page-count fields.
        assertEquals(Integer.valueOf(2), article.portraitPages);
        assertEquals(Integer.valueOf(0), article.landscapePages);
        Tile first = article.portraitTiles.get(0);
        // The page image URIs resolve against the article's own folder, not the folio root.
        assertEquals(Uri.fromFile(new File(spring, "page1.png")), first.content.uri);
        assertEquals(Uri.fromFile(new File(spring, "page2.png")), article.portraitTiles.get(1).content.uri);
        assertEquals(1, first.overlays.size());
        assertTrue(first.overlays.get(0) instanceof ButtonOverlay);
        assertEquals("shop-button", first.overlays.get(0).id);
    }

    /** Malformed manifests end in FolioReaderException. */
    @Test
    public void malformedManifestsEndInTheReadersError() throws Exception {
        FolioXmlReader reader = AppTestSupport.get(FolioXmlReader.class);
        // The four cases are an unclosed manifest, a root other than folio, a contentStack without
        // an id, and an asset with no attributes.
        String[] malformed = {
            "<folio id=\"a\"><contentStacks><contentStack id=\"a\">",
            "<issue id=\"a\"/>",
            "<folio><contentStacks><contentStack/></contentStacks></folio>",
            "<folio><contentStacks><contentStack id=\"a\"><content><assets><asset/></assets></content>"
                    + "</contentStack></contentStacks></folio>",
        };
        for (String xml : malformed) {
            // fail throws an AssertionError, which the catch does not take, so a manifest that
            // reads without error fails the test; the expected exception is swallowed and the loop
            // moves on.
            try {
                reader.readArticleFolioXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), SAMPLE, false);
                fail("read " + xml);
            } catch (FolioReaderException expected) {
            }
        }
        // A tag cut off mid-name must also end in the reader's own exception, not a raw parser
        // error.
        try {
            reader.readTopLevelFolioXml(new ByteArrayInputStream("<folio".getBytes(StandardCharsets.UTF_8)), Uri.fromFile(SAMPLE));
            fail("read a truncated folio manifest");
        } catch (FolioReaderException expected) {
        }
    }
}
