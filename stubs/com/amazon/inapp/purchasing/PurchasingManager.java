// Stand-in for the Amazon Appstore in-app purchasing SDK's PurchasingManager
// (com.amazon.inapp.purchasing), which can't be had here. It keeps only the calls
// AmazonPurchasingManager makes and answers as a store where nothing has been paid for: it knows the
// items in CATALOGUE below (other SKUs are unavailable), no item is owned, and a purchase is never
// completed (it ends FAILED, since there is no store screen to buy in). Only a test's own call to
// recordPurchase can make an item owned. Like the SDK, each request returns a request id and its
// answer goes to the registered observer; here the answer is given on the calling thread before the
// call returns.
//
// Catalogue: SKU, item type, price, description.
//     com.apple.fashion.issue.2015_06   ENTITLED       $2.99   Summer Feature   (stubs/folios/paid-folio)
//     com.apple.fashion.subscription    SUBSCRIPTION   $4.99   Fashion Subscription
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager
{
    /** The store's signed-in user, one per run. */
    private static final String USER_ID = UUID.randomUUID().toString();

    /** The store's catalogue: SKU, item type, price, description. */
    private static final Item[] CATALOGUE = {
        new Item("com.apple.fashion.issue.2015_06", Item.ItemType.ENTITLED, "$2.99", "Summer Feature"),
        new Item("com.apple.fashion.subscription", Item.ItemType.SUBSCRIPTION, "$4.99", "Fashion Subscription"),
    };

    /** Owned items by SKU, in the order they were recorded. */
    private static final Map<String, Receipt> _ownedItems = new LinkedHashMap<String, Receipt>();

    private static PurchasingObserver _observer;
    private static int _lastRequestId = 0;

    private PurchasingManager()
    {
    }

    /**
     * For tests only: records sku as an item of the given type owned by the store's user, as if it
     * had been bought in the store. A subscription runs from now with no end date. Nothing in the
     * app calls this.
     */
    public static void recordPurchase(String sku, Item.ItemType itemType)
    {
        synchronized (_ownedItems)
        {
            SubscriptionPeriod period = itemType == Item.ItemType.SUBSCRIPTION ? new SubscriptionPeriod(new Date(), null) : null;
            _ownedItems.put(sku, new Receipt(sku, itemType, UUID.randomUUID().toString(), period));
        }
    }

    public static synchronized void registerObserver(PurchasingObserver observer)
    {
        _observer = observer;
    }

    /**
     * For the entitlement stand-in: the receipt of the item recorded for this user with this
     * purchase token, or null when the store recorded none. It checks receipts with this, as a real
     * entitlement server asks the store.
     */
    public static Receipt recordedPurchase(String userId, String purchaseToken)
    {
        if (!USER_ID.equals(userId))
        {
            return null;
        }
        synchronized (_ownedItems)
        {
            for (Receipt receipt : _ownedItems.values())
            {
                if (receipt.getPurchaseToken().equals(purchaseToken))
                {
                    return receipt;
                }
            }
        }
        return null;
    }

    /** The item data of the SKUs that CATALOGUE lists; the others are unavailable. */
    public static String initiateItemDataRequest(Set<String> skus)
    {
        String requestId = nextRequestId();
        Map<String, Item> items = new HashMap<String, Item>();
        for (Item item : CATALOGUE)
        {
            if (skus.contains(item.getSku()))
            {
                items.put(item.getSku(), item);
            }
        }
        ItemDataResponse.ItemDataRequestStatus status = items.size() == skus.size() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
        PurchasingObserver observer = getObserver();
        if (observer != null)
        {
            observer.onItemDataResponse(new ItemDataResponse(requestId, status, items));
        }
        return requestId;
    }

    /** An owned SKU answers ALREADY_ENTITLED; anything else FAILED, with no receipt. */
    public static String initiatePurchaseRequest(String sku)
    {
        String requestId = nextRequestId();
        boolean owned;
        synchronized (_ownedItems)
        {
            owned = _ownedItems.containsKey(sku);
        }
        PurchaseResponse.PurchaseRequestStatus status = owned ? PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED
                : PurchaseResponse.PurchaseRequestStatus.FAILED;
        PurchasingObserver observer = getObserver();
        if (observer != null)
        {
            observer.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID, status, null));
        }
        return requestId;
    }

    /** Answers with the receipts of all owned items. */
    public static String initiatePurchaseUpdatesRequest()
    {
        String requestId = nextRequestId();
        Set<Receipt> receipts;
        synchronized (_ownedItems)
        {
            receipts = new LinkedHashSet<Receipt>(_ownedItems.values());
        }
        PurchasingObserver observer = getObserver();
        if (observer != null)
        {
            observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
                    PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Collections.unmodifiableSet(receipts)));
        }
        return requestId;
    }

    private static synchronized PurchasingObserver getObserver()
    {
        return _observer;
    }

    private static synchronized String nextRequestId()
    {
        return Integer.toString(++_lastRequestId);
    }
}
