/*
 * Singleton that turns a URL string into an HttpURLConnection that is not yet connected, logging
 * failures instead of throwing.
 */
package com.apple.fashion.net;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpUrlConnectionFactory {

	@Inject
	public HttpUrlConnectionFactory(){}

	/**
	 * Returns null when the string is malformed or openConnection fails, with both cases logged
	 * under the network category. openConnection does not connect, so callers can still set
	 * request options before connecting.
	 */
	public HttpURLConnection createConnection(String url) {
		HttpURLConnection urlConnection = null;
		try {
			URL urlObj = new URL(url);
			urlConnection = (HttpURLConnection) urlObj.openConnection();
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.NETWORK, e);
		}
		catch (IOException e) {
			DpsLog.e(DpsLogCategory.NETWORK, e);
		}
		return urlConnection;
	}
}
