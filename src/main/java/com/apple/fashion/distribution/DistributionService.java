package com.apple.fashion.distribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.TargetDimension;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.library.operation.exceptions.DistributionException;
import com.apple.fashion.model.DistributionState;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.model.vo.DownloadPriority;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.apple.fashion.model.vo.SectionDescriptor;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.BaseXmlParser;
import com.apple.fashion.utils.HttpUtils;
import com.apple.fashion.utils.SharedPreferencesFactory;
import com.apple.fashion.utils.UriUtils;
import com.apple.fashion.utils.Version;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import dagger.Lazy;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client of the fulfillment server, whose base URL is the setting Endpoints/FulfillmentOrigin
 * ({origin} below). In content-viewer mode (no AccountId) it also signs the reader in with that
 * server and is the AuthenticationProvider.
 *
 * Protocol. Every request but the preview carries the query parameter ticket=T when the client
 * has a ticket: the EntitlementService's, or in content-viewer mode the one from sign-in. A 401
 * answer means the ticket sent is unknown or expired. Unknown XML elements are ignored. Dates are
 * ISO 8601 (2015-05-01T00:00:00Z), booleans "true" or "false".
 *
 * GET  {origin}/folios?targetDimension=WxH[,WxH...]|all
 *        Header If-Modified-Since: the Last-Modified of the previous listing, if there was one.
 *        200 with a Last-Modified header and <folios><folio>FOLIO</folio>...</folios>, one <folio>
 *        per folio rendition of the dimensions asked for; 304 if nothing changed since.
 * GET  {origin}/folios?productId=P&targetDimension=...
 *        200 <folios> as above with the renditions of the folio sold as product P (maybe none).
 * GET  {origin}/folios/{id}/metadata       200 <folio>FOLIO</folio>
 * GET  {origin}/folios/{id}/manifest       200 <manifest>FOLIO</manifest>, with sections and parts.
 * GET  {origin}/folios/{id}/entitlement
 *        200 <entitlement><downloadCompleteNonce>N</downloadCompleteNonce><folio>FOLIO</folio>
 *        </entitlement> if the folio is free or the ticket is entitled to its product; else 403.
 * POST {origin}/folios/{id}/downloadComplete   form nonce=N; 2xx when the nonce is accepted.
 * GET  {origin}/downloadAllowed?accountId=A    200 <downloadAllowed>true|false</downloadAllowed>
 * GET  {origin}/folios/{id}/preview/{portrait|landscape}/{previewVersion}
 *        The preview image (JPEG or PNG). The version segment only keeps caches apart.
 * GET  {origin}/folios/{id}/parts/{partId}
 *        The part's file as the manifest lists it (downloadSize bytes, md5); honours
 *        "Range: bytes=N-". Fetched by the part download, not here.
 * POST {origin}/signIn   form username and password, or token (content-viewer mode only).
 *        200 <ticket>T</ticket>; 401 when refused.
 *
 * FOLIO children are named as the FolioDescriptor fields: id, issueId, productId, serverVersion,
 * magazineTitle, folioNumber, issueTitle, description, date (publication date), coverDate,
 * lastUpdated, isFree, targetDimensions (WxH), orientation (always|portrait|landscape),
 * isRightBinding, formatVersion and targetViewerVersion (x.y.z), downloadSize (bytes),
 * hasSections, distributionState (production|test|disabled), portraitPreviewVersion,
 * landscapePreviewVersion, subpath, filter; id is always needed, and a listed folio needs issueId,
 * productId, serverVersion and targetDimensions too. A manifest adds
 * <sections><section><name/><serverVersion/></section>...</sections> and
 * <parts><part>PART</part>...</parts>. PART children: id, section (its section's name), index
 * (articles only; other parts such as shared resources have none), serverVersion, downloadSize,
 * uncompressedSize, md5, downloadPriority (low|medium|high).
 */
@Singleton
public class DistributionService implements AuthenticationProvider
{
    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    BitmapFactory _bitmapFactory;
    /**
     * Lazy, so that content-viewer mode, which never asks it for a ticket, does not build it.
     */
    @Inject
    Lazy<EntitlementService> _entitlementService;

    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;
    private final SharedPreferencesFactory _sharedPreferencesFactory;

    /**
     * The content-viewer sign-in ticket, persisted under "DistributionPrefs". Null until loaded and
     * whenever signed out; _ticketLoaded tells the two apart.
     */
    private String _ticket = null;
    private boolean _ticketLoaded = false;

    /**
     * The answer to a folio listing.
     */
    public static class GetFoliosResponse
    {
        public int responseCode = -1;
        /**
         * Null unless the server answered with a listing that parsed.
         */
        public List<FolioDescriptor> descriptors = null;
        /**
         * The Last-Modified header, sent back as If-Modified-Since next time.
         */
        public String lastModified = null;
        public boolean ticketIsExpired = false;
    }

    @Inject
    public DistributionService(SignalFactory signalFactory, SharedPreferencesFactory sharedPreferencesFactory)
    {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _authenticationChangedSignal = signalFactory.createSignal();
    }

    /**
     * Lists the folios of the given renditions, or null when the server could not be reached.
     * @param lastModifiedDate the lastModified of the previous listing, or null
     * @param renditions comma-separated WxH, or null for all
     */
    public GetFoliosResponse getFolios(String lastModifiedDate, String renditions)
    {
        List<NameValuePair> queryParams = createTicketParams();
        queryParams.add(new BasicNameValuePair("targetDimension", Strings.isNullOrEmpty(renditions) ? "all" : renditions));

        List<Header> headers = new ArrayList<Header>();
        if (!Strings.isNullOrEmpty(lastModifiedDate))
        {
            headers.add(new BasicHeader("If-Modified-Since", lastModifiedDate));
        }

        return requestFolios(queryParams, headers);
    }

    /**
     * Lists the renditions of the folio sold as productId, or null when the server could not be
     * reached.
     */
    public GetFoliosResponse getFolio(String productId)
    {
        String renditions = _settingsService.getSupportedRenditionsAsServerString();

        List<NameValuePair> queryParams = createTicketParams();
        queryParams.add(new BasicNameValuePair("productId", productId));
        queryParams.add(new BasicNameValuePair("targetDimension", renditions == null ? "all" : renditions));

        return requestFolios(queryParams, null);
    }

    public String getLibraryPreviewURL(Folio folio, Orientation orientation)
    {
        boolean portrait = orientation == Orientation.PORTRAIT;
        return getFolioUrl(folio, "/preview/" + (portrait ? "portrait" : "landscape") + "/"
                + (portrait ? folio.getPortraitPreviewVersion() : folio.getLandscapePreviewVersion()));
    }

    /**
     * Downloads and decodes the preview, or returns null if that fails.
     */
    public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation)
    {
        return fetch(getLibraryPreviewURL(folio, orientation), null, "preview of " + folio.getId(), new BodyReader<RefCountedBitmap>()
        {
            @Override
            public RefCountedBitmap read(InputStream in) throws IOException
            {
                try
                {
                    byte[] bytes = ByteStreams.toByteArray(in);
                    return _bitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                finally
                {
                    in.close();
                }
            }
        });
    }

    /**
     * Returns the folio's content listing (sections and parts), or null if it can't be had.
     */
    public FolioDescriptor retrieveManifest(Folio folio)
    {
        return retrieveFolioDocument(folio, "manifest", "manifest");
    }

    /**
     * Returns the folio's descriptive fields, or null if they can't be had.
     */
    public FolioDescriptor retrieveMetadata(Folio folio)
    {
        return retrieveFolioDocument(folio, "metadata", "folio");
    }

    /**
     * False unless the server says that the account may download. Failures answer false.
     */
    public boolean verifyDownloadAllowed()
    {
        List<NameValuePair> queryParams = createTicketParams();
        String accountId = _settingsService.getString("AccountId");
        if (!Strings.isNullOrEmpty(accountId))
        {
            queryParams.add(new BasicNameValuePair("accountId", accountId));
        }

        Boolean allowed = fetch(UriUtils.combinePathParts(getOrigin(), "/downloadAllowed"), queryParams, "download allowance", new BodyReader<Boolean>()
        {
            @Override
            public Boolean read(InputStream in) throws DistributionParserException
            {
                return Parser.parseDownloadAllowed(in);
            }
        });
        return allowed != null && allowed;
    }

    /**
     * Asks the server for the right to download the folio. Returns null when it is refused or
     * can't be had; it never throws, since the caller would carry on after an exception.
     */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio)
    {
        try
        {
            return fetch(getFolioUrl(folio, "/entitlement"), createTicketParams(), "entitlement to " + folio.getId(), new BodyReader<EntitlementVerificationResponse>()
            {
                @Override
                public EntitlementVerificationResponse read(InputStream in) throws DistributionParserException
                {
                    return Parser.parseEntitlement(in);
                }
            });
        }
        catch (RuntimeException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to verify the entitlement to %s", folio.getId());
            return null;
        }
    }

    /**
     * Reports the completed download with the nonce from verifyEntitlement. True when accepted.
     */
    public boolean sendDownloadComplete(Folio folio, String nonce)
    {
        boolean accepted = false;
        HttpURLConnection connection = null;

        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("nonce", nonce));

        try
        {
            connection = _httpUtils.createConnection(getFolioUrl(folio, "/downloadComplete"), createTicketParams(), formParams, "POST");
            if (connection != null)
            {
                connection.connect();
                accepted = HttpUtils.isHttpSuccessful(connection.getResponseCode());
                if (!accepted)
                {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download complete of %s refused, response code %d", folio.getId(), connection.getResponseCode());
                }
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to send download complete of %s", folio.getId());
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return accepted;
    }

    // AuthenticationProvider (content-viewer mode)

    /**
     * Signs in with a token, or else with username and password. Refused credentials throw
     * INVALID_CREDENTIALS; a failure to reach the server throws a temporary DistributionException.
     */
    @Override
    public boolean authenticate(String username, String password, String token) throws Exception
    {
        if (Strings.isNullOrEmpty(token) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)))
        {
            throw new DistributionException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token. ", null, null, 0);
        }

        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        if (Strings.isNullOrEmpty(token))
        {
            formParams.add(new BasicNameValuePair("username", username));
            formParams.add(new BasicNameValuePair("password", password));
        }
        else
        {
            formParams.add(new BasicNameValuePair("token", token));
        }

        HttpURLConnection connection = null;
        try
        {
            connection = _httpUtils.createConnection(UriUtils.combinePathParts(getOrigin(), "/signIn"), null, formParams, "POST");
            if (connection != null)
            {
                connection.connect();
                int responseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode))
                {
                    setTicket(Parser.parseTicket(connection.getInputStream()));
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN)
                {
                    throw new DistributionException(ViewerExceptionCode.INVALID_CREDENTIALS, "Sign-in refused. ", null, connection.getURL(), responseCode);
                }
                else
                {
                    DistributionException e = new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Sign-in failed. ", null, connection.getURL(), responseCode);
                    e.temporary = true;
                    throw e;
                }
            }
        }
        catch (IOException e)
        {
            DistributionException de = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "Unable to reach the fulfillment server. ", e, null, 0);
            de.temporary = true;
            throw de;
        }
        catch (DistributionParserException e)
        {
            DistributionException de = new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Unreadable sign-in response. ", e, null, 0);
            de.temporary = true;
            throw de;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return isAuthenticated();
    }

    @Override
    public boolean isAuthenticated()
    {
        return getOwnTicket() != null;
    }

    /**
     * Forgets the sign-in ticket.
     */
    @Override
    public void logout()
    {
        setTicket(null);
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal()
    {
        return _authenticationChangedSignal;
    }

    // helpers

    private String getOrigin()
    {
        return _settingsService.getString("Endpoints/FulfillmentOrigin");
    }

    /**
     * {origin}/folios/{id} followed by tail.
     */
    private String getFolioUrl(Folio folio, String tail)
    {
        return UriUtils.combinePathParts(getOrigin(), "/folios/" + Uri.encode(folio.getId()) + tail);
    }

    /**
     * A new list holding the ticket parameter, if there is a ticket.
     */
    private List<NameValuePair> createTicketParams()
    {
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        String ticket = _settingsService.isAdobeContentViewer() ? getOwnTicket() : _entitlementService.get().getTicket();
        if (!Strings.isNullOrEmpty(ticket))
        {
            queryParams.add(new BasicNameValuePair("ticket", ticket));
        }
        return queryParams;
    }

    private GetFoliosResponse requestFolios(List<NameValuePair> queryParams, List<Header> headers)
    {
        GetFoliosResponse response = new GetFoliosResponse();
        HttpURLConnection connection = null;

        try
        {
            connection = _httpUtils.createConnection(UriUtils.combinePathParts(getOrigin(), "/folios"), queryParams, null, headers, "GET");
            if (connection == null)
            {
                return null;
            }

            connection.connect();
            response.responseCode = connection.getResponseCode();
            if (HttpUtils.isHttpSuccessful(response.responseCode))
            {
                response.lastModified = connection.getHeaderField("Last-Modified");
                try
                {
                    response.descriptors = Parser.parseFolios(connection.getInputStream());
                }
                catch (DistributionParserException e)
                {
                    // Logged when created; descriptors stay null.
                }
            }
            else if (response.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                response.ticketIsExpired = true;
                // A content-viewer ticket the server no longer knows means being signed out.
                if (_settingsService.isAdobeContentViewer())
                {
                    setTicket(null);
                }
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to get the folio list");
            response = null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return response;
    }

    /**
     * GETs {origin}/folios/{id}/{name} and reads its root element rootTag as a folio.
     */
    private FolioDescriptor retrieveFolioDocument(Folio folio, String name, final String rootTag)
    {
        return fetch(getFolioUrl(folio, "/" + name), createTicketParams(), name + " of " + folio.getId(), new BodyReader<FolioDescriptor>()
        {
            @Override
            public FolioDescriptor read(InputStream in) throws DistributionParserException
            {
                return Parser.parseFolio(in, rootTag);
            }
        });
    }

    /**
     * Reads the body of a successful answer and closes it.
     */
    private interface BodyReader<T>
    {
        T read(InputStream in) throws IOException, DistributionParserException;
    }

    /**
     * GETs url and reads a successful answer with reader. Returns null when the answer is no
     * success or can't be had or read; what names the document in the log.
     */
    private <T> T fetch(String url, List<NameValuePair> queryParams, String what, BodyReader<T> reader)
    {
        T result = null;
        HttpURLConnection connection = null;

        try
        {
            connection = _httpUtils.createConnection(url, queryParams);
            if (connection != null)
            {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                {
                    result = reader.read(connection.getInputStream());
                }
                else
                {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "No %s, response code %d", what, connection.getResponseCode());
                }
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to get the %s", what);
        }
        catch (DistributionParserException e)
        {
            // Logged when created.
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return result;
    }

    private synchronized String getOwnTicket()
    {
        if (!_ticketLoaded)
        {
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE);
            _ticket = preferences.getString("distributionTicket", null);
            _ticketLoaded = true;
        }
        return _ticket;
    }

    /**
     * Stores the ticket (null signs out) and announces a change of the signed-in state.
     */
    private void setTicket(String ticket)
    {
        boolean wasAuthenticated;
        boolean authenticated;

        synchronized (this)
        {
            wasAuthenticated = getOwnTicket() != null;
            _ticket = Strings.emptyToNull(ticket);
            authenticated = _ticket != null;

            Editor editor = _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE).edit();
            // putString with null removes the key.
            editor.putString("distributionTicket", _ticket);
            editor.apply();
        }

        if (wasAuthenticated != authenticated)
        {
            _authenticationChangedSignal.dispatch(authenticated);
        }
    }

    /**
     * Reads the server's XML answers. Each method closes the stream it is given.
     */
    private static final class Parser extends BaseXmlParser
    {
        static List<FolioDescriptor> parseFolios(InputStream in) throws DistributionParserException
        {
            List<FolioDescriptor> descriptors = new ArrayList<FolioDescriptor>();
            try
            {
                XmlPullParser parser = openRoot(in, "folios");
                while (nextChild(parser, "folio"))
                {
                    descriptors.add(readFolio(parser));
                }
            }
            catch (IOException | XmlPullParserException | ParseException | IllegalArgumentException e)
            {
                throw new DistributionParserException(e);
            }
            finally
            {
                close(in);
            }
            return descriptors;
        }

        static FolioDescriptor parseFolio(InputStream in, String rootTag) throws DistributionParserException
        {
            try
            {
                return readFolio(openRoot(in, rootTag));
            }
            catch (IOException | XmlPullParserException | ParseException | IllegalArgumentException e)
            {
                throw new DistributionParserException(e);
            }
            finally
            {
                close(in);
            }
        }

        /**
         * Both the nonce and the folio must be there.
         */
        static EntitlementVerificationResponse parseEntitlement(InputStream in) throws DistributionParserException
        {
            EntitlementVerificationResponse response = new EntitlementVerificationResponse();
            try
            {
                XmlPullParser parser = openRoot(in, "entitlement");
                String tag;
                while ((tag = nextChild(parser)) != null)
                {
                    if (tag.equals("downloadCompleteNonce"))
                    {
                        response.downloadCompleteNonce = readXmlText(parser);
                    }
                    else if (tag.equals("folio"))
                    {
                        response.folioDescriptor = readFolio(parser);
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
            catch (IOException | XmlPullParserException | ParseException | IllegalArgumentException e)
            {
                throw new DistributionParserException(e);
            }
            finally
            {
                close(in);
            }

            if (Strings.isNullOrEmpty(response.downloadCompleteNonce) || response.folioDescriptor == null)
            {
                throw new DistributionParserException("Entitlement response without nonce or folio");
            }
            return response;
        }

        static boolean parseDownloadAllowed(InputStream in) throws DistributionParserException
        {
            return convertToBoolean(parseRootText(in, "downloadAllowed"));
        }

        static String parseTicket(InputStream in) throws DistributionParserException
        {
            String ticket = parseRootText(in, "ticket");
            if (Strings.isNullOrEmpty(ticket))
            {
                throw new DistributionParserException("Sign-in response without ticket");
            }
            return ticket;
        }

        /**
         * The trimmed text of the root element rootTag, or null when it has none.
         */
        private static String parseRootText(InputStream in, String rootTag) throws DistributionParserException
        {
            try
            {
                return trim(readXmlText(openRoot(in, rootTag)));
            }
            catch (IOException | XmlPullParserException e)
            {
                throw new DistributionParserException(e);
            }
            finally
            {
                close(in);
            }
        }

        private static XmlPullParser openRoot(InputStream in, String rootTag) throws XmlPullParserException, IOException
        {
            XmlPullParser parser = createParser(in);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, rootTag);
            return parser;
        }

        /**
         * Reads the children of the current element into a descriptor; absent ones stay null.
         * Leaves the parser on the element's end tag.
         */
        private static FolioDescriptor readFolio(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
        {
            FolioDescriptor fd = new FolioDescriptor();
            String tag;
            while ((tag = nextChild(parser)) != null)
            {
                if (tag.equals("id"))
                {
                    fd.id = trim(readXmlText(parser));
                }
                else if (tag.equals("issueId"))
                {
                    fd.issueId = trim(readXmlText(parser));
                }
                else if (tag.equals("productId"))
                {
                    fd.productId = trim(readXmlText(parser));
                }
                else if (tag.equals("serverVersion"))
                {
                    fd.serverVersion = readInteger(parser);
                }
                else if (tag.equals("magazineTitle"))
                {
                    fd.magazineTitle = readXmlText(parser);
                }
                else if (tag.equals("folioNumber"))
                {
                    fd.folioNumber = readXmlText(parser);
                }
                else if (tag.equals("issueTitle"))
                {
                    fd.issueTitle = readXmlText(parser);
                }
                else if (tag.equals("description"))
                {
                    fd.description = readXmlText(parser);
                }
                else if (tag.equals("date"))
                {
                    fd.date = readDate(parser);
                }
                else if (tag.equals("coverDate"))
                {
                    fd.coverDate = readDate(parser);
                }
                else if (tag.equals("lastUpdated"))
                {
                    fd.lastUpdated = readDate(parser);
                }
                else if (tag.equals("isFree"))
                {
                    fd.isFree = readBoolean(parser);
                }
                else if (tag.equals("targetDimensions"))
                {
                    fd.targetDimensions = TargetDimension.fromString(trim(readXmlText(parser)));
                }
                else if (tag.equals("orientation"))
                {
                    String text = trim(readXmlText(parser));
                    fd.orientation = text == null ? null : SupportedOrientations.fromString(text);
                }
                else if (tag.equals("isRightBinding"))
                {
                    fd.isRightBinding = readBoolean(parser);
                }
                else if (tag.equals("formatVersion"))
                {
                    fd.formatVersion = readVersion(parser);
                }
                else if (tag.equals("targetViewerVersion"))
                {
                    fd.targetViewerVersion = readVersion(parser);
                }
                else if (tag.equals("downloadSize"))
                {
                    fd.downloadSize = readLong(parser);
                }
                else if (tag.equals("hasSections"))
                {
                    fd.hasSections = readBoolean(parser);
                }
                else if (tag.equals("distributionState"))
                {
                    String text = trim(readXmlText(parser));
                    fd.distributionState = text == null ? null : DistributionState.fromString(text);
                }
                else if (tag.equals("portraitPreviewVersion"))
                {
                    fd.portraitPreviewVersion = readInteger(parser);
                }
                else if (tag.equals("landscapePreviewVersion"))
                {
                    fd.landscapePreviewVersion = readInteger(parser);
                }
                else if (tag.equals("subpath"))
                {
                    fd.subpath = trim(readXmlText(parser));
                }
                else if (tag.equals("filter"))
                {
                    fd.filter = trim(readXmlText(parser));
                }
                else if (tag.equals("sections"))
                {
                    readSections(parser, fd.sectionDescriptors);
                }
                else if (tag.equals("parts"))
                {
                    readParts(parser, fd.articleDescriptors);
                }
                else
                {
                    skipTag(parser);
                }
            }
            return fd;
        }

        private static void readSections(XmlPullParser parser, List<SectionDescriptor> sections) throws XmlPullParserException, IOException
        {
            while (nextChild(parser, "section"))
            {
                SectionDescriptor sd = new SectionDescriptor();
                String tag;
                while ((tag = nextChild(parser)) != null)
                {
                    if (tag.equals("name"))
                    {
                        sd.name = trim(readXmlText(parser));
                    }
                    else if (tag.equals("serverVersion"))
                    {
                        sd.serverVersion = readInteger(parser);
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
                sections.add(sd);
            }
        }

        private static void readParts(XmlPullParser parser, List<ArticleDescriptor> parts) throws XmlPullParserException, IOException
        {
            while (nextChild(parser, "part"))
            {
                ArticleDescriptor ad = new ArticleDescriptor();
                String tag;
                while ((tag = nextChild(parser)) != null)
                {
                    if (tag.equals("id"))
                    {
                        // The server's id is the part's id.
                        ad.id = trim(readXmlText(parser));
                        ad.serverId = ad.id;
                    }
                    else if (tag.equals("section"))
                    {
                        ad.section = trim(readXmlText(parser));
                    }
                    else if (tag.equals("index"))
                    {
                        ad.index = readInteger(parser);
                    }
                    else if (tag.equals("serverVersion"))
                    {
                        ad.serverVersion = readInteger(parser);
                    }
                    else if (tag.equals("downloadSize"))
                    {
                        ad.downloadSize = readLong(parser);
                    }
                    else if (tag.equals("uncompressedSize"))
                    {
                        ad.uncompressedSize = readLong(parser);
                    }
                    else if (tag.equals("md5"))
                    {
                        ad.md5 = trim(readXmlText(parser));
                    }
                    else if (tag.equals("downloadPriority"))
                    {
                        ad.downloadPriority = DownloadPriority.fromString(trim(readXmlText(parser)));
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
                parts.add(ad);
            }
        }

        /**
         * Moves to the next child element of the current element and returns its name, or null
         * once the parser is on the current element's end tag.
         */
        private static String nextChild(XmlPullParser parser) throws XmlPullParserException, IOException
        {
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    return parser.getName();
                }
            }
            return null;
        }

        /**
         * Moves to the next child element named name, skipping other children; false once the
         * parser is on the current element's end tag.
         */
        private static boolean nextChild(XmlPullParser parser, String name) throws XmlPullParserException, IOException
        {
            String tag;
            while ((tag = nextChild(parser)) != null)
            {
                if (tag.equals(name))
                {
                    return true;
                }
                skipTag(parser);
            }
            return false;
        }

        private static Integer readInteger(XmlPullParser parser) throws XmlPullParserException, IOException
        {
            String text = trim(readXmlText(parser));
            return text == null ? null : Integer.valueOf(text);
        }

        private static Long readLong(XmlPullParser parser) throws XmlPullParserException, IOException
        {
            String text = trim(readXmlText(parser));
            return text == null ? null : Long.valueOf(text);
        }

        private static Boolean readBoolean(XmlPullParser parser) throws XmlPullParserException, IOException
        {
            String text = trim(readXmlText(parser));
            return text == null ? null : convertToBoolean(text);
        }

        private static Date readDate(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
        {
            return parseDateString(trim(readXmlText(parser)));
        }

        private static Version readVersion(XmlPullParser parser) throws XmlPullParserException, IOException
        {
            String text = trim(readXmlText(parser));
            return text == null ? null : Version.fromString(text);
        }

        /**
         * Null stays null; blank text becomes null.
         */
        private static String trim(String text)
        {
            return text == null ? null : Strings.emptyToNull(text.trim());
        }

        private static void close(InputStream in)
        {
            if (in != null)
            {
                try { in.close(); } catch (Exception ignore) {}
            }
        }
    }
}
