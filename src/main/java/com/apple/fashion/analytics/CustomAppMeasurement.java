/*
 * Thin wrapper around the measurement library's ADMS_Measurement tracker. The constructor takes
 * the tracker from ADMS_Measurement.sharedInstance. Every other method passes its arguments
 * unchanged to the tracker method of matching name, returning nothing and adding no checks. The
 * setters only hand values on, and track and trackLink are the calls that ask the tracker to send.
 */
package com.apple.fashion.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

public class CustomAppMeasurement {
	
	/**
	 * Final and assigned once, so every call on this wrapper reaches the same tracker.
	 */
	private final ADMS_Measurement _tracker;
	
	public CustomAppMeasurement(Context context) {
		_tracker = ADMS_Measurement.sharedInstance(context);
	}
	
	public void startActivity(Activity activity) {
		_tracker.startActivity(activity);
	}
	
	public void stopActivity() {
		_tracker.stopActivity();
	}
	
	public void setProducts(String products) {
		_tracker.setProducts(products);
	}
	
	public void setAppState(String appState) {
		_tracker.setAppState(appState);
	}
	
	public void setEvents(String events) {
		_tracker.setEvents(events);
	}
	
	public void setEvar(int index, String value) {
		_tracker.setEvar(index, value);
	}
	
	public void setProp(int index, String value) {
		_tracker.setProp(index, value);
	}
	
	public void setVisitorId(String visitorId) {
		_tracker.setVisitorID(visitorId);
	}
	
	public void configureMeasurement(String reportSuiteIds, String trackingServer) {
		_tracker.configureMeasurement(reportSuiteIds, trackingServer);
	}
	
	public void setCharSet(String charSetName) {
		_tracker.setCharSet(charSetName);
	}
	
	public void setCurrencyCode(String currencyCode) {
		_tracker.setCurrencyCode(currencyCode);
	}
	
	public void setOfflineTrackingEnabled(boolean enabled) {
		_tracker.setOfflineTrackingEnabled(enabled);
	}
	
	public void track() {
		_tracker.track();
	}

	/**
	 * Both tables go to the tracker as given, with no copy or null check here.
	 */
	public void trackLink(String linkUrl, String linkName, String linkType, Hashtable<String, Object> var_table, Hashtable<String, Object> context_data_table) {
		_tracker.trackLink(linkUrl, linkName, linkType, var_table, context_data_table);
	}
	
}
