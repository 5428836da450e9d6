/*
 * Base exception for entitlement failures, passing an error code, message, optional cause and
 * logging flag up to ViewerException. Subclasses refine getUserFacingErrorMessage and fall back to
 * this version, which gives text for one error code only.
 */
package com.apple.fashion.entitlement.exceptions;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;

public class EntitlementException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable cause, boolean logAsError)
    {
        super(errorCode, message, cause, logAsError);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message, boolean logAsError)
    {
        super(errorCode, message, logAsError);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        // Only INVALID_CREDENTIALS yields a localized string from app resources; every other code
        // returns null, so callers must cope with having no user-facing text.
        return (getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS) ?
               MainApplication.getResourceString(R.string.authentication_credentials_invalid) :
               null;
    }
}
