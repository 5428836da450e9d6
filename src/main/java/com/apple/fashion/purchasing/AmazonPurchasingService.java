/*
 * Adapts the Amazon store to the library's purchasing interface, on top of
 * AmazonPurchasingManager, whose calls wait for the store's answer. Each method makes one request
 * and maps the store's status onto a PurchaseResponse or a list of receipts or products, with null
 * standing for a failed request.
 */
package com.apple.fashion.purchasing;

import android.content.Intent;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Purchasing through the Amazon Appstore, for single items and subscriptions.
 */
public class AmazonPurchasingService implements PurchasingService
{
    private final AmazonPurchasingManager _purchasingManager;

    public AmazonPurchasingService(AmazonPurchasingManager purchasingManager)
    {
        _purchasingManager = purchasingManager;
    }

    /**
     * The Amazon store shows its own purchase screen, so the activity is not needed.
     */
    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload) throws InterruptedException
    {
        // Blocks this thread until the store's observer delivers the answer for this request.
        com.amazon.inapp.purchasing.PurchaseResponse response = _purchasingManager.purchase(productId);

        switch (response.getPurchaseRequestStatus())
        {
            case SUCCESSFUL:
                return new PurchaseResponse(Response.OK, new Receipt(response.getReceipt(), response.getUserId()));
            case ALREADY_ENTITLED:
                return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
            case INVALID_SKU:
                return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);
            // Any other status, such as a cancelled or failed purchase, becomes ERROR with no
            // receipt.
            default:
                DpsLog.i(DpsLogCategory.PURCHASING, "Purchase of %s cancelled or failed", productId);
                return new PurchaseResponse(Response.ERROR, null);
        }
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException
    {
        PurchaseUpdatesResponse response = _purchasingManager.getPurchaseUpdates();
        // Only SUCCESSFUL yields a list, so callers can tell an unanswered request (null) from a
        // user who owns nothing (an empty list).
        if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, "Getting the purchases answered %s", response.getPurchaseUpdatesRequestStatus());
            return null;
        }

        List<Receipt> receipts = new ArrayList<Receipt>();
        for (com.amazon.inapp.purchasing.Receipt receipt : response.getReceipts())
        {
            // Every receipt is paired with the single user id of the whole response.
            receipts.add(new Receipt(receipt, response.getUserId()));
        }
        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException
    {
        // The set drops duplicate ids before the request.
        ItemDataResponse response = _purchasingManager.getItemData(new HashSet<String>(productIds));
        // Only FAILED returns null; any other status goes on to read whatever item data came back,
        // so unknown ids are just absent from the list.
        if (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, "Getting the product details failed");
            return null;
        }

        // Amazon gives no price amount or currency code.
        List<Product> products = new ArrayList<Product>();
        for (Item item : response.getItemData().values())
        {
            // The formatted price string is kept, while the micros amount and currency code stay
            // null.
            products.add(new Product(item.getSku(), item.getPrice(), null, null, item.getDescription()));
        }
        return products;
    }

    /**
     * Amazon purchases do not answer through activity results.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
