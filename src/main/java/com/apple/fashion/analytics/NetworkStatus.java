/*
 * Network states; toString yields the lower-case label, such as online for ONLINE.
 */
package com.apple.fashion.analytics;

public enum NetworkStatus {
	ONLINE("online"),
	OFFLINE("offline");

	String _status;

	private NetworkStatus(String status) {
		_status = status;
	}

	public String toString() {
		return _status;
	}
}
