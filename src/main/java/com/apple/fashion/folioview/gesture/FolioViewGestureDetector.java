package com.apple.fashion.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Being a singleton, one detector and its pointer and scaling flags are shared by every place it
 * is injected.
 */
@Singleton
public class FolioViewGestureDetector extends GestureDetector {

	private FolioViewGestureListener _gestureListener;

	private FolioViewScaleGestureDetector _scaleGestureDetector;

	private boolean _dpsHandlingPointer = false;
	private boolean _isScaling = false;

	private final Handler _handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Posted 100 ms after an up, so isScaling() still reports true for events handled just after a
	 * pinch ends.
	 */
	private Runnable _resetIsScaling = new Runnable() {

		@Override
		public void run() {
			_isScaling = false;
		}
	};

	@Inject
	public FolioViewGestureDetector(Context context, FolioViewGestureListener listener) {
		super(context, listener);
		
		if(listener == null) throw new IllegalArgumentException("Listener must not be null.");

		// Turn off longpress handling
		setIsLongpressEnabled(false);

		_gestureListener = listener;

		// Create the scale gesture detector internally so we can explicitly forward events to it.
		// onTouchEvent forwards to scaleGestureDetector
		_scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
	}

	public boolean onTouchEvent(MotionEvent event) {

		// The scale detector always sees the event first
		_scaleGestureDetector.onTouchEvent(event);
		boolean retValue = false;
	
		// A pinch counts only while exactly two pointers are down; any other event goes to the
		// base detector for taps, scrolls and flings.
		if(_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2) {
			_isScaling = true;
			// Scaling takes priority
			retValue = true;
		} else {
			retValue |= super.onTouchEvent(event);
		}

		int action = event.getActionMasked();
		if(action ==  MotionEvent.ACTION_DOWN) {
			_dpsHandlingPointer = true;
			_isScaling = false;
			_handler.removeCallbacks(_resetIsScaling);
		} else if (action == MotionEvent.ACTION_UP) {
			// Explicitly forward the up event to the listener
			retValue |= _gestureListener.onUp(event);
			
			_dpsHandlingPointer = false;
			// Reset the scaling state after a short delay rather than right away.
			_handler.postDelayed(_resetIsScaling,100);
		} else if (action == MotionEvent.ACTION_CANCEL){
			_dpsHandlingPointer = false;
		}
		return retValue;
	}

	public boolean isDpsHandlingPointer() {
		return _dpsHandlingPointer;
	}

	/**
	 * An outside value lasts only until the next down, up or cancel overwrites it.
	 */
	public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
		_dpsHandlingPointer = dpsHandlingPointer;
	}
	
	public boolean isScaling() {
		return _isScaling;
	}
}
