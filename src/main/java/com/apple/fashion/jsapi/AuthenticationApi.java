/*
 * Exposes the user's sign-in state to JavaScript and lets JavaScript ask for the sign-in screen.
 * Activation subscribes to the provider's authentication-changed signal, and also to its
 * token-changed signal when the provider is an EntitlementService. Each signal pushes an update
 * through sendUpdate. getUpdateJson builds every payload, both the init payload and the
 * signal-driven ones. Token and user name are filled only from an EntitlementService and are
 * otherwise empty strings.
 */
package com.apple.fashion.jsapi;

import android.app.Activity;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.MainApplication;
import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService {
    /**
     * The provider is assigned once in the constructor. Its runtime type decides whether token and
     * user-name data are available.
     */
    private AuthenticationProvider _authenticationProvider = null;
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;
    private Signal.Handler<String> _tokenChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        super();
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName() {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate() {
        // An authentication change sends isUserAuthenticated, userName and token, without a path.
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean arg) {
                try {
                    sendUpdate(getUpdateJson(null, arg));
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };

        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        // Only an EntitlementService exposes a token signal and a token getter. Any other provider
        // produces authentication-change updates only.
        if (_authenticationProvider instanceof EntitlementService) {
            _tokenChangedHandler = new Signal.Handler<String>() {
                @Override
                public void onDispatch(String arg) {
                    try {
                        // Passing a null flag makes getUpdateJson leave out isUserAuthenticated
                        // and userName, so a token update carries only "token".
                        sendUpdate(getTokenUpdateJson(null));
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
            };

            ((EntitlementService)_authenticationProvider).getTokenChangedSignal().add(_tokenChangedHandler);
        }

        // The handlers are registered before the base activation result is returned.
        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        try {
            // Unlike the signal-driven updates, the init payload carries the service name as its
            // path and the current authentication state.
            return getUpdateJson(
                    getName(),
                    _authenticationProvider.isAuthenticated()
            );
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

        return null;
    }

    @Override
    protected void call(JsApiAction jsApiAction) {
        try {
            String method = jsApiAction.data.getString("method");
            if (method.equals("displaySignIn")){
                // The sign-in screen is requested only for a signed-out user whose current
                // activity is a LibraryActivity. In every other case the call does nothing.
                if (!_authenticationProvider.isAuthenticated()) {
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity instanceof LibraryActivity) {
                        // runOnUiThread makes showAuthentication run on the UI thread whatever
                        // thread delivered the call. The activity variable is final so that the
                        // anonymous Runnable can capture it.
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((LibraryActivity)currentActivity).showAuthentication();
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private JSONObject getTokenUpdateJson(String path) throws JSONException {
        return getUpdateJson(path, null);
    }

    /**
     * In org.json, putting a null value removes the key, so a null path leaves out "path". For
     * example, an EntitlementService with token "t", user "u" and the flag true gives
     * {"update":{"isUserAuthenticated":true,"userName":"u","token":"t"}}. A non-entitlement
     * provider gives "token":"" and, when the flag is set, "userName":"".
     */
    private JSONObject getUpdateJson(String path, Boolean userAuthenticated) throws JSONException {
        String token = null;
        String userName = null;
        if (_authenticationProvider instanceof EntitlementService) {
            EntitlementService eSvc = (EntitlementService)_authenticationProvider;
            token = eSvc.getToken();
            userName = eSvc.getUserName();
        }

        JSONObject initJson = new JSONObject();
        JSONObject update = new JSONObject();

        initJson.put("path", path);

        if (userAuthenticated != null) {
            update.put("isUserAuthenticated", userAuthenticated);
            update.put("userName", (userName == null) ? "" : userName);
        }

        // "token" is always present, even when the flag is null. A null token becomes "".
        update.put("token", (token == null) ? "" : token);

        initJson.put("update", update);
        return initJson;
    }
}
