/*
 * Reports application identity and versions to JavaScript at init, and answers "canOpenURL"
 * queries. Each query is answered through sendUpdate, echoing the callback id together with
 * whether the injected ExternalIntentHandler can handle the parsed URI. Other methods and
 * malformed actions are only logged.
 */
package com.apple.fashion.jsapi;

import android.net.Uri;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.google.common.base.Strings;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService {

    private DeviceUtils _deviceUtils = null;
    private ExternalIntentHandler _externalIntentHandler = null;

    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler){
        super();
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "configurationService";
    }

    @Override
    protected JSONObject getInitJson() {
        try {
            JSONObject initJson = new JSONObject();
            JSONObject updateJson = new JSONObject();

            initJson.put("path", getName());

            // The values are read on each call to getInitJson rather than cached.
            updateJson.put("applicationID", _deviceUtils.getApplicationId());
            updateJson.put("applicationVersion", _deviceUtils.getMarketingVersion());
            updateJson.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());

            initJson.put("update", updateJson);
            return initJson;

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

        return null;
    }

    @Override
    protected void call(JsApiAction jsApiAction) {
        try {
            String method = jsApiAction.data.getString("method");
            if (method.equals("canOpenURL")) {
                // If "url" or "callbackId" is missing, getString throws and the action is logged
                // below. In that case no response is sent, so the JavaScript callback is never
                // answered. Present but empty strings also produce no response, because of the
                // check that follows.
                String url = jsApiAction.data.getString("url");
                String callbackId = jsApiAction.data.getString("callbackId");
                if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
                    JSONObject responseJson = new JSONObject();
                    JSONObject updateJson = new JSONObject();

                    updateJson.put("callbackId", callbackId);
                    // The response carries only "update" with callbackId and urlCanBeOpened, with
                    // no "path" key.
                    updateJson.put("urlCanBeOpened", canUrlBeOpened(url));

                    responseJson.put("update", updateJson);
                    sendUpdate(responseJson);
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Any exception from parsing the URL or querying the handler yields false, so the method never
     * throws.
     */
    private boolean canUrlBeOpened(String url) {
        boolean canBeOpened = false;
        try {
            Uri uri = Uri.parse(url);
            canBeOpened = _externalIntentHandler.canHandleUri(uri);
        }
        catch (Exception ex) {
            canBeOpened = false;
        }

        return canBeOpened;
    }
}
