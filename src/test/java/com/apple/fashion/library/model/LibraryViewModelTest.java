package com.apple.fashion.library.model;

import static org.junit.Assert.assertEquals;

import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library shows a paid issue once the store has told its price (LibraryUpdate asks the store
 * for the details of the folios' products).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewModelTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.forgetDaos();
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
    }

    @After
    public void tearDown() {
        AppTestSupport.fulfillment.setFolder(new File("stubs/folios"));
    }

    /** The paid issue, which the store sells, is shown with the store's price beside the free one. */
    @Test
    public void paidIssueIsShownWithTheStoresPrice() throws Exception {
        Folio paid = startLibrary();

        assertEquals("$2.99", paid.getPrice());
        assertEquals("[paid-folio, sample-folio]", displayedIds());
    }

    /** A paid issue whose product the store doesn't know has no price and is not shown. */
    @Test
    public void paidIssueThatTheStoreDoesNotSellIsNotShown() throws Exception {
        File folios = _temp.newFolder("folios");
        AppTestSupport.copyFolder(new File("stubs/folios"), folios);
        Path properties = new File(folios, "paid-folio/folio.properties").toPath();
        Files.write(properties, new String(Files.readAllBytes(properties), StandardCharsets.UTF_8)
                .replace("productId=com.apple.fashion.issue.2015_06", "productId=com.apple.fashion.issue.unsold")
                .getBytes(StandardCharsets.UTF_8));
        AppTestSupport.fulfillment.setFolder(folios);

        Folio paid = startLibrary();

        assertEquals("com.apple.fashion.issue.unsold", paid.getProductId());
        assertEquals("", paid.getPrice());
        assertEquals("[sample-folio]", displayedIds());
    }

    /** Starts the library and waits for its update; returns the paid folio. */
    private static Folio startLibrary() throws Exception {
        AppTestSupport.startLibrary();
        return AppTestSupport.get(LibraryModel.class).getFolios().get("paid-folio");
    }

    /** The ids of the folios the library shows, computed now as the cover grid does. */
    private static String displayedIds() {
        LibraryViewModel viewModel = AppTestSupport.get(LibraryViewModel.class);
        viewModel.updateDisplayableFolios();
        List<String> ids = new ArrayList<String>();
        for (Folio folio : viewModel.getDisplayableFolios()) {
            ids.add(folio.getId());
        }
        ids.sort(null);
        return ids.toString();
    }
}
