package com.apple.fashion.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.apple.fashion.MainApplication;
import com.apple.fashion.content.IScalableContent;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.folioview.gesture.HasOnDoubleTapListener;
import com.apple.fashion.folioview.gesture.HasOnGestureListener;
import com.apple.fashion.folioview.gesture.OnGestureListener;
import com.apple.fashion.utils.UiUtils;
import com.apple.fashion.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A container that scrolls and scales its content in two dimensions: the articles of a folio side
 * by side, or an image inside an image pan overlay.
 *
 * Children are added with {@link RelativeLayout.LayoutParams} in unscaled units (size and left/top
 * margins) and are laid out at those values times the current scale, like StateView does. The
 * current scale is the container's scaling factor (see {@link #setScalingFactor}) times the user
 * scale, which pinches and double taps change within the limits of {@link #setScalingLimits}.
 * Scroll offsets (getScrollX/getScrollY, the values given to ScrollListeners) are in scaled pixels.
 *
 * The view does not take touches itself: the folio's central gesture listener hands it the
 * gestures made on it through {@link #getOnGestureListener()} (down, drag, fling, up),
 * {@link #getOnDoubleTapListener()} (taps) and its own ScaleGestureDetector.OnScaleGestureListener
 * methods (pinch; event coordinates are screen coordinates). Scroll deltas follow GestureDetector's
 * onScroll distances: a positive delta increases the scroll offset.
 */
public class ScrollView2D extends ViewGroup
        implements IScalableContent, HasOnGestureListener, HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener
{
    /**
     * How scrolling settles once the finger lifts.
     */
    public enum SnappingType
    {
        /** Free scrolling; only the edges are enforced. */
        NONE,
        /** The left edge settles on a chunk boundary; a horizontal fling moves one chunk. */
        HORIZONTAL_ONLY
    }

    /**
     * What happens when a drag or fling goes past an edge of scrollable content.
     */
    public enum OverscrollType
    {
        /** The edge stops the scroll. */
        NONE,
        /** Content follows past the edge at half speed and springs back on release. */
        ELASTIC
    }

    /**
     * An edge of the viewport, for {@link #getChunkIndex}.
     */
    public enum ViewportRegion
    {
        LEFT,
        RIGHT
    }

    /**
     * Told of every change of the scroll offset, in scaled pixels.
     */
    public interface ScrollListener
    {
        public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt);
    }

    /**
     * Taps on the scroll view. Returning true marks the tap handled; an unhandled double tap may
     * zoom (see {@link #setDoubletapEnabled}).
     */
    public interface ScrollView2DGestureListener
    {
        public boolean onSingleTapConfirmed(MotionEvent event);

        public boolean onDoubleTap(MotionEvent event);
    }

    /**
     * Chunk index lookups treat offsets within this many pixels of a boundary as on it, so rounded
     * snap positions still name the chunk they snapped to.
     */
    private static final float CHUNK_EDGE_TOLERANCE = 1f;

    /** Milliseconds a snap to a chunk takes. */
    private static final int SNAP_DURATION = 300;

    @Inject ScrollerFactory _scrollerFactory;

    private final OverScroller _scroller;
    private final ContentView _contentView;
    private final GestureHandler _gestureHandler = new GestureHandler();
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private final int _overflingDistance;
    private ScrollView2DGestureListener _gestureListener = null;

    private SnappingType _snappingType = SnappingType.NONE;
    private int _chunkWidth = 0;
    private float _horizontalChunks = 0f;
    private int _chunkHeight = 0;
    private float _verticalChunks = 0f;

    private OverscrollType _horizontalOverscrollType = OverscrollType.ELASTIC;
    private OverscrollType _verticalOverscrollType = OverscrollType.ELASTIC;

    private boolean _scrollingEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;

    /** The container's scale (from setScalingFactor); the user scale multiplies it. */
    private float _anchorScalingFactor = 1f;
    private float _scalingFactor = 1f;
    /** The container's viewport; its size stands in for this view's size until it is laid out. */
    private final Rect _parentViewportRect = new Rect();

    private float _minScale = 1f;
    private float _maxScale = 1f;
    private float _defaultScale = 1f;
    private float _scale = 1f;

    /** True while the scroller runs a fling, snap or spring back. */
    private boolean _animating = false;

    // scratch values, UI thread only
    private final Rect _childBounds = new Rect();
    private final Rect _visibleRect = new Rect();
    private final int[] _location = new int[2];

    public ScrollView2D(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _scroller = _scrollerFactory.createOverScroller(context);
        _overflingDistance = ViewConfiguration.get(context).getScaledOverflingDistance();

        // All children go into the content view, which is sized to the scaled content and scrolls
        // with this view.
        _contentView = new ContentView(context);
        super.addView(_contentView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /************************************ Configuration *****************************************/

    /**
     * Sets the size of the scrollable content in unscaled units: horizontalChunks chunks of
     * chunkWidth side by side, and verticalChunks chunks of chunkHeight stacked. Chunk counts may
     * be fractional. Chunks are what snapping settles on and what {@link #getChunkIndex} counts.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunks, int chunkHeight, float verticalChunks)
    {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _horizontalChunks = horizontalChunks;
        _chunkHeight = chunkHeight;
        _verticalChunks = verticalChunks;

        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ScrollView2D content: %s, %d x %f by %d x %f", snappingType, chunkWidth, horizontalChunks, chunkHeight, verticalChunks);

        _contentView.requestLayout();
        requestLayout();
        if (!_animating) {
            scrollToClamped(getScrollX(), getScrollY());
        }
    }

    public void setHorizontalOverscrollType(OverscrollType type)
    {
        _horizontalOverscrollType = type;
    }

    public void setScrollingEnabled(boolean enabled)
    {
        _scrollingEnabled = enabled;
    }

    /**
     * Enables pinch scaling and, with {@link #setDoubletapEnabled}, double tap zoom.
     */
    public void setScalingEnabled(boolean enabled)
    {
        _scalingEnabled = enabled;
    }

    /**
     * Enables zooming on a double tap that the gesture listener did not handle: it toggles between
     * the default scale and the maximum one. Needs scaling to be enabled.
     */
    public void setDoubletapEnabled(boolean enabled)
    {
        _doubletapEnabled = enabled;
    }

    public void setGestureListener(ScrollView2DGestureListener listener)
    {
        _gestureListener = listener;
    }

    public void addScrollListener(ScrollListener listener)
    {
        _scrollListeners.add(listener);
    }

    /**
     * Sets the user scale limits and default. With scaleToDefault the current scale becomes the
     * default one; otherwise it is kept within the new limits.
     */
    public void setScalingLimits(float minScale, float maxScale, float defaultScale, boolean scaleToDefault)
    {
        _minScale = minScale;
        _maxScale = maxScale;
        _defaultScale = defaultScale;

        if (scaleToDefault) {
            setScaleToDefault();
        } else {
            applyScale(clampScale(_scale), 0, 0, true);
        }
    }

    public void setScaleToDefault()
    {
        applyScale(_defaultScale, 0, 0, true);
    }

    /**
     * The view holding all children added to this scroll view.
     */
    public View getContentView()
    {
        return _contentView;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // Children are passed their scale before the first layout, as StateView does.
        if (child instanceof IScalableContent && params instanceof RelativeLayout.LayoutParams) {
            setChildBounds((RelativeLayout.LayoutParams) params);
            ((IScalableContent) child).setScalingFactor(getChildAnchorScale(), getCurrentScale(), getChildViewport(new Rect()), true);
        }
        _contentView.addView(child, index, params);
    }

    /************************************ Scrolling *********************************************/

    /**
     * Scrolls so the given point of the content, in unscaled units, is at the top left of the
     * viewport (as far as the edges allow). Any running animation should be finished first.
     */
    public void scrollToScaledPosition(int x, int y)
    {
        float scale = getCurrentScale();
        scrollToClamped(Math.round(x * scale), Math.round(y * scale));
        updateChildViewports();
    }

    /**
     * Stops a running fling, snap or spring back where it is.
     */
    public void finishAnimation()
    {
        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
        _animating = false;
    }

    /**
     * The index of the horizontal chunk at the given edge of the viewport, between 0 and the last
     * chunk.
     */
    public int getChunkIndex(ViewportRegion region)
    {
        float chunkWidth = _chunkWidth * getCurrentScale();
        if (chunkWidth <= 0) {
            return 0;
        }

        int index;
        if (region == ViewportRegion.LEFT) {
            index = (int) Math.floor((getScrollX() + CHUNK_EDGE_TOLERANCE) / chunkWidth);
        } else {
            // The right edge is exclusive: a viewport ending exactly on a boundary is in the chunk
            // before it.
            index = (int) Math.ceil((getScrollX() + getViewportWidth() - CHUNK_EDGE_TOLERANCE) / chunkWidth) - 1;
        }

        return Math.max(0, Math.min(index, getLastChunkIndex()));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        for (ScrollListener listener : _scrollListeners) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public void computeScroll()
    {
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            UiUtils.postInvalidateWithCompatibility(this);
        } else if (_animating) {
            _animating = false;
            updateChildViewports();
        }
    }

    private int getLastChunkIndex()
    {
        return Math.max(0, (int) Math.ceil(_horizontalChunks) - 1);
    }

    private int getViewportWidth()
    {
        return getWidth() > 0 ? getWidth() : _parentViewportRect.width();
    }

    private int getViewportHeight()
    {
        return getHeight() > 0 ? getHeight() : _parentViewportRect.height();
    }

    private int getScaledContentWidth()
    {
        return Math.max(0, Math.round(_chunkWidth * _horizontalChunks * getCurrentScale()));
    }

    private int getScaledContentHeight()
    {
        return Math.max(0, Math.round(_chunkHeight * _verticalChunks * getCurrentScale()));
    }

    private int getMaxScrollX()
    {
        return Math.max(0, getScaledContentWidth() - getViewportWidth());
    }

    private int getMaxScrollY()
    {
        return Math.max(0, getScaledContentHeight() - getViewportHeight());
    }

    private void scrollToClamped(int x, int y)
    {
        scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    /**
     * Elastic overscroll only applies on an axis that has something to scroll.
     */
    private boolean isHorizontalElastic()
    {
        return _horizontalOverscrollType == OverscrollType.ELASTIC && getMaxScrollX() > 0;
    }

    private boolean isVerticalElastic()
    {
        return _verticalOverscrollType == OverscrollType.ELASTIC && getMaxScrollY() > 0;
    }

    /**
     * The part of delta that keeps the position within [0, max].
     */
    private static int inBoundsPart(int position, int delta, int max)
    {
        if (delta > 0) {
            return Math.max(0, Math.min(delta, max - position));
        } else {
            return Math.min(0, Math.max(delta, -position));
        }
    }

    /**
     * The part of delta a drag takes: all of it on an elastic axis, otherwise the part within
     * bounds.
     */
    private static int consumedPart(int position, int delta, int max, boolean elastic)
    {
        return elastic ? delta : inBoundsPart(position, delta, max);
    }

    /**
     * The position after a drag by delta: within bounds fully, past an edge at half speed when
     * elastic, otherwise stopped at the edge.
     */
    private static int dragPosition(int position, int delta, int max, boolean elastic)
    {
        int inside = inBoundsPart(position, delta, max);
        if (elastic) {
            return position + inside + (delta - inside) / 2;
        }
        return Math.max(0, Math.min(position + inside, max));
    }

    /**
     * The left edge of the given chunk as a scroll offset.
     */
    private int getChunkScrollX(int chunkIndex)
    {
        int index = Math.max(0, Math.min(chunkIndex, getLastChunkIndex()));
        return Math.min(Math.round(index * _chunkWidth * getCurrentScale()), getMaxScrollX());
    }

    private int getNearestChunkScrollX()
    {
        float chunkWidth = _chunkWidth * getCurrentScale();
        if (chunkWidth <= 0) {
            return 0;
        }
        return getChunkScrollX(Math.round(getScrollX() / chunkWidth));
    }

    /**
     * The chunk a horizontal fling ends on: the next boundary in the fling's direction.
     * scrollVelocityX is positive when the offset grows.
     */
    private int getFlingChunkScrollX(float scrollVelocityX)
    {
        float chunkWidth = _chunkWidth * getCurrentScale();
        if (chunkWidth <= 0) {
            return 0;
        }
        float position = getScrollX() / chunkWidth;
        // An offset on a (rounded) boundary counts as exactly on it.
        int nearest = Math.round(position);
        if (Math.abs(getScrollX() - nearest * chunkWidth) <= CHUNK_EDGE_TOLERANCE) {
            position = nearest;
        }
        int index = (scrollVelocityX > 0) ? (int) Math.floor(position) + 1 : (int) Math.ceil(position) - 1;
        return getChunkScrollX(index);
    }

    /**
     * Once the finger lifts without a fling: snaps to the nearest chunk, or springs back from an
     * overscroll. Children get their viewports when it comes to rest.
     */
    private void settle()
    {
        if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
            snapTo(getNearestChunkScrollX());
        } else if (_scroller.springBack(getScrollX(), getScrollY(), 0, getMaxScrollX(), 0, getMaxScrollY())) {
            startAnimation();
        } else {
            updateChildViewports();
        }
    }

    /**
     * Animates to the given horizontal offset, bringing the vertical one back within bounds.
     */
    private void snapTo(int x)
    {
        int y = Math.max(0, Math.min(getScrollY(), getMaxScrollY()));
        if (x != getScrollX() || y != getScrollY()) {
            _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), SNAP_DURATION);
            startAnimation();
        } else {
            updateChildViewports();
        }
    }

    private void startAnimation()
    {
        _animating = true;
        UiUtils.postInvalidateWithCompatibility(this);
    }

    /************************************ Scaling ***********************************************/

    /**
     * The scale from unscaled content units to pixels: the container's scale times the user scale.
     */
    private float getCurrentScale()
    {
        return _scalingFactor * _scale;
    }

    /**
     * The scale children show without user zoom.
     */
    private float getChildAnchorScale()
    {
        return _anchorScalingFactor * _defaultScale;
    }

    private float clampScale(float scale)
    {
        return Math.max(_minScale, Math.min(scale, _maxScale));
    }

    /**
     * Sets the container's scale, which the user scale multiplies. The viewport's size is used as
     * this view's size until it is laid out.
     *
     * @param initialScale       The container's scale without zoom.
     * @param scalingFactor      The container's current scale.
     * @param parentViewportRect The container's viewport.
     * @param forceUpdate        If true, children are updated even when nothing changed.
     */
    @Override
    public void setScalingFactor(float initialScale, float scalingFactor, Rect parentViewportRect, boolean forceUpdate)
    {
        if (parentViewportRect != null) {
            _parentViewportRect.set(parentViewportRect);
        } else {
            _parentViewportRect.setEmpty();
        }

        if (forceUpdate || initialScale != _anchorScalingFactor || scalingFactor != _scalingFactor) {
            float oldScale = getCurrentScale();
            _anchorScalingFactor = initialScale;
            _scalingFactor = scalingFactor;
            onCurrentScaleChanged(oldScale, 0, 0, true);
        }
    }

    /**
     * The container moved while scaled; passes each child its visible part again.
     */
    @Override
    public void setViewportWhenScaled(Rect parentViewportRect, boolean forceUpdate)
    {
        updateChildViewports();
    }

    /**
     * Sets the user scale, keeping the content point under (focusX, focusY), in view pixels, in
     * place.
     */
    private void applyScale(float scale, float focusX, float focusY, boolean finished)
    {
        float oldScale = getCurrentScale();
        _scale = scale;
        onCurrentScaleChanged(oldScale, focusX, focusY, finished);
    }

    private void onCurrentScaleChanged(float oldScale, float focusX, float focusY, boolean finished)
    {
        float newScale = getCurrentScale();
        if (oldScale > 0 && newScale != oldScale) {
            float ratio = newScale / oldScale;
            int x = Math.round((getScrollX() + focusX) * ratio - focusX);
            int y = Math.round((getScrollY() + focusY) * ratio - focusY);
            scrollToClamped(x, y);
        }

        _contentView.requestLayout();
        requestLayout();
        notifyChildrenOfScale(finished);
    }

    private void notifyChildrenOfScale(boolean finished)
    {
        for (int i = 0, count = _contentView.getChildCount(); i < count; i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent && child.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                setChildBounds((RelativeLayout.LayoutParams) child.getLayoutParams());
                ((IScalableContent) child).setScalingFactor(getChildAnchorScale(), getCurrentScale(), getChildViewport(new Rect()), finished);
            }
        }
    }

    /**
     * Tells scalable children which part of them is visible, in their own pixels.
     */
    private void updateChildViewports()
    {
        for (int i = 0, count = _contentView.getChildCount(); i < count; i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent && child.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                setChildBounds((RelativeLayout.LayoutParams) child.getLayoutParams());
                ((IScalableContent) child).setViewportWhenScaled(getChildViewport(new Rect()), true);
            }
        }
    }

    /**
     * Puts a child's scaled bounds, as the content view lays it out, into _childBounds.
     */
    private void setChildBounds(RelativeLayout.LayoutParams params)
    {
        float scale = getCurrentScale();
        // The far edges are scaled from the unscaled far edge, so neighbours meet without gaps.
        _childBounds.set(Math.round(params.leftMargin * scale),
                         Math.round(params.topMargin * scale),
                         Math.round((params.leftMargin + params.width) * scale),
                         Math.round((params.topMargin + params.height) * scale));
    }

    /**
     * The visible part of the child in _childBounds, relative to that child.
     */
    private Rect getChildViewport(Rect childViewport)
    {
        _visibleRect.set(getScrollX(), getScrollY(), getScrollX() + getViewportWidth(), getScrollY() + getViewportHeight());
        UiUtils.setChildViewportRectRelativeToParentViewportRect(_childBounds, _visibleRect, childViewport);
        return childViewport;
    }

    /************************************ Layout ************************************************/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                             getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));

        _contentView.measure(MeasureSpec.makeMeasureSpec(getScaledContentWidth(), MeasureSpec.EXACTLY),
                             MeasureSpec.makeMeasureSpec(getScaledContentHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        _contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!_animating) {
            scrollToClamped(getScrollX(), getScrollY());
        }
    }

    /**
     * Holds the children and lays them out at their layout params times the current scale.
     */
    private class ContentView extends RelativeLayout
    {
        ContentView(Context context)
        {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            for (int i = 0, count = getChildCount(); i < count; i++) {
                View child = getChildAt(i);
                setChildBounds((RelativeLayout.LayoutParams) child.getLayoutParams());
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, _childBounds.width()), MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec(Math.max(0, _childBounds.height()), MeasureSpec.EXACTLY));
            }

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            for (int i = 0, count = getChildCount(); i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    setChildBounds((RelativeLayout.LayoutParams) child.getLayoutParams());
                    child.layout(_childBounds.left, _childBounds.top, _childBounds.right, _childBounds.bottom);
                }
            }
        }
    }

    /************************************ Gestures **********************************************/

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureHandler;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureHandler;
    }

    /**
     * Turns the gestures handed over by the central gesture listener into scrolling and scaling.
     */
    private class GestureHandler extends OnGestureListener.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent event)
        {
            // A touch catches a running fling or snap.
            finishAnimation();
            return true;
        }

        /**
         * How much of delta this view takes (consumed: within the scroll range, or all of it on an
         * elastic axis) and what is left for the views around it (delta); null while scrolling is
         * disabled.
         */
        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta)
        {
            if (!_scrollingEnabled) {
                return null;
            }

            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            descriptor.consumed.set(consumedPart(getScrollX(), delta.x, getMaxScrollX(), isHorizontalElastic()),
                                    consumedPart(getScrollY(), delta.y, getMaxScrollY(), isVerticalElastic()));
            descriptor.delta.set(delta.x - descriptor.consumed.x, delta.y - descriptor.consumed.y);
            return descriptor;
        }

        /**
         * Scrolls by proposedDelta and returns the part of it taken, as canScroll reports it.
         */
        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D proposedDelta, OnGestureListener.Vector2D velocity, OnGestureListener.ScrollDescriptor descriptor)
        {
            if (!_scrollingEnabled) {
                return new OnGestureListener.Vector2D(0, 0);
            }

            int oldX = getScrollX();
            int oldY = getScrollY();
            boolean elasticX = isHorizontalElastic();
            boolean elasticY = isVerticalElastic();
            OnGestureListener.Vector2D consumed = new OnGestureListener.Vector2D(
                    consumedPart(oldX, proposedDelta.x, getMaxScrollX(), elasticX),
                    consumedPart(oldY, proposedDelta.y, getMaxScrollY(), elasticY));

            scrollTo(dragPosition(oldX, proposedDelta.x, getMaxScrollX(), elasticX),
                     dragPosition(oldY, proposedDelta.y, getMaxScrollY(), elasticY));

            return consumed;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // With nothing to scroll the fling is left to the views around this one.
            if (!_scrollingEnabled || (getMaxScrollX() == 0 && getMaxScrollY() == 0)) {
                return false;
            }

            // Finger velocities; the offset moves the other way.
            int scrollVelocityX = getMaxScrollX() > 0 ? Math.round(-velocityX) : 0;
            int scrollVelocityY = getMaxScrollY() > 0 ? Math.round(-velocityY) : 0;
            int overY = isVerticalElastic() ? _overflingDistance : 0;

            _scroller.forceFinished(true);
            if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
                if (Math.abs(velocityX) >= Math.abs(velocityY) && scrollVelocityX != 0) {
                    // A mostly horizontal fling moves to the next chunk in its direction.
                    snapTo(getFlingChunkScrollX(scrollVelocityX));
                    return true;
                }
                // Otherwise a vertical fling, with x brought to the nearest chunk (its range is
                // that one offset).
                int snapX = getNearestChunkScrollX();
                _scroller.fling(getScrollX(), getScrollY(), 0, scrollVelocityY, snapX, snapX, 0, getMaxScrollY(), 0, overY);
            } else {
                int overX = isHorizontalElastic() ? _overflingDistance : 0;
                _scroller.fling(getScrollX(), getScrollY(), scrollVelocityX, scrollVelocityY, 0, getMaxScrollX(), 0, getMaxScrollY(), overX, overY);
            }

            startAnimation();
            return true;
        }

        @Override
        public boolean onUp(MotionEvent event)
        {
            // After a fling (reported before the up) the scroller already runs.
            if (!_animating) {
                settle();
            }
            return false;
        }

        @Override
        public void onCancel()
        {
            if (!_animating) {
                settle();
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            if (_gestureListener != null && _gestureListener.onDoubleTap(event)) {
                return true;
            }

            if (_doubletapEnabled && _scalingEnabled) {
                float target = (_scale != _defaultScale) ? _defaultScale : _maxScale;
                if (target != _scale) {
                    finishAnimation();
                    getLocationOnScreen(_location);
                    applyScale(target, event.getRawX() - _location[0], event.getRawY() - _location[1], true);
                    settle();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Pinch scaling within the scaling limits, around the pinch's focus.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        if (_scalingEnabled) {
            finishAnimation();
        }
        return _scalingEnabled;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        if (!_scalingEnabled) {
            return false;
        }

        getLocationOnScreen(_location);
        applyScale(clampScale(_scale * detector.getScaleFactor()),
                   detector.getFocusX() - _location[0], detector.getFocusY() - _location[1], false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        // Children re-render for the final scale.
        notifyChildrenOfScale(true);
        settle();
    }
}
