/*
 * Abstract base for the viewer's checked exceptions, each carrying an error code and a flag that
 * marks the failure as temporary.
 */
package com.apple.fashion;

public abstract class ViewerException extends Exception {
  private static final long serialVersionUID = 1L;

  private final ViewerExceptionCode _errorCode;
  
  /**
   * When true, indicates that an exception is of a temporary nature.
   */
  public boolean temporary = false;
	
	/**
	 * Constructors without a temporary argument leave temporary false.
	 */
	public ViewerException(final ViewerExceptionCode errorCode, final String detailedMessage) {
		// The code is appended to the message, so "Download failed" with a code whose string form
		// is C reads "Download failed (Code C)".
		super(detailedMessage + " (Code " + errorCode + ")");
		_errorCode = errorCode;
	}

	public ViewerException(final ViewerExceptionCode errorCode, final String detailedMessage, final Throwable cause) {
		super(detailedMessage + " (Code " + errorCode + ")", cause);
		_errorCode = errorCode;
	}
	
	public ViewerException(final ViewerExceptionCode errorCode, final String detailedMessage, final Throwable cause, final boolean temporary) {
		super(detailedMessage + " (Code " + errorCode + ")", cause);
		_errorCode = errorCode;
		this.temporary = temporary;
	}
	
	public ViewerException(final ViewerExceptionCode errorCode, final String detailedMessage, final boolean temporary) {
    super(detailedMessage + " (Code " + errorCode + ")");
    _errorCode = errorCode;
    this.temporary = temporary;
  }
	
	public ViewerExceptionCode getErrorCode() {
		return _errorCode;
	}
	
	public String getUserFacingErrorMessage() {
		// This returns null here, so callers must expect null unless a subclass overrides it.
		return null;
	}
}
