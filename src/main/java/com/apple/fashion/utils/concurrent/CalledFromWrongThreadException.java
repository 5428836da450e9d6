/*
 * Unchecked exception that carries only a detail message, passed unchanged to RuntimeException.
 */
package com.apple.fashion.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException
{
	private static final long serialVersionUID = -2198043386254966905L;

	public CalledFromWrongThreadException(String detailMessage)
	{
		super(detailMessage);
	}
}
