package com.apple.fashion.purchasing;

import android.content.Intent;

import java.util.List;

/**
 * An app store's billing, as the library uses it: product details, the user's receipts, and the
 * purchase of one product. The calls block until the store answers, so they must stay off the UI
 * thread.
 */
public interface PurchasingService
{
    /**
     * Outcome of a purchase. ERROR covers both a cancelled and a failed purchase.
     */
    public static enum Response
    {
        OK,
        ITEM_ALREADY_OWNED,
        ITEM_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ERROR
    }

    public static class PurchaseResponse
    {
        public final Response response;

        /**
         * Set with OK. Left null when the store reports the item already owned; the caller may
         * fill it from getReceipts().
         */
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt)
        {
            this.response = response;
            this.receipt = receipt;
        }

        @Override
        public String toString()
        {
            return "PurchaseResponse{response=" + this.response + ", productId=" + (this.receipt != null ? this.receipt.productId : null) + "}";
        }
    }

    /**
     * Runs the store's purchase of productId from the given activity and waits for its outcome.
     */
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload) throws InterruptedException;

    /**
     * Receipts of everything the user owns in the store, or null when the store could not be asked.
     */
    public List<Receipt> getReceipts() throws InterruptedException;

    /**
     * Store details of the products found among productIds (unknown ids are left out), or null
     * when the store could not be asked.
     */
    public List<Product> getProducts(List<String> productIds) throws InterruptedException;

    /**
     * Takes an activity result that belongs to a purchase this service started; other results are
     * ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data);
}
