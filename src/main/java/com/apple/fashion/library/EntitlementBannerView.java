/*
 * Web view that shows the bundled banner page, exposes a native bridge object to its scripts and
 * ignores drag gestures so the banner stays put. The constructor injects dependencies from the
 * application graph and applies viewer settings. onFinishInflate then wires the bridge, loads the
 * page and installs the long-click and chrome handlers.
 */
package com.apple.fashion.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.jsapi.LibraryApiMediator;
import com.apple.fashion.web.DpsWebChromeClient;
import com.apple.fashion.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView
{
    @Inject WebViewUtils _webViewUtils;

    public EntitlementBannerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

        // Runs after injection, since _webViewUtils is null until the graph has filled it.
        _webViewUtils.applyViewerConfig(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate()
    {
        LibraryApiMediator mediator = new LibraryApiMediator(this);
        // Registered before loadUrl so the bridge is visible to the first page that loads.
        addJavascriptInterface(mediator, "_adobedps_native_bridge");

        loadUrl("file:///android_asset/banner/index.html");

        // turn off scroll bars
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // disable user highlighting in the web view
        setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Returning true consumes the long press, so no text selection starts.
                return true;
            }
        });
        setLongClickable(false);

        setWebChromeClient(new DpsWebChromeClient());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // move and scroll events skip the default web view handling
        if (event.getAction() != MotionEvent.ACTION_MOVE &&
            event.getAction() != MotionEvent.ACTION_SCROLL) {
            super.onTouchEvent(event);
        }

        // Always true, so every touch counts as handled even when the default handling was
        // skipped.
        return true;
    }
}
