package com.apple.fashion.content.overlays;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The controls of the fullscreen video player (layout fullscreen_video_player). They work as the
 * inline controls do; FullscreenVideoActivity shows them with the exit-fullscreen button.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls {

	public FullscreenCustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
