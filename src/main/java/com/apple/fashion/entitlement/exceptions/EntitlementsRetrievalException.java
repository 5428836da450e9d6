/*
 * Marks failures while fetching entitlements. It adds no behaviour: each constructor hands its
 * arguments to EntitlementException, so the user-facing message is the parent's (text for
 * INVALID_CREDENTIALS, otherwise null).
 */
package com.apple.fashion.entitlement.exceptions;

import com.apple.fashion.ViewerExceptionCode;

public class EntitlementsRetrievalException extends EntitlementException
{
    private static final long serialVersionUID = 1L;

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, boolean logAsError)
    {
        super(errorCode, message, logAsError);
    }

}
