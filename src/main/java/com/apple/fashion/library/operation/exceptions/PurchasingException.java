package com.apple.fashion.library.operation.exceptions;

import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;

public class PurchasingException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public PurchasingException(String message)
	{
		// The alert message id defaults to 0.
		this(message, 0);
	}

	/**
	 * @param message The message to show in the logs.
	 * @param alertMessageId The message RID to show in the alert dialog.
	 */
	public PurchasingException(String message, int alertMessageId)
	{
		// The error code is always PURCHASING_EXCEPTION, and a null message becomes "Unknown
		// purchasing exception".
		super(ViewerExceptionCode.PURCHASING_EXCEPTION, message != null ? message : "Unknown purchasing exception");
		_alertMessageId = alertMessageId;
	}

	public int getAlertMessageId()
	{
		return _alertMessageId;
	}

	private final int _alertMessageId;
}
