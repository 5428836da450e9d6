/*
 * A stand-in for the configuration service (setting Endpoints/ConfigurationServiceOrigin) and the
 * logging service (setting Endpoints/LoggingService), which can't be had here. Both are served on
 * one port, by default 8703, with the state in memory.
 *
 * GET /config/1[/accounts/{accountId}]?role=viewer[&integratorId=I]   (ConfigService)
 *   <result><apis><api version="2"><serviceAuthURL>DIRECT</serviceAuthURL></api></apis>
 *   <endpoints><origin>FULFILLMENT</origin><entitlement>ENTITLEMENT</entitlement>
 *   <logging>LOGGING</logging></endpoints></result>, with a Last-Modified header (the start time).
 *   Each answer is the root (scheme, host and port) of the server named in the constructor, or of
 *   this server for logging: SettingsService joins an answer with the path of its local setting
 *   (root path plus folder), so a full URL would double the path. The api version is 2, the
 *   direct sign-in with posted credentials that the entitlement stand-in serves.
 *   400 without role=viewer.
 *
 * GET /logging/loggingservice/logClientEvent?clientId&sessionId&clientVersion&clientOs&accountId
 *     [&issueId][&code][&description][&data]                           (LoggingService)
 *   Records the parameters of the event, in order, for getLoggedEvents(); answers 200 with no
 *   body.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceServer extends StubHttpServer
{
    public static final int DEFAULT_PORT = 8703;
    public static final String CONFIG_PATH = "/config";
    public static final String LOGGING_PATH = "/logging";

    private final String _fulfillmentRoot;
    private final String _entitlementRoot;
    private final long _startTime = System.currentTimeMillis();

    private final List<Map<String, String>> _loggedEvents = new ArrayList<Map<String, String>>();

    /**
     * @param fulfillmentOrigin  the fulfillment server's URL (only its root is answered)
     * @param entitlementOrigin  the entitlement server's URL, which also serves the direct sign-in
     */
    public ServiceServer(int port, String fulfillmentOrigin, String entitlementOrigin) throws MalformedURLException
    {
        super(port);
        _fulfillmentRoot = root(fulfillmentOrigin);
        _entitlementRoot = root(entitlementOrigin);
    }

    public void start() throws IOException
    {
        start(CONFIG_PATH, LOGGING_PATH);
    }

    /**
     * The events logged so far, oldest first: each the parameters of one request, by name.
     */
    public List<Map<String, String>> getLoggedEvents()
    {
        synchronized (_loggedEvents)
        {
            return new ArrayList<Map<String, String>>(_loggedEvents);
        }
    }

    /**
     * Arguments: [port] [fulfillment origin] [entitlement origin]; by default 8703,
     * http://localhost:8701 and http://localhost:8702.
     */
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String fulfillment = args.length > 1 ? args[1] : "http://localhost:8701";
        String entitlement = args.length > 2 ? args[2] : "http://localhost:" + EntitlementServer.DEFAULT_PORT;
        new ServiceServer(port, fulfillment, entitlement).start();
        System.out.println("Configuration and logging stand-in at http://localhost:" + port + CONFIG_PATH
                + " and http://localhost:" + port + LOGGING_PATH);
    }

    // requests

    @Override
    protected void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!exchange.getRequestMethod().equals("GET"))
        {
            sendBytes(exchange, 405, null, null);
        }
        else if (path.equals(CONFIG_PATH + "/1") || path.matches(CONFIG_PATH + "/1/accounts/[^/]+"))
        {
            if ("viewer".equals(query.get("role")))
            {
                exchange.getResponseHeaders().set("Last-Modified", httpDate(_startTime));
                sendXml(exchange, 200, viewerRoles());
            }
            else
            {
                sendBytes(exchange, 400, null, null);
            }
        }
        else if (path.equals(LOGGING_PATH + "/loggingservice/logClientEvent"))
        {
            synchronized (_loggedEvents)
            {
                _loggedEvents.add(query);
            }
            sendBytes(exchange, 200, null, null);
        }
        else
        {
            sendBytes(exchange, 404, null, null);
        }
    }

    @Override
    protected void sendFailure(HttpExchange exchange, Exception e) throws IOException
    {
        sendBytes(exchange, 500, null, null);
    }

    private String viewerRoles()
    {
        String logging = "http://localhost:" + _port;
        return "<result>"
                + "<apis><api version=\"2\">" + element("serviceAuthURL", _entitlementRoot) + "</api></apis>"
                + "<endpoints>" + element("origin", _fulfillmentRoot) + element("entitlement", _entitlementRoot)
                + element("logging", logging) + "</endpoints>"
                + "</result>";
    }

    // helpers

    /**
     * Scheme, host and port of the URL.
     */
    private static String root(String url) throws MalformedURLException
    {
        URL parsed = new URL(url);
        return new URL(parsed.getProtocol(), parsed.getHost(), parsed.getPort(), "").toString();
    }
}
