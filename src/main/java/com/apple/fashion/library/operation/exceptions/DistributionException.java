/*
 * An error tied to a URL and a response code, both appended to its message. The text shown to the
 * user depends only on the error code.
 */
package com.apple.fashion.library.operation.exceptions;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	private final URL _url;
    private final int _responseCode;

	public DistributionException(ViewerExceptionCode code, String message,
            Throwable cause, URL url, int responseCode)
	{
		// The text is appended with no separator, so message "Failed" with code 404 gives
		// "FailedURL: …, ResponseCode: 404". A null URL prints as "Unknown".
		super(code, message + "URL: "
				+ (url != null ? url.toString() : "Unknown")
				+ ", ResponseCode: " + responseCode, cause);

		_url = url;
		_responseCode = responseCode;
	}
	
	public int getResponseCode()
	{
		return _responseCode;
	}

	@Override
	public String getUserFacingErrorMessage() {
        String message = "";

        // INVALID_TICKET gets its own string, and every other code shares the generic distribution
        // error string.
        switch(getErrorCode()){
        	case INVALID_TICKET:
        		message = MainApplication.getResourceString(R.string.distribution_error_invalid_ticket);
        		break;
            default:
            	message = MainApplication.getResourceString(R.string.distribution_error);
        }
        return message;
    }
}
