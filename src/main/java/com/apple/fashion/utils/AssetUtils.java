/*
 * Reports whether particular HTML entry pages ship inside the app's assets. Each check lists an
 * asset folder through the injected Context and looks for index.html in it. Both checks return
 * false and log an error when the listing throws IOException.
 */
package com.apple.fashion.utils;

import android.content.Context;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {
    private Context _context;

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

    public boolean evaluateBannerAvailability() {
        try {
            // Only the direct entries of the banner folder are examined. An index.html in a deeper
            // subfolder does not count, and the file name must match exactly.
            for (String entry : _context.getAssets().list("banner")) {
                if ("index.html".equals(entry)) {
                    return true;
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }

        return false;
    }

    public boolean isHtmlLibraryAvailable() {
        boolean result = false;

        try {
            result = Arrays.asList(_context.getAssets().list("library")).contains("index.html");
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }

        return result;
    }

}
