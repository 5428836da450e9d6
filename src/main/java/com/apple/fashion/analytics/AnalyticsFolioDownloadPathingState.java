/*
 * Lists the states a folio download moves through for analytics, each with a readable label
 * returned by toString; fromString maps a label back to its constant.
 */
package com.apple.fashion.analytics;

public enum AnalyticsFolioDownloadPathingState
{
	USER_STARTED("user started"),
	PAUSED_BY_ERROR("paused by error"),
	PAUSED_BY_USER("user paused"),
	PAUSED_BY_DOWNLOAD("paused by another download"),
	FAILED("terminated"),
	CANCELLED("cancelled"),
	COMPLETED("completed"),
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error");
	
	String _downloadStatus;
	
	AnalyticsFolioDownloadPathingState(String downloadStatus)
	{
		this._downloadStatus = downloadStatus;
	}
	
	
    @Override
	public String toString()
	{
		return _downloadStatus;
	}
	
	/**
	 * Compares the text with each label, ignoring case, in declaration order, so "USER PAUSED"
	 * gives PAUSED_BY_USER while "PAUSED_BY_USER" matches nothing; null or unmatched text throws
	 * IllegalArgumentException.
	 */
	public static AnalyticsFolioDownloadPathingState fromString(String string)
	{
		if (string != null)
		{
			for (AnalyticsFolioDownloadPathingState s : AnalyticsFolioDownloadPathingState.values())
			{
				if (string.equalsIgnoreCase(s.toString()))
				{
					return s;
				}
			}
		}
		throw new IllegalArgumentException("Unknown Pathing State");
	}
}
