/*
 * Engagement types whose toString gives the lower-case label instead of the constant name.
 */
package com.apple.fashion.analytics;

public enum EngagementType {
	USER_INITIATED("user initiated"),
	AUTO_STARTED("auto-start");

	private String _name;

	private EngagementType(String name) {
		_name = name;
	}

	public String toString() {
		return _name;
	}
}
