/*
 * Publishes the library's folios as "libraryService". On first activation it builds its handlers,
 * subscribes to the add and remove signals of the model's folio map, and subscribes to each
 * existing folio's signals through the parent's addFolioSignals. Added folios are sent as a
 * "folioMap" update with an "add" list of folio JSON. Removed folios are sent with a "remove" list
 * of ids, and their signals are dropped. Changes to a single folio go to "folioMap['<id>']".
 */
package com.apple.fashion.jsapi;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.model.Folio;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.apple.fashion.debug.log.DpsLogCategory.JS_BRIDGE;

@Singleton
public class LibraryApi extends FolioApiService
{
	private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
	private Signal.Handler<List<Folio>> _folioAddedHandler = null;
	private LibraryModel _libraryModel = null;

	@Inject
	LibraryApi(LibraryModel libraryModel)
	{
		this._libraryModel = libraryModel;
	}

	@Override
	public String getName()
	{
		return "libraryService";
	}

	@Override
	public JSONObject onActivate()
	{
		// Must run first, because the handlers registered below are created in init.
		init();

		SignalingMap<String, Folio> folios = _libraryModel.getFolios();
		// Without a folio map nothing is subscribed, and the init JSON carries an empty folioMap.
		if (folios != null)
		{
			folios.getAddSignal().add(_folioAddedHandler);
			folios.getRemoveSignal().add(_folioRemovedHandler);

			for (Folio folio: folios.values())
			{
				addFolioSignals(folio);
			}
		}

		return super.onActivate();
	}

	@Override
	protected JSONObject getInitJson()
	{
		JSONObject jsonUpdate = null;

		try
		{
			jsonUpdate = new JSONObject();
			// The result looks like {"path":"libraryService","update":{"folioMap":[...]}}.
			jsonUpdate.put("path", getName());
			JSONObject update = new JSONObject();
			JSONArray folioMap = new JSONArray();

			SignalingMap<String, Folio> libraryFolios = _libraryModel.getFolios();
			// Iterates a clone rather than the live map.
			Map<String, Folio> folios = libraryFolios != null ? libraryFolios.clone() : null;
			if (folios != null)
			{
				for (Folio folio: folios.values())
				{
					folioMap.put(getFolioJson(folio));
				}
			}
			update.put("folioMap", folioMap);
			jsonUpdate.put("update", update);
		}
		catch (JSONException e)
		{
			DpsLog.e(JS_BRIDGE, e);
			// Null is passed on by activate, and JsApiMediator then leaves this service out of the
			// "_initialize" batch.
			jsonUpdate = null;
		}

		return jsonUpdate;
	}

	@Override
	protected void init()
	{
		super.init();

		_folioAddedHandler = new Signal.Handler<List<Folio>>()
		{
			@Override
			public void onDispatch(List<Folio> newFolios)
			{
				onFolioAdded(newFolios);
			}

		};

		_folioRemovedHandler = new Signal.Handler<List<Folio>>()
		{
			@Override
			public void onDispatch(List<Folio> removedFolios)
			{
				onFolioRemoved(removedFolios);
			}
		};
	}

	@Override
	protected void sendFolioUpdate(JSONObject jsonChangeSet, Folio folio) throws JSONException
	{
		JSONObject update = new JSONObject();
		update.put("update", jsonChangeSet);

		// Folio id "abc" gives the full path "libraryService.folioMap['abc']".
		sendUpdate(update, "folioMap[\'"+folio.getId()+"\']");
	}

	private void sendFolioMapUpdate(JSONObject jsonUpdate) throws JSONException
	{
		sendUpdate(jsonUpdate, "folioMap");
	}

	// Handlers
	private void onFolioAdded(List<Folio> folios)
	{
		try
		{
			JSONObject jsonUpdate = new JSONObject();
			JSONArray folioArray = new JSONArray();
			for (Folio folio: folios)
			{
				// Subscribes before the folio's JSON is sent, so the folio's later changes are
				// also reported.
				addFolioSignals(folio);
				folioArray.put(getFolioJson(folio));
			}

			jsonUpdate.put("add", folioArray);
			sendFolioMapUpdate(jsonUpdate);
		}
		catch (JSONException e)
		{
			DpsLog.e(JS_BRIDGE, e);
		}
	}

	private void onFolioRemoved(List<Folio> folios)
	{
		try
		{
			JSONObject jsonUpdate = new JSONObject();
			JSONArray folioArray = new JSONArray();
			for (Folio folio: folios)
			{
				removeFolioSignals(folio);
				// Only ids are sent for removals.
				folioArray.put(folio.getId());
			}

			jsonUpdate.put("remove", folioArray);
			sendFolioMapUpdate(jsonUpdate);
		}
		catch (JSONException e)
		{
			DpsLog.e(JS_BRIDGE, e);
		}
	}
}
