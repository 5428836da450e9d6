/*
 * A part download failure holding a code, a message and an optional cause.
 * SectionDownloadException reads its code when ranking section failures.
 */
package com.apple.fashion.library.operation.exceptions;

import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;

public class PartDownloadException extends ViewerException
{
	public PartDownloadException(ViewerExceptionCode code, String message)
	{
		super(code, message);
	}

	public PartDownloadException(ViewerExceptionCode code, String message,
			Throwable cause)
	{
		super(code, message, cause);
	}

	private static final long serialVersionUID = 1L;

}
