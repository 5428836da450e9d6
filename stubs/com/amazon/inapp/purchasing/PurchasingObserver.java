// Stand-in for the Amazon Appstore in-app purchasing SDK's PurchasingObserver
// (com.amazon.inapp.purchasing), which can't be had here: the app's receiver of the answers to its
// requests. Only the callbacks the app uses are kept.
package com.amazon.inapp.purchasing;

public interface PurchasingObserver
{
    void onItemDataResponse(ItemDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
