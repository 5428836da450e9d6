package com.apple.fashion.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class UiUtils
{
    public static int dpToPx(DisplayMetrics metrics, float dp)
    {
        // Uses physical horizontal dpi (xdpi) rather than the density bucket, with DENSITY_DEFAULT
        // being 160. For example, xdpi 320 and 10 dp give 20 px.
        return Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    public static int spToPx(DisplayMetrics metrics, float sp)
    {
        // scaledDensity includes the user's font scale. For example, 3.0 × 14 sp = 42 px.
        return Math.round(metrics.scaledDensity * sp);
    }

    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(View view)
    {
        // postInvalidateOnAnimation exists only from API 16 (JELLY_BEAN). Older versions fall back
        // to postInvalidate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.postInvalidateOnAnimation();
        }
        else
        {
            view.postInvalidate();
        }
    }

    public static void postVisibility(final View view, final int visibility)
    {
        // Visibility must be set on the main thread. When posted from another thread, the change
        // lands after this method returns.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            view.setVisibility(visibility);
        }
        else
        {
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    view.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * x and y must be screen coordinates and are truncated to int. Rect.contains excludes the
     * right and bottom edges.
     */
    public static boolean childViewHitTest(View childView, float x, float y)
    {
        Rect hitRect = new Rect();

        int [] location = new int [2];
        childView.getLocationOnScreen(location);
        hitRect.set(location[0],
                    location[1],
                    location[0] + childView.getWidth(),
                    location[1] + childView.getHeight());

        return hitRect.contains((int) x, (int) y);
    }

    /*
     * Calculates the relative child viewport within the parent view's
     * coordinate space.
     *
     * Note: this method is not thread safe -- you should not rely on the incoming
     * viewport rectangles from a different thread
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect parentRect,
                                                                        Rect parentViewport,
                                                                        Rect childViewport)
    {
        // Verify incoming arguments.
        if (childViewport == null)
            throw new IllegalArgumentException("Child Viewport should not be null");
        // A null parent viewport yields an empty child. Otherwise the child is the overlap in
        // parentRect-relative coordinates. For example, viewport (0,0,100,100) and parentRect
        // (50,50,200,200) give (0,0,50,50).
        if (parentViewport == null)
        {
            childViewport.set(0, 0, 0, 0);
            return;
        }

        // Calculate the child rectangle within the parent's rectangle coordinate space.
        // If there is no intersection, simply set the viewport to 0.
        if (childViewport.setIntersect(parentViewport, parentRect))
        {
            // Offset the child viewport to the parent space coordinate.
            childViewport.offset(-parentRect.left, -parentRect.top);
        }
        else
            childViewport.set(0, 0, 0, 0);
    }
}
