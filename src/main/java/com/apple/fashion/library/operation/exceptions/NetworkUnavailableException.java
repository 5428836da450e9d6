/*
 * A failure that always carries NETWORK_UNAVAILABLE and an empty message. It shows the
 * network-unavailable download string to the user.
 */
package com.apple.fashion.library.operation.exceptions;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException()
	{
		super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
	}

	@Override
	public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(R.string.download_error_network_unavailable);
    }
}
