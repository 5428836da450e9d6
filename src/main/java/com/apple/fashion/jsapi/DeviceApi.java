/*
 * Publishes device facts to JavaScript: device id, OS, name, whether purchasing is available, and
 * network state. getInitJson builds a one-time snapshot from the injected utilities. onActivate
 * subscribes to the network-changed signal so that later connectivity changes are pushed through
 * sendUpdate.
 */
package com.apple.fashion.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.purchasing.PurchasingServiceFactory;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.NetworkType;
import com.apple.fashion.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DeviceApi extends JsApiService {

    /**
     * This holds the handler created on activation. A new handler is created and added on each
     * activation.
     */
    private Signal.Handler<NetworkInfo>  _networkChangeHandler = null;
    DeviceUtils _deviceUtils = null;
    NetworkUtils _networkUtils = null;
    PurchasingServiceFactory _purchasingServiceFactory = null;

    @Inject
    DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory) {
        super();
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    @Override
    public String getName() {
        return "deviceService";
    }

    @Override
    protected JSONObject getInitJson() {
        try {
            JSONObject initJson = new JSONObject();
            JSONObject updateJson = new JSONObject();

            initJson.put("path", getName());

            updateJson.put("deviceId", _deviceUtils.getDeviceId());
            // The OS string is "Android " followed by the platform release string.
            updateJson.put("os", "Android " + Build.VERSION.RELEASE);
            updateJson.put("deviceName", _deviceUtils.getDeviceName());
            // Purchasing counts as enabled exactly when the factory returns a non-null purchasing
            // service.
            updateJson.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
            updateJson.put("isOnline", _networkUtils.isOnline());
            updateJson.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // The visitor id is the same device id sent under "deviceId".
            updateJson.put("omnitureVisitorId", _deviceUtils.getDeviceId());

            initJson.put("update", updateJson);

            return initJson;
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

        return null;
    }

    @Override
    public JSONObject onActivate() {
        _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
            @Override
            public void onDispatch(NetworkInfo arg) {
                JSONObject updateJson = new JSONObject();
                JSONObject responseJson = new JSONObject();
                // A null or disconnected NetworkInfo counts as offline. In that case the network
                // type is reported as UNKNOWN instead of being derived from the info.
                boolean isOnline = arg != null && arg.isConnected();

                try {
                    updateJson.put("networkType", isOnline ? NetworkType.getNetworkType(arg).toString() : NetworkType.UNKNOWN.toString());
                    updateJson.put("isOnline", isOnline);

                    responseJson.put("update", updateJson);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }

                // sendUpdate runs even if building the JSON threw; the payload then holds whatever
                // keys were added before the failure.
                sendUpdate(responseJson);
            }
        };

        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        // The network handler is registered before the base activation result is returned.
        return super.onActivate();
    }
}
