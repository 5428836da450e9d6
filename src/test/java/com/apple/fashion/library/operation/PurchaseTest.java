/*
 * Runs the folio purchase operation and LibraryModel's subscribe call against the in-app billing
 * service, then checks the folio's entitlement type, its download and purchase rights, and what
 * the entitlement server records. setUp starts the servers, clears the DAOs, opens the library
 * activity and takes the folio with ID paid-folio from the model. Each test either records a
 * purchase in InAppBillingService first or leaves none. tearDown clears recorded purchases and the
 * DAOs, so a purchase from one test does not carry into the next.
 */
package com.apple.fashion.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;
import com.apple.fashion.LibraryActivity;
import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.model.Folio;
import com.apple.fashion.purchasing.PurchasingService;
import com.apple.fashion.purchasing.PurchasingServiceFactory;
import com.apple.fashion.testing.AppTestSupport;

import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Buying an issue and subscribing, through the Google Play store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Product ID of paid-folio; recordPurchase, isEntitled and the store all use this same string.
     */
    private static final String PAID_PRODUCT = "com.apple.fashion.issue.2015_06";

    private LibraryActivity _activity;
    private LibraryModel _libraryModel;
    private Folio _paidFolio;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        AppTestSupport.forgetDaos();
        _activity = AppTestSupport.startLibrary();
        _libraryModel = AppTestSupport.get(LibraryModel.class);
        // The tests pass this same object to the operation and then read its entitlement state
        // from it afterwards.
        _paidFolio = _libraryModel.getFolios().get("paid-folio");
    }

    @After
    public void tearDown() throws Exception {
        // Without clearing, a purchase recorded here would make a later test's unpaid purchase
        // find it already bought.
        InAppBillingService.clearPurchases();
        AppTestSupport.forgetDaos();
    }

    /** Buying without a purchase: the store ends it unpaid and the issue stays locked. */
    @Test
    public void buyingWithoutPaymentLeavesTheIssueLocked() throws Exception {
        assertTrue(_paidFolio.canPurchase());

        // runToEnd returns once the operation has finished. No purchase is recorded, so the store
        // answers unpaid.
        Operation<?> purchase = AppTestSupport.runToEnd(AppTestSupport.get(OperationFactory.class).createFolioPurchase(_paidFolio, _activity));

        assertEquals(OperationState.FAILED, purchase.getState());
        // An empty entitlement type means no entitlement was granted.
        assertEquals("", _paidFolio.getEntitlementType());
        assertFalse(_paidFolio.canDownload());
        assertTrue(_paidFolio.canPurchase());
        assertFalse(AppTestSupport.entitlement.isEntitled(ticket(), PAID_PRODUCT));
        // The download's first request, the entitlement to the folio, is refused.
        assertNull(AppTestSupport.get(DistributionService.class).verifyEntitlement(_paidFolio));
    }

    /** Buying after a purchase in the store: the receipt is registered and the issue may be downloaded. */
    @Test
    public void boughtIssueIsRegisteredAndReleased() throws Exception {
        // Recorded before the operation runs, so the store reports the product as already bought.
        InAppBillingService.recordPurchase(PAID_PRODUCT);

        Operation<?> purchase = AppTestSupport.runToEnd(AppTestSupport.get(OperationFactory.class).createFolioPurchase(_paidFolio, _activity));

        assertEquals(OperationState.COMPLETED, purchase.getState());
        // receipt is the entitlement type set once the store's receipt has been registered with
        // the entitlement server.
        assertEquals("receipt", _paidFolio.getEntitlementType());
        assertTrue(AppTestSupport.entitlement.isEntitled(ticket(), PAID_PRODUCT));
        assertTrue(_paidFolio.canDownload());
        assertNotNull(AppTestSupport.get(DistributionService.class).verifyEntitlement(_paidFolio));
    }

    /** Subscribing without a purchase: the store's answer is unpaid and Subscribe records nothing. */
    @Test
    public void subscribingWithoutPaymentEndsUnpaid() throws Exception {
        final String subscription = "com.apple.fashion.subscription";
        // The purchase blocks until the store answers, so it runs off the main thread as in
        // NativeLibraryFragment.showSubscription.
        FutureTask<PurchasingService.PurchaseResponse> answer = new FutureTask<>(
                () -> AppTestSupport.get(PurchasingServiceFactory.class).getPurchasingService().purchase(_activity, subscription, ""));
        // isDone is polled from this thread. get() afterwards returns at once and rethrows,
        // wrapped in ExecutionException, anything the purchase threw.
        new Thread(answer).start();
        assertTrue(AppTestSupport.waitFor(answer::isDone));
        PurchasingService.PurchaseResponse response = answer.get();
        assertEquals(PurchasingService.Response.ERROR, response.response);

        // Hands the store's ERROR response to the model. The operation still completes, but no
        // subscription is added.
        Operation<?> subscribe = _libraryModel.subscribe(subscription, response);
        assertTrue(AppTestSupport.waitFor(subscribe::isDone));

        assertEquals(OperationState.COMPLETED, subscribe.getState());
        assertTrue(_libraryModel.getSubscriptions().isEmpty());
        assertFalse(_libraryModel.isCurrentlySubscribed());
        assertFalse(AppTestSupport.entitlement.isEntitled(ticket(), subscription));
    }

    /**
     * Ticket of the current session; isEntitled looks up entitlements under this ticket.
     */
    private static String ticket() {
        return AppTestSupport.get(EntitlementService.class).getTicket();
    }
}
