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
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServiceServer
{
    public static final int DEFAULT_PORT = 8703;
    public static final String CONFIG_PATH = "/config";
    public static final String LOGGING_PATH = "/logging";

    private final int _port;
    private final String _fulfillmentRoot;
    private final String _entitlementRoot;
    private final long _startTime = System.currentTimeMillis();
    private HttpServer _server;
    private ExecutorService _executor;

    private final List<Map<String, String>> _loggedEvents = new ArrayList<Map<String, String>>();

    /**
     * @param fulfillmentOrigin  the fulfillment server's URL (only its root is answered)
     * @param entitlementOrigin  the entitlement server's URL, which also serves the direct sign-in
     */
    public ServiceServer(int port, String fulfillmentOrigin, String entitlementOrigin) throws MalformedURLException
    {
        _port = port;
        _fulfillmentRoot = root(fulfillmentOrigin);
        _entitlementRoot = root(entitlementOrigin);
    }

    public synchronized void start() throws IOException
    {
        if (_server != null)
        {
            return;
        }
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
        _executor = Executors.newCachedThreadPool();
        _server.setExecutor(_executor);
        _server.createContext(CONFIG_PATH, this::handle);
        _server.createContext(LOGGING_PATH, this::handle);
        _server.start();
    }

    public synchronized void stop()
    {
        if (_server != null)
        {
            _server.stop(0);
            _executor.shutdownNow();
            _server = null;
            _executor = null;
        }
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

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!exchange.getRequestMethod().equals("GET"))
            {
                send(exchange, 405, null);
            }
            else if (path.equals(CONFIG_PATH + "/1") || path.matches(CONFIG_PATH + "/1/accounts/[^/]+"))
            {
                if ("viewer".equals(query.get("role")))
                {
                    exchange.getResponseHeaders().set("Last-Modified",
                            DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(_startTime).atZone(ZoneOffset.UTC)));
                    send(exchange, 200, viewerRoles());
                }
                else
                {
                    send(exchange, 400, null);
                }
            }
            else if (path.equals(LOGGING_PATH + "/loggingservice/logClientEvent"))
            {
                synchronized (_loggedEvents)
                {
                    _loggedEvents.add(query);
                }
                send(exchange, 200, null);
            }
            else
            {
                send(exchange, 404, null);
            }
        }
        catch (Exception e)
        {
            send(exchange, 500, null);
        }
        finally
        {
            exchange.close();
        }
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

    private static String element(String name, String value)
    {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    /**
     * Parameters by name, in order; a repeated name keeps its first value.
     */
    private static Map<String, String> parseQuery(String encoded)
    {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (encoded != null)
        {
            for (String pair : encoded.split("&"))
            {
                if (pair.isEmpty())
                {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                values.putIfAbsent(name, value);
            }
        }
        return values;
    }

    /**
     * Null xml sends no body.
     */
    private static void send(HttpExchange exchange, int status, String xml) throws IOException
    {
        if (xml == null)
        {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
