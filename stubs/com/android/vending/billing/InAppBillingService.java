// Stand-in for Google Play's in-app billing service (the IInAppBillingService that the Play Store
// app lets apps bind, billing API version 3), which can't be had here. Creating one stands for
// binding to the store. It keeps only the calls GooglePurchasingService makes and answers as a
// store where nothing has been paid for: it knows the details of the products in PRODUCTS below,
// no item is owned, and a purchase is never completed (getBuyIntent ends the flow as cancelled by
// the buyer, since there is no store screen to buy in). Only a test's own call to recordPurchase
// can make an item owned.
//
// Products (in-app items): product id, title, price, currency.
//     com.apple.fashion.issue.2015_06   Summer Feature   2.99   USD   (stubs/folios/paid-folio)
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService
{
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String ITEM_TYPE_INAPP = "inapp";

    /** The store's catalogue of in-app items: product id, title, price, currency code. */
    private static final String[][] PRODUCTS = {
        { "com.apple.fashion.issue.2015_06", "Summer Feature", "2.99", "USD" },
    };

    /** Owned in-app items by product id, in the order they were recorded. */
    private static final Map<String, OwnedItem> _ownedItems = new LinkedHashMap<String, OwnedItem>();

    private static class OwnedItem
    {
        final String purchaseToken = UUID.randomUUID().toString();
        final long purchaseTime = System.currentTimeMillis();
    }

    /**
     * For tests only: records productId as an in-app item owned by the store's account, as if it
     * had been bought in the store. Nothing in the app calls this.
     */
    public static void recordPurchase(String productId)
    {
        synchronized (_ownedItems)
        {
            if (!_ownedItems.containsKey(productId))
            {
                _ownedItems.put(productId, new OwnedItem());
            }
        }
    }

    /**
     * For tests only: forgets every recorded purchase, so that one test's purchase doesn't carry
     * into the next test run in the same JVM. Nothing in the app calls this.
     */
    public static void clearPurchases()
    {
        synchronized (_ownedItems)
        {
            _ownedItems.clear();
        }
    }

    /**
     * The product id of the recorded purchase with this purchase token, or null when the store
     * recorded none. The entitlement stand-in checks receipts with this, as a real entitlement
     * server asks the store.
     */
    public static String recordedProduct(String purchaseToken)
    {
        synchronized (_ownedItems)
        {
            for (Map.Entry<String, OwnedItem> entry : _ownedItems.entrySet())
            {
                if (entry.getValue().purchaseToken.equals(purchaseToken))
                {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The details of the asked-for items that PRODUCTS lists; unknown ids are left out. The price
     * is formatted with its currency's symbol, as the store shows it.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException
    {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ITEM_TYPE_INAPP.equals(type) && skus != null)
        {
            for (String sku : skus)
            {
                for (String[] product : PRODUCTS)
                {
                    if (product[0].equals(sku))
                    {
                        details.add(skuDetails(product));
                    }
                }
            }
        }

        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    private static String skuDetails(String[] product)
    {
        BigDecimal amount = new BigDecimal(product[2]);
        NumberFormat price = NumberFormat.getCurrencyInstance(Locale.US);
        price.setCurrency(Currency.getInstance(product[3]));
        JSONObject json = new JSONObject();
        try
        {
            json.put("productId", product[0]);
            json.put("type", ITEM_TYPE_INAPP);
            json.put("title", product[1]);
            json.put("price", price.format(amount));
            json.put("price_amount_micros", amount.movePointRight(6).longValueExact());
            json.put("price_currency_code", product[3]);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * An owned in-app item answers ITEM_ALREADY_OWNED; anything else ends as cancelled, with no
     * buy intent.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
    {
        boolean owned;
        synchronized (_ownedItems)
        {
            owned = ITEM_TYPE_INAPP.equals(type) && _ownedItems.containsKey(sku);
        }

        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", owned ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_USER_CANCELED);
        return result;
    }

    /**
     * Lists the owned items of the given type, all in one page. The stand-in cannot sign, so each
     * signature is empty.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException
    {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> purchaseData = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();

        if (ITEM_TYPE_INAPP.equals(type))
        {
            synchronized (_ownedItems)
            {
                for (Map.Entry<String, OwnedItem> entry : _ownedItems.entrySet())
                {
                    JSONObject json = new JSONObject();
                    try
                    {
                        json.put("packageName", packageName);
                        json.put("productId", entry.getKey());
                        json.put("purchaseTime", entry.getValue().purchaseTime);
                        json.put("purchaseState", 0);
                        json.put("purchaseToken", entry.getValue().purchaseToken);
                    }
                    catch (JSONException e)
                    {
                        throw new IllegalStateException(e);
                    }
                    items.add(entry.getKey());
                    purchaseData.add(json.toString());
                    signatures.add("");
                }
            }
        }

        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
