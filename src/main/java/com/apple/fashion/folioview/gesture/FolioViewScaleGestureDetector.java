package com.apple.fashion.folioview.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.ScaleGestureDetector;

/**
 * The pinch detector that FolioViewGestureDetector feeds every event to first. Its callbacks go to
 * the central FolioViewGestureListener, which hands them to the view under the pinch.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector {

	@SuppressLint("NewApi")
	public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener) {
		super(context, listener);

		// A pinch needs two pointers; a one-finger double tap and drag stays a double tap.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setQuickScaleEnabled(false);
		}
	}
}
