/*
 * Reports client events to a remote logging endpoint as HTTP requests carrying query parameters.
 * Callers use one of the logClientEvent overloads, or a LoggingServiceParameterBuilder from
 * createLogBuilder. The ten-argument overload folds its article, reason and payload values into
 * one key=value string and passes it as data to the five-argument overload. That overload builds
 * its own description from externalErrorCode and errorType and queues sendClientEventInBackground.
 * sendClientEvent then runs on the background executor: it resolves the endpoint from settings,
 * adds device and account parameters, sends the request, and logs the result or any IOException.
 */
package com.apple.fashion.logging;

import android.os.Build;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.HttpUtils;
import com.apple.fashion.utils.UriUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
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

@Singleton
public class LoggingService {

    @Inject
    SettingsService _settingsService;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    BackgroundExecutor _backgroundExecutor;

    /**
     * toString returns the name that sendClientEvent sends as the code parameter.
     */
    public enum ClientEvent {
        VIEWER_ISSUELIST_ERROR("ViewerIssueListError"),
        VIEWER_CATALOG_ERROR("ViewerCatalogError"),
        VIEWER_MANIFEST_ERROR("ViewerManifestError"),
        VIEWER_ARTICLE_ERROR("ViewerArticleError"),
        VIEWER_ENTITLEMENT_REJECTION("ViewerEntitlementRejection"),
        VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"),
        VIEWER_FOLIOPURCHASE_ERROR("ViewerFolioPurchaseError"),
        VIEWER_RECEIPT_ERROR("ViewerReceiptError"),
        ISSUE_DOWNLOAD_STARTED("IssueDownloadStarted");

        private String _event;

        private ClientEvent(String event) {
            _event = event;
        }

        @Override
        public String toString() {
            return _event;
        }
    }

    /**
     * toString returns the text stored under the underlayingReason key inside the data string
     * built by the ten-argument logClientEvent.
     */
    public enum ClientEventUnderlyingReason {

        CANNOT_PARSE_RESPONSE("CannotParseResponse"),  // Server response in not parseable
        REQUEST_FAILED("RequestFailed"), // HTTP request failed
        MD5_MISMATCH("MD5Mismatch"), // The calculated MD5 hash is not matching the expected one
        ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"), // The server responded with filesize different than expected one
        CANNOT_OPEN_ARCHIVE("CannotOpenArchive"), // Cannot open a zip archive
        ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"), // errors extracting a zip archive
        FILE_SYSTEM_ERROR("AccessFilesystemFailed"), // Filesystem error
        ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"), // Failed to download article assets(.JPGs, .JSONs etc)
        CANNOT_ADD_RECEIPT("CannotAddReceipt"), // Failed to add a new Google Play receipt to internal database
        PURCHASE_FAILED("PurchaseFailed"), // Cannot purchase a magazine issue
        CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"), // Cannot open Google Play purchase dialog
        MISSING_PURCHASE_INFO("MissingPurchaseInfo"), // A purchase was received without required metadata(magazine/issue, TTID etc.)
        WRONG_USER_SIGNED_IN("WrongUserSignedIn"), // The Google Play account does not match the one in ApplicationPreferences
        USER_NOT_SIGNED_IN("UserNotSignedIn"), // No Google Play account presets
        PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"), // Published restricts the user to purchase a Google Play subscription
        CANNOT_CONTACT_STORE("CannotContactStore"), // Cannot contact the store to get the subscribed status
        CANNOT_LOAD_ARTICLE("CannotLoadArticle"), // errors during article unpacking
        CANNOT_FIND_RECEIPT("CannotFindReceipt"), // Cannot fetch a receipt from Google Play. Commonly happens when there is no BILLING permission present
        BILLING_SERVICE_FAILURE("BillingServiceFailure"), // GooglePlay BillingService starup failure. Commonly happens when there is no BILLING permission present
        INVALID_BROKER("InvalidBroker"), // Can be generated form WAM sign in sirvice for an unknown integrator.
        ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"), // Entitlements cannot be checked with folium
        PUBLICATION_CONFIGURATION("PublicationConfiguration"), // There is a problem in the publication configuration itself
        UNKNOWN("unknown"), // The error is not in the list of mapped errors
        INVALID_PURCHASE("InvalidPurchase");

