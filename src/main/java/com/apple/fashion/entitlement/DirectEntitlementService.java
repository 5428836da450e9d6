/*
 * Signs a user in with an email and password against a configured server and returns the reply as
 * a DirectEntitlementResponse. getToken reads the protocol version and the endpoint from
 * SettingsService, builds the request through DirectEntitlementParser and HttpUtils, and passes a
 * successful reply stream back to the parser. Cases where no reply is parsed are logged and
 * reported through the response's default or HTTP-code fields instead of a null result. Exceptions
 * from connecting or parsing propagate to the caller.
 */
package com.apple.fashion.entitlement;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.HttpUtils;
import com.apple.fashion.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DirectEntitlementService {
	private DeviceUtils _deviceUtils;
	private DirectEntitlementParser _xmlParser;


	private SettingsService _settingsService;
	private HttpUtils _httpUtils;

	@Inject
	public DirectEntitlementService(
	        SignalFactory signalFactory, 
	        HttpUtils httpUtils, 
            SettingsService settingsService,
            DeviceUtils deviceUtils,
            DirectEntitlementParser xmlParser
            ) 
	{
		_httpUtils = httpUtils;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_xmlParser = xmlParser;
	}
	
    public DirectEntitlementResponse getToken(String username, String password) throws Exception
    {
        HttpURLConnection connection = null;
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        // Null or empty credentials skip the request completely and return a response with
        // httpResponseCode -1.
        if(!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password))
        {
            List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
            List<Header> headerParams = null;
            String payloadText = null;
            String httpMethod = "GET";
            
            //Get the version of DE to use.
            int directEntitlementVersion = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
            // Any version value other than 1 or 2 adds no credentials at all. That leaves a GET
            // that carries only the app and device parameters added below.
            if(directEntitlementVersion == 1)
            {
                //If version 1 then use old GET method.
                urlParams.add(new BasicNameValuePair("emailAddress", username));
                urlParams.add(new BasicNameValuePair("password", password));
            }
            else
            if(directEntitlementVersion == 2)
            {
                //If version 2 then use new POST method.
                payloadText = _xmlParser.createCredentialsPayload(username, password);
                httpMethod = "POST";
            }

            //Both new and old methods require these url params.
            urlParams.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            urlParams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            urlParams.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));

            String baseUrl = null;
            try {
                baseUrl = _settingsService.getString("Endpoints/DirectEntitlement");
                // An unset endpoint is logged and the default response is returned without any
                // connection being made.
                if (!Strings.isNullOrEmpty(baseUrl)) {
                    
                    //Set XML accept header so web service responses in correct format.
                    headerParams = new ArrayList<Header>();
                    headerParams.add(new BasicHeader("Accept", "application/xml"));
                    
                    // The path is joined onto the configured base URL. payloadText stays null
                    // unless the version is 2, so only version 2 requests carry a body.
                    connection = _httpUtils.createConnection(UriUtils.combinePathParts(baseUrl, "/SignInWithCredentials"), urlParams, payloadText, 
                            headerParams, "application/xml", httpMethod, 0L);
                    
                    if (connection != null) {
                        connection.connect();
                        int responseCode = connection.getResponseCode();
                        // On success the parsed reply replaces the default response, so its
                        // httpResponseCode comes from the XML result element, not from the HTTP
                        // status. On failure only the HTTP status is recorded, and the token stays
                        // null.
                        if (HttpUtils.isHttpSuccessful(responseCode)) {
                            //Parse response for entitlement response.
                            response = _xmlParser.parseSignInResponse(connection.getInputStream());
                        } else {
                            response.httpResponseCode = responseCode;
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", responseCode);
                        }
                    } else {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", baseUrl);
                    }
                }
                else
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
                }
                
            }
            finally
            {
                // The connection is released on every path, including when connect,
                // getResponseCode or parsing throws.
                if(connection != null)
                {
                    connection.disconnect();
                }
                
            }
            
            // Keeps the method from returning null, whatever the parser hands back.
            if(response == null)
                response = new DirectEntitlementResponse();
        }
        else 
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
        }
        
        return response;
    }

}
