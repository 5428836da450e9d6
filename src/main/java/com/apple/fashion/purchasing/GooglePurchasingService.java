/*
 * Runs Google Play in-app billing through the InAppBillingService binding, for one-time items
 * only. Product and receipt queries call the service directly, batching or paging through it, and
 * return null when any call fails. A purchase asks for a buy intent, starts it from the activity
 * on its UI thread, then blocks the calling thread until handleActivityResult, fed by
 * PurchasingActivity's onActivityResult, hands the outcome over through completePurchase. Failures
 * go to the debug log, and most purchase and receipt failures also become client events through
 * the logging service.
 */
package com.apple.fashion.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.InAppBillingService;
import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.logging.LoggingService;
import com.apple.fashion.logging.LoggingService.ClientEvent;
import com.apple.fashion.logging.LoggingService.ClientEventErrorType;
import com.apple.fashion.logging.LoggingService.ClientEventUnderlyingReason;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchasing through Google Play's in-app billing (API version 3), for single in-app items.
 */
public class GooglePurchasingService implements PurchasingService
{
    /**
     * Billing API version passed with every call to the service.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Marks the purchase screen's activity result, so handleActivityResult can tell it apart from
     * other results of the same activity.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    // getSkuDetails takes at most this many product ids per call.
    private static final int MAX_SKUS_PER_QUERY = 20;

    // Billing response codes
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Only these three failure codes get their own Response; toResponse maps every other code to
     * ERROR.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private final LoggingService _loggingService;
    private final InAppBillingService _billingService;
    private final String _packageName;

    // One purchase at a time; its outcome arrives through handleActivityResult.
    private final Object _purchaseLock = new Object();
    /**
     * Guarded by this object's monitor: written by completePurchase and read by the waiting
     * purchase call, with null meaning no outcome yet.
     */
    private PurchaseResponse _purchaseResult = null;

    /**
     * The billing service and package name are fixed here, so every call goes to the same service
     * for this app's package.
     */
    public GooglePurchasingService(LoggingService loggingService)
    {
        _loggingService = loggingService;
        _billingService = new InAppBillingService();
        _packageName = MainApplication.getAppContext().getPackageName();
    }

