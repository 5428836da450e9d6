/*
 * Publishes the folio currently shown by FolioViewModel as "readingService". First activation
 * builds the change handler and subscribes to the current folio's signals. It also subscribes to
 * the model's current-folio change signal. The init JSON is
 * {"path":"readingService","update":{"currentFolio":...}}. A change of folio moves the folio
 * signals from the old folio to the new one and resends the whole currentFolio. Changes within the
 * folio go to path "readingService.currentFolio".
 */
package com.apple.fashion.jsapi;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.model.Folio;
import com.apple.fashion.signal.ChangeSignalMessage;
import com.apple.fashion.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import static com.apple.fashion.debug.log.DpsLogCategory.JS_BRIDGE;

@Singleton
public class ReadingApi extends FolioApiService
{
	private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

	private FolioViewModel _folioViewModel;

	@Inject
	public ReadingApi(FolioViewModel folioViewModel)
	{
		this._folioViewModel = folioViewModel;
	}

	@Override
	public String getName()
	{
		return "readingService";
	}

	@Override
	protected JSONObject getInitJson()
	{
		JSONObject jsonUpdate = null;
		try
		{
			Folio currentFolio = getCurrentFolio();
			jsonUpdate = getFolioUpdateJson(currentFolio);
		}
		catch (JSONException e)
		{
			DpsLog.e(JS_BRIDGE, e);
		}
		return jsonUpdate;
	}

	@Override
	public JSONObject onActivate()
	{
		// Must run first, because _currentFolioChanged is created in init.
		init();

		Folio currentFolio = getCurrentFolio();
		addFolioSignals(currentFolio);
		_folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);

		return super.onActivate();
	}

	@Override
	protected void sendFolioUpdate(JSONObject jsonChangeSet, Folio folio) throws JSONException
	{
		JSONObject update = new JSONObject();
		update.put("update", jsonChangeSet);

		sendUpdate(update, "currentFolio");
	}

	@Override
	protected void init()
	{
		super.init();

		_currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>()
		{
			@Override
			public void onDispatch(ChangeSignalMessage<Folio> changeMessage)
			{
				onCurrentFolioChanged(changeMessage.getOldValue(), changeMessage.getNewValue());
			}
		};
	}

	private Folio getCurrentFolio()
	{
		return _folioViewModel.getCurrentFolio();
	}

	private void onCurrentFolioChanged(Folio oldValue, Folio newValue)
	{
		// When the new value is null, the old signals are removed and no update is sent.
		removeFolioSignals(oldValue);

		if (newValue != null)
		{
			addFolioSignals(newValue);

			try
			{
				JSONObject jsonChangeSet = getFolioUpdateJson(newValue);
				// With no path, sendUpdate sets "path" to "readingService", which replaces the
				// identical value already in the JSON.
				sendUpdate(jsonChangeSet);
			}
			catch (JSONException e)
			{
				DpsLog.e(JS_BRIDGE, e);
			}
		}
	}

	private JSONObject getFolioUpdateJson(Folio folio) throws JSONException
	{
		JSONObject jsonChangeSet = new JSONObject();
		jsonChangeSet.put("path", getName());

		JSONObject update = new JSONObject();
		update.put("currentFolio", getFolioJson(folio));

		jsonChangeSet.put("update", update);
		return jsonChangeSet;
	}
}
