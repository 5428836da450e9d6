package com.apple.fashion.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

/**
 * Mediator for the reading web view. Each injected API service is added to _services under the
 * name that service reports, and readiness and actions use the event names below.
 */
public class ReadingApiMediator extends JsApiMediator
{
	@Inject TransactionApi _transactionApi;
	@Inject DialogApi _dialogApi;
	@Inject DeviceApi _deviceApi;
	@Inject ConfigurationApi _configurationApi;
	@Inject AnalyticsApi _analyticsApi;
	@Inject ReadingApi _readingApi;
	@Inject FolioDataApi _folioDataApi;

	public ReadingApiMediator(final WebView webView)
	{
		super(webView);

		// Build Dependencies
		_services.put(_readingApi.getName(), _readingApi);
		_services.put(_transactionApi.getName(), _transactionApi);
		_services.put(_dialogApi.getName(), _dialogApi);
		_services.put(_deviceApi.getName(), _deviceApi);
		_services.put(_configurationApi.getName(), _configurationApi);
		_services.put(_analyticsApi.getName(), _analyticsApi);
		_services.put(_folioDataApi.getName(), _folioDataApi);
	}

	/**
	 * Get the event name used to signal to the webView client that the JS API has been initialized.
	 * @return The string of the initialization event name.
	 */
	@Override
	protected String getJsApiReadyEventType() { return "ReadingAPIReady"; }
	/**
	 * Get the event name used to signal to send and receive actions between the native code and
	 * the webView.
	 * @return The string of the action event name.
	 */
	@Override
	protected String getJsApiActionsEventType() { return "ReadingAPIActions"; }
}
