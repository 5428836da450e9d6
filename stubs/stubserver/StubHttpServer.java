/*
 * The shared part of the stand-in servers in this package (FulfillmentServer, EntitlementServer,
 * ServiceServer), which stand in for servers that can't be had here: an HTTP server on one port of
 * the loopback address, with its executor, that hands every request under the paths given to
 * start to handle, and the request and response helpers the three have in common.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

public abstract class StubHttpServer
{
    protected final int _port;
    private HttpServer _server;
    private ExecutorService _executor;

    protected StubHttpServer(int port)
    {
        _port = port;
    }

    /**
     * Serves the context paths; does nothing when already started.
     */
    protected synchronized void start(String... paths) throws IOException
    {
        if (_server != null)
        {
            return;
        }
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
        _executor = Executors.newCachedThreadPool();
        _server.setExecutor(_executor);
        for (String path : paths)
        {
            _server.createContext(path, this::serve);
        }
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
     * Answers one request.
     */
    protected abstract void handle(HttpExchange exchange) throws Exception;

    /**
     * Answers a request whose handling threw.
     */
    protected abstract void sendFailure(HttpExchange exchange, Exception e) throws IOException;

    private void serve(HttpExchange exchange) throws IOException
    {
        try
        {
            handle(exchange);
        }
        catch (Exception e)
        {
            sendFailure(exchange, e);
        }
        finally
        {
            exchange.close();
        }
    }

    // helpers

    /**
     * The decoded path segments after the context path; a plus stays a plus there.
     */
    protected static List<String> pathSegments(HttpExchange exchange, String context)
    {
        String rest = exchange.getRequestURI().getRawPath().substring(context.length());
        List<String> segments = new ArrayList<String>();
        for (String segment : rest.split("/"))
        {
            if (!segment.isEmpty())
            {
                segments.add(decode(segment.replace("+", "%2B")));
            }
        }
        return segments;
    }

    /**
     * Every value of each parameter of a query string or form body, names in order.
     */
    protected static Map<String, List<String>> parseParams(String encoded)
    {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (encoded != null)
        {
            for (String pair : encoded.split("&"))
            {
                if (pair.isEmpty())
                {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!params.containsKey(name))
                {
                    params.put(name, new ArrayList<String>());
                }
                params.get(name).add(value);
            }
        }
        return params;
    }

    /**
     * Parameters by name, in order; a repeated name keeps its first value.
     */
    protected static Map<String, String> parseQuery(String encoded)
    {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> param : parseParams(encoded).entrySet())
        {
            values.put(param.getKey(), param.getValue().get(0));
        }
        return values;
    }

    protected static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    protected static String readBody(HttpExchange exchange) throws IOException
    {
        try (InputStream in = exchange.getRequestBody())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The element with escaped text, or nothing when the value is null.
     */
    protected static String element(String name, String value)
    {
        if (value == null)
        {
            return "";
        }
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    protected static String httpDate(long millis)
    {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }

    protected static void sendXml(HttpExchange exchange, int status, String xml) throws IOException
    {
        sendBytes(exchange, status, "application/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null content type sets none; null bytes send no body.
     */
    protected static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException
    {
        if (contentType != null)
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
    }
}