        private String _reason;

        private ClientEventUnderlyingReason(String reason) {
            _reason = reason;
        }

        @Override
        public String toString() {
            return _reason;
        }
    }

    /**
     * toString returns the text stored under the errorType key in the description built by the
     * five-argument logClientEvent.
     */
    public enum ClientEventErrorType {
        XML_PARSE("xmlParse"),
        JSON_PARSE("jsonParse"),
        INCOMPLETE_DOWNLOAD("jsonParse"),
        ENTITLEMENT("entitlement"),
        FAILURE_RESPONSE("failureResponse"),
        MISSING_DATA("missingData"),
        EXTRACTION("extraction"),
        VALIDATE("validate"),
        UNAVAILABLE("unavailable"),
        UNCATELOGED("uncateloged"),
        REGISTER_DEVICE("registerDevice");

        private String _type;

        private ClientEventErrorType(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            return _type;
        }
    }

    /**
     * Optional extra fields. The ten-argument logClientEvent appends them to its data string, and
     * any field left null is dropped there.
     */
    public static class ClientEventPayload {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        /**
         * Null values go into the map unchanged; getKeyValuePairsString is what skips them.
         */
        public Map<String, String> getPropertiesMap() {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("httpStatusCode", httpStatusCode);
            properties.put("httpStatusString", httpStatusString);
            properties.put("message", message);
            properties.put("requestUrl", requestUrl);
            properties.put("entitlementTicket", entitlementTicket);
            return properties;
        }
    }

    /**
     * The constructor does nothing. The fields are filled in by injection after construction, so
     * they are still null while this constructor runs.
     */
    @Inject
    public LoggingService() {
    }

    /**
     * Only externalErrorCode and errorType end up in the description; data is forwarded as given.
     * For example, code "E1" with JSON_PARSE gives "externalErrorCode=E1 errorType=jsonParse",
     * though the pair order follows HashMap iteration and is not fixed.
     */
    public void logClientEvent(String issueId, LoggingService.ClientEvent event, String externalErrorCode, LoggingService.ClientEventErrorType errorType, String data) {
        String eventName = event == null ? null : event.toString();
        Map<String, String> properties = new HashMap<String, String>();

        properties.put("externalErrorCode", externalErrorCode);
        properties.put("errorType", errorType == null ? null : errorType.toString());
        String description = getKeyValuePairsString(properties);
        // Returns at once; the request happens later on the background executor.
        sendClientEventInBackground(issueId, eventName, description, data);
    }

    public void logClientEvent(
            String issueId,
            LoggingService.ClientEvent event,
            String externalErrorCode,
            LoggingService.ClientEventErrorType errorType,
            String integratorId,
            String articleId,
            String expectedArticleSize,
            String actualArticleSize,
            LoggingService.ClientEventUnderlyingReason reason,
            LoggingService.ClientEventPayload payload)
    {
        // With articleId "a7", reason MD5_MISMATCH and everything else null, the string becomes
        // "articleId=a7 underlayingReason=MD5Mismatch", in HashMap order.
        Map<String, String> properties = new HashMap<String, String>();

        properties.put("articleId", articleId);
        properties.put("integratorId", integratorId);
        properties.put("responseSizeActual", actualArticleSize);
        properties.put("responseSizeExpected", expectedArticleSize);
        properties.put("underlayingReason", reason == null ? null : reason.toString());
        String description = getKeyValuePairsString(properties);

        // The payload pairs follow after one space. If every property above was null, the result
        // starts with that space.
        if (payload != null)
            description = description + " " + getKeyValuePairsString(payload.getPropertiesMap());

        // The composed string goes into the data slot, while the callee builds a separate
        // description from externalErrorCode and errorType.
        logClientEvent(issueId, event, externalErrorCode, errorType, description);
    }

    public LoggingServiceParameterBuilder createLogBuilder() {
        return new LoggingServiceParameterBuilder(this);
    }

