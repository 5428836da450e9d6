/*
 * Writes a two-page PDF to a temporary file and renders its second page through a renderer from
 * RendererFactory, once on the default path and once with the static enableMuPDF flag off; each
 * run requires a 200 x 300 bitmap whose centre pixel is white. A third test builds tile content
 * for a PDF asset through ContentFactory. Articles come from descriptors that FolioFactory turns
 * into a one-article folio, and tearDown restores the flag so later tests keep the default path.
 */
package com.apple.fashion.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.PdfAsset;
import com.apple.fashion.foliomodel.Tile;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.FolioFactory;
import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.apple.fashion.testing.AppTestSupport;
import com.apple.fashion.utils.PdfUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A PDF page asset of an article renders through the app's renderer and PdfManager, with the
 * stand-in engines, into a bitmap of the page's size.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfAssetRendererTest {

    /** Two pages of 200 x 300 points, without content. */
    private static final String TWO_PAGE_PDF = "%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 200 300] >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";

    /**
     * A fresh folder for each test, so every test can reuse the name pages.pdf.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        // The flag is static and outlives the test, so it is set back here even when an assertion
        // fails.
        PdfUtils.enableMuPDF = true;
    }

    @Test
    public void pdfPageRendersAtThePageSize() throws Exception {
        assertRendersSecondPage();
    }

    /** The com.adobe.reader engine's path, which reports the page through a sink. */
    @Test
    public void pdfPageRendersThroughTheReaderEngine() throws Exception {
        PdfUtils.enableMuPDF = false;
        assertRendersSecondPage();
    }

    /** A PDF tile without a browse thumbnail gets its content, with no background layer. */
    @Test
    public void pdfTileWithoutThumbnailGetsContent() throws Exception {
        File pdf = temp.newFile("pages.pdf");
        // ISO-8859-1 writes each character of the PDF text as exactly one byte.
        Files.write(pdf.toPath(), TWO_PAGE_PDF.getBytes(StandardCharsets.ISO_8859_1));
        // Asset page 1 with a 200 x 300 dimension, and tile bounds equal to that size.
        Tile tile = new Tile(0, new PdfAsset(Uri.fromFile(pdf), 1, new Dimension(200, 300)),
                new Rect(0, 0, 200, 300), null, null);

        assertNotNull(AppTestSupport.get(ContentFactory.class)
                .contentForTile(article(), tile, RuntimeEnvironment.getApplication()));
    }

    private void assertRendersSecondPage() throws Exception {
        File pdf = temp.newFile("pages.pdf");
        Files.write(pdf.toPath(), TWO_PAGE_PDF.getBytes(StandardCharsets.ISO_8859_1));

        // Page 2 selects the second page of the file; the 200 x 300 dimension is the size the
        // bitmap checks below expect.
        AbstractRenderer renderer = AppTestSupport.get(RendererFactory.class)
                .rendererForAsset(article(), new PdfAsset(Uri.fromFile(pdf), 2, new Dimension(200, 300)));
        renderer.setLoadPriority(new LoadPriority(LoadPriority.ContentType.TILE_FOREGROUND,
                IContentLifecycle.LifecycleState.IN_VIEW, 0));
        // The 10-second bound on the future makes a render that never finishes fail the test
        // instead of hanging it.
        RefCountedBitmap page = renderer.renderAsync(null).get(10, TimeUnit.SECONDS);

        Bitmap bitmap = page.getBitmap();
        assertEquals(200, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
        // Both pages are empty, so the centre pixel at (100, 150) shows only the white page.
        assertEquals(Color.WHITE, bitmap.getPixel(100, 150));
        // The bitmap is ref-counted: this drops the test's reference before the renderer itself is
        // unloaded.
        page.release();
        renderer.unload();
    }

    /**
     * Builds the folio from descriptors alone, with no manifest; the single article descriptor at
     * index 0 becomes getArticles().get(0).
     */
    private static Article article() {
        FolioDescriptor fd = new FolioDescriptor();
        fd.id = "pdf-folio";
        fd.magazineTitle = "Pdf";
        ArticleDescriptor ad = new ArticleDescriptor();
        ad.id = "pages";
        ad.index = 0;
        fd.articleDescriptors.add(ad);
        Folio folio = AppTestSupport.get(FolioFactory.class).createFolio(fd);
        return folio.getArticles().get(0);
    }
}
