/*
 * Serves the "dialogService" calls that arrive over the JavaScript bridge. call reads a method
 * name and a url from the action data. For "open" it loads the url in the app's own
 * WebViewActivity, and for "openExternal" it passes the url as a Uri to the injected
 * ExternalIntentHandler; any other method is only logged. getInitJson reports the service path to
 * the bridge. If the "method" or "url" key is missing, a JSONException is raised, logged as a
 * warning, and the call is dropped.
 */
package com.apple.fashion.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.apple.fashion.MainApplication;
import com.apple.fashion.WebViewActivity;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {

    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler) {
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    @Override
    protected void call(JsApiAction msg) {
        try {
            // Both keys are read with getString before dispatching, so a message without "url" is
            // rejected even when its method needs none or is unsupported.
            String methodName = msg.data.getString("method");
            String url = msg.data.getString("url");

            if (methodName.equals("open")) {

                openUrl(url);

            } else if (methodName.equals("openExternal")) {

                Uri uri = Uri.parse(url);
                _externalIntentHandler.handleUri(uri);
            } else {

                DpsLog.w(DpsLogCategory.JS_BRIDGE,
                        "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private void openUrl(String url) {
        // An activity is needed as the Intent's context; when none is current the url is not
        // opened and only an error is logged.
        Activity activity = MainApplication.getCurrentActivity();

        if (activity != null) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", url);
            // REORDER_TO_FRONT brings an existing WebViewActivity to the top of the task instead
            // of stacking a second one, and the new url still arrives through the intent extra.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
