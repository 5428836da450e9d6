/*
 * Checks how folio cover previews reach the library. A preview is shown on its cover scaled to the
 * view's width, and a new provider reads it back from the disk cache once the server no longer
 * serves the image. The load helper drives FolioPreviewProvider directly: it builds a request
 * future for a PreviewDescriptor, adds a handler to the future's done signal, submits the request
 * and polls until the handler has run. tearDown restores stubs/folios as the served folder,
 * because the disk-cache test points it at an empty temporary folder.
 */
package com.apple.fashion.library.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.R;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.persistence.ApplicationOpenHelper;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.testing.AppTestSupport;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioPreviewProviderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        AppTestSupport.forgetDaos();
    }

    @After
    public void tearDown() {
        AppTestSupport.fulfillment.setFolder(new File("stubs/folios"));
    }

    /** The library shows the sample folio's cover with its preview, scaled to the cover's width. */
    @Test
    public void libraryShowsTheCoverPreview() throws Exception {
        // setup() takes the activity through create, start and resume so its library view is
        // built. Covers fill in later and are polled for below.
        final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final AtomicReference<ImageView> cover = new AtomicReference<ImageView>();
        // Polls until the cover exists and its ImageView shows a bitmap. The lambda stores the
        // view in cover for the assertions that follow.
        assertTrue(AppTestSupport.waitFor(() -> {
            View found = AppTestSupport.findCover(activity.getWindow().getDecorView(), "May 2015");
            cover.set(found == null ? null : (ImageView) found.findViewById(R.id.cover_image));
            return cover.get() != null && shownBitmap(cover.get()) != null;
        }));

        // The sample preview is one colour, so any pixel of the scaled preview has it.
        byte[] served = Files.readAllBytes(new File("stubs/folios/sample-folio/portrait.png").toPath());
        // Decoded from the same file the server serves, so the expected colour comes from the stub
        // and not from a fixed value.
        int colour = android.graphics.BitmapFactory.decodeByteArray(served, 0, served.length).getPixel(0, 0);
        Bitmap shown = shownBitmap(cover.get());
        // The widths must match exactly: the preview is scaled to the cover view's width, not
        // shown at its stored size.
        assertEquals(cover.get().getWidth(), shown.getWidth());
        assertEquals(colour, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    /**
     * A preview written to the disk cache is read back when the memory cache has lost it (a new
     * provider, as after a restart) and the server no longer has it.
     */
    @Test
    public void previewCachedOnDiskIsReadBackWithoutTheServer() throws Exception {
        Folio folio = AppTestSupport.updateLibrary("sample-folio");
        // The same 30 is given to setPortraitWidthToCache, and this folio is the one passed to
        // setFoliosToCacheOnDisk. That makes this a request the provider writes to disk, as the
        // record lookup below confirms.
        final PreviewDescriptor descriptor = new PreviewDescriptor(folio, Orientation.PORTRAIT, 30);

        FolioPreviewProvider provider = AppTestSupport.get(FolioPreviewProvider.class);
        provider.setPortraitWidthToCache(30);
        provider.setFoliosToCacheOnDisk(new ArrayList<Folio>(Collections.singletonList(folio)));
        RefCountedBitmap downloaded = load(provider, descriptor);
        assertNotNull(downloaded);
        // The height of the downloaded bitmap must equal the height the descriptor computed for
        // this width.
        assertEquals(descriptor.dimensions.height, downloaded.getBitmap().getHeight());

        final DiskPreviewCache.RecordManager records =
                new DiskPreviewCache.RecordManager(AppTestSupport.get(ApplicationOpenHelper.class));
        // A separate record manager on the app's database shows when the disk write has been
        // recorded. That write happens after the load returns, so it is polled for.
        records.open();
        assertTrue(AppTestSupport.waitFor(() -> records.find(descriptor) != null));

        // An empty folder: from here on the server has no preview, so the next load can only come
        // from disk.
        AppTestSupport.fulfillment.setFolder(temp.newFolder());
        // A new provider starts with an empty memory cache, so its read has to go to the disk
        // cache.
        FolioPreviewProvider restarted = new FolioPreviewProvider(
                AppTestSupport.get(FolioPreviewProviderDependencyFactory.class),
                AppTestSupport.get(SignalFactory.class), AppTestSupport.get(BackgroundExecutor.class));
        RefCountedBitmap read = load(restarted, descriptor);
        assertNotNull(read);
        // sameAs compares dimensions, configuration and pixels, so the disk copy must match the
        // download exactly.
        assertTrue(read.getBitmap().sameAs(downloaded.getBitmap()));
    }

    /**
     * Requests the preview and takes a hold on the result, as a cover does. Signals hold their
     * handlers weakly, so the handler is kept here until it has run.
     */
    private static RefCountedBitmap load(FolioPreviewProvider provider, PreviewDescriptor descriptor) throws Exception {
        final AtomicReference<RefCountedBitmap> result = new AtomicReference<RefCountedBitmap>();
        // Set last in the handler, after result, so the poll below never reads result before it is
        // written.
        final AtomicBoolean answered = new AtomicBoolean();
        Signal.Handler<FolioPreviewProvider.RequestFuture> handler = done -> {
            try {
                RefCountedBitmap bitmap = done.get();
                if (bitmap != null) {
                    // Retained inside the handler so the caller holds its own reference to the
                    // bitmap; a null result (no preview) is passed on as is.
                    bitmap.retain();
                }
                result.set(bitmap);
            } catch (Exception e) {
                // Cancelled or failed: no preview.
            }
            answered.set(true);
        };
        FolioPreviewProvider.RequestFuture future = provider.getPreviewFuture(descriptor,
                new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW).getNext());
        // The handler is added before submit so it cannot miss a done signal that fires as soon as
        // the request finishes.
        future.getDoneSignal().add(handler);
        provider.submit(future);
        assertTrue(AppTestSupport.waitFor(() -> answered.get()));
        // Removing the handler only after the wait keeps it referenced until it has run.
        future.getDoneSignal().remove(handler);
        return result.get();
    }

    private static Bitmap shownBitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Null when the view has no drawable yet or shows a drawable that is not a bitmap; the
        // polling above treats either case as not shown.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}
