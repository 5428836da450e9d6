// Stand-in for the analytics SDK (com.adobe.adms.measurement.ADMS_Measurement), which can't be had
// here. It keeps only the calls CustomAppMeasurement makes, records what it is given and sends
// nothing anywhere. Each track() or trackLink() call is recorded as one event that a test can read
// back through getTrackedEvents().
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement {

	private static ADMS_Measurement _sharedInstance;

	/**
	 * Variables set so far; like the SDK's, they stay set until changed and go out with every
	 * later track() call.
	 */
	private final Map<String, Object> _variables = new HashMap<String, Object>();
	private final List<Map<String, Object>> _trackedEvents = new ArrayList<Map<String, Object>>();
	private Activity _currentActivity;

	private ADMS_Measurement() {
	}

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (_sharedInstance == null) {
			_sharedInstance = new ADMS_Measurement();
		}
		return _sharedInstance;
	}

	public synchronized void startActivity(Activity activity) {
		_currentActivity = activity;
	}

	public synchronized void stopActivity() {
		_currentActivity = null;
	}

	public synchronized void setProducts(String products) {
		_variables.put("products", products);
	}

	public synchronized void setAppState(String appState) {
		_variables.put("appState", appState);
	}

	public synchronized void setEvents(String events) {
		_variables.put("events", events);
	}

	public synchronized void setEvar(int index, String value) {
		_variables.put("eVar" + index, value);
	}

	public synchronized void setProp(int index, String value) {
		_variables.put("prop" + index, value);
	}

	public synchronized void setVisitorID(String visitorId) {
		_variables.put("visitorID", visitorId);
	}

	public synchronized void configureMeasurement(String reportSuiteIds, String trackingServer) {
		_variables.put("reportSuiteIds", reportSuiteIds);
		_variables.put("trackingServer", trackingServer);
	}

	public synchronized void setCharSet(String charSetName) {
		_variables.put("charSet", charSetName);
	}

	public synchronized void setCurrencyCode(String currencyCode) {
		_variables.put("currencyCode", currencyCode);
	}

	public synchronized void setOfflineTrackingEnabled(boolean enabled) {
		_variables.put("offlineTrackingEnabled", enabled);
	}

	/**
	 * Records the variables set so far as one event.
	 */
	public synchronized void track() {
		Map<String, Object> event = new HashMap<String, Object>(_variables);
		event.put("call", "track");
		_trackedEvents.add(event);
	}

	/**
	 * Records one event from the variables set so far, overlaid by the given tables (either may be
	 * null), plus the link url, name and type. Context data goes in under its own keys.
	 */
	public synchronized void trackLink(String linkUrl, String linkName, String linkType, Hashtable<String, Object> varTable, Hashtable<String, Object> contextDataTable) {
		Map<String, Object> event = new HashMap<String, Object>(_variables);
		if (varTable != null) {
			event.putAll(varTable);
		}
		event.put("call", "trackLink");
		event.put("linkUrl", linkUrl);
		event.put("linkName", linkName);
		event.put("linkType", linkType);
		event.put("contextData", contextDataTable == null ? new HashMap<String, Object>() : new HashMap<String, Object>(contextDataTable));
		_trackedEvents.add(event);
	}

	/**
	 * Every event recorded so far, oldest first, as a copy.
	 */
	public synchronized List<Map<String, Object>> getTrackedEvents() {
		return new ArrayList<Map<String, Object>>(_trackedEvents);
	}
}
