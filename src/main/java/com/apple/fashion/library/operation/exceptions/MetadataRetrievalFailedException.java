/*
 * A metadata retrieval failure with an empty message. Its user-facing text is the fulfillment
 * download error string, whatever its code.
 */
package com.apple.fashion.library.operation.exceptions;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public MetadataRetrievalFailedException(ViewerExceptionCode code)
	{
		super(code, "");
	}

	public MetadataRetrievalFailedException()
	{
		// Without a code, it falls back to UNKNOWN_ERROR.
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}

	@Override
	public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(R.string.download_error_fulfillment);
    }
}
