package com.apple.fashion.folioview.gesture;

import android.view.GestureDetector;

/**
 * Implemented by views that take the single and double taps made on them in the folio view.
 */
public interface HasOnDoubleTapListener 
{
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
