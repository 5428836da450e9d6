package com.apple.fashion.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The central listener behind FolioViewGestureDetector. It finds the views under a gesture in the
 * tree below the root (event coordinates are screen coordinates), innermost and topmost first, and
 * routes the gesture to them:
 * <ul>
 * <li>downs, ups and flings go to the {@link HasOnGestureListener} views, a fling stopping at the
 * first that takes it;</li>
 * <li>taps go to the views whose listener took the down, stopping at the first that handles them;
 * a single tap handled in onSingleTapUp is not confirmed again. Taps no view handles go to the
 * unhandled listener (the reader's HUD);</li>
 * <li>a scroll is first limited by every view's allowScroll, then offered innermost first: a view
 * that canScroll part of what remains does it in doScroll, and the rest goes on outwards;</li>
 * <li>a pinch goes to the first {@link ScaleGestureDetector.OnScaleGestureListener} view under
 * its focus that takes onScaleBegin.</li>
 * </ul>
 * Views count while visible or while they say they act visible ({@link VisibilityOverrider}).
 * A singleton, so the detector and the reader share it.
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		ScaleGestureDetector.OnScaleGestureListener {

	private View _root = null;

	private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener = null;

	/**
	 * Views under the last down. Kept until the next down, because the confirmed single tap and
	 * the double tap are reported after the up.
	 */
	private final List<View> _targets = new ArrayList<View>();

	/**
	 * Those of _targets whose gesture listener took the down; they get the taps.
	 */
	private final List<View> _tapTargets = new ArrayList<View>();

	/**
	 * Set when a view handled onSingleTapUp, so the single tap is not confirmed to anyone.
	 */
	private boolean _tapHandled = false;

	/**
	 * Fractions of a pixel left over from earlier scroll steps.
	 */
	private float _scrollRemainderX = 0;
	private float _scrollRemainderY = 0;

	private long _lastScrollTime = 0;

	private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;

	private final int[] _location = new int[2];

	@Inject
	public FolioViewGestureListener() {
	}

	/**
	 * The view whose tree is searched for gesture targets.
	 */
	public void setRoot(View root) {
		_root = root;
	}

	/**
	 * Gets the single and double taps that no view handles.
	 */
	public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
		_unhandledOnDoubleTapListener = listener;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		_targets.clear();
		_tapTargets.clear();
		_tapHandled = false;
		_scrollRemainderX = 0;
		_scrollRemainderY = 0;
		_lastScrollTime = e.getEventTime();

		if (_root != null) {
			collectViewsAt(_root, e.getRawX(), e.getRawY(), false, _targets);
		}

		for (View view : _targets) {
			OnGestureListener listener = getGestureListener(view);

			// A view with only a double tap listener has no say on the down and gets the taps.
			if (listener == null || listener.onDown(e)) {
				_tapTargets.add(view);
			}
		}

		DpsLog.v(DpsLogCategory.GESTURE, "onDown [%f, %f]: %d views, %d take the taps", e.getRawX(), e.getRawY(),
				_targets.size(), _tapTargets.size());

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		for (View view : _tapTargets) {
			OnGestureListener listener = getGestureListener(view);

			if (listener != null) {
				listener.onShowPress(e);
			}
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		for (View view : _tapTargets) {
			OnGestureListener listener = getGestureListener(view);

			if (listener != null && listener.onSingleTapUp(e)) {
				_tapHandled = true;
				break;
			}
		}

		return _tapHandled;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		for (View view : _tapTargets) {
			OnGestureListener listener = getGestureListener(view);

			if (listener != null) {
				listener.onLongPress(e);
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		_scrollRemainderX += distanceX;
		_scrollRemainderY += distanceY;
		OnGestureListener.Vector2D delta = new OnGestureListener.Vector2D((int) _scrollRemainderX, (int) _scrollRemainderY);
		_scrollRemainderX -= delta.x;
		_scrollRemainderY -= delta.y;

		if (delta.x == 0 && delta.y == 0) {
			return false;
		}

		// Pixels per second since the previous step.
		long time = e2.getEventTime();
		long elapsed = Math.max(1, time - _lastScrollTime);
		_lastScrollTime = time;
		OnGestureListener.Vector2D velocity = new OnGestureListener.Vector2D((int) (delta.x * 1000 / elapsed),
				(int) (delta.y * 1000 / elapsed));

		// Every view under the pointer may limit the scroll. allowScroll may hand back its
		// argument, so each gets its own copy.
		OnGestureListener.Vector2D allowed = delta;
		for (View view : _targets) {
			OnGestureListener listener = getGestureListener(view);

			if (listener != null) {
				allowed = listener.allowScroll(new OnGestureListener.Vector2D(allowed));

				if (allowed == null) {
					return false;
				}
			}
		}

		OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(allowed);
		boolean scrolled = false;

		for (View view : _targets) {
			if (remaining.x == 0 && remaining.y == 0) {
				break;
			}

			OnGestureListener listener = getGestureListener(view);

			if (listener == null) {
				continue;
			}

			OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(new OnGestureListener.Vector2D(remaining));

			if (descriptor == null || (descriptor.consumed.x == 0 && descriptor.consumed.y == 0)) {
				continue;
			}

			OnGestureListener.Vector2D consumed = listener.doScroll(new OnGestureListener.Vector2D(remaining), velocity, descriptor);

			if (consumed == null) {
				consumed = descriptor.consumed;
			}

			remaining.x -= consumed.x;
			remaining.y -= consumed.y;
			scrolled = true;
		}

		return scrolled;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		for (View view : _targets) {
			OnGestureListener listener = getGestureListener(view);

			if (listener != null && listener.onFling(e1, e2, velocityX, velocityY)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Called by the detector on every up, pinches included. Every view under the gesture gets it.
	 */
	public boolean onUp(MotionEvent e) {
		boolean handled = false;

		for (View view : _targets) {
			OnGestureListener listener = getGestureListener(view);

			if (listener != null) {
				handled |= listener.onUp(e);
			}
		}

		return handled;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (_tapHandled) {
			return true;
		}

		for (View view : _tapTargets) {
			GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(view);

			if (listener != null && listener.onSingleTapConfirmed(e)) {
				return true;
			}
		}

		return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onSingleTapConfirmed(e);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		for (View view : _tapTargets) {
			GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(view);

			if (listener != null && listener.onDoubleTap(e)) {
				return true;
			}
		}

		return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTap(e);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		for (View view : _tapTargets) {
			GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(view);

			if (listener != null && listener.onDoubleTapEvent(e)) {
				return true;
			}
		}

		return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTapEvent(e);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		_scaleTarget = null;

		if (_root != null) {
			List<View> views = new ArrayList<View>();
			collectViewsAt(_root, detector.getFocusX(), detector.getFocusY(), true, views);

			for (View view : views) {
				ScaleGestureDetector.OnScaleGestureListener listener = (ScaleGestureDetector.OnScaleGestureListener) view;

				if (listener.onScaleBegin(detector)) {
					_scaleTarget = listener;
					break;
				}
			}
		}

		return _scaleTarget != null;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return _scaleTarget != null && _scaleTarget.onScale(detector);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (_scaleTarget != null) {
			_scaleTarget.onScaleEnd(detector);
			_scaleTarget = null;
		}
	}

	/**
	 * Adds the views at the screen point (x, y) in view's tree, children before their parent and
	 * the topmost child first. A view that does not count as visible hides its whole tree.
	 */
	private void collectViewsAt(View view, float x, float y, boolean scaleListeners, List<View> views) {
		boolean visible = view.getVisibility() == View.VISIBLE
				|| (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());

		if (!visible) {
			return;
		}

		view.getLocationOnScreen(_location);

		if (x < _location[0] || x >= _location[0] + view.getWidth() || y < _location[1] || y >= _location[1] + view.getHeight()) {
			return;
		}

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;

			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				collectViewsAt(group.getChildAt(i), x, y, scaleListeners, views);
			}
		}

		if (scaleListeners) {
			if (view instanceof ScaleGestureDetector.OnScaleGestureListener) {
				views.add(view);
			}
		} else if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener) {
			views.add(view);
		}
	}

	private static OnGestureListener getGestureListener(View view) {
		return view instanceof HasOnGestureListener ? ((HasOnGestureListener) view).getOnGestureListener() : null;
	}

	private static GestureDetector.OnDoubleTapListener getDoubleTapListener(View view) {
		return view instanceof HasOnDoubleTapListener ? ((HasOnDoubleTapListener) view).getOnDoubleTapListener() : null;
	}
}
