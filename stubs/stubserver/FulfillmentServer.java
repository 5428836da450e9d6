/*
 * A stand-in for the fulfillment server (the setting Endpoints/FulfillmentOrigin), which can't be
 * had here. It serves the protocol described at the top of
 * com.apple.fashion.distribution.DistributionService, under the base path /fulfillment, for the
 * folios it finds in a folder. Every answer is computed from the files at the time of the request,
 * so a change in the folder shows on the next request.
 *
 * Folder layout (the folder name of a folio is its id):
 *   <folder>/<folioId>/folio.properties  issueId, productId, version (the serverVersion of the
 *                                        folio, its section and its parts), free (true or false),
 *                                        and optionally title (issueTitle), coverDate (ISO 8601),
 *                                        distributionState, subpath, filter
 *   <folder>/<folioId>/Folio.xml         the folio's top-level manifest as FolioXmlReader reads it;
 *                                        its attributes give formatVersion, targetViewerVersion,
 *                                        orientation, isRightBinding, targetDimensions and date,
 *                                        its metadata magazineTitle, folioNumber and description,
 *                                        and its contentStacks the articles in order
 *   <folder>/<folioId>/<subFolio or id>/ one folder per content stack: the article's Folio.xml
 *                                        and its files
 *   <folder>/<folioId>/portrait.png, landscape.png (or .jpg)  the preview images
 *   <folder>/accounts.properties         sign-in accounts: username=password, and token.<token>=
 *                                        for a sign-in token
 *
 * Each article is one part, all in one section: a zip of the article's folder, which the app's
 * PartDownload extracts into the article's root (so the article's Folio.xml is at the root of the
 * zip). The manifest gives the size and md5 of the zip bytes that the part request serves.
 * lastUpdated is the newest modification time of the folio's files, the preview versions are
 * checksums of the preview files, and the listing's Last-Modified is the newest modification time
 * in the whole folder.
 *
 * A free folio's entitlement request is always answered; a paid folio's only when the ticket sent
 * is entitled to its product: by the entitlement stand-in handed in with setEntitlementServer (a
 * registered receipt or subscription, or its addEntitlement), or by this server's addEntitlement
 * (a test's own call, for content-viewer sign-in tickets, which the entitlement stand-in doesn't
 * know). The parts of a paid folio are served under the same condition. Tickets come from the
 * entitlement server or from this server's sign-in and are not checked otherwise; there is no
 * download quota.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class FulfillmentServer extends StubHttpServer
{
    public static final String BASE_PATH = "/fulfillment";

    private static final String SECTION_NAME = "main";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private volatile File _folder;

    /**
     * Entitlements as ticket + "\n" + productId; only addEntitlement adds to it.
     */
    private final Set<String> _entitlements = ConcurrentHashMap.newKeySet();
    /**
     * Nonces handed out with entitlements, each to the folio id it was given for; used once.
     */
    private final Map<String, String> _nonces = new ConcurrentHashMap<String, String>();
    /**
     * The entitlement stand-in whose entitlements also count, when both run in one JVM; or null.
     */
    private volatile EntitlementServer _entitlementServer;
    /**
     * The id of the part that is answered with 500, or null; see failPart.
     */
    private volatile String _failingPart;

    public FulfillmentServer(File folder, int port)
    {
        super(port);
        _folder = folder;
    }

    public void start() throws IOException
    {
        start(BASE_PATH);
    }

    /**
     * For tests only: entitles the ticket to the product, so that the entitlement request for a
     * paid folio sold as productId, and its parts, are answered for that ticket.
     */
    public void addEntitlement(String ticket, String productId)
    {
        _entitlements.add(ticket + "\n" + productId);
    }

    /**
     * Entitlements that the entitlement server grants (registered receipts) count here too.
     */
    public void setEntitlementServer(EntitlementServer entitlementServer)
    {
        _entitlementServer = entitlementServer;
    }

    /**
     * For tests only: serves the folios of another folder from the next request on.
     */
    public void setFolder(File folder)
    {
        _folder = folder;
    }

    /**
     * For tests only: answers every request for the part with this id with 500 Internal Server
     * Error, until called again (null fails none).
     */
    public void failPart(String partId)
    {
        _failingPart = partId;
    }

    /**
     * Arguments: [port] [folder]; by default 8701 and stubs/folios.
     */
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8701;
        File folder = new File(args.length > 1 ? args[1] : "stubs/folios");
        new FulfillmentServer(folder, port).start();
        System.out.println("Fulfillment stand-in serving " + folder.getAbsolutePath() + " at http://localhost:" + port + BASE_PATH);
    }

    // requests

    @Override
    protected void handle(HttpExchange exchange) throws IOException
    {
        List<String> segments = pathSegments(exchange, BASE_PATH);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        int count = segments.size();
        String first = count > 0 ? segments.get(0) : "";

        if (count == 1 && first.equals("folios") && get)
        {
            listFolios(exchange, query);
        }
        else if (count == 1 && first.equals("downloadAllowed") && get)
        {
            sendXml(exchange, 200, "<downloadAllowed>true</downloadAllowed>");
        }
        else if (count == 1 && first.equals("signIn") && post)
        {
            signIn(exchange);
        }
        else if (count >= 3 && first.equals("folios"))
        {
            handleFolio(exchange, segments, query, get, post);
        }
        else
        {
            sendText(exchange, 404, "Not found");
        }
    }

    @Override
    protected void sendFailure(HttpExchange exchange, Exception e) throws IOException
    {
        sendText(exchange, 500, e.toString());
    }

    private void handleFolio(HttpExchange exchange, List<String> segments, Map<String, String> query, boolean get, boolean post)
            throws IOException
    {
        String name = segments.get(2);
        int count = segments.size();
        FolioDir folio = findFolio(segments.get(1));

        if (folio == null)
        {
            sendText(exchange, 404, "No folio " + segments.get(1));
        }
        else if (count == 3 && name.equals("metadata") && get)
        {
            sendXml(exchange, 200, "<folio>" + folioFields(folio) + "</folio>");
        }
        else if (count == 3 && name.equals("manifest") && get)
        {
            sendXml(exchange, 200, "<manifest>" + folioFields(folio) + manifestFields(folio) + "</manifest>");
        }
        else if (count == 3 && name.equals("entitlement") && get)
        {
            if (isEntitled(folio, query.get("ticket")))
            {
                String nonce = UUID.randomUUID().toString();
                _nonces.put(nonce, folio.id);
                sendXml(exchange, 200, "<entitlement>" + element("downloadCompleteNonce", nonce)
                        + "<folio>" + folioFields(folio) + "</folio></entitlement>");
            }
            else
            {
                sendText(exchange, 403, "Not entitled to " + folio.productId());
            }
        }
        else if (count == 3 && name.equals("downloadComplete") && post)
        {
            String nonce = parseQuery(readBody(exchange)).get("nonce");
            if (nonce != null && _nonces.remove(nonce, folio.id))
            {
                sendBytes(exchange, 204, null, null);
            }
            else
            {
                sendText(exchange, 403, "Unknown nonce");
            }
        }
        else if (count == 5 && name.equals("preview") && get)
        {
            File preview = folio.preview(segments.get(3));
            if (preview == null)
            {
                sendText(exchange, 404, "No " + segments.get(3) + " preview");
            }
            else
            {
                sendBytes(exchange, 200, preview.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(preview.toPath()));
            }
        }
        else if (count == 4 && name.equals("parts") && get)
        {
            sendPart(exchange, folio, segments.get(3), query.get("ticket"));
        }
        else
        {
            sendText(exchange, 404, "Not found");
        }
    }

    /**
     * One folio element per folio of the renditions asked for (and of the product, if one is
     * given), with Last-Modified; 304 when nothing in the folder changed since If-Modified-Since.
     */
    private void listFolios(HttpExchange exchange, Map<String, String> query) throws IOException
    {
        long lastModified = newestModification(_folder) / 1000 * 1000;
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null)
        {
            try
            {
                if (lastModified <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli())
                {
                    exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
                    sendBytes(exchange, 304, null, null);
                    return;
                }
            }
            catch (DateTimeParseException e)
            {
                // An unreadable date asks for the whole listing.
            }
        }

        String productId = query.get("productId");
        List<String> dimensions = null;
        String asked = query.get("targetDimension");
        if (asked != null && !asked.equals("all"))
        {
            dimensions = new ArrayList<String>();
            for (String dimension : asked.split(","))
            {
                dimensions.add(normalizeDimension(dimension));
            }
        }

        StringBuilder xml = new StringBuilder("<folios>");
        for (FolioDir folio : listFolioDirs(_folder))
        {
            try
            {
                if (productId != null && !productId.equals(folio.productId()))
                {
                    continue;
                }
                String dimension = normalizeDimension(folio.required(folio.targetDimensions, "targetDimensions"));
                if (dimensions != null && !dimension.equals("0x0") && !dimensions.contains(dimension))
                {
                    continue;
                }
                xml.append("<folio>").append(folioFields(folio)).append("</folio>");
            }
            catch (RuntimeException | IOException e)
            {
                System.err.println("FulfillmentServer: folio " + folio.id + " left out: " + e);
            }
        }
        xml.append("</folios>");

        exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
        sendXml(exchange, 200, xml.toString());
    }

    /**
     * A username with its password, or a token, listed in accounts.properties gets a new ticket.
     */
    private void signIn(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = parseQuery(readBody(exchange));
        Properties accounts = new Properties();
        File file = new File(_folder, "accounts.properties");
        if (file.isFile())
        {
            accounts = loadProperties(file);
        }

        String token = form.get("token");
        String username = form.get("username");
        String password = form.get("password");
        boolean accepted = (token != null && !token.isEmpty())
                ? accounts.containsKey("token." + token)
                : username != null && !username.isEmpty() && password != null && password.equals(accounts.getProperty(username));

        if (accepted)
        {
            sendXml(exchange, 200, element("ticket", UUID.randomUUID().toString()));
        }
        else
        {
            sendText(exchange, 401, "Sign-in refused");
        }
    }

    /**
     * The part's zip, whole or from the start of a "bytes=N-" range.
     */
    private void sendPart(HttpExchange exchange, FolioDir folio, String partId, String ticket) throws IOException
    {
        Part part = null;
        for (Part candidate : folio.parts())
        {
            if (candidate.id.equals(partId))
            {
                part = candidate;
            }
        }
        if (part == null)
        {
            sendText(exchange, 404, "No part " + partId);
            return;
        }
        if (partId.equals(_failingPart))
        {
            sendText(exchange, 500, "Part " + partId + " fails for the test");
            return;
        }
        if (!isEntitled(folio, ticket))
        {
            sendText(exchange, 403, "Not entitled to " + folio.productId());
            return;
        }

        byte[] bytes = part.zip();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range != null ? RANGE.matcher(range.trim()) : null;
        if (matcher != null && matcher.matches())
        {
            long start = Long.parseLong(matcher.group(1));
            if (start >= bytes.length)
            {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                sendBytes(exchange, 416, null, null);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
            sendBytes(exchange, 206, "application/zip", Arrays.copyOfRange(bytes, (int) start, bytes.length));
        }
        else
        {
            sendBytes(exchange, 200, "application/zip", bytes);
        }
    }

    private boolean isEntitled(FolioDir folio, String ticket) throws IOException
    {
        EntitlementServer entitlementServer = _entitlementServer;
        return folio.isFree() || (ticket != null && (_entitlements.contains(ticket + "\n" + folio.productId())
                || (entitlementServer != null && entitlementServer.isEntitled(ticket, folio.productId()))));
    }

    // documents

    /**
     * The children of a FOLIO element.
     */
    private static String folioFields(FolioDir folio) throws IOException
    {
        long downloadSize = 0;
        for (Part part : folio.parts())
        {
            downloadSize += part.zip().length;
        }

        StringBuilder xml = new StringBuilder();
        xml.append(element("id", folio.id));
        xml.append(element("issueId", folio.required(folio.properties.getProperty("issueId"), "issueId")));
        xml.append(element("productId", folio.productId()));
        xml.append(element("serverVersion", folio.version()));
        xml.append(element("magazineTitle", folio.magazineTitle));
        xml.append(element("folioNumber", folio.folioNumber));
        xml.append(element("issueTitle", folio.properties.getProperty("title")));
        xml.append(element("description", folio.description));
        xml.append(element("date", folio.date));
        xml.append(element("coverDate", folio.properties.getProperty("coverDate")));
        xml.append(element("lastUpdated", isoDate(newestModification(folio.dir))));
        xml.append(element("isFree", String.valueOf(folio.isFree())));
        xml.append(element("targetDimensions", folio.targetDimensions));
        xml.append(element("orientation", folio.orientation));
        xml.append(element("isRightBinding", folio.isRightBinding));
        xml.append(element("formatVersion", folio.formatVersion));
        xml.append(element("targetViewerVersion", folio.targetViewerVersion));
        xml.append(element("downloadSize", String.valueOf(downloadSize)));
        // All parts are in one section.
        xml.append(element("hasSections", "false"));
        xml.append(element("distributionState", folio.properties.getProperty("distributionState", "production")));
        xml.append(element("portraitPreviewVersion", previewVersion(folio.preview("portrait"))));
        xml.append(element("landscapePreviewVersion", previewVersion(folio.preview("landscape"))));
        xml.append(element("subpath", folio.properties.getProperty("subpath")));
        xml.append(element("filter", folio.properties.getProperty("filter")));
        return xml.toString();
    }

    /**
     * The sections and parts of a manifest.
     */
    private static String manifestFields(FolioDir folio) throws IOException
    {
        String version = folio.version();
        StringBuilder xml = new StringBuilder();
        xml.append("<sections><section>").append(element("name", SECTION_NAME)).append(element("serverVersion", version))
                .append("</section></sections><parts>");
        for (Part part : folio.parts())
        {
            byte[] zip = part.zip();
            xml.append("<part>");
            xml.append(element("id", part.id));
            xml.append(element("section", SECTION_NAME));
            xml.append(element("index", String.valueOf(part.index)));
            xml.append(element("serverVersion", version));
            xml.append(element("downloadSize", String.valueOf(zip.length)));
            xml.append(element("uncompressedSize", String.valueOf(part.uncompressedSize)));
            xml.append(element("md5", md5(zip)));
            xml.append("</part>");
        }
        xml.append("</parts>");
        return xml.toString();
    }

    // the folder

    /**
     * The product ids of the paid folios in the folder, as read now; the entitlement stand-in's
     * subscriptions cover these.
     */
    static List<String> paidProducts(File folder)
    {
        List<String> products = new ArrayList<String>();
        for (FolioDir folio : listFolioDirs(folder))
        {
            if (!folio.isFree())
            {
                products.add(folio.productId());
            }
        }
        return products;
    }

    private static List<FolioDir> listFolioDirs(File folder)
    {
        List<FolioDir> folios = new ArrayList<FolioDir>();
        File[] dirs = folder.listFiles();
        if (dirs != null)
        {
            Arrays.sort(dirs);
            for (File dir : dirs)
            {
                if (new File(dir, "folio.properties").isFile())
                {
                    try
                    {
                        folios.add(new FolioDir(dir));
                    }
                    catch (IOException | RuntimeException e)
                    {
                        System.err.println("FulfillmentServer: folio " + dir.getName() + " left out: " + e);
                    }
                }
            }
        }
        return folios;
    }

    /**
     * Null when there is no such folio; a folio whose files can't be read throws.
     */
    private FolioDir findFolio(String id) throws IOException
    {
        File dir = new File(_folder, id);
        if (id.startsWith(".") || id.contains("/") || id.contains(File.separator) || !new File(dir, "folio.properties").isFile())
        {
            return null;
        }
        return new FolioDir(dir);
    }

    /**
     * One folio folder as read now.
     */
    private static final class FolioDir
    {
        final String id;
        final File dir;
        final Properties properties;
        final String formatVersion;
        final String targetViewerVersion;
        final String orientation;
        final String isRightBinding;
        final String targetDimensions;
        final String date;
        final String magazineTitle;
        final String folioNumber;
        final String description;
        /**
         * Content stack id and folder, in order.
         */
        final List<String[]> stacks = new ArrayList<String[]>();
        private List<Part> _parts;

        FolioDir(File dir) throws IOException
        {
            this.dir = dir;
            id = dir.getName();
            properties = loadProperties(new File(dir, "folio.properties"));

            Element root = parseXml(new File(dir, "Folio.xml")).getDocumentElement();
            if (!root.getTagName().equals("folio"))
            {
                throw new IOException(id + "/Folio.xml has no <folio> root");
            }
            formatVersion = attribute(root, "formatVersion");
            targetViewerVersion = attribute(root, "targetViewerVersion");
            orientation = attribute(root, "orientation");
            isRightBinding = attribute(root, "isRightBinding");
            targetDimensions = attribute(root, "targetDimensions");
            date = attribute(root, "date");

            Element metadata = child(root, "metadata");
            magazineTitle = childText(metadata, "magazineTitle");
            folioNumber = childText(metadata, "folioNumber");
            description = childText(metadata, "description");

            Element contentStacks = child(root, "contentStacks");
            if (contentStacks != null)
            {
                for (Element stack : children(contentStacks, "contentStack"))
                {
                    String stackId = attribute(stack, "id");
                    String subFolio = attribute(stack, "subFolio");
                    if (stackId == null)
                    {
                        throw new IOException(id + "/Folio.xml has a contentStack without id");
                    }
                    stacks.add(new String[] { stackId, subFolio != null ? subFolio : stackId });
                }
            }
        }

        String productId()
        {
            return required(properties.getProperty("productId"), "productId");
        }

        String version()
        {
            return String.valueOf(Integer.parseInt(required(properties.getProperty("version"), "version").trim()));
        }

        boolean isFree()
        {
            return "true".equals(required(properties.getProperty("free"), "free").trim());
        }

        String required(String value, String name)
        {
            if (value == null || value.trim().isEmpty())
            {
                throw new IllegalArgumentException("folio " + id + " gives no " + name);
            }
            return value.trim();
        }

        /**
         * The preview image of the orientation (portrait or landscape), or null.
         */
        File preview(String orientation)
        {
            if (orientation.equals("portrait") || orientation.equals("landscape"))
            {
                for (String extension : new String[] { ".png", ".jpg", ".jpeg" })
                {
                    File file = new File(dir, orientation + extension);
                    if (file.isFile())
                    {
                        return file;
                    }
                }
            }
            return null;
        }

        synchronized List<Part> parts() throws IOException
        {
            if (_parts == null)
            {
                List<Part> parts = new ArrayList<Part>();
                for (int i = 0; i < stacks.size(); i++)
                {
                    File folder = new File(dir, stacks.get(i)[1]);
                    if (!new File(folder, "Folio.xml").isFile())
                    {
                        throw new IOException("folio " + id + " has no " + stacks.get(i)[1] + "/Folio.xml");
                    }
                    parts.add(new Part(stacks.get(i)[0], i, folder));
                }
                _parts = parts;
            }
            return _parts;
        }
    }

    /**
     * An article: a zip of its folder, entries relative to the folder.
     */
    private static final class Part
    {
        final String id;
        final int index;
        final File dir;
        long uncompressedSize = 0;
        private byte[] _zip;

        Part(String id, int index, File dir)
        {
            this.id = id;
            this.index = index;
            this.dir = dir;
        }

        /**
         * The same files give the same bytes: entries are sorted and carry the files' times.
         */
        synchronized byte[] zip() throws IOException
        {
            if (_zip == null)
            {
                List<String> paths = new ArrayList<String>();
                collectFiles(dir, "", paths);
                paths.sort(null);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                long size = 0;
                try (ZipOutputStream zip = new ZipOutputStream(bytes))
                {
                    for (String path : paths)
                    {
                        File file = new File(dir, path);
                        ZipEntry entry = new ZipEntry(path);
                        entry.setTime(file.lastModified());
                        zip.putNextEntry(entry);
                        byte[] content = Files.readAllBytes(file.toPath());
                        zip.write(content);
                        zip.closeEntry();
                        size += content.length;
                    }
                }
                uncompressedSize = size;
                _zip = bytes.toByteArray();
            }
            return _zip;
        }

        private static void collectFiles(File folder, String prefix, List<String> paths)
        {
            File[] files = folder.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    if (file.isDirectory())
                    {
                        collectFiles(file, prefix + file.getName() + "/", paths);
                    }
                    else if (file.isFile())
                    {
                        paths.add(prefix + file.getName());
                    }
                }
            }
        }
    }

    // helpers

    private static long newestModification(File file)
    {
        long newest = file.lastModified();
        File[] files = file.listFiles();
        if (files != null)
        {
            for (File child : files)
            {
                newest = Math.max(newest, newestModification(child));
            }
        }
        return newest;
    }

    /**
     * A checksum of the preview file, or null without one.
     */
    private static String previewVersion(File preview) throws IOException
    {
        if (preview == null)
        {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(preview.toPath()));
        return String.valueOf(crc.getValue() & 0x7fffffffL);
    }

    /**
     * WxH with the wide dimension first.
     */
    private static String normalizeDimension(String dimension)
    {
        String[] sides = dimension.trim().split("x");
        if (sides.length != 2)
        {
            throw new IllegalArgumentException("Bad target dimension " + dimension);
        }
        int one = Integer.parseInt(sides[0].trim());
        int two = Integer.parseInt(sides[1].trim());
        return Math.max(one, two) + "x" + Math.min(one, two);
    }

    private static String isoDate(long millis)
    {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(millis / 1000));
    }

    private static String md5(byte[] bytes)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Properties loadProperties(File file) throws IOException
    {
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
        {
            properties.load(reader);
        }
        return properties;
    }

    private static Document parseXml(File file) throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(file);
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Unreadable " + file + ": " + e.getMessage(), e);
        }
    }

    private static String attribute(Element element, String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node instanceof Element && ((Element) node).getTagName().equals(name))
            {
                found.add((Element) node);
            }
        }
        return found;
    }

    private static Element child(Element parent, String name)
    {
        List<Element> found = parent == null ? null : children(parent, name);
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    private static String childText(Element parent, String name)
    {
        Element child = child(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException
    {
        sendBytes(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
