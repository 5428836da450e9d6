/*
 * A metadata retrieval failure for manifests that defaults to UNKNOWN_ERROR and inherits its
 * parent's user-facing message.
 */
package com.apple.fashion.library.operation.exceptions;

import com.apple.fashion.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends
		MetadataRetrievalFailedException
{
	private static final long serialVersionUID = 1L;

	public ManifestRetrievalFailedException(ViewerExceptionCode code)
	{
		super(code);
	}

	public ManifestRetrievalFailedException()
	{
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}
}
