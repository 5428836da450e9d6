/*
 * Marks failures while registering a purchase receipt, and overrides the user-facing message for
 * two receipt-specific error codes while deferring every other code to EntitlementException.
 */
package com.apple.fashion.entitlement.exceptions;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.ViewerExceptionCode;

public class ReceiptRegistrationException extends EntitlementException
{
    private static final long serialVersionUID = 1L;

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message, boolean logAsError)
    {
        super(errorCode, message, logAsError);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        String message;

        // INVALID_PURCHASE and PUBLICATION_CONFIGURATION each map to their own resource string.
        // Any other code, including INVALID_CREDENTIALS, takes the parent's mapping, which returns
        // null for codes it does not handle.
        switch(getErrorCode())
        {
        case INVALID_PURCHASE:
            message = MainApplication.getResourceString(R.string.failure_reason_invalid_purchase);
            break;
        case PUBLICATION_CONFIGURATION:
            message = MainApplication.getResourceString(R.string.failure_reason_unknown_product);
            break;
        default:
            message = super.getUserFacingErrorMessage();
        }

        return message;
    }

}
