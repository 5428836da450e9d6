/*
 * Parses one bridge message, which must contain a string "action", a string "path" and an object
 * "data"; a missing key makes the constructor throw JSONException. getDestination returns the part
 * of the path before the first dot, so "folioDataService.x" gives "folioDataService".
 */
package com.apple.fashion.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {

    private static final Pattern _pathPattern = Pattern.compile("\\.");

    public final String action;
    public final JSONObject data;
    public final String path;

    public JsApiAction(JSONObject json) throws JSONException {
        action = json.getString("action");
        path = json.getString("path");
        data = json.getJSONObject("data");
    }

    public String getDestination() {
        String[] pathArray = _pathPattern.split(path);
        return pathArray[0];
    }
}
