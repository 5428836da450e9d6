package com.apple.fashion.configuration;

import android.net.NetworkInfo;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.TargetDimension;
import com.apple.fashion.library.model.Marketplace;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Settings from the local reader, with the _endpointMap entries overwritten by endpoints from the
 * configuration service once they are retrieved. getString is only for string values; other
 * values, such as SupportedRenditions, are read from the map directly.
 */
@Singleton
public class SettingsService {

	private Map<String, Object> _settings;
	private ConfigService _configService;
	private LocalSettingsReader _localSettingsReader;

	private BackgroundExecutor _backgroundExecutor;
	private NetworkUtils _networkUtils;

	// Settings whose values are replaced by the endpoints from the ConfigService.
	// The key is the setting name, the value is the endpoint name in the ConfigService response.
	static Map<String, String> _endpointMap = new HashMap<String, String>();

	static{
		_endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
		_endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
		_endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
		_endpointMap.put("Endpoints/FulfillmentEdge", "edge");
		_endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
		_endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
		_endpointMap.put("Endpoints/LoggingService", "logging");
	}

	@Inject
	public SettingsService(ConfigService configService, LocalSettingsReader localSettingsReader, BackgroundExecutor backgroundExecutor,
			NetworkUtils networkUtils) {
		_configService = configService;
		_localSettingsReader = localSettingsReader;
		_backgroundExecutor = backgroundExecutor;
		_networkUtils = networkUtils;
		// The refresher overwrites the endpoint entries of this map in place.
		_settings = Collections.synchronizedMap(_localSettingsReader.getSettings());

		// This key is not in _endpointMap, so this getString call never starts a refresh and
		// cannot recurse.
		if(Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))) {
			DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
		} else {
			// Don't attempt to load the config settings if the device is not online
			// Wating for network connected.
			if(_networkUtils.isOnline()) {
				// No network handler is registered on this path, so if this first attempt fails,
				// getString retries on demand while online.
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			}else{
				// Add listener if network changed.
				_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
			}
		}
	}

	// Takes protocol, host and port from the configuration service url; the path is the
	// configuration service path followed by the path of the url in the settings.
	private String replaceRootPath(String url, String sourceUrl){
		// Example: a service url with path /v2 and a setting with path /folder/file give the
		// service protocol, host and port with path /v2/folder/file. The query and fragment of
		// both urls are dropped. If either url fails to parse, the setting is returned unchanged.
		URL serverUrl;
		try {
			serverUrl = new URL(url);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." +url);
			return sourceUrl;
		}

		URL settingUrl;
		try {
			settingUrl = new URL(sourceUrl);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." +sourceUrl);
			return sourceUrl;
		}

		// If composing fails, the service url itself is returned.
		URL composedUrl = serverUrl;
		try {
			composedUrl = new URL(serverUrl.getProtocol(), serverUrl.getHost(), serverUrl.getPort(), serverUrl.getPath() + settingUrl.getPath());
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
		}
		return composedUrl.toString();
	}

	// Runnable for retrieving the endpoints from the ConfigService using the viewer role.
	private Runnable _endpointSettingsRefresher = new Runnable() {
		// Synchronized on this Runnable, so a run from getString on the caller thread and a run on
		// the background executor don't both query. The later one sees hasRetrievedEndpoints and
		// returns.
		public synchronized void run()
		{
			// Is config service endpoints already resolved
			if(!_configService.hasRetrievedEndpoints()) {
				// The result is used only if hasRetrievedEndpoints reports true after this call.
				ConfigService.ViewerRoleResponse viewerRoleResult = _configService.getViewerRoleEndpoints(getString("Endpoints/ConfigurationServiceOrigin"), getString("AccountId"), getString("IntegratorId"), null);

				// retrieved with success
				if (_configService.hasRetrievedEndpoints()){
					DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
					// print out and apply each endpoint setting that needs to change.
					for (Map.Entry<String, String> entry: _endpointMap.entrySet()){
						DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + entry.getKey() + " : " + viewerRoleResult.endpoints.get(entry.getValue()));
						String replaceUrl = viewerRoleResult.endpoints.get(entry.getValue());
						// Looking for a url from the ConfigurationService. All other urls in DpsSettings must be in rootpath/folder mode
						// when access the endpoint. do merge to get the correct url.
						if(_settings.containsKey(entry.getKey())){
							// Only settings that exist locally are merged; a setting absent
							// locally takes the service value as is.
							replaceUrl = replaceRootPath(replaceUrl, _settings.get(entry.getKey()).toString());
						}
						_settings.put(entry.getKey(), replaceUrl);
					}

					// Remove handler once we get endpoints from ConfigurationSrevice.
					_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
				}
			}
		}
	};

	// handler for network change.  Once network change to Online, will call configService to get endpoints.
	private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
	{
		// The handler stays registered after a failed fetch, so each later change to online
		// retries.
		@Override
		public void onDispatch(NetworkInfo signal)
		{
			if (_networkUtils.isOnline())
				_backgroundExecutor.execute(_endpointSettingsRefresher);
		}
	};

	public String getString(String key) {
		// If ConfigurationService is configured and we have not yet retrieved the endpoints, attempt to do so.
		if(_endpointMap.containsKey(key)
				&& !Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))
				&& !_configService.hasRetrievedEndpoints()
				&& _networkUtils.isOnline()){
			// Runs synchronously on the calling thread, so this call can block on the network or
			// on a refresh already running.
			_endpointSettingsRefresher.run();
		}

		// The cast throws ClassCastException for values that are not strings.
		return (String) _settings.get(key);
	}

	public Integer getInteger(String key) {
		String str = getString(key);
		// Returns null both when the key is missing and when the value is not an integer, e.g.
		// "1.5".
		return str!=null ? Ints.tryParse(str) : null;
	}

	public Float getFloat(String key) {
		String str = getString(key);
		return str!=null ? Floats.tryParse(str) : null;
	}
	
	public Boolean getBoolean(String key) {
		String str = getString(key);
		Boolean result = null;

		if (str != null) {
			// The match ignores case; any other text, such as "yes" or "1", gives null.
			if ("true".equalsIgnoreCase(str)) {
				result = true;
			} else if ("false".equalsIgnoreCase(str)) {
				result = false;
			}
		}
		return result;
	}

	public Marketplace getMarketplace() {
		Marketplace marketplace;
		try {
			// getString returns null when Marketplace is unset; the resulting NullPointerException
			// is caught below and yields NONE.
			if (getString("Marketplace").equals("GooglePlay")) {
				marketplace = Marketplace.GOOGLE;
			} else if (getString("Marketplace").equals("Samsung")) {
				marketplace = Marketplace.SAMSUNG;
			} else if (getString("Marketplace").equals("Amazon")) {
				marketplace = Marketplace.AMAZON;
			} else {
				marketplace = Marketplace.NONE;
			}
		}catch(Throwable t){
			marketplace = Marketplace.NONE;
		}

		return marketplace;
	}

	public Collection<TargetDimension> getSupportedRenditions() {
		// Read straight from the map, bypassing the refresh and String cast of getString. The
		// stored value must be a Collection<TargetDimension>, or callers fail when they use it.
		@SuppressWarnings("unchecked")
		Collection<TargetDimension> dims = (Collection<TargetDimension>) _settings.get("SupportedRenditions");
		return dims;
	}

	public String getSupportedRenditionsAsServerString() {
		String renditions = null;
		Collection<TargetDimension> dims = getSupportedRenditions();
		// Returns null rather than an empty string when no renditions are configured. Elements are
		// joined by their toString, e.g. A and B give "A,B".
		if (dims != null && dims.size() > 0) {
			renditions = Joiner.on(",").join(dims);
		}

		return renditions;
	}

	/*
	 * True when no account id is configured.
	 */
	public boolean isAdobeContentViewer() {
		return Strings.isNullOrEmpty(getString("AccountId"));
	}
}
