package com.apple.fashion.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility functions that are related to webviews.
 */
@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils(){

    }

    /**
     * Apply any required config to the web view directly before loading content
     *
     * @param viewToConfig the view to apply the config to
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView viewToConfig) {

        viewToConfig.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT < 19) {
            File webDbDirectory = viewToConfig.getContext().getDir("webdb", Context.MODE_PRIVATE);
            String webDbDirectoryPath = webDbDirectory.getPath();
            viewToConfig.getSettings().setDatabasePath(webDbDirectoryPath);
        }

        viewToConfig.getSettings().setDatabaseEnabled(true);
        viewToConfig.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= 19) {
            boolean debuggable = (viewToConfig.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            WebView.setWebContentsDebuggingEnabled(debuggable);
        }
    }

}
