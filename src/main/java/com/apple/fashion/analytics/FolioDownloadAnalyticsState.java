/*
 * Download states whose toString returns the label, so DOWNLOAD_PAUSED prints as DownloadPaused.
 */
package com.apple.fashion.analytics;

public enum FolioDownloadAnalyticsState {
	DOWNLOAD_RUNNING("DownloadRunning"),
	DOWNLOAD_PAUSED("DownloadPaused");

	String _downloadState;

	private FolioDownloadAnalyticsState(final String downloadState) {
		_downloadState = downloadState;
	}

	public String toString() {
		return _downloadState;
	}
}
