package com.apple.fashion.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.content.IContent;
import com.apple.fashion.content.IScalableContent;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.folioview.gesture.FolioViewGestureDetector;
import com.apple.fashion.folioview.gesture.FolioViewGestureListener;
import com.apple.fashion.folioview.gesture.HasOnDoubleTapListener;
import com.apple.fashion.folioview.gesture.HasOnGestureListener;
import com.apple.fashion.folioview.gesture.OnGestureListener;
import com.apple.fashion.folioview.gesture.VisibilityOverrider;
import com.apple.fashion.jsapi.JsApiMediator;
import com.apple.fashion.jsapi.ReadingApiMediator;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.UriUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.web.DpsWebChromeClient;
import com.apple.fashion.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements IContent, IScalableContent, HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider
{
    // Indicates which direction a Person is attempting to gesture the overall html body.
    private enum Direction
    {
        NONE, LEFT, RIGHT
    };


    //======================================================================================
    // INJECTED DEPENDENCIES
    //======================================================================================

    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;

    @Inject
    protected FolioViewGestureListener _centralGestureListener;

    @Inject
    protected BackgroundExecutor _backgroundExecutor;

    @Inject
    protected NetworkUtils _networkUtils;

    @Inject
    protected SignalFactory _signalFactory;

    @Inject
    WebViewUtils _webViewUtils;

    //======================================================================================
    // INSTANCE MEMBERS
    //======================================================================================

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof FolioActivity)
                DpsAbstractWebView.this.onResume();
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof FolioActivity)
                DpsAbstractWebView.this.onPause();
        }
    };

    protected DpsWebViewGestureListener _localGestureListener = null;

    protected IContentLifecycle _lifecycleDelegate = null;

    protected boolean _scaleContentToFit = true;

    protected boolean _useTransparentBackground = false;

    protected boolean _userInteractionEnabled = true;

    protected Uri _uri = null;

    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    protected boolean _hasLoaded = false;

    protected boolean _loadCompleted = false;

    protected final ActivityLifecycleService _activityLifecycleService;

    //======================================================================================
    // WEBVIEW VETTING MEMBERS
    //======================================================================================

    // A flag that indicates whether an app running on 4.0.3 has returned a value for 'down' or
    // not.  Only useful on 4.0.3 when we're trying to vet our ability to support webView as an
    // overlay without dropping touch events.
    private volatile boolean _downReturned;

    // Raw screen coordinates of the most recently received touch event.
    private float _latestX;

    private float _latestY;

    private final Runnable _replayToCentral = new Runnable()
    {
        @Override
        public void run()
        {
            if (!_downReturned)
            {
                for (MotionEvent motionEvent : _motionEventCache)
                {
                    DpsLog.w(DpsLogCategory.WEBVIEW,
                             "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(motionEvent);
                }
            }
        }
    };

    protected boolean _hasSentDownToWebView = false;

    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

    /**
     * Caches the most recently-received down event so that all of the other gesture events can be sent to the central
     * detector whenever we decide to stop gesturing at the webview, rather than the central gesture detector trying to decide
     * whether or not to stop governing all of the time.
     */
    private MotionEvent _latestDownEvent = null;

    /**
     * Caches the most recently-received up event, mostly for purposes of inspecting where the finger came up.
     */
    private MotionEvent _latestUpEvent = null;

    /**
     * Caches {@link MotionEvent}s, which are only retained while the down event has not yet been answered. Handling gestures
     * in this manner allows the view to claim all gestures while a person interacts with it, but let them trickle down to
     * Central for processing if incoming gestures could not be used for scrolling.
     */
    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();

    /**
     * Caches the total number of events received but unanswered during one gesture. When we reach a threshold number of
     * unanswered events, we let the gesture go to the viewer so that at least basic page navigation works.
     */
    private int _numUnansweredEvents = 0;

    private final GestureMotionState _gestureMotionState = new GestureMotionState();

    private final int[] _viewLocation = new int[2];

    //======================================================================================
    // CONSTRUCTION
    //======================================================================================


    public DpsAbstractWebView(final Context context, final String webOverlayId,
                              final ActivityLifecycleService activityLifecycleService)
    {
        super(context);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _activityLifecycleService = activityLifecycleService;

        initViews(webOverlayId);

        _localGestureListener = new DpsWebViewGestureListener(this);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // When the user is asked for input in a visible webview on API 19+, toggle the layer type
        // between software and hardware.
        if (android.os.Build.VERSION.SDK_INT >= 19 &&
            IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState())
        {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null &&
                inputMethodManager.isAcceptingText())
            {
                DpsLog.w(DpsLogCategory.WEBVIEW,
                         "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        if (Build.VERSION.SDK_INT > 15)
        {
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }

        if (!_userInteractionEnabled || !_loadCompleted)
        {
            DpsLog.d(DpsLogCategory.WEBVIEW,
                     "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s",
                     _userInteractionEnabled, _loadCompleted);
            return false;
        }

        final int action = motionEvent.getActionMasked();

        /*
         * If this is a new DOWN event while the viewer is already handling a pointer, then simply
         * drop the DOWN event on the floor.
         */
        if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN)
        {
            return false;
        }

        // A second finger means the gesture belongs to the webview.
        if (action == MotionEvent.ACTION_POINTER_DOWN)
        {
            setGestureTarget(GestureTarget.WEBVIEW);

            if (Build.VERSION.SDK_INT == 15)
            {
                // First we cancel out the current down event so that the webview's touch state resets.
                MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancelEvent);

                // Then we send the cached down event again.
                super.onTouchEvent(_latestDownEvent);
            }
        }

        boolean result = true;
        final int[] webviewLocation = new int[2];
        getLocationOnScreen(webviewLocation);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                _centralGestureDetector.setDpsHandlingPointer(true);
                resetGestureState(motionEvent, webviewLocation);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                _centralGestureDetector.setDpsHandlingPointer(false);

                if (action == MotionEvent.ACTION_UP)
                {
                    setLatestUpEvent(MotionEvent.obtain(motionEvent));
                }
                break;

            default:
                /* Do nothing */
                break;
        }

        // If this device is running 4.0.3, try to vet whether or not a webview can support processing
        // events while overlaying (without freaking out in javascript land).
        if (Build.VERSION.SDK_INT == 15 &&
            getGestureTarget() == GestureTarget.UNKNOWN)
        {
            // Count the events the webview has not answered yet. Once there are too many, decide
            // from the cached movement whether the webview can scroll; otherwise hand the gesture
            // to the viewer so that folio navigation still works.
            if (_numUnansweredEvents > 3)
            {
                DpsLog.w(DpsLogCategory.WEBVIEW,
                         "Too many unanswered events so cutting our losses to allow folio navigation.");
                final int deltaX =
                        Math.round(_motionEventCache.get(0).getX() - _motionEventCache
                                .get(_motionEventCache.size() - 1).getX());
                final int deltaY =
                        Math.round(_motionEventCache.get(0).getY() - _motionEventCache
                                .get(_motionEventCache.size() - 1).getY());

                if (canWebViewScroll(deltaX, deltaY))
                {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }
                else
                {
                    // Send the cached events to central and cancel the gesture in the webview.
                    setGestureTarget(GestureTarget.CENTRAL);

                    for (MotionEvent cachedMotionEvent : _motionEventCache)
                    {
                        DpsLog.d(DpsLogCategory.WEBVIEW,
                                 "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action,
                                 cachedMotionEvent.getRawX(), cachedMotionEvent.getRawY());
                        _centralGestureDetector.onTouchEvent(cachedMotionEvent);
                    }

                    if (_latestDownEvent != null)
                    {
                        MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        consumeTouchEvent(cancelEvent);
                    }
                }
            }
            else
            {
                // Now determine if this was a UP event, and if so, set a timer to replay the
                // events to the viewer if javaScript does not answer in time.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
                {
                    postDelayed(_replayToCentral, 100);
                }
            }

            if (!_downReturned)
            {
                _numUnansweredEvents++;
                _motionEventCache.add(MotionEvent.obtain(motionEvent));
            }
        }

        _latestX = motionEvent.getRawX();
        _latestY = motionEvent.getRawY();

        DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action,
                 motionEvent.getRawX(), motionEvent.getRawY(), _gestureTarget);

        routeEvent(motionEvent);

        return result;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _localGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _localGestureListener;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        boolean result = false;
        if (layerType == LAYER_TYPE_HARDWARE || layerType == LAYER_TYPE_SOFTWARE)
        {
            super.setLayerType(layerType, null);
            result = true;
        }

        return result;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
    {
        return 0;
    }

    @Override
    public boolean actingVisible()
    {
        return true;
    }

    @Override
    public void setScalingFactor(float initialScale, float scalingFactor, Rect parentViewportRect, boolean forceUpdate)
    {
        if (Build.VERSION.SDK_INT == 15 &&
            Float.compare(initialScale, scalingFactor) != 0 && getLayerType() != LAYER_TYPE_SOFTWARE)
        {
            DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    public MotionEvent retrieveLatestDownEventForConsumption()
    {
        MotionEvent result = getLatestDownEvent();
        setLatestDownEvent(null);
        return result;
    }

    public MotionEvent retrieveLatestUpEventForConsumption()
    {
        MotionEvent result = getLatestUpEvent();
        setLatestUpEvent(null);
        return result;
    }

    public float getLatestX()
    {
        return _latestX;
    }

    public float getLatestY()
    {
        return _latestY;
    }

    public void setDownReturned(boolean downReturned)
    {
        _downReturned = downReturned;
        removeCallbacks(_replayToCentral);
    }

    /**
     * Sends a motion event directly to this view's implementation of <code>onTouchEvent</code> without consuming it or worrying
     * about propagation.
     * <p/>
     * Please note: this method should only be called in cases when a webView is overlaying Viewer.
     *
     * @param motionEvent The motion event to send.
     */
    public void consumeTouchEvent(MotionEvent motionEvent)
    {

        if (motionEvent != null)
        {
            super.onTouchEvent(motionEvent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    public boolean isOffsetX()
    {
        return (getScrollX() > 0);
    }

    public boolean isOffsetY()
    {
        return (getScrollY() > 0);
    }

    public boolean isUserInteractionEnabled()
    {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget()
    {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget gestureTarget)
    {
        _gestureTarget = gestureTarget;
    }

    public MotionEvent getLatestDownEvent()
    {
        return _latestDownEvent;
    }

    public int getVerticalScrollExtent()
    {
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset()
    {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange()
    {
        return computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent()
    {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset()
    {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange()
    {
        return computeHorizontalScrollRange();
    }

    /**
     * Starts loading the content of this WebView. Returns true if it had not been loaded yet.
     */
    public boolean loadContent()
    {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                 "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        boolean initialLoad = false;

        int originalLayerType = getLayerType();

        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        if (!_hasLoaded)
        {
            initialLoad = true;

            if (_scaleContentToFit)
            {
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }

            if (_useTransparentBackground)
            {
                setBackgroundColor(0);
                // The original layer type is restored on API 19+ at the end of this method.
                if (Build.VERSION.SDK_INT == 15)
                {
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                }
                else if (Build.VERSION.SDK_INT >= 19){
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                }
            }

            if (UriUtils.isResolvableUri(_uri, _networkUtils))
            {
                final Uri.Builder urlBuilder = _uri.buildUpon();
                urlBuilder.encodedFragment(_namedAnchor.getAndSet(null));

                String targetUrl = urlBuilder.build().toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", targetUrl);
                loadUrl(targetUrl);

                _hasLoaded = true;
            }

            // Listen for the activity pausing and resuming only while content is loaded.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        }

        makeVisible();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        if(Build.VERSION.SDK_INT >= 19)
        {
            setLayerType(originalLayerType, null);
        }

        return initialLoad;
    }

    public void forceNextReload()
    {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                 "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        _hasLoaded = false;
    }

    /**
     * Indicates that the caller wishes to unload the payload of this WebView.
     */
    public void unloadContent()
    {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                 "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        // Clear the web-page without taking it off the view hierarchy.
        _lifecycleDelegate.addVisibilityBlocker(this);
        loadUrl("about:blank");

        // Clear the webview so that when it loads again later, it doesn't assume that it's
        // already loaded previously.
        _hasLoaded = false;
        _loadCompleted = false;

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);

        _activityLifecycleService.getActivityResumedSignal().remove(_activityResumedHandler);
    }

    public void onPageFinished()
    {
        _loadCompleted = true;
    }

    void makeVisible()
    {
        _lifecycleDelegate.removeVisibilityBlocker(this);
        // Refresh the scroll offset.
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    @SuppressLint("NewApi")
    void initViews(String webOverlayId)
    {
        _webViewUtils.applyViewerConfig(this);

        if (Build.VERSION.SDK_INT >= 16)
        {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");

        addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(
                this), webOverlayId), "_adobedps_native_overlay");

        setWebViewClient(new DpsWebViewClient());
        setWebChromeClient(new DpsWebChromeClient());
    }

    private void setLatestDownEvent(MotionEvent motionEvent)
    {
        _latestDownEvent = motionEvent;
    }

    private MotionEvent getLatestUpEvent()
    {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent motionEvent)
    {
        _latestUpEvent = motionEvent;
    }

    private void routeEvent(final MotionEvent motionEvent)
    {
        /**
         * While the viewer owns the gesture, hand it back to the webview once the view has moved
         * back past its starting offset and the webview can still scroll in that direction.
         */
        if (_gestureTarget == GestureTarget.CENTRAL)
        {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE)
            {
                getLocationOnScreen(_viewLocation);
                if (_viewLocation[0] < _gestureMotionState.prevXPos)
                {
                    _gestureMotionState.direction = Direction.LEFT;
                }
                else if (_viewLocation[0] > _gestureMotionState.prevXPos)
                {
                    _gestureMotionState.direction = Direction.RIGHT;
                }

                if (_gestureMotionState.direction == Direction.LEFT &&
                    _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos &&
                    _viewLocation[0] <= _gestureMotionState.offsetXPos &&
                    willWebViewScroll(_gestureMotionState))
                {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }
                else if (_gestureMotionState.direction == Direction.RIGHT &&
                         _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos &&
                         _viewLocation[0] >= _gestureMotionState.offsetXPos &&
                         willWebViewScroll(_gestureMotionState))
                {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }

                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            if (_gestureTarget == GestureTarget.CENTRAL)
            {
                sendToCentral(motionEvent);
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP ||
                    motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL)
                {
                    // The webview also receives the end of the gesture.
                    super.onTouchEvent(motionEvent);
                }
            }
            else
            {
                super.onTouchEvent(motionEvent);
            }
        }
        else
        {
            super.onTouchEvent(motionEvent);
        }
    }

    private void sendToCentral(MotionEvent motionEvent)
    {
        // Central works with raw screen coordinates.
        motionEvent.setLocation(motionEvent.getRawX(), motionEvent.getRawY());

        _centralGestureDetector.onTouchEvent(motionEvent);
    }

    private boolean canWebViewScroll(final int deltaX, final int deltaY)
    {
        // Avoid dividing by zero: a purely vertical movement gets the largest possible slope.
        final float slope =
                (deltaX != 0) ? Math.abs(((float) deltaY / deltaX)) : (deltaY != 0) ? Float.MAX_VALUE : 1;

        if (slope > 1)
        {
            final int vScrollOffset = getVerticalScrollOffset();

            if (deltaY < 0)
            {
                // Y finger moving towards you / webview moving up (if possible)
                if (vScrollOffset > 0)
                {
                    // If vScrollOffset > 0, then content is offset by some positive amount
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                             "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.",
                             vScrollOffset);
                    return true;
                }
            }
            else if (deltaY > 0)
            {
                // Y finger moving away from you / webview moving down (if possible)
                final int vScrollExtent = getVerticalScrollExtent();
                final int vScrollRange = getVerticalScrollRange();

                if ((vScrollExtent + vScrollOffset) < vScrollRange)
                {
                    final int availableY = (vScrollRange - (vScrollExtent + vScrollOffset));
                    if (availableY > 0)
                    {
                        DpsLog.d(DpsLogCategory.WEBVIEW,
                                 "Finger UP / scrolling DOWN. Returning true since availableY =%d.",
                                 availableY);
                        return true;
                    }
                }
            }
            else
            {
                DpsLog.e(DpsLogCategory.WEBVIEW,
                         "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.",
                         slope);
            }
        }
        else
        {
            final int hScrollOffset = getHorizontalScrollOffset();

            if (deltaX < 0)
            {
                // Finger moving right / webview moving left (if possible)
                if (hScrollOffset > 0)
                {
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                             "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.",
                             hScrollOffset);
                    return true;
                }
            }
            else if (deltaX > 0)
            {
                // Finger moving left / webview moving right (if possible)
                final int hScrollExtent = getHorizontalScrollExtent();
                final int hScrollRange = getHorizontalScrollRange();

                if ((hScrollExtent + hScrollOffset) < hScrollRange)
                {
                    final int availableX = (hScrollRange - (hScrollExtent + hScrollOffset));
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                             "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.",
                             availableX);
                    return true;
                }
            }
            else
            {
                DpsLog.e(DpsLogCategory.WEBVIEW,
                         "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.",
                         slope);
            }
        }

        return false;
    }

    /**
     * If a down MotionEvent has been received, this resets all of the gesture related state.
     *
     * @param downEvent The MotionEvent that we're resetting for.
     */
    private void resetGestureState(MotionEvent downEvent, final int[] webviewLocation)
    {
        final MotionEvent upEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        if (upEvent != null)
        {
            upEvent.recycle();
        }

        final MotionEvent oldDownEvent = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(downEvent));

        if (oldDownEvent != null)
        {
            oldDownEvent.recycle();
        }

        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());

        _hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);
        _downReturned = false;
        _numUnansweredEvents = 0;
        _motionEventCache.clear();
        _gestureMotionState.reset();
    }

    protected void setReadingApiEnabled(final boolean readingApiEnabled)
    {
        if (readingApiEnabled)
        {
            addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
        }
        else
        {
            addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
        }
    }

    private boolean willWebViewScroll(final GestureMotionState gestureMotionState)
    {
        boolean result = false;
        final int scrollRange = computeHorizontalScrollRange();
        final int scrollWidth = getWidth();
        final int currentOffset = getScrollX();

        if (gestureMotionState.direction == Direction.LEFT)
        {
            if (scrollWidth + currentOffset != scrollRange)
            {
                result = true;
            }
        }
        else if (gestureMotionState.direction == Direction.RIGHT)
        {
            if (currentOffset != 0)
            {
                result = true;
            }
        }

        return result;
    }

    private class GestureMotionState
    {
        public int offsetXPos = 0;  // The x position of the view on screen when the gesture started.

        public int prevXPos = 0;

        public Direction direction = Direction.NONE;

        public void reset()
        {
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            direction = Direction.NONE;
        }
    }
}