    public void sendClientEventInBackground(final String issueId,
            final String code,
            final String description,
            final String data) {
        // Any failure during the send is only logged inside sendClientEvent; the caller never
        // learns of it.
        Runnable r = new Runnable() {
            public void run() {
                sendClientEvent(issueId, code, description, data);
            }
        };
        _backgroundExecutor.execute(r);
    }


    public void sendClientEvent(String issueId, String code, String description, String data) {
        // When no endpoint is configured, the method returns without sending or logging anything.
        String serviceUrl = getServiceUrl();
        if (!Strings.isNullOrEmpty(serviceUrl)) {
            HttpURLConnection httpURLConnection = null;
            try {
                // getDefaultQueryParams builds a new list on every call, so the additions below
                // affect only this request. Null or empty values are left out rather than sent
                // blank.
                List<NameValuePair> urlParameters = getDefaultQueryParams();
                if (!Strings.isNullOrEmpty(issueId))
                    urlParameters.add(new BasicNameValuePair("issueId", issueId));
                if (!Strings.isNullOrEmpty(code))
                    urlParameters.add(new BasicNameValuePair("code", code));
                if (!Strings.isNullOrEmpty(description))
                    urlParameters.add(new BasicNameValuePair("description", description));
                if (!Strings.isNullOrEmpty(data))
                    urlParameters.add(new BasicNameValuePair("data", data));

                String loggingServiceUrl = UriUtils.combinePathParts(serviceUrl, "/logClientEvent");

                // A null connection means nothing is sent and nothing is logged.
                httpURLConnection = _httpUtils.createConnection(loggingServiceUrl, urlParameters);
                if (httpURLConnection != null) {
                    httpURLConnection.setReadTimeout(5000);// 5 sec
                    httpURLConnection.connect();
                    // getResponseCode waits for the server's reply, so the five-second read
                    // timeout limits this wait. No connect timeout is set here.
                    int responseCode = httpURLConnection.getResponseCode();
                    // log the URL without its query, which may carry entitlement tickets
                    if (HttpUtils.isHttpSuccessful(responseCode))
                        DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s",
                                loggingServiceUrl);
                    else
                        DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s",
                                responseCode, loggingServiceUrl);
                }
            }
            catch (IOException e) {
                // The exception is logged and not rethrown, so the background task ends normally.
                DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
            }
            finally {
                // Runs on success, on error-status replies and after an IOException, so each
                // connection is released.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }
    }

    protected String getClientVersion() {
        return _deviceUtils.getClientVersion();
    }

    /**
     * Every request starts with these five parameters, in this order, before any event-specific
     * ones.
     */
    protected List<NameValuePair> getDefaultQueryParams() {

        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

        urlParameters.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
        urlParameters.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
        urlParameters.add(new BasicNameValuePair("clientVersion", getClientVersion()));
        urlParameters.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
        urlParameters.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        return urlParameters;
    }

    protected String getServiceUrl() {

        // Endpoint resolution: if Endpoints/LoggingService is empty, Endpoints/FulfillmentOrigin
        // is used as it stands, with no suffix. Otherwise "loggingservice" is joined onto the base
        // unless the base already ends with it. The /logClientEvent path is added later, in
        // sendClientEvent.
        String clientLogging = _settingsService.getString("Endpoints/LoggingService");
        if (Strings.isNullOrEmpty(clientLogging)) {
            clientLogging = _settingsService.getString("Endpoints/FulfillmentOrigin");
        } else if (!clientLogging.endsWith("loggingservice")) {
            clientLogging = UriUtils.combinePathParts(clientLogging, "loggingservice");
        }
        return clientLogging;
    }

    /**
     * Builds space-separated key=value text and skips null values, but keeps empty strings:
     * {a:"1", b:null, c:""} gives "a=1 c=" in map order. An empty map, or one whose values are all
     * null, returns "", so the trailing-space strip never cuts an empty string.
     */
    protected String getKeyValuePairsString(Map<String, String> pairs) {
        String description = "";
        for (Map.Entry<String, String> entry : pairs.entrySet()) {
            if (entry.getValue() != null) {
                description = description + String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
            }
        }
        if (!Strings.isNullOrEmpty(description)) {
            // strip the last space character
            description = description.substring(0, description.length() - 1);
        }
        return description;
    }
}
