/*
 * Three download priority levels, each tied to the lowercase string that toString returns and
 * fromString matches.
 */
package com.apple.fashion.model.vo;

public enum DownloadPriority {

	LOW("low"),
	MEDIUM("medium"),
	HIGH("high");

	private final String _priority;

	DownloadPriority(String priority) {
		_priority = priority;
	}

	/**
	 * Matching ignores case, so "HIGH" gives HIGH. Null or unmatched text gives null rather than
	 * throwing, unlike valueOf.
	 */
	public static DownloadPriority fromString(String priority) {
		if (priority != null) {
			for (DownloadPriority dpPriority : DownloadPriority.values()) {
				if (priority.equalsIgnoreCase(dpPriority.toString())) {
					return dpPriority;
				}
			}
		}
		return null;
	}


	@Override
	public String toString() {
		return _priority;
	}

}
