package com.apple.fashion.configuration;

import com.apple.fashion.configuration.exceptions.ConfigParserException;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.utils.HttpUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Responsible for managing REST client invocations.
 * 
 * 
 */
@Singleton
class ConfigService {

    /**
     * Becomes true after the first successful fetch and stays true for the life of this singleton.
     */
    private boolean _hasRetrievedEndpoints = false;
    private ConfigXmlParser _configParser = null;
    private HttpUtils _httpUtils = null;

    /**
     * Constructor for services.
     *
     * @param configParser Parses configuration information from REST endpoints.
     * @param httpUtils A mockable HTTP utility class.
     */
    @Inject
    public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils) {
        this._configParser = configParser;
        this._httpUtils = httpUtils;
    }

    /**
     * Represents an endpoint response from the viewer roles.
     * 
     * 
     */
    class ViewerRoleResponse {
        String lastModifiedDate = null;
        Map<String, String> endpoints = new HashMap<String, String>(0);
    }

    /**
     * Retrieves custom endpoints.
     *
     * @param baseSettingsUrl The VCS settings URL.
     * @param accountId Account ID, or <code>null</code> if none.
     * @param integratorId Integrator ID, or <code>null</code> if none.
     * @param lastModifiedDate During a re-fetch, we will provide the header: If-Modified-Since with this date - if the data has not changed we will receive a 304.
     * @return This response's endpoints.
     */
    public ViewerRoleResponse getViewerRoleEndpoints(String baseSettingsUrl, String accountId, String integratorId, String lastModifiedDate) {
        HttpURLConnection con = null;
        // Always returned, even on failure. Endpoints stay an empty map and lastModifiedDate stays
        // null unless a success response is parsed. On a 304 the caller gets this empty response
        // and has to keep its earlier data.
        ViewerRoleResponse response = new ViewerRoleResponse();

        String baseUrl;
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        // role=viewer is always sent. integratorId is added only when it is non-empty.
        paramList.add(new BasicNameValuePair("role", "viewer"));

        if (!Strings.isNullOrEmpty(integratorId)) {
            paramList.add(new BasicNameValuePair("integratorId", integratorId));
        }

        try {
            // Append version.
            baseUrl = baseSettingsUrl + "/1"; //$NON-NLS-1$

            // Append account.
            if (!Strings.isNullOrEmpty(accountId)) {
                baseUrl += "/accounts/" + accountId; //$NON-NLS-1$
            }

            // A null connection skips the request entirely, and the empty response is returned.
            con = _httpUtils.createConnection(baseUrl, paramList);

            if (con != null) {
                // Read timeout of 5000 ms. A timeout surfaces as an IOException and is logged
                // below.
                con.setReadTimeout(5000);

                // If we have any value for when we last received data from the config service, include that - the service will return a 304 if it has not been modified since then.
                if (!Strings.isNullOrEmpty(lastModifiedDate)) {
                    con.setRequestProperty("If-Modified-Since", lastModifiedDate);
                }

                con.connect();

                int responseCode = con.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    // Remember the server's Last-Modified header for the next fetch.
                    response.lastModifiedDate = con.getHeaderField("Last-Modified"); //$NON-NLS-1$
                    
                    response.endpoints = _configParser.parseViewerRoles(con.getInputStream());
                    // Set only after parsing succeeds. A parse exception, a 304 or any other
                    // status leaves it unchanged, and nothing resets it back to false.
                    this._hasRetrievedEndpoints = true;
                    
                } else if (HttpURLConnection.HTTP_NOT_MODIFIED == responseCode) {
                    // We contacted the config service, but data has not changed since the specified date.
                    DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
                }
            }
        } catch (IOException ioEx) {
            // Network and parse errors are logged and swallowed; the caller only sees an empty
            // response.
            DpsLog.e(DpsLogCategory.CONFIG, ioEx, "Error while fetching config endpoints.");
        } catch (ConfigParserException parseEx) {
            DpsLog.e(DpsLogCategory.CONFIG, parseEx, "Error while fetching config endpoints.");
        } finally {
            if (con != null) {
                // Runs on every path, including after exceptions.
                con.disconnect();
            }
        }

        return response;
    }

    /**
     * Gets whether this service has retrieved endpoints at least once during this session.
     * 
     * @return True if endpoints have been retrieved once, false otherwise.
     */
    public boolean hasRetrievedEndpoints() {
        return this._hasRetrievedEndpoints;
    }
}
