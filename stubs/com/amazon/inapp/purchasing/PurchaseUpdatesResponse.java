// Stand-in for the Amazon Appstore in-app purchasing SDK's PurchaseUpdatesResponse
// (com.amazon.inapp.purchasing), which can't be had here: the answer to a request for the user's
// owned items.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse
{
    public static enum PurchaseUpdatesRequestStatus
    {
        SUCCESSFUL,
        FAILED
    }

    private final String _requestId;
    private final String _userId;
    private final PurchaseUpdatesRequestStatus _status;
    private final Set<Receipt> _receipts;

    public PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts)
    {
        _requestId = requestId;
        _userId = userId;
        _status = status;
        _receipts = receipts;
    }

    public String getRequestId()
    {
        return _requestId;
    }

    public String getUserId()
    {
        return _userId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
    {
        return _status;
    }

    public Set<Receipt> getReceipts()
    {
        return _receipts;
    }
}
