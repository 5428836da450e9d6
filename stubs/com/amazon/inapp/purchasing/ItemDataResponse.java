// Stand-in for the Amazon Appstore in-app purchasing SDK's ItemDataResponse
// (com.amazon.inapp.purchasing), which can't be had here: the answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse
{
    public static enum ItemDataRequestStatus
    {
        SUCCESSFUL,
        SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
        FAILED
    }

    private final String _requestId;
    private final ItemDataRequestStatus _status;
    private final Map<String, Item> _itemData;

    public ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData)
    {
        _requestId = requestId;
        _status = status;
        _itemData = itemData;
    }

    public String getRequestId()
    {
        return _requestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus()
    {
        return _status;
    }

    /** Items found, by SKU. */
    public Map<String, Item> getItemData()
    {
        return _itemData;
    }
}
