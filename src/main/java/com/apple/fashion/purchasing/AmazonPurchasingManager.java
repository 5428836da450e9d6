package com.apple.fashion.purchasing;

import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Turns the Amazon store's requests, whose answers come back to an observer, into calls that wait
 * for their answer. It registers itself as the store's observer on the first request.
 */
public class AmazonPurchasingManager implements PurchasingObserver
{
    // Answers that arrived, by request id, until their caller takes them.
    private final Map<String, Object> _responses = new HashMap<String, Object>();
    private boolean _observerRegistered = false;

    public ItemDataResponse getItemData(Set<String> skus) throws InterruptedException
    {
        registerObserver();
        return (ItemDataResponse) awaitResponse(PurchasingManager.initiateItemDataRequest(skus));
    }

    public PurchaseResponse purchase(String sku) throws InterruptedException
    {
        registerObserver();
        return (PurchaseResponse) awaitResponse(PurchasingManager.initiatePurchaseRequest(sku));
    }

    public PurchaseUpdatesResponse getPurchaseUpdates() throws InterruptedException
    {
        registerObserver();
        return (PurchaseUpdatesResponse) awaitResponse(PurchasingManager.initiatePurchaseUpdatesRequest());
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response)
    {
        deliver(response.getRequestId(), response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response)
    {
        deliver(response.getRequestId(), response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
        deliver(response.getRequestId(), response);
    }

    private synchronized void registerObserver()
    {
        if (!_observerRegistered)
        {
            PurchasingManager.registerObserver(this);
            _observerRegistered = true;
        }
    }

    private synchronized void deliver(String requestId, Object response)
    {
        _responses.put(requestId, response);
        notifyAll();
    }

    private synchronized Object awaitResponse(String requestId) throws InterruptedException
    {
        // The answer may already be here if the store gave it before the request call returned.
        while (!_responses.containsKey(requestId))
        {
            wait();
        }
        return _responses.remove(requestId);
    }
}
