/*
 * Video control overlay that turns button taps into signals and mirrors a CustomVideoView's
 * readiness, progress and play state. setCustomVideoView registers it as ready, progress and
 * play-state listener, first removing those registrations from any previous view; most handlers do
 * nothing until a view is set. Play and fullscreen taps only dispatch signals, while the seek bar
 * seeks the video directly and pauses it during a drag. Each interaction restarts a timer that
 * hides the overlay after 4 seconds.
 */
package com.apple.fashion.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.content.delegates.IPlayable.PlayState;
import com.apple.fashion.content.overlays.CustomVideoView.OnPlayStateChangeListener;
import com.apple.fashion.content.overlays.CustomVideoView.OnPlayStateChangeListener.Playing;
import com.apple.fashion.content.overlays.CustomVideoView.OnProgressListener;
import com.apple.fashion.content.overlays.CustomVideoView.OnReadyListener;
import com.apple.fashion.content.overlays.CustomVideoView.State;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.signal.SignalFactory.SignalImpl;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout
	implements SeekBar.OnSeekBarChangeListener, OnPlayStateChangeListener, OnProgressListener, OnReadyListener {
	
	public enum FullscreenState {
		YES,
		NO
	}
	
	protected CustomVideoView _videoView;
	
	private final ImageButton _togglePlayButton;
	private final ImageButton _fullscreenButton;
	private final SeekBar _seekBar;
	private boolean _wasPlaying;
	/**
	 * SeekBar clamps progress to its max, so a position such as 5000 set before the default max of
	 * 100 shows as 100 until onReady sets max to the duration and reapplies this value.
	 */
	private int _seekToWhenReady = 0;
	@Inject SignalFactory _signalFactory;
	private final SignalImpl<PlayState> _togglePlayClickedSignal;
	private final SignalImpl<Void> _fullscreenClickedSignal;
			
	private Runnable _hideControlsRunnable = new Runnable () {
		public void run () {
			setVisibility(INVISIBLE);
		}
	};

	public CustomVideoControls (Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();
				
		this.inflate(this.getContext(), R.layout.overlay_video_controls, this);
		
		_togglePlayButton = (ImageButton)this.findViewById(R.id.toggle_play);
		_togglePlayButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				if (_videoView != null) {
					// The signal carries the requested state, the opposite of the current one; the
					// video itself is left for signal listeners to change.
					if (_videoView.isPlaying()) { 
						_togglePlayClickedSignal.dispatch(PlayState.PAUSED);
					} else {
						_togglePlayClickedSignal.dispatch(PlayState.PLAYING);
					}
						
					setHideTimerEnabled(true);
				}					
			}
		});
		
		_fullscreenButton = (ImageButton)this.findViewById(R.id.setting_fullscreen);
		_fullscreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_fullscreenClickedSignal.dispatch(null);
				setHideTimerEnabled(true);
			}
		});
		
		_seekBar = (SeekBar)this.findViewById(R.id.progress);
		_seekBar.setOnSeekBarChangeListener(this);
	}
			
	public void setCustomVideoView(CustomVideoView videoView) {
		if (_videoView != null) {
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}
		
		// The new view must be non-null, since the listener registrations below dereference it.
		_videoView = videoView;
		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}
	
	public int getSeekBarProgress() {
		return _seekBar.getProgress();
	}
	
	public void setSeekBarProgress(int progress) {
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}	
	
	public void setHideTimerEnabled(boolean enabled) {		
		// While invisible the timer is neither started nor cancelled.
		if (this.getVisibility() == VISIBLE) {
			if (enabled) {
				// Removing first keeps at most one pending hide, so each call restarts the full
				// 4000 ms delay.
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000);
			} else {
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}
	
	void setFullscreenState(FullscreenState state) {
		if (state == null) {
			throw new IllegalArgumentException("State must be non-null!");	
		} else {		
			if (state == FullscreenState.YES) {
				_fullscreenButton.setImageDrawable(this.getResources().getDrawable(R.drawable.fullscreen_exit));
			} else {
				_fullscreenButton.setImageDrawable(this.getResources().getDrawable(R.drawable.fullscreen_enter));
			}
		}
	}
	
	Signal<PlayState> getTogglePlayClickedSignal() {
		return _togglePlayClickedSignal;
	}
	
	Signal<Void> getFullscreenClickedSignal() {
		return _fullscreenClickedSignal;
	}
	
	@Override
	public void onReady () {
		if (_videoView != null) {
			// Using the duration as max puts seek bar positions, onProgress values and seekTo
			// arguments in the same units.
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}

	@Override
	public void onProgress(int progress) {
		_seekBar.setProgress(progress);
	}	

	@Override
	public void onPlayStateChange(Playing playing) {
		Resources resources = this.getResources();
		if (playing == Playing.YES) {
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_pause));
		} else {
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_play));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; progress set by onProgress, onReady or setSeekBarProgress would
		// otherwise loop back into seekTo.
		if (_videoView != null && fromUser) {
			_videoView.seekTo(_seekBar.getProgress(), true);
			this.setHideTimerEnabled(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			// Remembers whether playback was running so release resumes only in that case; a
			// paused video stays paused after the drag.
			if (_videoView.getState() == State.PLAYING) {
				_wasPlaying = true;
			}
			_videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			if (_wasPlaying) {
				_videoView.play();
			}
			
			// Reset so the next drag records its own starting state.
			_wasPlaying = false;
		}
	}
}
