package com.apple.fashion.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.MainApplication;
import com.apple.fashion.library.CoverView;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.FolioArchive;
import com.apple.fashion.library.operation.FolioDownload;
import com.apple.fashion.library.operation.FolioUpdate;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.SectionDownload;
import com.apple.fashion.library.operation.SectionUpdate;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.OtherFolioPart;
import com.apple.fashion.model.Section;
import com.apple.fashion.model.Subscription;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.DaoManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.EntitlementServer;
import stubserver.FulfillmentServer;
import stubserver.ServiceServer;

/**
 * What the tests share: the stub servers on this machine at the ports that the shipped settings
 * file names (started once), a Wi-Fi network, mounted storage, the app's graph, waiting for
 * background work and the library's updates, and finding, tapping and drawing views.
 */
public final class AppTestSupport {

    public static FulfillmentServer fulfillment;
    public static EntitlementServer entitlement;
    public static ServiceServer service;

    private AppTestSupport() {
    }

    static {
        // The native graphics look up their NIO classes on first use; done here, on the test's
        // thread, and not first on one of the app's threads while the test JVM exits.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    public static synchronized void startServers() throws IOException {
        if (fulfillment == null) {
            File folios = new File("stubs/folios");
            fulfillment = new FulfillmentServer(folios, 8701);
            fulfillment.start();
            entitlement = new EntitlementServer(folios, 8702);
            entitlement.start();
            service = new ServiceServer(8703, "http://localhost:8701", "http://localhost:8702");
            service.start();
            fulfillment.setEntitlementServer(entitlement);
        }
    }

    /** An unmetered connection, so that downloads and updates don't ask first. */
    public static void useWifi() {
        useNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** A connected network of that type (ConnectivityManager.TYPE_*); a mobile one is metered. */
    public static void useNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The app's external files directory (its "internal" storage location) is mounted and has room. */
    public static void mountStorage() {
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
    }

    /** Copies the folder with all it holds to a new folder, or into an empty one. */
    public static void copyFolder(File from, File to) throws IOException {
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }

    public static <T> T get(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    /** Runs the main looper and waits until the condition holds, at most ten seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Starts the operation on the app's background executor and waits until it is done. */
    public static <T extends Operation<?>> T runToEnd(T operation) throws Exception {
        operation.start(get(BackgroundExecutor.class));
        assertTrue(waitFor(operation::isDone));
        return operation;
    }

    /** Starts the library screen and waits until its first update has listed the issues. */
    public static LibraryActivity startLibrary() throws Exception {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        waitForFolio("paid-folio");
        return library;
    }

    /** Waits until the library lists the folio and no state-changing operation runs; returns the folio. */
    private static Folio waitForFolio(String id) throws Exception {
        LibraryModel model = get(LibraryModel.class);
        assertTrue(waitFor(() -> model.getFolios().get(id) != null && model.getCurrentStateChangingOperation() == null));
        return model.getFolios().get(id);
    }

    /** Starts a library update, as the library screen does, and waits for it to list the folio; returns it. */
    public static Folio updateLibrary(String id) throws Exception {
        LibraryModel model = get(LibraryModel.class);
        assertTrue(waitFor(() -> model.getCurrentStateChangingOperation() == null));
        assertNotNull(model.update());
        return waitForFolio(id);
    }

    /**
     * Call before each test of a class whose tests start the app more than once: a device starts
     * the app once per process, so the persisted classes keep their DAOs in statics, which must
     * not reach the next test's app. (The database helper itself stays, as on a device.)
     */
    public static void forgetDaos() throws Exception {
        for (Class<?> persisted : new Class<?>[] { Folio.class, Article.class, Section.class, OtherFolioPart.class,
                Subscription.class, SectionDownload.class, SectionUpdate.class, FolioArchive.class, FolioUpdate.class,
                FolioDownload.class }) {
            Field dao = persisted.getDeclaredField("_dao");
            dao.setAccessible(true);
            dao.set(null, null);
        }
        DaoManager.clearCache();
    }

    /** The first view of the tree, depth first, that matches, or null. */
    public static View findView(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The library's cover that shows the text (e.g. its issue's "May 2015"), or null. */
    public static View findCover(View screen, String text) {
        return findView(screen, view -> view instanceof CoverView && shownTexts(view).contains(text));
    }

    /** Clicks the view and runs what the click posts to the main thread. */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the view, as a frame of the screen is drawn. */
    public static Bitmap draw(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /** The colour of the middle of the drawn view. */
    public static int centerColor(View view) {
        return draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** The texts that the view and its children show. */
    public static List<String> shownTexts(View view) {
        List<String> out = new ArrayList<String>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
