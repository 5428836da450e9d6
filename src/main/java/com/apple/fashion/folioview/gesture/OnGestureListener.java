/*
 * Defines the callbacks that a gesture handler implements. They cover the single touch events that
 * Android's GestureDetector reports, a scroll exchange through canScroll, allowScroll and doScroll
 * using integer Vector2D values, and onUp and onCancel for when a gesture ends.
 * SimpleOnGestureListener also implements GestureDetector.OnDoubleTapListener and gives a
 * do-nothing default for every method, so a subclass overrides only the callbacks it needs.
 */
package com.apple.fashion.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener 
{
	public boolean onDown(MotionEvent e);

	public void onShowPress(MotionEvent e);

	public boolean onSingleTapUp(MotionEvent e);

	public void onLongPress(MotionEvent e);

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    /**
     * An integer x/y pair; the copy constructor builds a new object from the other's x and y, so
     * later changes to one do not affect the other.
     */
    public static class Vector2D extends Point
    {
        public Vector2D(int x, int y) 
        {
            super(x, y);
        }
        
        public Vector2D(Vector2D other)
        {
            super(other.x, other.y);
        }
    }

    /**
     * Each instance gets its own two (0,0) vectors, so separate descriptors never share a consumed
     * or delta object.
     */
    public static class ScrollDescriptor
    {
        public Vector2D consumed = new Vector2D(0, 0);
        public Vector2D delta = new Vector2D(0, 0);
    }
    
    public ScrollDescriptor canScroll(Vector2D delta);
    
    public Vector2D allowScroll(Vector2D delta);
    
    public Vector2D doScroll(Vector2D proposedDelta, Vector2D velocity, ScrollDescriptor descriptor);
    
    public boolean onUp(MotionEvent event);
    
    public void onCancel();
    
    /**
     * Every boolean callback returns false, and canScroll and doScroll return null.
     */
    public static class SimpleOnGestureListener
            implements OnGestureListener, GestureDetector.OnDoubleTapListener
    {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public ScrollDescriptor canScroll(com.apple.fashion.folioview.gesture.OnGestureListener.Vector2D delta) {
            return null;
        }

        @Override
        public Vector2D allowScroll(Vector2D delta) {
            // Returns the same object it was given, not a copy, so changing the result also
            // changes the caller's argument.
            return delta;
        }

        @Override
        public Vector2D doScroll(Vector2D proposedDelta, Vector2D velocity, ScrollDescriptor descriptor) {
            return null;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            return false;
        }

        @Override
        public void onCancel() {
        }
    }
}
