/*
 * Static helpers for URIs. They convert strings to Android Uri and java.net.URI objects, resolve
 * relative references against a base, and turn file URIs into File objects. They also classify
 * URIs by scheme, check whether strings parse as URIs, join path pieces and look up MIME types.
 * resolveUri and isResolvableUri are built on the smaller parsing and scheme helpers.
 */
package com.apple.fashion.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils
{
    public static final Uri stringToAndroidUri(String uri)
    {
        return Uri.parse(uri);
    }

    /**
     * Opaque URIs such as "mailto:a@b" are rebuilt from the scheme-specific part. Hierarchical
     * URIs are rebuilt from authority, path, query and fragment through the multi-argument
     * java.net.URI constructors, which quote characters that are not legal in a URI.
     */
    public static final URI stringToJavaUri(String uri) throws URISyntaxException
    {
        Uri androidUri = stringToAndroidUri(uri);
        String scheme = androidUri.getScheme();
        String fragment = androidUri.getFragment();
        if (androidUri.isOpaque())
            return new URI(scheme, androidUri.getSchemeSpecificPart(), fragment);
        return new URI(scheme, androidUri.getAuthority(), androidUri.getPath(),
                                                          androidUri.getQuery(),
                                                          fragment);
    }

    /**
     * An absolute relativeUri is returned exactly as parsed. Otherwise its path is appended to the
     * base path, and the fragment and query are handled according to the base scheme.
     */
    public static final Uri resolveUri(Uri baseUri, String relativeUri)
    {
        Uri relUri = UriUtils.stringToAndroidUri(relativeUri);
        if (!relUri.isAbsolute())
        {
            Uri.Builder b = baseUri.buildUpon();
            String encPath = relUri.getEncodedPath();
            b.appendEncodedPath(encPath);

            String encFragment = relUri.getEncodedFragment();
            // For example, "book.pdf#12" has a fragment and ends in pdf, '#', then digits, so it
            // counts as a page link and takes the branch that keeps fragment "12".
            boolean isPdfPageLink = encFragment != null && relativeUri.matches("^.*.[pP][dD][fF]#[0-9]+$");
            // baseUri must have a scheme, since getScheme() is dereferenced here. In the file
            // branch the builder b is not used, and the result comes from the base plus the whole
            // relativeUri string.
            if (baseUri.getScheme().equalsIgnoreCase("file") && !isPdfPageLink)
            {
                // appendEncodedPath() doesn't URL-encode the passed in string, which on a
                // file: URL can produce a path that doesn't exist, so use the method that
                // does percent encoding instead.
                relUri = Uri.withAppendedPath(baseUri, relativeUri);
            }
            else
            {
                // Carry the relative URI's fragment and query over to the resolved URI.
                if (encFragment != null)
                {
                    b.encodedFragment(encFragment);
                }
                String query = relUri.getEncodedQuery();
                if (query != null)
                {
                    b.encodedQuery(query);
                }
                relUri = b.build();
            }
        }
        return relUri;
    }

    public static File fileFromUri(Uri uri)
    {
        if (uri == null)
            throw new NullPointerException("URI must not be null.");
        if (uri.isRelative() || !isFileUri(uri))
            throw new IllegalArgumentException("The URI must be an absolute file URI.");

        return new File(uri.getPath());
    }

    public static boolean isFileUri(Uri uri)
    {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isHttpUri(Uri uri)
    {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * A file URI resolves if the file exists, and an http or https URI resolves if the device is
     * online; any other scheme is treated as resolvable.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils)
    {
        if (isFileUri(uri))
            return fileFromUri(uri).exists();

        if (isHttpUri(uri))
            return networkUtils.isOnline();

        return true;
    }

    /**
     * Only the presence of a scheme is checked. "foo:bar" passes, while "/sdcard/a" and "" fail.
     */
    public static boolean isUriValid(String string)
    {
        if (!Strings.isNullOrEmpty(string))
        {
            Uri uri = stringToAndroidUri(string);
            if (uri != null && uri.getScheme() != null)
                return true;
        }
        return false;
    }

    /**
     * The result is true exactly when fileFromUri accepts the parsed string. A non-file or
     * relative URI throws inside fileFromUri, and that exception is turned into false.
     */
    public static boolean isFileUriValid(String string)
    {
        boolean isValid = false;
        if (!Strings.isNullOrEmpty(string))
        {
            try
            {
                if (fileFromUri(stringToAndroidUri(string)) != null)
                    isValid = true;
            }
            catch (Exception e)
            {
                // just means it's not valid
            }
        }
        return isValid;
    }

    /**
     * Exactly one slash is placed between the two parts: "a/"+"b", "a"+"/b" and "a/"+"/b" all give
     * "a/b", and "a"+"b" gives "a/b" too. Both arguments must be non-null.
     */
    public static String combinePathParts(String front, String back)
    {
        if ((front.endsWith("/") && !back.startsWith("/")) || (!front.endsWith("/") && back.startsWith("/")))
            return front + back;
        else if (front.endsWith("/") && back.startsWith("/"))
            return front + back.substring(1);
        else
            return front + "/" + back;
    }

    /**
     * The MIME type comes from the file extension in the URI string. The result is null when there
     * is no extension or the extension is not known.
     */
    public static String getMimeType(Uri uri)
    {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

        if (extension != null)
        {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return mimeType;
    }
}
