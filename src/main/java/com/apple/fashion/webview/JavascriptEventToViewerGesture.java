package com.apple.fashion.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

/**
 * Glue logic between event detection logic which resides in JavaScript *and* the DPS gesture handling system.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler
{
    /**
     * Constructs a new JS event handler to process JS touch events.
     * @param webView The web view that will process the events.
     */
    public JavascriptEventToViewerGesture(DpsAbstractWebView webView)
    {
        // Fills _centralGestureDetector, which every touch forwarded to the central detector
        // depends on.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }

    @Override
    public void onJSEvent(final String eventName,
        int pageX, int pageY, int originX, int originY, final boolean defaultPrevented)
    {
        if ("touchstart".equals(eventName))
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");

            // Applies only on API level 15; other levels leave the down-returned flag unchanged.
            if (Build.VERSION.SDK_INT == 15)
            {
                _webView.setDownReturned(true);
            }
        }

        if ("touchmove".equals(eventName))
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", defaultPrevented);

            // If the event was "consumed" in JavaScript, then we need to set our target to webview.
            if (defaultPrevented || canScroll(pageX, pageY, originX, originY))
            {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // If the event was not "consumed" in JavaScript and the target is still
            // undecided, forward the latest down event and a move to the central
            // gesture detector, provided it is still handling the pointer.
            if (!defaultPrevented && _webView.getGestureTarget() == GestureTarget.UNKNOWN)
            {
                // Runs later on the main thread. By then the detector may have stopped handling
                // the pointer, which the check below catches.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Taken before the check, so the stored down event is consumed whichever
                        // branch runs.
                        MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();

                        if (_centralGestureDetector.isDpsHandlingPointer())
                        {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            if (downEvent != null)
                            {
                                // Sends the detector screen coordinates rather than coordinates
                                // relative to the web view.
                                downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", downEvent.hashCode(), downEvent.getAction(), downEvent.getX(), downEvent.getY(), downEvent.getRawX(), downEvent.getRawY());
                                _centralGestureDetector.onTouchEvent(downEvent);
                                downEvent.recycle();
                            }

                            // A made-up move at the web view's latest position, with downTime,
                            // eventTime and metaState all 0.
                            MotionEvent moveEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);

                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", moveEvent.hashCode(), moveEvent.getAction(), moveEvent.getX(), moveEvent.getY(), moveEvent.getRawX(), moveEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(moveEvent);
                            // The web view gets a copy of the move as ACTION_CANCEL, so it lets go
                            // of the gesture now owned by the central detector.
                            MotionEvent cancelEvent = MotionEvent.obtain(moveEvent);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                            moveEvent.recycle();
                        }
                        else
                        {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        }
        else if ("touchend".equals(eventName) || "touchcancel".equals(eventName) || "touchleave".equals(eventName))
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", defaultPrevented);
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // If JavaScript prevented the default or the web view owns the gesture, the
                    // central detector gets the up event as a cancel, ending its gesture without a
                    // tap.
                    if (defaultPrevented || _webView.getGestureTarget() == GestureTarget.WEBVIEW)
                    {
                        MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();

                        if (upEvent != null)
                        {
                            upEvent.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", upEvent.hashCode(), upEvent.getAction(), upEvent.getX(), upEvent.getY(), upEvent.getRawX(), upEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(upEvent);
                            upEvent.recycle();
                        }
                    }
                    else
                    {
                        // Otherwise the stored down and up events are replayed to the central
                        // detector in that order, one main-thread turn later.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();

                                if (downEvent != null)
                                {
                                    _centralGestureDetector.onTouchEvent(downEvent);
                                    downEvent.recycle();
                                }

                                MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();

                                if (upEvent != null)
                                {
                                    _centralGestureDetector.onTouchEvent(upEvent);
                                    upEvent.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Determines whether the given touch event should result in a scroll event.
     *
     * @param pageX X coordinate of the touch point.
     * @param pageY Y coordinate of the touch point.
     * @param originX X coordinate of the offset target.
     * @param originY Y coordinate of the offset target.
     * @return True if the touch should scroll the web view.
     */
    @Override
    public boolean canScroll(int pageX, int pageY, int originX, int originY)
    {
        // Integer division. For example, originX 10 and originY 5 give 0 (horizontal), originX 5
        // and originY 10 give 2 (vertical), and originX 0 gives MAX_VALUE, which counts as
        // vertical.
        int slope = originX != 0 ? Math.abs(originY / originX) : Integer.MAX_VALUE;

        // A mostly horizontal move needs a horizontal offset and positive pageX and originX. A
        // mostly vertical one needs a vertical offset and positive pageY and originY.
        return ((slope < 1 && _webView.isOffsetX() && pageX > 0 && originX > 0)
            || (slope >= 1 && _webView.isOffsetY()) && pageY > 0 && originY > 0);
    }

    /**
     * The WebView used by the viewer.
     */
    private final DpsAbstractWebView _webView;

    /**
     * The *single* DPS gesture detector to which the touches will finally be routed.
     */
    @Inject FolioViewGestureDetector _centralGestureDetector;
}
