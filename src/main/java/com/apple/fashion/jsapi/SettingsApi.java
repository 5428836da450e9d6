package com.apple.fashion.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.apple.fashion.MainApplication;
import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.settings.SettingsActivity;
import com.apple.fashion.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the SettingsService of the Viewer API.
 */
public class SettingsApi extends JsApiService
{
    /**
     * Service name the web view uses to address this service. It reports whether analytics
     * tracking is enabled and opens the settings screen on request.
     */
    public static final String SETTINGS_SERVICE_NAME = "settingsService";
	private Signal.Handler<Boolean> _changeHandler = null;
	private TrackerService _trackerService;

	@Inject
	public SettingsApi(TrackerService trackerService)
	{
		super();
		_trackerService = trackerService;
	}

	@Override
	public String getName() { return SETTINGS_SERVICE_NAME; }

    /**
     * Get the initialization JSON for the JS API.
     * @return The JSON used to initialize the JS API for settings, or null if it could not be built.
     */
    @Override
    protected JSONObject getInitJson() {
        // With tracking enabled the result is
        // {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":true,"isSupported":true}}}}.
        JSONObject result = null;
        try {
            result = new JSONObject();
            JSONObject updateJson = new JSONObject();
            JSONObject analyticsJson = new JSONObject();
            JSONObject analyticsSettingsJson = new JSONObject();
            result.put("path", getName());
            analyticsJson.put("isEnabled", _trackerService.getTrackerEnabled());
            analyticsJson.put("isSupported", true);
            analyticsSettingsJson.put("update", analyticsJson);
            updateJson.put("analytics", analyticsSettingsJson);
            result.put("update", updateJson);
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // Any JSON failure gives null rather than a partly built object.
            result = null;
        }
        return result;
    }

	/**
	 * Call the API with a specified action.
	 * @param action The action to run within the API.
	 */
	@Override
	protected void call(JsApiAction action)
	{
		try {
			// getString throws JSONException when "method" is absent, which is logged below.
			// Unknown method names only produce a warning.
			String jsMethodStr = action.data.getString("method");
			if (jsMethodStr.equals("displaySettingsDialog")) {
				final Activity activity = MainApplication.getCurrentActivity();
				Intent intent = new Intent(activity, SettingsActivity.class);
				// REORDER_TO_FRONT brings an existing SettingsActivity forward instead of stacking
				// a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Request code 0. The result is not handled in this class.
				activity.startActivityForResult(intent, 0);
			}
			else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is "
						+ "not supported by native viewer");
			}
		}
		catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

    /**
     * Invokes the activation method of the base class and registers a handler that sends an
     * analytics update to the web view whenever tracking is enabled or disabled.
     * @return The JSON object that results from the base class activation.
     */
    @Override
    public JSONObject onActivate() {
        // Updates carry only isEnabled. isSupported is sent once, in the init JSON.
        _changeHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean trackerEnabled) {
                JSONObject settingsServiceUpdate = new JSONObject();
                JSONObject analyticsUpdate = new JSONObject();
                try
                {
                    settingsServiceUpdate.put("path", getName());
                    analyticsUpdate.put("isEnabled", trackerEnabled);
                    settingsServiceUpdate.put("update", analyticsUpdate);
                    // Sent under the "analytics" key, the same section name used in getInitJson.
                    sendUpdate(settingsServiceUpdate, "analytics");
                }
                catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        // The handler is added before the base activation runs, and the base result is returned
        // unchanged.
        _trackerService.getTrackerEnabledSignal().add(_changeHandler);
        return super.onActivate();
    }
}
