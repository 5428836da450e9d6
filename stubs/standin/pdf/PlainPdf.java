/*
 * Helper of the PDF engine stand-ins (com.adobe.reader and com.adobe.mupdf, which can't be had
 * here). It reads a PDF's page tree from the file's uncompressed object text: the pages in order
 * and each page's /MediaBox, inherited from its /Pages parents where the page has none. A file
 * whose page tree can't be read this way (not a PDF, no /Root, objects kept in compressed object
 * streams, a page without a /MediaBox) fails with an IOException.
 */
package standin.pdf;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlainPdf {
    private static final Pattern OBJECT_HEADER = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern TYPE = Pattern.compile("/Type\\s*/(\\w+)");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern MEDIA_BOX =
            Pattern.compile("/MediaBox\\s*(?:\\[([^\\]]*)\\]|(\\d+)\\s+\\d+\\s+R)");
    private static final Pattern ARRAY = Pattern.compile("^\\s*\\[([^\\]]*)\\]");

    /** Width and height of each page in points, in page order. */
    private final List<float[]> _pageSizes;

    private PlainPdf(List<float[]> pageSizes) {
        _pageSizes = pageSizes;
    }

    public static PlainPdf open(String filePath) throws IOException {
        String text = read(filePath);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("Not a PDF file: " + filePath);
        }

        // Object bodies by number; a later definition (incremental update) replaces an earlier one.
        Map<Integer, String> objects = new HashMap<>();
        Matcher object = OBJECT_HEADER.matcher(text);
        int pos = 0;
        while (object.find(pos)) {
            int end = text.indexOf("endobj", object.end());
            if (end < 0) {
                break;
            }
            objects.put(Integer.parseInt(object.group(1)), text.substring(object.end(), end));
            pos = end + "endobj".length();
        }

        // The last /Root belongs to the newest trailer.
        Integer root = null;
        Matcher rootMatcher = ROOT.matcher(text);
        while (rootMatcher.find()) {
            root = Integer.parseInt(rootMatcher.group(1));
        }
        if (root == null || !objects.containsKey(root)) {
            throw new IOException("No readable /Root in " + filePath);
        }
        Matcher pages = PAGES.matcher(topLevel(objects.get(root)));
        if (!pages.find()) {
            throw new IOException("No /Pages in the catalog of " + filePath);
        }

        List<float[]> pageSizes = new ArrayList<>();
        walk(Integer.parseInt(pages.group(1)), null, objects, pageSizes, new HashSet<Integer>());
        return new PlainPdf(pageSizes);
    }

    public int getPageCount() {
        return _pageSizes.size();
    }

    public float getPageWidth(int page) {
        return _pageSizes.get(page)[0];
    }

    public float getPageHeight(int page) {
        return _pageSizes.get(page)[1];
    }

    /** Adds the pages under a page tree node, depth first, which is page order. */
    private static void walk(int objNum, float[] inheritedSize, Map<Integer, String> objects,
                             List<float[]> pageSizes, Set<Integer> visited) throws IOException {
        if (!visited.add(objNum)) {
            throw new IOException("Page tree loops at object " + objNum);
        }
        String body = objects.get(objNum);
        if (body == null) {
            throw new IOException("Page tree object " + objNum + " not found");
        }
        String dict = topLevel(body);

        float[] size = mediaBoxSize(dict, objects);
        if (size == null) {
            size = inheritedSize;
        }

        Matcher type = TYPE.matcher(dict);
        if (type.find() && type.group(1).equals("Page")) {
            if (size == null) {
                throw new IOException("Page object " + objNum + " has no /MediaBox");
            }
            pageSizes.add(size);
            return;
        }

        Matcher kids = KIDS.matcher(dict);
        if (kids.find()) {
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find()) {
                walk(Integer.parseInt(ref.group(1)), size, objects, pageSizes, visited);
            }
        }
    }

    /** Width and height of the dictionary's own /MediaBox, or null when it has none. */
    private static float[] mediaBoxSize(String dict, Map<Integer, String> objects)
            throws IOException {
        Matcher box = MEDIA_BOX.matcher(dict);
        if (!box.find()) {
            return null;
        }
        String numbers = box.group(1);
        if (numbers == null) {
            String boxObject = objects.get(Integer.parseInt(box.group(2)));
            Matcher array = boxObject == null ? null : ARRAY.matcher(boxObject);
            if (array == null || !array.find()) {
                throw new IOException("Unreadable /MediaBox object " + box.group(2));
            }
            numbers = array.group(1);
        }

        String[] parts = numbers.trim().split("\\s+");
        if (parts.length != 4) {
            throw new IOException("Unreadable /MediaBox [" + numbers + "]");
        }
        try {
            float x1 = Float.parseFloat(parts[0]);
            float y1 = Float.parseFloat(parts[1]);
            float x2 = Float.parseFloat(parts[2]);
            float y2 = Float.parseFloat(parts[3]);
            return new float[] { Math.abs(x2 - x1), Math.abs(y2 - y1) };
        } catch (NumberFormatException e) {
            throw new IOException("Unreadable /MediaBox [" + numbers + "]");
        }
    }

    /**
     * The entries of the dictionary that starts the object, with nested dictionaries and strings
     * blanked out, so only the object's own keys are matched. Empty when the object is no
     * dictionary.
     */
    private static String topLevel(String body) {
        int start = body.indexOf("<<");
        if (start < 0 || !body.substring(0, start).trim().isEmpty()) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        int depth = 0;
        int len = body.length();
        for (int i = start; i < len; i++) {
            char c = body.charAt(i);
            char next = i + 1 < len ? body.charAt(i + 1) : 0;
            if (c == '<' && next == '<') {
                depth++;
                i++;
                out.append(' ');
            } else if (c == '>' && next == '>') {
                depth--;
                i++;
                if (depth == 0) {
                    break;
                }
                out.append(' ');
            } else if (c == '<') {
                // Hex string.
                int end = body.indexOf('>', i);
                i = end < 0 ? len : end;
                out.append(' ');
            } else if (c == '(') {
                // Literal string: balanced parentheses, backslash escapes.
                int nesting = 0;
                for (; i < len; i++) {
                    char s = body.charAt(i);
                    if (s == '\\') {
                        i++;
                    } else if (s == '(') {
                        nesting++;
                    } else if (s == ')' && --nesting == 0) {
                        break;
                    }
                }
                out.append(' ');
            } else if (depth == 1) {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String read(String filePath) throws IOException {
        RandomAccessFile file = new RandomAccessFile(filePath, "r");
        try {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.ISO_8859_1);
        } finally {
            file.close();
        }
    }
}
