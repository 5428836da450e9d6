package com.apple.fashion.utils;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.net.HttpUrlConnectionFactory;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils {

    @Inject
    HttpUrlConnectionFactory _httpFactory;

    @Inject
    public HttpUtils() {
    }

    /**
     * Determines if a given HTTP response code is in the HTTP 200 range (OK).
     * @param responseCode The HTTP response code
     * @return true if we have a 200
     */
    public static boolean isHttpSuccessful(int responseCode) {
        // Covers 2xx only, so a 3xx status counts as neither a success nor an error.
        return responseCode >= 200 && responseCode < 300;
    }

    /**
     * Determines if a given HTTP response code is in the HTTP 400-599 range, which indicates
     * a client- or server-side error.
     * @param responseCode The HTTP response code
     * @return <code>true</code> if the given <code>responseCode</code> indicates an error,
     * <code>false</code> otherwise.
     */
    public static boolean isHttpError(int responseCode) {
        return responseCode >= 400 && responseCode < 600;
    }

    public static boolean canSupportRange(int responseCode) {
        // Only 206 Partial Content shows that the server honoured a Range request. A 200 means the
        // whole body is coming from byte 0.
        return responseCode == HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * Creates a HttpUrlConnection using the url base and query parameters
     */
    public HttpURLConnection createConnection(String urlBase, List<NameValuePair> urlParameters, long rangeStart) {
        // Passes forceRange as true, so even a rangeStart of 0 sends "Range: bytes=0-". Here the
        // url parameters become the query string, and there is no body, headers or content type.
        return createConnection(urlBase, urlParameters, null, null, null, HttpGet.METHOD_NAME, rangeStart, true);
    }

    /**
     * Creates a HttpUrlConnection using the url base and query parameters
     */
    public HttpURLConnection createConnection(String urlBase, List<NameValuePair> queryParameters) {
        return createConnection(urlBase, null, queryParameters, HttpGet.METHOD_NAME);
    }

    /**
     * Creates an HttpUrlConnection using the supplied request header strings.
     */
    public HttpURLConnection createConnection(String urlBase, List<NameValuePair> queryParameters, List<NameValuePair> formParameters, List<Header> headers, String method) {
        return createConnection(urlBase, queryParameters, formParameters, headers, method, 0);
    }

    /**
     * Encapsulates formParameters into the url query string for non-POST requests. <br>
     * This also enforces that our GET POST requests all adhere to the same mechanism of url building <br>
     */
    public HttpURLConnection createConnection(String urlBase, List<NameValuePair> queryParameters, List<NameValuePair> formParameters, String method) {
        return createConnection(urlBase, queryParameters, formParameters, method, 0);
    }

    /**
     * Encapsulates formParameters into the url query string for non-POST requests. <br>
     * This also enforces that our GET POST requests all adhere to the same mechanism of url building <br>
     */
    public HttpURLConnection createConnection(String urlBase, List<NameValuePair> queryParameters, List<NameValuePair> formParameters, String method, long rangeStart) {
        return createConnection(urlBase, queryParameters, formParameters, null, method, rangeStart);
    }

    /**
     * Encapsulates formParameters into the url query string for non-POST requests. <br>
     * This also enforces that our GET POST requests all adhere to the same mechanism of url building <br>
     * rangeStart specifies where to pick up a partially downloaded file from. A rangeStart of 0 will restart the download from scratch. <br>
     *
     * @return HttpURLConnection
     */
    public HttpURLConnection createConnection(String urlBase, List<NameValuePair> queryParameters, List<NameValuePair> formParameters, List<Header> headers, String method, long rangeStart) {
        HttpURLConnection httpURLConnection;
        // POST requests, or requests without form parameters, send the form parameters URL-encoded
        // in the body. With null or empty form parameters the body is "", so nothing is written.
        if (method.equals(HttpPost.METHOD_NAME) || formParameters == null || formParameters.isEmpty()) {
            // Post your form parameters in the body. Post your query parameters in the url
            httpURLConnection = createConnection(urlBase, queryParameters, encodeUrlParameters(formParameters), headers, method, rangeStart);
        } else {
            // Don't post anything in the body, encapsulate your form parameters into the url query string (which is really your queryParameters list)
            List<NameValuePair> all = new ArrayList<NameValuePair>();
            // For non-POST methods the form parameters go before the query parameters in one query
            // string and no body is sent. Duplicate names are kept, and the caller's lists are not
            // modified.
            all.addAll(formParameters);
            if (queryParameters != null) {
                all.addAll(queryParameters);
            }
            httpURLConnection = createConnection(urlBase, all, "", headers, method, rangeStart);
        }
        return httpURLConnection;
    }

    /**
     * Creates a HttpUrlConnection using the url, query parameters and a body string.
     * @param body Request body.
     */
    public HttpURLConnection createConnection(String urlBase, List<NameValuePair> queryParameters, String body, List<Header> headers, String method, long rangeStart) {
        // The default content type is URLEncodedUtils.CONTENT_TYPE (form URL-encoded).
        return createConnection(urlBase, queryParameters, body, headers, URLEncodedUtils.CONTENT_TYPE, method, rangeStart);
    }

    /**
     * Creates a HttpUrlConnection using the url, query parameters, a body string and a custom content type, if necessary
     * @param body Request body.
     * @param contentType Request content type.
     */
    public HttpURLConnection createConnection(String urlBase, List<NameValuePair> queryParameters, String body, List<Header> headers, String contentType, String method, long rangeStart) {
        // forceRange is false here, so a Range header is only added when rangeStart is greater
        // than 0.
        return createConnection(urlBase, queryParameters, body, headers, contentType, method, rangeStart, false);
    }

    /**
     * Creates a HttpUrlConnection using the url, query parameters, a body string and a custom content type, if necessary
     *
     * @param body            Request body.
     * @param contentType     Request content type.
     * @param rangeStart      specifies where in a partially downloaded item we want to start downloading from
     * @param forceRange      indicates if we should add "Range: bytes=0-" to the HTTP request if the specified
     *                        <code>rangeStart</code> value is less than 1.
     */
    private HttpURLConnection createConnection(String urlBase, List<NameValuePair> queryParameters, String body, List<Header> headers, String contentType, String method, long rangeStart, boolean forceRange) {
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", urlBase);
        String encodedQueryParameters = encodeUrlParameters(queryParameters);
        String urlString = urlBase + ((encodedQueryParameters == null || encodedQueryParameters.isEmpty()) ? "" : "?" + encodedQueryParameters);
        // The factory may return null; that null is returned without any setup.
        HttpURLConnection conn = _httpFactory.createConnection(urlString);
        OutputStream outputStream = null;
        if (conn != null) {
            try {
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod(method);
                if(rangeStart > 0 || forceRange) {
                    // Open-ended range: a rangeStart of 5000 sends "bytes=5000-", which asks for
                    // everything from byte 5000 to the end.
                    conn.addRequestProperty("Range", "bytes=" + rangeStart +"-");
                }
                if (headers != null) {
                    for (Header header : headers) {
                        // addRequestProperty adds to any existing value rather than replacing it,
                        // so a caller's Range header is sent alongside the one above.
                        conn.addRequestProperty(header.getName(), header.getValue());
                    }
                }
                // getOutputStream() connects, so every request property must be set before it. An
                // empty body skips the output, Content-Type and Content-Length entirely.
                if (!Strings.isNullOrEmpty(body)) {
                    // Ensure content type is populated
                    String requestContentType = Strings.isNullOrEmpty(contentType) ? URLEncodedUtils.CONTENT_TYPE : contentType;

                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", requestContentType);
                    // The length is taken from the same getBytes() encoding that is written below,
                    // so the declared and written sizes agree.
                    conn.setRequestProperty("Content-Length", "" + Integer.toString(body.getBytes().length));
                    outputStream = conn.getOutputStream();
                    outputStream.write(body.getBytes());
                    outputStream.flush();
                }
            } catch (IOException e) {
                // IOExceptions are logged and not rethrown; the partly set up connection is
                // disconnected and null is returned instead.
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException swallow) {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                }
                conn.disconnect();
                conn = null;
            }
        }
        return conn;
    }
    /**
     * Encodes name value pairs using utf-8.
     */
    public String encodeUrlParameters(List<NameValuePair> queryParameters) {
        String encodedParameters = "";
        if (queryParameters != null) {
            // A null list gives "". Otherwise the result is name=value pairs joined with '&',
            // encoded as UTF-8.
            encodedParameters = URLEncodedUtils.format(queryParameters, "utf-8");
        }
        return encodedParameters;
    }
}
