/*
 * Names the kinds of folio download failure, each paired with the readable label that toString
 * returns instead of the constant name.
 */
package com.apple.fashion.analytics;

public enum AnalyticsFolioDownloadErrorType
{
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error");

	String _errorType;
	
	AnalyticsFolioDownloadErrorType(String errorType)
	{
		this._errorType = errorType;
	}
	
	
    @Override
	public String toString()
	{
		return _errorType;
	}
}
