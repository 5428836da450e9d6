package com.apple.fashion.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apple.fashion.MainApplication;

import com.apple.fashion.library.operation.FolioArchive;
import com.apple.fashion.library.operation.FolioDownload;
import com.apple.fashion.library.operation.FolioUpdate;
import com.apple.fashion.library.operation.SectionDownload;
import com.apple.fashion.library.operation.SectionUpdate;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.OtherFolioPart;
import com.apple.fashion.model.Section;
import com.apple.fashion.model.Subscription;
import com.j256.ormlite.dao.DaoManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.EntitlementServer;
import stubserver.FulfillmentServer;
import stubserver.ServiceServer;

/**
 * What the tests share: the stub servers on this machine at the ports that the shipped settings
 * file names (started once), a Wi-Fi network, the app's graph, and waiting for background work.
 */
public final class AppTestSupport {

    public static FulfillmentServer fulfillment;
    public static EntitlementServer entitlement;
    public static ServiceServer service;

    private AppTestSupport() {
    }

    public static synchronized void startServers() throws IOException {
        // The native graphics look up their NIO classes on first use; done here, on the test's
        // thread, and not first on one of the app's threads while the test JVM exits.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        if (fulfillment == null) {
            fulfillment = new FulfillmentServer(new File("stubs/folios"), 8701);
            fulfillment.start();
            entitlement = new EntitlementServer(8702);
            entitlement.start();
            service = new ServiceServer(8703, "http://localhost:8701", "http://localhost:8702");
            service.start();
            fulfillment.setEntitlementServer(entitlement);
        }
    }

    /** An unmetered connection, so that downloads and updates don't ask first. */
    public static void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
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
