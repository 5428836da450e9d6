/*
 * Drives the library's Subscribe menu item twice with the marketplace set in the app's live
 * settings. On the first press the store has nothing recorded, and the app logs a cancelled or
 * failed dialog and stays unsubscribed. Once the store holds a purchase of the configured product,
 * a second press leaves the model subscribed. The paid folio's entitlement type then turns from ""
 * to "subscription", and its download completes. The settings must be changed before the library
 * starts, and the second press depends on the purchase recorded just before it.
 */
package com.apple.fashion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.FolioDownload;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.library.operation.OperationState;
import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Subscribing from the library's menu on the Amazon marketplace, through the Amazon store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmazonSubscriptionTest {

    /**
     * The same id is configured as the default subscription and recorded as the store's purchase,
     * so the store's record matches what Subscribe asks for.
     */
    private static final String SUBSCRIPTION = "com.apple.fashion.subscription";

    /**
     * Subscribe with nothing recorded in the store subscribes nothing; after the store records the
     * subscription, Subscribe leads to a library that holds it, and the paid issue is entitled by it
     * and downloads.
     */
    @Test
    public void recordedSubscriptionEntitlesThePaidIssue() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        AppTestSupport.mountStorage();
        // What a settings file with <Marketplace><Amazon><DefaultSubscription> gives the app.
        Map<String, Object> settings = ReflectionHelpers.getField(AppTestSupport.get(SettingsService.class), "_settings");
        settings.put("Marketplace", "Amazon");
        settings.put("Marketplace/Amazon/DefaultSubscription", SUBSCRIPTION);
        LibraryActivity activity = AppTestSupport.startLibrary();
        LibraryModel model = AppTestSupport.get(LibraryModel.class);
        // The server's paid issue; its "$2.99" price shows that the store's prices reached the
        // model.
        Folio paid = model.getFolios().get("paid-folio");
        assertEquals("$2.99", paid.getPrice());
        assertTrue(subscribeShown(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_subscribe);
        // waitFor polls, since the store answers asynchronously; the log message is the only sign
        // of the failed first attempt.
        assertTrue(AppTestSupport.waitFor(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.equals("Subscription dialog cancelled or failed."))));
        assertTrue(model.getSubscriptions().isEmpty());
        assertFalse(model.isCurrentlySubscribed());
        // An empty entitlement type here means the issue is not entitled by anything.
        assertEquals("", paid.getEntitlementType());

        PurchasingManager.recordPurchase(SUBSCRIPTION, Item.ItemType.SUBSCRIPTION);
        shadowOf(activity).clickMenuItem(R.id.menu_subscribe);
        // All three must hold together: subscribed, no state-changing operation still running
        // after the purchase, and the Subscribe item no longer visible.
        assertTrue(AppTestSupport.waitFor(() -> model.isCurrentlySubscribed() && model.getCurrentStateChangingOperation() == null
                && !subscribeShown(activity)));

        assertEquals("subscription", paid.getEntitlementType());
        assertTrue(paid.canDownload());
        // runToEnd drives the download operation until it stops, so its state can be read at once.
        FolioDownload download = AppTestSupport.runToEnd(AppTestSupport.get(OperationFactory.class).createFolioDownload(paid));
        assertEquals(OperationState.COMPLETED, download.getState());
    }

    /**
     * Reads the item from the options menu that Robolectric's shadow of the activity holds.
     */
    private static boolean subscribeShown(LibraryActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_subscribe).isVisible();
    }
}
