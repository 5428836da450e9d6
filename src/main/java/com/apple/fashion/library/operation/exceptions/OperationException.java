/*
 * A ViewerException for operations that carries only a code and a message and adds no behavior.
 */
package com.apple.fashion.library.operation.exceptions;

import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;

public class OperationException extends ViewerException
{

	public OperationException(ViewerExceptionCode code, String message)
	{
		super(code, message);
	}

	private static final long serialVersionUID = 1L;

}
