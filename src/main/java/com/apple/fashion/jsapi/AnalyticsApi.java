/*
 * Bridges analytics calls from JavaScript to the injected TrackerService. Each call action names a
 * method and carries an "event" object with a "variables" object. Purchase start and purchase
 * complete become trackFolioPurchaseExtra calls, and custom events become trackCustom calls.
 * Unknown methods and malformed payloads are only logged; nothing is returned to the caller. The
 * init JSON carries just the service path.
 */
package com.apple.fashion.jsapi;

import com.apple.fashion.analytics.PurchaseType;
import com.apple.fashion.analytics.TrackEventType;
import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsApi extends JsApiService {

    /**
     * This is the only state the class holds. It is set once in the constructor and used for every
     * tracked event.
     */
    TrackerService _trackerService;

    @Inject
    AnalyticsApi(TrackerService trackerService) {
        super();
        _trackerService = trackerService;
    }

    @Override
    public String getName() {
        // The name doubles as the "path" value that getInitJson sends.
        return "analyticsService";
    }

    @Override
    protected JSONObject getInitJson() {
        try {
            // The result is {"path":"analyticsService"} with no "update" block. Null is returned
            // only if building it throws JSONException.
            JSONObject initJson = new JSONObject();
            initJson.put("path", getName());

            return initJson;
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

        return null;
    }

    @Override
    protected void call(JsApiAction jsApiAction) {
        try {
            // "method", "event" and "event.variables" are read with the throwing getters. If any
            // one is missing, the JSONException is caught below and nothing is tracked. Keys
            // inside "variables" are read with optString, so a missing key is passed on as an
            // empty string.
            String method = jsApiAction.data.getString("method");
            JSONObject eventJson = jsApiAction.data.getJSONObject("event");
            JSONObject variablesJson = eventJson.getJSONObject("variables");

            if (method.equals("trackPurchaseStart")) {
                // For purchase start, the purchase-price position gets a literal empty string, not
                // the "purchasePrice" variable. The other constant arguments ("" and the two
                // nulls) are the same for both purchase methods.
                _trackerService.trackFolioPurchaseExtra(
                        TrackEventType.FOLIO_PURCHASE_START,
                        PurchaseType.fromString(variablesJson.optString("entitlementCategory")),
                        variablesJson.optString("productId"),
                        "",
                        variablesJson.optString("folioManifestId"),
                        "",
                        null,
                        null,
                        variablesJson.optString("screenId"),
                        variablesJson.optString("stackId"),
                        variablesJson.optString("stackTitle"),
                        variablesJson.optString("customVariable1"),
                        variablesJson.optString("customVariable2"),
                        variablesJson.optString("customVariable3"),
                        variablesJson.optString("customVariable4"),
                        variablesJson.optString("customVariable5"),
                        variablesJson.optString("customVariable6"),
                        variablesJson.optString("customVariable7"),
                        variablesJson.optString("customVariable8"),
                        variablesJson.optString("customVariable9"),
                        variablesJson.optString("customVariable10")
                        );
            } else if (method.equals("trackPurchaseComplete")) {
                // The only difference from purchase start is the event type and that
                // "purchasePrice" is taken from the variables.
                _trackerService.trackFolioPurchaseExtra(
                        TrackEventType.FOLIO_PURCHASE_COMPLETE,
                        PurchaseType.fromString(variablesJson.optString("entitlementCategory")),
                        variablesJson.optString("productId"),
                        "",
                        variablesJson.optString("folioManifestId"),
                        variablesJson.optString("purchasePrice"),
                        null,
                        null,
                        variablesJson.optString("screenId"),
                        variablesJson.optString("stackId"),
                        variablesJson.optString("stackTitle"),
                        variablesJson.optString("customVariable1"),
                        variablesJson.optString("customVariable2"),
                        variablesJson.optString("customVariable3"),
                        variablesJson.optString("customVariable4"),
                        variablesJson.optString("customVariable5"),
                        variablesJson.optString("customVariable6"),
                        variablesJson.optString("customVariable7"),
                        variablesJson.optString("customVariable8"),
                        variablesJson.optString("customVariable9"),
                        variablesJson.optString("customVariable10")
                );
            } else if (method.equals("trackCustomEvent")) {
                // The event name is read from the "event" object itself, not from "variables". A
                // missing name becomes "", which maps to no type.
                TrackEventType custEventType = getCustomEventType(eventJson.optString("analyticsEvent"));
                // If the name is unrecognised, the custom event is dropped without any log entry.
                if (custEventType != null) {
                    _trackerService.trackCustom(
                            custEventType,
                            variablesJson.optString("productId"),
                            variablesJson.optString("folioManifestId"),
                            variablesJson.optString("purchasePrice"),
                            variablesJson.optString("screenId"),
                            variablesJson.optString("stackId"),
                            variablesJson.optString("stackTitle"),
                            variablesJson.optString("customVariable1"),
                            variablesJson.optString("customVariable2"),
                            variablesJson.optString("customVariable3"),
                            variablesJson.optString("customVariable4"),
                            variablesJson.optString("customVariable5"),
                            variablesJson.optString("customVariable6"),
                            variablesJson.optString("customVariable7"),
                            variablesJson.optString("customVariable8"),
                            variablesJson.optString("customVariable9"),
                            variablesJson.optString("customVariable10")
                    );
                }
            } else {
                // No error is reported back to JavaScript; the call is simply ignored apart from
                // this warning.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            // The same catch covers a missing "method", "event" or "variables" object.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }

    }

    /**
     * Maps "customEvent1" through "customEvent10" to CUSTOM_EVENT1 through CUSTOM_EVENT10 by
     * exact, case-sensitive match. For example, "customEvent3" gives CUSTOM_EVENT3, while
     * "CustomEvent3", "customEvent11" or null give null.
     */
    private TrackEventType getCustomEventType(String eventName) {
        TrackEventType custEventType = null;

        if (eventName!=null) {
            if (eventName.equals("customEvent1")) {
                custEventType = TrackEventType.CUSTOM_EVENT1;
            } else if (eventName.equals("customEvent2")) {
                custEventType = TrackEventType.CUSTOM_EVENT2;
            } else if (eventName.equals("customEvent3")) {
                custEventType = TrackEventType.CUSTOM_EVENT3;
            } else if (eventName.equals("customEvent4")) {
                custEventType = TrackEventType.CUSTOM_EVENT4;
            } else if (eventName.equals("customEvent5")) {
                custEventType = TrackEventType.CUSTOM_EVENT5;
            } else if (eventName.equals("customEvent6")) {
                custEventType = TrackEventType.CUSTOM_EVENT6;
            } else if (eventName.equals("customEvent7")) {
                custEventType = TrackEventType.CUSTOM_EVENT7;
            } else if (eventName.equals("customEvent8")) {
                custEventType = TrackEventType.CUSTOM_EVENT8;
            } else if (eventName.equals("customEvent9")) {
                custEventType = TrackEventType.CUSTOM_EVENT9;
            } else if (eventName.equals("customEvent10")) {
                custEventType = TrackEventType.CUSTOM_EVENT10;
            }
        }

        return custEventType;
    }
}
