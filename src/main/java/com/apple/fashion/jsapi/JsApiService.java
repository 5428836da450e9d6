/*
 * Base for a named service on the bridge. Mediators activate it and receive its init JSON.
 * Incoming actions are routed to add or call. Updates are broadcast to every mediator that has
 * activated it.
 */
package com.apple.fashion.jsapi;

import com.apple.fashion.debug.log.DpsLog;
import com.google.common.base.Strings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import static com.apple.fashion.debug.log.DpsLogCategory.JS_BRIDGE;

public abstract class JsApiService
{
	protected boolean _active = false;
	/**
	 * A set, so a mediator that activates twice is kept once; copy-on-write lets sendUpdate
	 * iterate while another mediator is added.
	 */
	protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();

	public JSONObject onActivate()
	{
		return getInitJson();
	}

	public JSONObject activate(JsApiMediator mediator)
	{
		JSONObject initJson = null;

		_mediators.add(mediator);

		// Only the first activation runs onActivate, where subclasses subscribe to signals.
		if (!_active)
		{
			_active = true;
			initJson = onActivate();
		}
		else
		{
			initJson = getInitJson();
		}

		return initJson;
	}

	public void processAction(JsApiAction action)
	{
		if (action.action.equals("add"))
		{
			add(action);
		}
		else if (action.action.equals("call"))
		{
			call(action);
		}
		else
		{
			DpsLog.w(JS_BRIDGE, "Unknown JS action: %s", action.action);
		}
	}

	// Override this to respond to events from JS
	protected void add(JsApiAction action)
	{
	}

	// Override this for specific actions to implement specific methods
	protected void call(JsApiAction action)
	{
	}

	protected void sendUpdate(JSONObject jsonUpdate)
	{
		sendUpdate(jsonUpdate, null);
	}

	protected void sendUpdate(JSONObject jsonUpdate, String path)
	{
		// Updates before the first activation are dropped.
		if (_active)
		{
			String fullPath = getName();
			// With name "libraryService" and path "folioMap" the full path becomes
			// "libraryService.folioMap"; a null or empty path leaves the name alone.
			if (!Strings.isNullOrEmpty(path))
			{
				fullPath += "."+path;
			}

			for (JsApiMediator mediator: _mediators)
			{
				mediator.sendJsonUpdate(jsonUpdate, fullPath);
			}
		}
	}

	protected abstract JSONObject getInitJson();
	public abstract String getName();
}
