/*
 * Holds a store purchase receipt from one of three marketplaces, each with its own constructor:
 * Google purchase JSON plus a signature, an Amazon receipt object plus a user id, or a Samsung
 * Bundle. Each constructor records its marketplace and sets the other stores' fields to null or
 * false, so which fields mean anything depends on marketplace. toString turns the receipt back
 * into that store's form: signed data and signature for Google, token and user id for Amazon,
 * Base64-encoded JSON for Samsung. It returns an empty string when encoding fails.
 */
package com.apple.fashion.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt
{
    /**
     * These are Google-only and null elsewhere; googleOriginalJson is kept unchanged because
     * toString returns it as signedData next to the signature.
     */
    public final String googleOriginalJson;
    public final String googleSignature;
    public final String googleOrderId;
    public final String googlePackageName;
    public final Date googlePurchaseTime;
    public final State googlePurchaseState;
    public final String googlePayload;

    /**
     * These are shared across stores: purchaseToken holds Google's purchaseToken, Amazon's
     * purchase token or Samsung's purchaseId, and userId is set only for Amazon and Samsung.
     */
    public final String productId;
    public final String purchaseToken;
    public final String userId;
    public final Product.Type type;

    /**
     * Google purchase state codes; fromInt maps the integer from the purchase JSON to one of these
     * values.
     */
    public static enum State
    {
        PURCHASED(0),
        CANCELLED(1),
        REFUNDED(2);

        private final int _state;

        private State(int state)
        {
            this._state = state;
        }

        public int toInt()
        {
            return this._state;
        }

        /**
         * Linear search over the three values; for example fromInt(1) returns CANCELLED, while any
         * code other than 0, 1 or 2 throws IllegalArgumentException.
         */
        public static State fromInt(int state)
        {
            for(State s : values())
            {
                if(s.toInt() == state)
                {
                    return s;
                }
            }
            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

    /**
     * Only the Amazon constructor fills the subscription dates, and only for subscription items.
     */
    public final Date subscriptionStartDate;
    public final Date subscriptionEndDate;
    public final Marketplace marketplace;

    // Samsung.
    public final String             samsungDeviceId;
    public final String             samsungPublisherId;
    public final String             samsungProductId;
    public final boolean            samsungIsTest;
    // End Samsung.

    public Receipt(String purchaseData, String signature) throws JSONException
    {
        // purchaseData must be valid JSON, or the JSONObject constructor throws JSONException out
        // of this constructor.
        this.marketplace = Marketplace.GOOGLE;

        this.googleOriginalJson = purchaseData;
        this.googleSignature = signature;

        // Parsing PurchaseData
        JSONObject purchaseJson = new JSONObject(this.googleOriginalJson);

        // optString returns an empty string for a missing key instead of throwing, so absent
        // fields become empty strings, not null.
        this.productId = purchaseJson.optString("productId");
        this.purchaseToken = purchaseJson.optString("purchaseToken");

        this.googleOrderId = purchaseJson.optString("orderId");
        this.googlePackageName = purchaseJson.optString("packageName");
        // purchaseTime is read as milliseconds since the epoch; if it is missing, optLong returns
        // 0 and the date is the epoch itself.
        this.googlePurchaseTime = new Date(purchaseJson.optLong("purchaseTime"));
        // A missing purchaseState reads as 0 and maps to PURCHASED; an unknown code makes this
        // constructor throw IllegalArgumentException.
        this.googlePurchaseState = State.fromInt(purchaseJson.optInt("purchaseState"));
        this.googlePayload = purchaseJson.optString("developerPayload");
        this.userId = null;
        // Google receipts are always typed SINGLE here, whatever the JSON describes.
        this.type = Product.Type.SINGLE;
        this.subscriptionStartDate = null;
        this.subscriptionEndDate = null;
        this.samsungDeviceId = null;
        this.samsungPublisherId = null;
        this.samsungProductId = null;
        this.samsungIsTest = false;
    }

    public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException
    {
        // A null Amazon receipt is rejected, while a null userId is stored as given.
        if(receipt == null)
        {
            throw new IllegalArgumentException("receipt should not be null");
        }

        this.marketplace = Marketplace.AMAZON;

        this.userId = userId;

        this.purchaseToken = receipt.getPurchaseToken();
        this.productId = receipt.getSku();

        // Subscription items take their start and end dates from the receipt's subscription
        // period.
        if(receipt.getItemType() == Item.ItemType.SUBSCRIPTION)
        {
            this.type = Product.Type.SUBSCRIPTION;
            this.subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
            this.subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
        }
        else
        {
            this.type = Product.Type.SINGLE;
            this.subscriptionStartDate = null;
            this.subscriptionEndDate = null;
        }
        this.googleOrderId = null;
        this.googleSignature = null;
        this.googlePackageName = null;
        this.googlePurchaseTime = null;
        this.googlePurchaseState = null;
        this.googlePayload = null;
        this.googleOriginalJson = null;
        this.samsungDeviceId = null;
        this.samsungPublisherId = null;
        this.samsungProductId = null;
        this.samsungIsTest = false;
    }

    public Receipt(Bundle bundle)
    {
        // For the Samsung Bundle, missing string keys give null and a missing isTest gives false.
        if(bundle == null)
        {
            throw new IllegalArgumentException("receipt should not be null");
        }

        this.marketplace = Marketplace.SAMSUNG;

        this.productId = bundle.getString("adobeProductId");
        this.purchaseToken = bundle.getString("purchaseId");
        this.userId = bundle.getString("userId");

        this.samsungDeviceId = bundle.getString("deviceId");
        this.samsungIsTest = bundle.getBoolean("isTest");
        this.samsungPublisherId = bundle.getString("publisherId");
        this.samsungProductId = bundle.getString("samsungProductId");

        // orderType 4 marks a subscription; any other value, including a missing key, which reads
        // as 0, gives SINGLE.
        if(bundle.getInt("orderType") == 4)
        {
            this.type = Product.Type.SUBSCRIPTION;
        }
        else
        {
            this.type = Product.Type.SINGLE;
        }

        this.subscriptionStartDate = null;
        this.subscriptionEndDate = null;
        this.googleOrderId = null;
        this.googleSignature = null;
        this.googlePackageName = null;
        this.googlePurchaseTime = null;
        this.googlePurchaseState = null;
        this.googlePayload = null;
        this.googleOriginalJson = null;
    }

    /**
     * For a marketplace that matches none of the three branches, or after any encoding failure,
     * execution falls through to the empty string at the end.
     */
    public String toString()
    {
        JSONObject receiptJson = new JSONObject();
        try
        {
            if(this.marketplace == Marketplace.GOOGLE)
            {
                receiptJson.put("signedData", this.googleOriginalJson);
                receiptJson.put("signature", this.googleSignature);

                return receiptJson.toString();
            }
            else if(this.marketplace == Marketplace.AMAZON)
            {
                receiptJson.put("purchaseToken", this.purchaseToken);
                receiptJson.put("userId", this.userId);

                return receiptJson.toString();
            }
            else if(this.marketplace == Marketplace.SAMSUNG)
            {
                receiptJson.put("adobeProductId", this.productId);
                receiptJson.put("purchaseId", this.purchaseToken);
                receiptJson.put("userId", this.userId);
                // This reverses the constructor's mapping: SUBSCRIPTION is written as 4 and
                // everything else as 1, so an original orderType other than 1 or 4 is not
                // reproduced.
                receiptJson.put("orderType", this.type == Product.Type.SUBSCRIPTION ? 4 : 1);
                receiptJson.put("deviceId", this.samsungDeviceId);
                receiptJson.put("publisherId", this.samsungPublisherId);
                receiptJson.put("samsungProductId", this.samsungProductId);
                receiptJson.put("isTest", this.samsungIsTest);

                // Samsung receipts are sent as Base64-encoded JSON.
                return Base64.encodeToString(receiptJson.toString().getBytes("UTF-8"), Base64.DEFAULT);
            }
        }
        catch(JSONException jsonE)
        {
            // Failures are only logged, and the method then returns the empty string below.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", jsonE);
        }
        catch(UnsupportedEncodingException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);

        }
        return "";
    }
}
