// Stand-in for the Amazon Appstore in-app purchasing SDK's PurchaseResponse
// (com.amazon.inapp.purchasing), which can't be had here: the answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
    public static enum PurchaseRequestStatus
    {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    private final String _requestId;
    private final String _userId;
    private final PurchaseRequestStatus _status;
    private final Receipt _receipt;

    public PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt)
    {
        _requestId = requestId;
        _userId = userId;
        _status = status;
        _receipt = receipt;
    }

    public String getRequestId()
    {
        return _requestId;
    }

    public String getUserId()
    {
        return _userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus()
    {
        return _status;
    }

    /** Set only when the status is SUCCESSFUL. */
    public Receipt getReceipt()
    {
        return _receipt;
    }
}