    @Override
    public PurchaseResponse purchase(final PurchasingActivity activity, final String productId, String payload) throws InterruptedException
    {
        // Held for the whole purchase, including the wait, so a second purchase call blocks here
        // until the first has its outcome and the shared result field serves one purchase at a
        // time.
        synchronized (_purchaseLock)
        {
            Bundle buyIntentBundle;
            try
            {
                buyIntentBundle = _billingService.getBuyIntent(API_VERSION, _packageName, productId, ITEM_TYPE_INAPP, payload);
            }
            catch (RemoteException e)
            {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to get a buy intent for %s", productId);
                logClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.CANNOT_CONTACT_STORE, null);
                return new PurchaseResponse(Response.ERROR, null);
            }

            // A refused buy intent, for example an already owned item (code 7), returns at once
            // with the mapped Response and no receipt, and is not sent as a client event.
            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
            if (responseCode != BILLING_RESPONSE_RESULT_OK)
            {
                DpsLog.w(DpsLogCategory.PURCHASING, "Buy intent for %s answered %d", productId, responseCode);
                return new PurchaseResponse(toResponse(responseCode), null);
            }

            final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            synchronized (this)
            {
                // Clears any outcome left from an earlier activity result, so the wait below ends
                // only on this purchase's outcome.
                _purchaseResult = null;
            }

            // The purchase screen starts on the UI thread while this thread waits; calling
            // purchase on the UI thread would block the very thread whose onActivityResult must
            // deliver the outcome.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to open the purchase dialog for %s", productId);
                        logClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.CANNOT_OPEN_PURCHASE_DIALOG, null);
                        // Without this the waiting thread would never wake, because no activity
                        // result follows a screen that did not open.
                        completePurchase(new PurchaseResponse(Response.ERROR, null));
                    }
                }
            });

            synchronized (this)
            {
                while (_purchaseResult == null)
                {
                    // wait releases this object's monitor so completePurchase can set the result,
                    // but _purchaseLock stays held.
                    wait();
                }
                PurchaseResponse result = _purchaseResult;
                // Cleared after reading so a later purchase cannot see this outcome.
                _purchaseResult = null;
                return result;
            }
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes belong to other screens of the activity and leave any waiting
        // purchase untouched.
        if (requestCode != PURCHASE_REQUEST_CODE)
        {
            return;
        }

        PurchaseResponse response;
        // A cancelled screen or a result without data counts as ERROR and goes only to the debug
        // log, not to a client event.
        if (resultCode != Activity.RESULT_OK || data == null)
        {
            DpsLog.i(DpsLogCategory.PURCHASING, "Purchase cancelled (result code %d)", resultCode);
            response = new PurchaseResponse(Response.ERROR, null);
        }
        else
        {
            // A missing response code is read as OK, so the outcome then rests on whether purchase
            // data is present.
            int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (responseCode != BILLING_RESPONSE_RESULT_OK)
            {
                DpsLog.w(DpsLogCategory.PURCHASING, "Purchase answered %d", responseCode);
                logClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.PURCHASE_FAILED, responseCode);
                response = new PurchaseResponse(toResponse(responseCode), null);
            }
            else if (purchaseData == null)
            {
                DpsLog.e(DpsLogCategory.PURCHASING, "Purchase answered OK without purchase data");
                logClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.MISSING_PURCHASE_INFO, null);
                response = new PurchaseResponse(Response.ERROR, null);
            }
            else
            {
                try
                {
                    // Built from the raw purchase data and its signature, which may be null; data
                    // that can't be parsed becomes ERROR below.
                    response = new PurchaseResponse(Response.OK, new Receipt(purchaseData, signature));
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to read the purchase data");
                    logClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.MISSING_PURCHASE_INFO, null);
                    response = new PurchaseResponse(Response.ERROR, null);
                }
            }
        }
        // Every branch past the request code check ends here, waking the purchase call.
        completePurchase(response);
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException
    {
        List<Receipt> receipts = new ArrayList<Receipt>();
        // Null asks for the first page; each page names the token of the next one, and a missing
        // token ends the loop.
        String continuationToken = null;
        do
        {
            Bundle ownedItems;
            try
            {
                ownedItems = _billingService.getPurchases(API_VERSION, _packageName, ITEM_TYPE_INAPP, continuationToken);
            }
            catch (RemoteException e)
            {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to get the purchases from the store");
                logClientEvent(ClientEvent.VIEWER_RECEIPT_ERROR, ClientEventUnderlyingReason.CANNOT_CONTACT_STORE, null);
                // A failure on any page returns null, dropping receipts from earlier pages.
                return null;
            }

            int responseCode = ownedItems.getInt("RESPONSE_CODE");
            if (responseCode != BILLING_RESPONSE_RESULT_OK)
            {
                DpsLog.e(DpsLogCategory.PURCHASING, "Getting the purchases answered %d", responseCode);
                logClientEvent(ClientEvent.VIEWER_RECEIPT_ERROR, ClientEventUnderlyingReason.CANNOT_FIND_RECEIPT, responseCode);
                return null;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Purchase data and signatures are paired by index, so the two lists are taken to have
            // the same length.
            for (int i = 0; i < purchaseDataList.size(); i++)
            {
                try
                {
                    receipts.add(new Receipt(purchaseDataList.get(i), signatureList.get(i)));
                }
                catch (JSONException e)
                {
                    // One unreadable purchase is skipped and the others are kept.
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping a purchase whose data can't be read");
                }
            }
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        }
        while (continuationToken != null);

        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException
    {
        List<Product> products = new ArrayList<Product>();
        // Batches of at most 20 ids: with 45 ids the batches are 0 to 19, 20 to 39 and 40 to 44;
        // any failed batch returns null, dropping products gathered so far.
        for (int start = 0; start < productIds.size(); start += MAX_SKUS_PER_QUERY)
        {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds.subList(start, Math.min(start + MAX_SKUS_PER_QUERY, productIds.size()))));

            Bundle skuDetails;
            try
            {
                skuDetails = _billingService.getSkuDetails(API_VERSION, _packageName, ITEM_TYPE_INAPP, querySkus);
            }
            catch (RemoteException e)
            {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to get the product details from the store");
                return null;
            }

            int responseCode = skuDetails.getInt("RESPONSE_CODE");
            if (responseCode != BILLING_RESPONSE_RESULT_OK)
            {
                DpsLog.e(DpsLogCategory.PURCHASING, "Getting the product details answered %d", responseCode);
                return null;
            }

            // Ids the store does not know get no entry in the details list, so they are absent
            // from the result.
            for (String details : skuDetails.getStringArrayList("DETAILS_LIST"))
            {
                try
                {
                    JSONObject json = new JSONObject(details);
                    // productId is required, so details without it are skipped; the other fields
                    // are optional and become null when absent.
                    products.add(new Product(json.getString("productId"), json.optString("price", null), json.optString("price_amount_micros", null),
                            json.optString("price_currency_code", null), json.optString("description", null)));
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping product details that can't be read");
                }
            }
        }
        return products;
    }

    /**
     * Synchronized on this, the monitor the purchase call waits on, so the result set here and
     * notifyAll reach the waiting thread.
     */
    private synchronized void completePurchase(PurchaseResponse response)
    {
        _purchaseResult = response;
        notifyAll();
    }

    // Maps a failure code of the billing API.
    private static Response toResponse(int responseCode)
    {
        // For example 7 becomes ITEM_ALREADY_OWNED, while 1 falls through to ERROR.
        switch (responseCode)
        {
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return Response.BILLING_UNAVAILABLE;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return Response.ITEM_UNAVAILABLE;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return Response.ITEM_ALREADY_OWNED;
            default:
                // User cancelled, developer error and any other failure.
                return Response.ERROR;
        }
    }

    private void logClientEvent(ClientEvent event, ClientEventUnderlyingReason reason, Integer responseCode)
    {
        // An absent response code is sent as an empty external error code; the error type is
        // always FAILURE_RESPONSE.
        _loggingService.createLogBuilder()
            .setClientEvent(event)
            .setClientEventErrorType(ClientEventErrorType.FAILURE_RESPONSE)
            .setClientEventUnderlyingReason(reason)
            .setExternalErrorCode(responseCode != null ? responseCode.toString() : "")
            .send();
    }
}
