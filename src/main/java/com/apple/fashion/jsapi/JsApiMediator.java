/*
 * Connects a WebView's JavaScript to a set of named services. JavaScript calls out() with one JSON
 * object or an array of them, and each object's event type selects the handling. BridgeInitialized
 * records the JavaScript object that receives input. The ready event stores the version and id and
 * activates every service. The actions event routes each action to the service named by its
 * destination. Outgoing batches go through sendToBridge, which posts a javascript: URL to the UI
 * thread, so BridgeInitialized and the ready event must arrive before anything is sent.
 */
package com.apple.fashion.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.utils.Version;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static com.apple.fashion.debug.log.DpsLogCategory.JS_BRIDGE;

public class JsApiMediator
{
	/**
	 * Measured in characters of the serialized message string (1,048,576), compared in
	 * sendToBridge.
	 */
	public static int MESSAGE_CHUNK_SIZE = 1024 * 1024;

	/**
	 * Keys are service names matched against an action's destination; insertion order fixes the
	 * order of activation and of the "_initialize" messages.
	 */
	protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();

	private String _bridgeLocation = null;
	private Version _apiVersion = null;
	private String _apiId = null;
	/**
	 * Boxed so that null means the answer has not been computed yet.
	 */
	private Boolean _canSendPartialInput = null;
	private WebView _webView = null;

	@Inject ThreadUtils _threadUtils;

	public JsApiMediator(WebView webView)
	{
		_webView = webView;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	// Function that is exposed to JavaScript
	@JavascriptInterface
	public void out(String messageData)
	{
		try
		{
			JSONTokener tokener = new JSONTokener(messageData);
			// Only the first JSON value is read; a top-level string or number falls through both
			// branches and is ignored.
			Object nextData = tokener.nextValue();

			if (nextData instanceof JSONArray)
			{
				JSONArray array = (JSONArray)nextData;
				int length = array.length();
				for (int i=0; i < length; i++)
				{
					// A non-object element throws here, so later elements are skipped while
					// earlier ones stay processed.
					processJson(array.getJSONObject(i));
				}
			}
			else if (nextData instanceof JSONObject)
			{
				JSONObject jsonObject = (JSONObject)nextData;
				processJson(jsonObject);
			}
		}
		catch (JSONException e)
		{
			DpsLog.e(JS_BRIDGE, "Can't parse JSON data from bridge: %s", messageData);
		}
	}

	public void sendJsonUpdate(JSONObject jsonObject, String path)
	{
		try
		{
			// Modifies the caller's object, replacing any "path" it already holds.
			jsonObject.put("path", path);

			JSONArray jsonArray = new JSONArray();
			jsonArray.put(jsonObject);

			sendToBridge(jsonArray, "_update");
		}
		catch (JSONException e)
		{
			DpsLog.e(JS_BRIDGE, e);
		}
	}

	protected String getJsApiReadyEventType()
	{
		return "";
	}

	protected String getJsApiActionsEventType()
	{
		return "";
	}

	private void initializeServices()
	{
		// Services that return null are left out, but the batch is sent even when empty.
		JSONArray updateMessages = new JSONArray();
		for (JsApiService service: _services.values())
		{
			JSONObject message = service.activate(this);
			if (message != null)
			{
				updateMessages.put(message);
			}
		}

		sendToBridge(updateMessages, "_initialize");
	}

	private void processJson(JSONObject jsonObject) throws JSONException
	{
		JSONObject event = jsonObject.getJSONObject("event");
		String type = event.getString("type");

		if (type.equals("BridgeInitialized"))
		{
			_bridgeLocation = event.getString("bridgeLocation");
		}
		else if (type.equals(getJsApiReadyEventType()))
		{
			_apiVersion = Version.fromString(event.getString("version"));
			_apiId = event.getString("id");
			DpsLog.v(JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);

			// Runs again on every ready event; services already active just return their init JSON
			// again.
			initializeServices();
		}
		else if (type.equals(getJsApiActionsEventType()))
		{
			// Receive the input actions message
			JSONArray actions = event.getJSONArray("actions");
			int actionCount = actions.length();

			for (int i = 0; i < actionCount; ++i)
			{
				JsApiAction action = new JsApiAction(actions.getJSONObject(i));
				// Actions for an unregistered destination are dropped without a log.
				if (_services.containsKey(action.getDestination()))
				{
					JsApiService service = _services.get(action.getDestination());
					service.processAction(action);
				}
			}
		}
	}

	private boolean canSendPartialInput()
	{
		if (_canSendPartialInput == null)
		{
			// Evaluated once: version 1.0 or lower gives false, 1.1 gives true, and later ready
			// events do not change it.
			_canSendPartialInput = (_apiVersion.compareTo(new Version(1,0)) <= 0) ? false : true;
		}

		return _canSendPartialInput;
	}

	private void sendToBridge(JSONArray messages, String action)
	{
		final String messageString = messages.toString();
		int length = messageString.length();

		if (canSendPartialInput() && length > MESSAGE_CHUNK_SIZE)
		{
		}

		_threadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// With bridge "b" and action "_update" this loads
				// "javascript:b.input([{...}],'_update')"; the JSON is inserted as a literal.
				_webView.loadUrl(String.format(Locale.US, "javascript:%s.input(%s,'%s')", _bridgeLocation, messageString, action));
			}
		});
	}

	/**
	 * Null until the ready event arrives.
	 */
	public String getId()
	{
		return _apiId;
	}
}
