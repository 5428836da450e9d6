package com.apple.fashion.folioview.gesture;

/**
 * Implemented by views that take part in the folio view's gestures. FolioViewGestureListener
 * hands the gestures that start on such a view to the listener it returns.
 */
public interface HasOnGestureListener 
{
	public OnGestureListener getOnGestureListener();
}
