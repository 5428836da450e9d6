/*
 * Stand-in for the entitlement servers (settings Endpoints/EntitlementOrigin and
 * Endpoints/DirectEntitlement), which can't be had here. A plain sign-in server on one port that
 * serves the requests EntitlementService and DirectEntitlementService make, with its state in
 * memory:
 *
 *   Accounts: only the two in ACCOUNTS below are accepted, every other email or password is
 *   refused.
 *       reader@example.com / summer2015
 *       editor@example.com / spring2015
 *
 *   {base} is /entitlement (EntitlementOrigin http://localhost:8702/entitlement).
 *   GET  {base}/ticket?store=S&deviceId=D&targetDimension=T[&ticket=OLD]
 *          Registers the device: a new ticket, or OLD again if it is known. <response> with
 *          <ticket> and <isLoggedIn>.
 *   POST {base}/integrators/{integratorId}/accounts/{accountId}/tickets?ticket=T
 *          form authToken, appId, appVersion. Signs ticket T in to the account of the auth token
 *          (from the direct sign-in); 401 for an unknown token.
 *   POST {base}/user/logout?ticket=T                       Signs ticket T out.
 *   POST {base}/accounts/{accountId}?ticket=T  form productId=P (repeated, or none for all)
 *          <entitlementsDetailsResponse> with the ticket's and its account's entitlements.
 *   POST {base}/accounts/{accountId}/issues/{contentId}/receipt?ticket=T  form receipt=R
 *   POST {base}/accounts/{accountId}/receipt?ticket=T                     form receipt=R
 *          Registers a store receipt; its product becomes an entitlement of the signed-in account,
 *          or of the ticket when nobody is signed in.
 *   Errors answer <error><httpStatus/><errorCode/><errorMessage/></error> as EntitlementXmlParser
 *   reads them (400 INVALID_TICKET, INVALID_ARGUMENTS or INVALID_PURCHASE; 401; 404).
 *
 *   {direct} is /direct (DirectEntitlement http://localhost:8702/direct).
 *   POST {direct}/SignInWithCredentials?appId&appVersion&uuid  body
 *          <credentials><emailAddress/><password/></credentials> (version 2; version 1 sends the
 *          two as query parameters with GET). <result httpResponseCode="200"><authToken/></result>
 *          for a listed account, else HTTP 401 with <result httpResponseCode="401" .../>.
 *
 * Entitlements: none to begin with. Only a registered receipt or a test's call to addEntitlement
 * grants one. Each receipt is checked with the billing stand-in that issued it, in this JVM, as the
 * real server asks the store: a Google receipt (signedData) by its purchase token, whose recorded
 * product must be the one it names; an Amazon receipt by its userId and purchaseToken. Only a
 * test's own recordPurchase records a purchase there, so a receipt of a purchase that was never
 * recorded, one of another store (Samsung has no stand-in) and any receipt when this server runs
 * as its own program are refused as INVALID_PURCHASE.
 *
 * Subscriptions: a receipt registered at {base}/accounts/{accountId}/receipt entitles its product
 * as "subscription", and the holder of such an entitlement to every paid issue as well, also as
 * "subscription" (for the entitlement list and for the fulfillment stand-in's release alike). The
 * paid issues are the folios in this server's folder (the fulfillment stand-in's, stubs/folios by
 * default) that are not free. This stand-in knows no issue dates, so a subscription covers all
 * paid issues, whenever they were published.
 */
