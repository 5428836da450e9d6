/*
 * Keeps this device's entitlement session with a remote entitlement server: a device ticket, a
 * login flag, an auth token and a user name, each cached in a field and mirrored under keys in the
 * "EntitlementPrefs" shared preferences. getTicket is the central call: it loads or registers the
 * ticket, then replays a queued re-registration, logout or authentication before it returns the
 * ticket. Login, logout, receipt registration and entitlement queries each send a POST through
 * HttpUtils that carries that ticket. Parsed ticket responses go through updateFromTicketResponse,
 * which updates the login state and the stored ticket. Changes to login state and token are
 * broadcast on two signals, and the queued flags persist so they can be replayed by a later
 * getTicket.
 */
package com.apple.fashion.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.entitlement.exceptions.EntitlementException;
import com.apple.fashion.entitlement.exceptions.EntitlementsRetrievalException;
import com.apple.fashion.library.model.Marketplace;
import com.apple.fashion.logging.LoggingService;
import com.apple.fashion.logging.LoggingService.ClientEvent;
import com.apple.fashion.logging.LoggingService.ClientEventErrorType;
import com.apple.fashion.logging.LoggingService.ClientEventPayload;
import com.apple.fashion.logging.LoggingService.ClientEventUnderlyingReason;
import com.apple.fashion.purchasing.Receipt;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.HttpUtils;
import com.apple.fashion.utils.SharedPreferencesFactory;
import com.apple.fashion.utils.UriUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * A single instance owns the cached ticket, flags and signals, so every caller sees the same
 * session state.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
    /**
     * These fields are injected after the constructor returns, so the constructor and the
     * background task it starts must not use them.
     */
    @Inject
    HttpUtils          _httpUtils;
    @Inject
    SettingsService    _settingsService;
    @Inject
    EntitlementXmlParser _xmlParser;
    @Inject
    DeviceUtils        _deviceUtils;
    @Inject
    DirectEntitlementService _directEntitlementService;
    @Inject
    LoggingService _loggingService;

    /**
     * The ticket is cached in memory; null means it has not yet been loaded from preferences or
     * none exists.
     */
    private String _ticket                              = null;
    /**
     * These Boolean flags use null to mean "not yet read from preferences"; their getters load
     * them lazily, defaulting to false.
     */
    private Boolean _logoutQueued                       = null;
    private Boolean _authenticateQueued                 = null;
    private Boolean _reregisterQueued                   = null;
    private Boolean _isAuthenticated                    = null;
    /**
     * Both signals are created in the constructor, so listeners can subscribe as soon as the
     * object exists.
     */
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;

    /**
     * The token and user name are loaded lazily by their getters, and only while the user is
     * authenticated.
     */
    private String _token = null;
    private String _userName = null;

    SignalFactory _signalFactory;
    BackgroundExecutor _backgroundExecutor;
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public EntitlementService(SignalFactory signalFactory, BackgroundExecutor backgroundExecutor,
        SharedPreferencesFactory sharedPreferencesFactory)
    {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;

        _authenticationChangedSignal = _signalFactory.createSignal();
        _tokenChangedSignal = _signalFactory.createSignal();
        // Reads the stored login flag off the caller's thread; if isAuthenticated is called before
        // this task runs, it seeds the value itself.
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run()
            {
                seedAuthenticationValue();
            };
        });
    }

    /**
     * Synchronized so that one thread at a time loads, registers or replays queued work; calls
     * back into this method from logout and authenticate on the same thread re-enter the lock.
     */
    public synchronized String getTicket()
    {
        // Try to retrieve the ticket from local storage.
        if (_ticket == null)
        {
            // Preferences are checked before the network, so registration happens only when no
            // ticket has been stored.
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
            _ticket = preferences.getString("entitlementTicket", null);
        }

        if (_ticket == null)
        {
            try
            {
                // registerDevice returns null on any failure; setTicket(null) then throws
                // IllegalArgumentException because _ticket is null, and catching it here makes
                // getTicket return null instead of failing.
                setTicket(registerDevice(null));
            }
            catch (IllegalArgumentException e)
            {
                _ticket = null;
            }
        }
        else if (isReregisterQueued())
        {
            try
            {
                // Re-registration sends the current ticket. On success registerDevice clears the
                // reregister flag; on failure the flag stays set, so the next call tries again.
                setTicket(registerDevice(_ticket));
            }
            catch (IllegalArgumentException e)
            {
                // Re-registration failed; keep the current ticket and retry later.
            }
        }

        // Replays a pending logout. logout clears the flag before it calls getTicket, so the
        // nested call does not loop back here. Without a ticket there is nothing to send, so the
        // flag is simply dropped.
        if (isLogoutQueued())
        {
            if (_ticket != null)
            {
                logout();
            }
            else
            {
                setLogoutQueued(false);
            }
        }

        // A queued authentication waits until any pending re-registration has finished. It runs
        // only if the user is still marked authenticated, because getToken returns null otherwise.
        // Errors are only printed, and the flag stays set for a later retry.
        if (isAuthenticateQueued() && !isReregisterQueued())
        {
            if (isAuthenticated())
            {
                try
                {
                    authenticate(getToken());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                setAuthenticateQueued(false);
            }
        }

        return _ticket;
    }

    /**
     * Writes and dispatches only when the value differs from the cached one. When both values are
     * null the branch still runs, so listeners receive null again. Putting a null string into the
     * editor removes the key.
     */
    private void setToken(String token)
    {
        if( _token == null || ! _token.equals(token) )
        {
            _token = token;
            final SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
            final Editor editor = preferences.edit();

            editor.putString("entitlementToken", token);
            editor.apply();

            _tokenChangedSignal.dispatch(_token);
        }
    }

    /**
     * Follows the same change check as setToken, but dispatches no signal.
     */
    private void setUserName(String userName)
    {
        if( _userName == null || ! _userName.equals(userName) )
        {
            _userName = userName;
            final SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
            final Editor editor = preferences.edit();

            editor.putString("entitlementLoginName", userName);
            editor.apply();
        }
    }

    /**
     * Returns null whenever the user is not authenticated, even if a token is still stored.
     */
    public String getToken()
    {
        String returnValue = null;
        if( isAuthenticated() )
        {
            if (_token == null)
            {
                SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
                _token = preferences.getString("entitlementToken", null);
            }

            returnValue = _token;
        }

        return returnValue;
    }

    public String getUserName()
    {
        String returnValue = null;
        if( isAuthenticated() )
        {
            if (_userName == null)
            {
                SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
                _userName = preferences.getString("entitlementLoginName", null);
            }

            returnValue = _userName;
        }

        return returnValue;
    }

    /**
     * Registers a purchase receipt for one content id. A parse error is logged and reported as an
     * entitlement rejection instead of being rethrown. IOException and EntitlementException reach
     * the caller, and a null connection makes the call do nothing.
     */
    public void registerReceipt(String contentId, Receipt receipt) throws EntitlementException, IOException
    {
        HttpURLConnection connection = null;
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        List<NameValuePair> urlParams = new ArrayList<NameValuePair>();

        // getTicket may register the device and replay queued work before this request is built.
        queryParams.add(new BasicNameValuePair("ticket", getTicket()));
        urlParams.add(new BasicNameValuePair("receipt", receipt.toString()));

        try
        {
            // For contentId "c1" the URL becomes the origin with "/accounts/", then the AccountId
            // setting, then "/issues/c1/receipt".
            String contentRegistrationUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");

            connection = _httpUtils.createConnection(contentRegistrationUrl
                                                    + _settingsService.getString("AccountId")
                                                    + "/issues/"
                                                    + contentId
                                                    + "/receipt",
                                                    queryParams, urlParams, "POST");

            if (connection != null)
            {
                connection.connect();
                // A successful response carries a ticket response, which can change the login
                // state and replace the stored ticket.
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                {
                    TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(response);
                }
                else
                {
                    // A non-success status hands the error stream to the parser's
                    // receipt-registration error handler.
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);

            ClientEventPayload payload = new ClientEventPayload();
            payload.message = e.getMessage();
            // Calls getTicket again to attach the current ticket to the reported event.
            payload.entitlementTicket = getTicket();

            _loggingService.createLogBuilder()
                .setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                .setClientEventErrorType(ClientEventErrorType.XML_PARSE)
                .setClientEventUnderlyingReason(ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                .setPayload(payload)
                .send();
        }
        finally
        {
            // Disconnecting in finally releases the connection on the success, error and exception
            // paths.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Account-level form of registerReceipt, with no content id in the path. Parse errors here are
     * only logged locally; no client event is sent.
     */
    public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException
    {
        HttpURLConnection connection = null;
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        List<NameValuePair> urlParams = new ArrayList<NameValuePair>();

        queryParams.add(new BasicNameValuePair("ticket", getTicket()));
        urlParams.add(new BasicNameValuePair("receipt", receipt.toString()));

        try
        {
            String contentRegistrationUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");

            connection = _httpUtils.createConnection(contentRegistrationUrl
                                                    + _settingsService.getString("AccountId")
                                                    + "/receipt",
                                                    queryParams, urlParams, "POST");

            if (connection != null)
            {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                {
                    TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(response);
                }
                else
                {
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Gets a list of entitlements that represents all issues the the user has entitlements for.
     * @return A List of Entitlement objects containing all of the issues that this user has entitlements for.
     */
    public List<Entitlement> getEntitlements() throws EntitlementException
    {
        // An empty list adds no productId parameters, so the request is not limited to particular
        // content ids.
        return _getEntitlements(new ArrayList<String>());
    }

    /**
     * Gets the entitlements for the given content ids.
     * @param contentIds The content ids of the issues to get entitlements for.
     * @return A List of Entitlement objects, empty if no content ids were given.
     */
    public List<Entitlement> getEntitlements(List<String> contentIds) throws EntitlementException
    {
        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        // Unlike the no-argument overload, an empty list returns an empty result without any
        // network request.
        if (contentIds.isEmpty() == false)
        {
            entitlements = _getEntitlements(contentIds);
        }

        return entitlements;
    }


    @Override
    public boolean isAuthenticated()
    {
        // Seeds lazily if the constructor's background task has not run yet; both paths read the
        // same stored value.
        if (_isAuthenticated == null)
        {
            seedAuthenticationValue();
        }

        return _isAuthenticated;
    }


    @Override
    public Signal<Boolean> getAuthenticationChangedSignal()
    {
        return _authenticationChangedSignal;
    }

    public Signal<String> getTokenChangedSignal()
    {
        return _tokenChangedSignal;
    }

    /**
     * Logs out the user. If the server request fails, the logout is queued and retried later.
     */
    @Override
    public void logout()
    {
        // Runs when the user is logged in or when a logout is still pending from an earlier
        // failure.
        if (isAuthenticated() || isLogoutQueued())
        {
            // Local state is cleared before the request, so the user appears logged out even if
            // the server call fails. Clearing the logout flag first keeps the getTicket call below
            // from re-entering logout.
            setAuthenticationValue(false);
            setToken(null);
            setUserName(null);
            setLogoutQueued(false);

            HttpURLConnection connection = null;
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

            queryParams.add(new BasicNameValuePair("ticket", getTicket()));

            try
            {
                String logoutUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/user/logout");
                connection = _httpUtils.createConnection(logoutUrl, queryParams, null, "POST");

                if (connection != null)
                {
                    connection.connect();
                    if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                    {
                        // The server's ticket response may update the ticket and confirm the
                        // logged-out state.
                        updateFromTicketResponse(_xmlParser.parseTicketResponse(connection.getInputStream()));
                    }
                    else
                    {
                        _xmlParser.throwTicketParseError(connection.getErrorStream());
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure re-queues the logout for getTicket to replay. Only IOException,
                // parser and entitlement exceptions are logged; other exceptions are re-queued
                // without a log entry.
                setLogoutQueued(true);
                if (e instanceof IOException)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");
                }
                else if (e instanceof EntitlementParserException)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
                }
                else if (e instanceof EntitlementException)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
                }
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
        }
    }

    @Override
    public boolean authenticate(String username, String password, String token) throws Exception
    {
        // Either a token or both a username and a password are required
        if ((Strings.isNullOrEmpty(token)) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)))
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
        }

        // Without a token, request one using the username and password
        if (Strings.isNullOrEmpty(token))
        {
            // With no token, the direct service exchanges the credentials for one; success needs a
            // 2xx status and a non-empty token.
            DirectEntitlementResponse directResponse = _directEntitlementService.getToken(username, password);

            if (HttpUtils.isHttpSuccessful(directResponse.httpResponseCode) == false || Strings.isNullOrEmpty(directResponse.token))
            {
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
            }
            else
            {
                setUserName(username);
                setToken(directResponse.token);
                token = directResponse.token;
            }
        }

        // The token is then exchanged with the entitlement server, and the returned value reflects
        // the login state that updateFromTicketResponse applied.
        setToken(token);
        authenticate(token);

        return isAuthenticated();
    }

    public void queueReregisterDevice()
    {
        // Only sets a persisted flag; the actual re-registration happens on the next getTicket
        // call.
        setReregisterQueued(true);
    }

    public void queueAuthenticate()
    {
        // The queued authentication is replayed by getTicket once no re-registration is pending.
        setAuthenticateQueued(true);
    }

    /**
     * A value equal to the current ticket is a no-op. A new null or empty value throws, which is
     * how getTicket detects a failed registration.
     */
    protected synchronized void setTicket(String ticket)
    {
        if (_ticket == null || !_ticket.equals(ticket))
        {
            if (Strings.isNullOrEmpty(ticket))
            {
                throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
            }

            _ticket = ticket;

            final SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
            Editor editor = preferences.edit();

            editor.putString("entitlementTicket", _ticket);
            editor.apply();
        }
    }

    /**
     * Requests a new ticket and returns it, or null if the request fails, returns an error status
     * or cannot be parsed. A non-empty ticket argument is sent along to re-register.
     */
    protected String registerDevice(String ticket)
    {
        String newTicket = null;
        HttpURLConnection connection = null;
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

        String store;
        // AMAZON maps to "amazon" and SAMSUNG to "samsung"; any other marketplace, including null,
        // sends "android".
        if (_settingsService.getMarketplace() == Marketplace.AMAZON)
        {
            store = "amazon";
        }
        else if (_settingsService.getMarketplace() == Marketplace.SAMSUNG)
        {
            store = "samsung";
        }
        else
        {
            store = "android";
        }
        queryParams.add(new BasicNameValuePair("store", store));

        queryParams.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));

        // When no supported renditions are configured, the request asks for "all".
        String renditions = _settingsService.getSupportedRenditionsAsServerString();
        if (renditions != null) {
            queryParams.add(new BasicNameValuePair("targetDimension", renditions));
        } else {
            queryParams.add(new BasicNameValuePair("targetDimension", "all"));
        }

        // A first registration omits the ticket parameter; re-registration includes it.
        if (!Strings.isNullOrEmpty(ticket))
        {
            queryParams.add(new BasicNameValuePair("ticket", ticket));
        }

        try
        {
            String registerUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");
            connection = _httpUtils.createConnection(registerUrl, queryParams);

            if (connection != null)
            {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                {
                    newTicket = updateFromTicketResponse(_xmlParser.parseTicketResponse(connection.getInputStream()));
                }
                else
                {
                    // An error status is reported with its code, and newTicket stays null.
                    ClientEventPayload payload = new ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(connection.getResponseCode());

                    _loggingService.createLogBuilder()
                        .setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                        .setClientEventErrorType(ClientEventErrorType.REGISTER_DEVICE)
                        .setClientEventUnderlyingReason(ClientEventUnderlyingReason.REQUEST_FAILED)
                        .setPayload(payload)
                        .send();
                }
            }
        }
        catch (IOException e)
        {
            _loggingService.createLogBuilder()
                .setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                .setClientEventErrorType(ClientEventErrorType.REGISTER_DEVICE)
                .setClientEventUnderlyingReason(ClientEventUnderlyingReason.REQUEST_FAILED)
                .send();

            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while registering the device.");
        }
        catch (EntitlementParserException e)
        {
            _loggingService.createLogBuilder()
                .setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                .setClientEventErrorType(ClientEventErrorType.REGISTER_DEVICE)
                .setClientEventUnderlyingReason(ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                .send();

            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        // The reregister flag is cleared only when a ticket was actually obtained, so failures
        // leave it queued.
        if (newTicket != null)
        {
            setReregisterQueued(false);
        }

        return newTicket;
    }

    /**
     * Applies a server ticket response: sets the login flag, stores any ticket and returns that
     * ticket or null.
     */
    protected String updateFromTicketResponse(TicketResponse response)
    {
        // Update logged in state
        if (!response.isLoggedIn)
        {
            // A logged-out response cancels a pending logout, since there is no session left to
            // end.
            setLogoutQueued(false);
        }

        setAuthenticationValue(response.isLoggedIn);

        // A response without a ticket leaves the stored ticket unchanged.
        if (response.ticket != null)
        {
            setTicket(response.ticket);
        }

        // Return the ticket from the response, if any
        return response.ticket;
    }

    /**
     * Only the first integrator's authToken is used; a null or empty token keeps the existing one.
     */
    protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integrators)
    {
        if (integrators != null && integrators.size() > 0)
        {
            String authToken = integrators.get(0).authToken;

            if (Strings.isNullOrEmpty(authToken) == false)
            {
                setToken(authToken);
            }
        }
    }

    /**
     * Sends the auth token to the entitlement server and returns the resulting login state. An
     * empty token returns false without any request.
     */
    private boolean authenticate(String authToken) throws Exception
    {
        boolean returnValue = false;

        if (Strings.isNullOrEmpty(authToken))
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
        }
        else
        {
            HttpURLConnection connection = null;
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
            List<NameValuePair> urlParams = new ArrayList<NameValuePair>();

            // While authentication is queued this runs from inside getTicket, so it uses _ticket
            // directly rather than re-entering getTicket's replay logic.
            if (isAuthenticateQueued())
            {
                queryParams.add(new BasicNameValuePair("ticket", _ticket));
            }
            else
            {
                queryParams.add(new BasicNameValuePair("ticket", getTicket()));
            }

            urlParams.add(new BasicNameValuePair("authToken", authToken));
            urlParams.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            urlParams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));

            try
            {
                String integratorRegistrationUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/integrators/");

                connection = _httpUtils.createConnection(integratorRegistrationUrl
                                                        + _settingsService.getString("IntegratorId")
                                                        + "/accounts/"
                                                        + _settingsService.getString("AccountId")
                                                        + "/tickets", queryParams, urlParams, "POST");
            }
            catch (Exception e)
            {
                // Failures while building the connection are wrapped as an EntitlementException
                // for the caller.
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

            try
            {
                if (connection != null)
                {
                    try
                    {
                        connection.connect();
                    }
                    catch (Exception e)
                    {
                        // Connect failures are wrapped the same way; the finally block below still
                        // disconnects.
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                    }

                    if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                    {
                        updateFromTicketResponse(_xmlParser.parseTicketResponse(connection.getInputStream()));
                    }
                    else
                    {
                        _xmlParser.throwTicketParseError(connection.getErrorStream());
                    }
                }
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }

            // The queued flag is cleared only when the request completes without an exception; a
            // thrown error leaves it set for getTicket to retry.
            if (isAuthenticateQueued())
            {
                setAuthenticateQueued(false);
            }

            returnValue = isAuthenticated();
        }

        return returnValue;
    }

    private void seedAuthenticationValue()
    {
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        // Defaults to false when nothing has been stored, so a fresh install starts logged out.
        _isAuthenticated = preferences.getBoolean("entitlementLoggedIn", false);
    }

    private void setAuthenticationValue(boolean loggedIn)
    {
        // Comparing through isAuthenticated seeds the stored value first, so the write and the
        // signal fire only on a real change.
        if (loggedIn != isAuthenticated())
        {
            _isAuthenticated = loggedIn;
            final SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
            final Editor editor = preferences.edit();

            editor.putBoolean("entitlementLoggedIn", _isAuthenticated);
            editor.apply();

            _authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    private boolean isLogoutQueued()
    {
        // Lazy load from preferences, defaulting to false; later reads use the cached field.
        if (_logoutQueued == null)
        {
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
            _logoutQueued = preferences.getBoolean("entitlementLogoutQueued", false);
        }

        return _logoutQueued;
    }

    private void setLogoutQueued(boolean logoutQueued)
    {
        // Preferences are written only when the value changes.
        if (logoutQueued != isLogoutQueued())
        {
            _logoutQueued = logoutQueued;
            final SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
            final Editor editor = preferences.edit();

            editor.putBoolean("entitlementLogoutQueued", _logoutQueued);
            editor.apply();
        }
    }

    private boolean isAuthenticateQueued()
    {
        if (_authenticateQueued == null)
        {
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
            _authenticateQueued = preferences.getBoolean("entitlementAuthenticateQueued", false);
        }

        return _authenticateQueued;
    }

    private void setAuthenticateQueued(boolean authenticateQueued)
    {
        if (authenticateQueued != isAuthenticateQueued())
        {
            _authenticateQueued = authenticateQueued;
            final SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
            final Editor editor = preferences.edit();

            editor.putBoolean("entitlementAuthenticateQueued", _authenticateQueued);
            editor.apply();
        }
    }

    private boolean isReregisterQueued()
    {
        if (_reregisterQueued == null)
        {
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
            _reregisterQueued = preferences.getBoolean("entitlementReregisterQueued", false);
        }

        return _reregisterQueued;
    }

    private void setReregisterQueued(boolean reregisterQueued)
    {
        if (reregisterQueued != isReregisterQueued())
        {
            _reregisterQueued = reregisterQueued;
            final SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
            final Editor editor = preferences.edit();

            editor.putBoolean("entitlementReregisterQueued", _reregisterQueued);
            editor.apply();
        }
    }

    /**
     * Fetches entitlements, applying the response's ticket and integrator details along the way.
     * Each content id becomes its own productId parameter, so ["a","b"] sends productId=a and
     * productId=b. Returns null if no connection could be created.
     */
    private List<Entitlement> _getEntitlements(List<String> contentIds) throws EntitlementException
    {
        HttpURLConnection connection = null;
        List<Entitlement> entitlements = null;
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        List<NameValuePair> urlParams = new ArrayList<NameValuePair>();

        queryParams.add(new BasicNameValuePair("ticket", getTicket()));

        if (contentIds.isEmpty() == false)
        {
            for (String contentId : contentIds)
            {
                urlParams.add(new BasicNameValuePair("productId", contentId));
            }

        }

        try
        {
            LinkedList<Header> headers = new LinkedList<Header>();
            // Sends a fixed API version header that the other requests here do not send.
            headers.add(new BasicHeader("x-api-version", "201402"));

            String entitlementsUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            connection = _httpUtils.createConnection(entitlementsUrl
                                                    + _settingsService.getString("AccountId"), queryParams, urlParams, headers, "POST");
            if (connection != null)
            {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                {
                    // The entitlements response also carries a ticket response and integrator
                    // details, and both are applied before the list is returned.
                    EntitlementsResponse entitlementsResponse = _xmlParser.parseEntitlementsResponse(connection.getInputStream());
                    
                    updateFromTicketResponse(entitlementsResponse.ticketResponse);
                    updateFromIntegratorDetailsResponse(entitlementsResponse.integrators);
                    
                    entitlements = entitlementsResponse.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", entitlements);
                }
                else
                {
                    _xmlParser.throwEntitlementsRetrievalError(connection.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException e)
        {
            // Parse and I/O failures are both rethrown as EntitlementsRetrievalException, keeping
            // the cause.
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "unable to parse entitlements response.", e);
        }
        catch (IOException e)
        {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "IOException while trying to connect to communicate with entitlement server.", e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return entitlements;
    }
}