package stubserver;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EntitlementServer extends StubHttpServer
{
    public static final int DEFAULT_PORT = 8702;
    public static final String ENTITLEMENT_PATH = "/entitlement";
    public static final String DIRECT_PATH = "/direct";

    /** The accounts this stand-in accepts: email address and password. */
    private static final String[][] ACCOUNTS = {
        { "reader@example.com", "summer2015" },
        { "editor@example.com", "spring2015" },
    };

    /** One registered device. */
    private static class Ticket
    {
        String account = null;
        String integratorId = null;
        String authToken = null;
        /** Entitlements of the device itself: product id to source. */
        final Map<String, String> entitlements = new LinkedHashMap<String, String>();
    }

    /** The folder of folios whose paid issues a subscription covers. */
    private final File _folder;
    private final Map<String, Ticket> _tickets = new HashMap<String, Ticket>();
    /** Auth tokens from the direct sign-in, to the account each signed in. */
    private final Map<String, String> _authTokens = new HashMap<String, String>();
    /** Entitlements of each account: product id to source. */
    private final Map<String, Map<String, String>> _accountEntitlements = new HashMap<String, Map<String, String>>();

    public EntitlementServer(File folder, int port)
    {
        super(port);
        _folder = folder;
        for (String[] account : ACCOUNTS)
        {
            _accountEntitlements.put(account[0], new LinkedHashMap<String, String>());
        }
    }

    public void start() throws IOException
    {
        start(ENTITLEMENT_PATH, DIRECT_PATH);
    }

    /**
     * Arguments: [port] [folder]; by default 8702 and stubs/folios.
     */
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new EntitlementServer(new File(args.length > 1 ? args[1] : "stubs/folios"), port).start();
        System.out.println("Entitlement stand-in at http://localhost:" + port + ENTITLEMENT_PATH + " and http://localhost:" + port + DIRECT_PATH);
    }

    /**
     * For tests: entitles an account of ACCOUNTS (source "integrator") or a known ticket (source
     * "promotion") to productId. Nothing in the server calls this.
     */
    public synchronized void addEntitlement(String ticketOrAccount, String productId)
    {
        if (_accountEntitlements.containsKey(ticketOrAccount))
        {
            _accountEntitlements.get(ticketOrAccount).put(productId, "integrator");
        }
        else if (_tickets.containsKey(ticketOrAccount))
        {
            _tickets.get(ticketOrAccount).entitlements.put(productId, "promotion");
        }
        else
        {
            throw new IllegalArgumentException("No such account or ticket: " + ticketOrAccount);
        }
    }

    /**
     * Whether the ticket, or the account signed in with it, is entitled to productId. The
     * fulfillment stand-in asks this when it runs in the same JVM.
     */
    public synchronized boolean isEntitled(String ticket, String productId)
    {
        Ticket t = ticket == null ? null : _tickets.get(ticket);
        return t != null && entitlementsOf(t).containsKey(productId);
    }

    // requests

    @Override
    protected void handle(HttpExchange exchange) throws IOException
    {
        if (exchange.getHttpContext().getPath().equals(DIRECT_PATH))
        {
            handleDirect(exchange);
        }
        else
        {
            handleEntitlement(exchange);
        }
    }

    @Override
    protected void sendFailure(HttpExchange exchange, Exception e) throws IOException
    {
        sendXml(exchange, 500, "<error><httpStatus>500</httpStatus><errorCode>UNKNOWN_ERROR</errorCode><errorMessage>"
            + escape(e.toString()) + "</errorMessage></error>");
    }

    // {base}

    private synchronized void handleEntitlement(HttpExchange exchange) throws IOException
    {
        try
        {
            String[] parts = pathSegments(exchange, ENTITLEMENT_PATH).toArray(new String[0]);
            String method = exchange.getRequestMethod();
            Map<String, List<String>> query = parseParams(exchange.getRequestURI().getRawQuery());

            if (parts.length == 1 && parts[0].equals("ticket"))
            {
                requireMethod(method, "GET");
                registerDevice(exchange, query);
            }
            else if (parts.length == 2 && parts[0].equals("user") && parts[1].equals("logout"))
            {
                requireMethod(method, "POST");
                Ticket t = requireTicket(query);
                t.account = null;
                t.integratorId = null;
                t.authToken = null;
                sendXml(exchange, 200, ticketXml("response", first(query, "ticket"), t));
            }
            else if (parts.length == 5 && parts[0].equals("integrators") && parts[2].equals("accounts") && parts[4].equals("tickets"))
            {
                requireMethod(method, "POST");
                signIn(exchange, parts[1], query, parseParams(readBody(exchange)));
            }
            else if (parts.length == 2 && parts[0].equals("accounts"))
            {
                requireMethod(method, "POST");
                listEntitlements(exchange, query, parseParams(readBody(exchange)));
            }
            else if ((parts.length == 5 && parts[0].equals("accounts") && parts[2].equals("issues") && parts[4].equals("receipt"))
                || (parts.length == 3 && parts[0].equals("accounts") && parts[2].equals("receipt")))
            {
                requireMethod(method, "POST");
                registerReceipt(exchange, query, parseParams(readBody(exchange)), parts.length == 3);
            }
            else
            {
                throw new Refusal(404, "NOT_FOUND", "No such resource");
            }
        }
        catch (Refusal r)
        {
            sendXml(exchange, r.status, "<error><httpStatus>" + r.status + "</httpStatus><errorCode>" + r.code
                + "</errorCode><errorMessage>" + escape(r.getMessage()) + "</errorMessage></error>");
        }
    }

    private void registerDevice(HttpExchange exchange, Map<String, List<String>> query) throws IOException, Refusal
    {
        if (isEmpty(first(query, "store")) || isEmpty(first(query, "deviceId")))
        {
            throw new Refusal(400, "INVALID_ARGUMENTS", "store and deviceId are required");
        }
        String id = first(query, "ticket");
        Ticket t = id == null ? null : _tickets.get(id);
        if (t == null)
        {
            id = UUID.randomUUID().toString();
            t = new Ticket();
            _tickets.put(id, t);
        }
        sendXml(exchange, 200, ticketXml("response", id, t));
    }

    private void signIn(HttpExchange exchange, String integratorId, Map<String, List<String>> query, Map<String, List<String>> form) throws IOException, Refusal
    {
        Ticket t = requireTicket(query);
        String authToken = first(form, "authToken");
        if (isEmpty(authToken))
        {
            throw new Refusal(400, "INVALID_ARGUMENTS", "authToken is required");
        }
        String account = _authTokens.get(authToken);
        if (account == null)
        {
            throw new Refusal(401, "UNAUTHORIZED", "Unknown auth token");
        }
        t.account = account;
        t.integratorId = integratorId;
        t.authToken = authToken;
        sendXml(exchange, 200, ticketXml("response", first(query, "ticket"), t));
    }

    private void listEntitlements(HttpExchange exchange, Map<String, List<String>> query, Map<String, List<String>> form) throws IOException, Refusal
    {
        Ticket t = requireTicket(query);
        List<String> wanted = form.get("productId");

        StringBuilder xml = new StringBuilder("<entitlementsDetailsResponse>");
        xml.append(ticketFields(first(query, "ticket"), t));
        xml.append("<entitlements>");
        for (Map.Entry<String, String> e : entitlementsOf(t).entrySet())
        {
            if (wanted == null || wanted.contains(e.getKey()))
            {
                xml.append("<entitlement><productId>").append(escape(e.getKey())).append("</productId><source>")
                    .append(escape(e.getValue())).append("</source></entitlement>");
            }
        }
        xml.append("</entitlements>");
        if (t.account != null)
        {
            xml.append("<integrators><integratorDetails><integratorId>").append(escape(t.integratorId))
                .append("</integratorId><authToken>").append(escape(t.authToken)).append("</authToken></integratorDetails></integrators>");
        }
        xml.append("</entitlementsDetailsResponse>");
        sendXml(exchange, 200, xml.toString());
    }

    private void registerReceipt(HttpExchange exchange, Map<String, List<String>> query, Map<String, List<String>> form, boolean subscription) throws IOException, Refusal
    {
        Ticket t = requireTicket(query);
        String receipt = first(form, "receipt");
        if (isEmpty(receipt))
        {
            throw new Refusal(400, "INVALID_ARGUMENTS", "receipt is required");
        }
        String productId = purchasedProduct(receipt);

        Map<String, String> target = t.account != null ? _accountEntitlements.get(t.account) : t.entitlements;
        target.put(productId, subscription ? "subscription" : "receipt");
        sendXml(exchange, 200, ticketXml("response", first(query, "ticket"), t));
    }

    /**
     * The product of the receipt's purchase, as the billing stand-in that issued it recorded it;
     * refuses anything else as INVALID_PURCHASE.
     */
    private static String purchasedProduct(String receipt) throws Refusal
    {
        String productId = null;
        try
        {
            Map<?, ?> json = (Map<?, ?>) new Json(receipt.trim()).parse();
            if (json.get("signedData") instanceof String)
            {
                // Google: the store's purchase data, as the store signed it.
                Map<?, ?> data = (Map<?, ?>) new Json((String) json.get("signedData")).parse();
                String recorded = null;
                try
                {
                    recorded = InAppBillingService.recordedProduct((String) data.get("purchaseToken"));
                }
                catch (NoClassDefFoundError e)
                {
                    // Run as its own program, without Android's classes: the Google store
                    // stand-in can't run here, so it recorded nothing.
                }
                productId = recorded != null && recorded.equals(data.get("productId")) ? recorded : null;
            }
            else if (json.get("userId") instanceof String)
            {
                // Amazon: the store's user and the purchase's token.
                com.amazon.inapp.purchasing.Receipt recorded = PurchasingManager.recordedPurchase((String) json.get("userId"), (String) json.get("purchaseToken"));
                productId = recorded != null ? recorded.getSku() : null;
            }
        }
        catch (IllegalArgumentException | ClassCastException e)
        {
            throw new Refusal(400, "INVALID_PURCHASE", "Malformed receipt");
        }
        if (productId == null)
        {
            throw new Refusal(400, "INVALID_PURCHASE", "The store recorded no such purchase");
        }
        return productId;
    }

    // {direct}

    private synchronized void handleDirect(HttpExchange exchange) throws IOException
    {
        String[] parts = pathSegments(exchange, DIRECT_PATH).toArray(new String[0]);
        if (parts.length != 1 || !parts[0].equals("SignInWithCredentials"))
        {
            sendXml(exchange, 404, "<result httpResponseCode=\"404\" errorCode=\"NotFound\"/>");
            return;
        }

        String email = null;
        String password = null;
        if (exchange.getRequestMethod().equals("GET"))
        {
            // Version 1.
            Map<String, List<String>> query = parseParams(exchange.getRequestURI().getRawQuery());
            email = first(query, "emailAddress");
            password = first(query, "password");
        }
        else if (exchange.getRequestMethod().equals("POST"))
        {
            // Version 2.
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(readBody(exchange).getBytes(StandardCharsets.UTF_8)));
                Element root = doc.getDocumentElement();
                if (root.getTagName().equals("credentials"))
                {
                    email = childText(root, "emailAddress");
                    password = childText(root, "password");
                }
            }
            catch (Exception e)
            {
                // Left null: refused below as a bad request.
            }
        }

        if (email == null || password == null)
        {
            sendXml(exchange, 400, "<result httpResponseCode=\"400\" errorCode=\"InvalidRequest\"/>");
            return;
        }

        for (String[] account : ACCOUNTS)
        {
            if (account[0].equalsIgnoreCase(email) && account[1].equals(password))
            {
                String token = UUID.randomUUID().toString();
                _authTokens.put(token, account[0]);
                sendXml(exchange, 200, "<result httpResponseCode=\"200\"><authToken>" + token + "</authToken></result>");
                return;
            }
        }
        sendXml(exchange, 401, "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>");
    }

    private static String childText(Element parent, String name)
    {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    // helpers

    /** A request refused with an HTTP status and error code. */
    private static class Refusal extends Exception
    {
        final int status;
        final String code;

        Refusal(int status, String code, String message)
        {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static void requireMethod(String method, String expected) throws Refusal
    {
        if (!method.equals(expected))
        {
            throw new Refusal(405, "METHOD_NOT_ALLOWED", "Method " + method + " not allowed");
        }
    }

    private Ticket requireTicket(Map<String, List<String>> query) throws Refusal
    {
        String id = first(query, "ticket");
        Ticket t = id == null ? null : _tickets.get(id);
        if (t == null)
        {
            throw new Refusal(400, "INVALID_TICKET", "Unknown ticket");
        }
        return t;
    }

    /**
     * The ticket's own entitlements and those of its signed-in account; with a subscription among
     * them, every paid issue too.
     */
    private Map<String, String> entitlementsOf(Ticket t)
    {
        Map<String, String> all = new LinkedHashMap<String, String>(t.entitlements);
        if (t.account != null)
        {
            all.putAll(_accountEntitlements.get(t.account));
        }
        if (all.containsValue("subscription"))
        {
            for (String productId : FulfillmentServer.paidProducts(_folder))
            {
                all.putIfAbsent(productId, "subscription");
            }
        }
        return all;
    }

    private static String ticketXml(String root, String id, Ticket t)
    {
        return "<" + root + ">" + ticketFields(id, t) + "</" + root + ">";
    }

    private static String ticketFields(String id, Ticket t)
    {
        return "<ticket>" + escape(id) + "</ticket><isLoggedIn>" + (t.account != null) + "</isLoggedIn>";
    }

    private static String first(Map<String, List<String>> params, String name)
    {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    private static String escape(String s)
    {
        if (s == null)
        {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * A small JSON reader for receipts: objects become Maps, arrays Lists, numbers Doubles, and
     * true/false Booleans. Anything malformed throws IllegalArgumentException.
     */
    private static class Json
    {
        private final String _s;
        private int _i = 0;

        Json(String s)
        {
            _s = s;
        }

        Object parse()
        {
            Object value = value();
            skipSpace();
            if (_i != _s.length())
            {
                throw new IllegalArgumentException("Trailing text");
            }
            return value;
        }

        private Object value()
        {
            skipSpace();
            if (_i >= _s.length())
            {
                throw new IllegalArgumentException("Unexpected end");
            }
            char c = _s.charAt(_i);
            if (c == '{')
            {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                _i++;
                skipSpace();
                if (peek() == '}')
                {
                    _i++;
                    return map;
                }
                while (true)
                {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                    if (peek() == ',')
                    {
                        _i++;
                        continue;
                    }
                    expect('}');
                    return map;
                }
            }
            if (c == '[')
            {
                List<Object> list = new ArrayList<Object>();
                _i++;
                skipSpace();
                if (peek() == ']')
                {
                    _i++;
                    return list;
                }
                while (true)
                {
                    list.add(value());
                    skipSpace();
                    if (peek() == ',')
                    {
                        _i++;
                        continue;
                    }
                    expect(']');
                    return list;
                }
            }
            if (c == '"')
            {
                return string();
            }
            if (_s.startsWith("true", _i))
            {
                _i += 4;
                return Boolean.TRUE;
            }
            if (_s.startsWith("false", _i))
            {
                _i += 5;
                return Boolean.FALSE;
            }
            if (_s.startsWith("null", _i))
            {
                _i += 4;
                return null;
            }
            int start = _i;
            while (_i < _s.length() && "+-0123456789.eE".indexOf(_s.charAt(_i)) >= 0)
            {
                _i++;
            }
            // Throws NumberFormatException, an IllegalArgumentException, when not a number.
            return Double.valueOf(_s.substring(start, _i));
        }

        private String string()
        {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true)
            {
                if (_i >= _s.length())
                {
                    throw new IllegalArgumentException("Unterminated string");
                }
                char c = _s.charAt(_i++);
                if (c == '"')
                {
                    return sb.toString();
                }
                if (c != '\\')
                {
                    sb.append(c);
                    continue;
                }
                if (_i >= _s.length())
                {
                    throw new IllegalArgumentException("Unterminated string");
                }
                char e = _s.charAt(_i++);
                switch (e)
                {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (_i + 4 > _s.length())
                        {
                            throw new IllegalArgumentException("Bad escape");
                        }
                        sb.append((char) Integer.parseInt(_s.substring(_i, _i + 4), 16));
                        _i += 4;
                        break;
                    default:
                        throw new IllegalArgumentException("Bad escape");
                }
            }
        }

        private char peek()
        {
            return _i < _s.length() ? _s.charAt(_i) : 0;
        }

        private void expect(char c)
        {
            if (peek() != c)
            {
                throw new IllegalArgumentException("Expected " + c);
            }
            _i++;
        }

        private void skipSpace()
        {
            while (_i < _s.length() && Character.isWhitespace(_s.charAt(_i)))
            {
                _i++;
            }
        }
    }
}
