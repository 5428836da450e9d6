/*
 * Shows a button overlay as an image button whose normal and pressed images are rendered
 * asynchronously from orientation-specific assets, and turns taps into CLICK events on an event
 * signal for overlay bindings. A lifecycle delegate drives the loading: near and in-view states
 * start rendering, while far, outside and exit-far release the bitmaps, and exit-far also saves
 * the pressed state into the data store that the constructor reads back. Touches arrive through
 * the exposed gesture listener rather than onTouchEvent; onDown presses the button and onUp
 * dispatches the click unless a long press, scroll, scale or double tap marked the gesture
 * handled.
 */
package com.apple.fashion.content.overlays;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.apple.fashion.analytics.overlays.ITrackableOverlay;
import com.apple.fashion.analytics.overlays.OverlayStartTracker;
import com.apple.fashion.analytics.overlays.OverlayTracker;
import com.apple.fashion.content.AbstractRenderer;
import com.apple.fashion.content.IContent;
import com.apple.fashion.content.RendererFactory;
import com.apple.fashion.content.delegates.ContentLifecycleDelegate;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.content.overlays.binding.IBindableOverlayView;
import com.apple.fashion.content.overlays.binding.OverlayBindingActionService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.foliomodel.ButtonOverlay;
import com.apple.fashion.foliomodel.IOverlayBinding;
import com.apple.fashion.foliomodel.MatchOverlayBinding;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.folioview.gesture.HasOnDoubleTapListener;
import com.apple.fashion.folioview.gesture.HasOnGestureListener;
import com.apple.fashion.folioview.gesture.OnGestureListener;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.BitmapUtils;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay,
		IContent, IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener {
	private final OverlayBindingActionService _bindingService;
	private final RendererFactory _rendererFactory;
	private final SignalFactory _signalFactory;
	private final ThreadUtils _threadUtils;
	private final OverlayTracker _tracker;

	private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
	private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
	private final Article _article;
	private final ButtonOverlay _overlay;
	private Orientation _orientation;
	/**
	 * True when any binding is a MatchOverlayBinding; the pressed state is then driven by
	 * handleMatch, so lifting the finger does not unpress the button.
	 */
	private final boolean _hasMatchBinding;

	/**
	 * Mirrors the last value passed to setPressed, so onWindowFocusChanged can reapply it.
	 */
	private boolean _pressed;

	/*
	 * Set once the current gesture has been consumed, so that no click is dispatched on up.
	 */
	private boolean _gestureHandled;

	/**
	 * Gesture listener handing the press state and click dispatching of this button.
	 */
	private OnGestureListener.SimpleOnGestureListener _gestureListener = null;

	/**
	 * In scroll situations, the onDown will be called before the scrollListener is called. Save if the overlay was
	 * pressed before onDown in the case that the event is cancelled.
	 */
	private boolean _isPressedBeforeOnDown = false;

	/*
	 * Renderers and bitmaps for up/down states
	 */
	private AbstractRenderer _upStateRenderer = null;
	private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
	private RefCountedBitmap _upStateBitmap = null;

	private AbstractRenderer _downStateRenderer = null;
	private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
	private RefCountedBitmap _downStateBitmap = null;

	/**
	 * Set by the render callback when both bitmaps finish while the view has no handler;
	 * onAttachedToWindow clears it with compareAndSet so the deferred drawable is built once.
	 */
	private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

	private final Asset _upStateAsset;
	private final Asset _downStateAsset;

	private ContentLifecycleDelegate _lifecycleDelegate;
	/**
	 * Sum of both state estimates, reported only while NEAR or IN_VIEW.
	 */
	private final int _memoryEstimate;

	ButtonOverlayView(Article article, ButtonOverlay overlay, IOverlayDataStore overlayDataStore, Context context,
			Orientation orientation, OverlayBindingActionService bindingService, RendererFactory rendererFactory,
			SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils) {

		super(context);

		_bindingService = bindingService;
		_rendererFactory = rendererFactory;
		_signalFactory = signalFactory;
		_threadUtils = threadUtils;

		_tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);

		_propertyChangeSignal = _signalFactory.createSignal();
		_eventSignal = _signalFactory.createSignal();

		_article = article;
		_overlay = overlay;
		_orientation = orientation;

		if (overlay.contentDescriptionForAutomation != null) {
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		// The scan stops at the first match binding; a null binding list counts as no match
		// binding.
		if (_overlay.bindings != null) {
			boolean hasMatchBinding = false;
			for (IOverlayBinding binding : _overlay.bindings) {
				if (binding instanceof MatchOverlayBinding) {
					hasMatchBinding = true;
					break;
				}
			}

			_hasMatchBinding = hasMatchBinding;
		} else {
			_hasMatchBinding = false;
		}

		// Transparent background, FIT_XY and zero padding make the state bitmap fill the whole
		// view bounds.
		setBackgroundColor(0);
		setScaleType(ImageView.ScaleType.FIT_XY);
		setPadding(0, 0, 0, 0);

		initializeGestureDetector();

		// Assets are chosen once from the orientation given at construction; any value other than
		// LANDSCAPE uses the portrait pair.
		if (_orientation == Orientation.LANDSCAPE) {
			_upStateAsset = overlay.landscapeNormalAsset;
			_downStateAsset = overlay.landscapeDownAsset;
		} else {
			_upStateAsset = overlay.portraitNormalAsset;
			_downStateAsset = overlay.portraitDownAsset;
		}

		// A missing asset leaves its renderer null, and allBitmapsAreLoaded then treats that state
		// as already loaded.
		if (null != _upStateAsset) {
			_upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
		}

		if (null != _downStateAsset) {
			_downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
		}

		// Applies a stored pressed state only if the data store holds a Boolean for this overlay.
		restoreFromDataStore(overlayDataStore);

		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {

			@Override
			public void onNear(int subPriority, WindowLocation windowLocation) {
				super.onNear(subPriority, windowLocation);

				loadAssets();
			}

			@Override
			public void onInView() {
				super.onInView();

				loadAssets();

				_tracker.trackView();
			}

			// Assets are released before the delegate's own handling of the far state.
			@Override
			public void onFar(int subPriority, WindowLocation windowLocation) {
				unloadAssets();

				super.onFar(subPriority, windowLocation);
			}

			@Override
			public void onOutside() {
				unloadAssets();

				super.onOutside();
			}

			// The pressed state is saved after unloading so a view later built with the same data
			// store restores it.
			@Override
			public void onExitFar() {
				unloadAssets();
				storeIntoDataStore(overlayDataStore);

				super.onExitFar();
			}

		};

		restoreFromDataStore(overlayDataStore);

		// An absent asset contributes 0 bytes to the estimate.
		int upSize = null == _upStateAsset ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width,
				_upStateAsset.size.height);
		int downSize = null == _downStateAsset ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width,
				_downStateAsset.size.height);

		_memoryEstimate = upSize + downSize;
	}

	private void initializeGestureDetector() {

		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent event) {

				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");

				// Remembers a press that existed before this touch, such as one set by a match
				// binding or restored from the store, so cancelling paths can put it back and
				// tracking is not started twice.
				_isPressedBeforeOnDown = isPressed();
				_gestureHandled = false;

				setPressed(true);

				// Tracking starts only for a fresh press; onUp stops it under the same condition.
				if (!_isPressedBeforeOnDown) {
					_tracker.trackStart(false);
				}

				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");

				_gestureHandled = true;
			}

			@Override
			public boolean onUp(MotionEvent event) {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");

				// With a match binding the pressed state is left for handleMatch to change.
				if (!_hasMatchBinding) {
					setPressed(false);
				}

				// CLICK is dispatched at most once per gesture; setting the flag keeps a repeated
				// onUp from dispatching again.
				if (!_gestureHandled) {
					dispatchEvent(OnEventOverlayBinding.Type.CLICK);
					_gestureHandled = true;
				}

				if (!_isPressedBeforeOnDown) {
					_tracker.trackStop();
				}

				/*
				 * Return false; onSingleTapUp handles the event completion.
				 */
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");

				if (!_hasMatchBinding) {
					setPressed(false);
				}

				return true;
			}

			@Override
			public void onCancel() {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
			}

			// A scroll means the touch is not a tap: the pre-touch pressed state is restored, the
			// gesture is marked handled so no click follows, and no scroll descriptor is returned.
			@Override
			public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D direction) {
				setPressed(_isPressedBeforeOnDown);
				_gestureHandled = true;

				return null;
			}

			// A double tap also cancels the click and restores the earlier pressed state.
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");

				setPressed(_isPressedBeforeOnDown);
				_gestureHandled = true;

				return true;
			}

		};
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		/*
		 * Do not consume any scale gestures.
		 */
		return false;
	}

	/**
	 * A pinch cancels the pending click like a scroll, and returning false leaves the scale
	 * gesture to others.
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		setPressed(_isPressedBeforeOnDown);
		_gestureHandled = true;

		return false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	/**
	 * Returns early with FULL readiness when every existing asset already has a bitmap, including
	 * when both assets are absent. Otherwise each renderer gets the current load priority, and
	 * rendering starts only when no future is pending, so repeated near and in-view calls reuse an
	 * in-flight render.
	 */
	private void loadAssets() {

		if (allBitmapsAreLoaded()) {
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			return;
		}

		if (null != _upStateRenderer) {
			_upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
			if (null == _upStateFuture) {
				_upStateFuture = startRendering(_upStateRenderer);
			}
		}

		if (null != _downStateRenderer) {
			_downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
			if (null == _downStateFuture) {
				_downStateFuture = startRendering(_downStateRenderer);
			}
		}
	}

	private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
		return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
			@Override
			public void onSuccess(RefCountedBitmap bitmap) {
				// A bitmap arriving once the lifecycle state's ordinal is below NEAR's, for
				// example after unloadAssets ran, is released at once instead of kept.
				if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
					bitmap.release();
					return;
				}

				// The renderer is compared by identity to pick which state slot receives the
				// bitmap.
				if (renderer == _downStateRenderer) {
					_downStateBitmap = bitmap;
				} else if (renderer == _upStateRenderer) {
					_upStateBitmap = bitmap;
				}

				// The drawable is built only when both states are ready; getHandler is non-null
				// only while attached, so otherwise the build waits for onAttachedToWindow.
				if (allBitmapsAreLoaded()) {
					/*
					 * Detect if we're attached to the window. If so, call update drawable, otherwise, defer.
					 */
					if (getHandler() != null) {
						post(new Runnable() {
							@Override
							public void run() {
								updateDrawable();
							}
						});
					} else {
						_updateDrawableOnAttach.set(true);
					}
				}
			}

			@Override
			public void onFailure(Throwable t) {

				// Cancellations come from unloadAssets and are expected, so only other failures
				// are logged.
				if (!(t instanceof CancellationException)) {
					DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
				}
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (_updateDrawableOnAttach.compareAndSet(true, false)) {
			updateDrawable();
		}
	}

	private boolean allBitmapsAreLoaded() {
		return ((_downStateAsset == null || _downStateBitmap != null) && (_upStateAsset == null || _upStateBitmap != null));
	}

	/**
	 * The pressed entry is added before the empty state set because StateListDrawable uses the
	 * first matching entry and an empty set matches every state; pressed shows the down bitmap,
	 * anything else the up bitmap. Without a down asset the up bitmap shows in both states.
	 */
	private void updateDrawable() {
		StateListDrawable drawable = new StateListDrawable();

		if (null != _downStateBitmap) {
			drawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getContext().getResources(),
					_downStateBitmap.getBitmap()));
		}

		if (null != _upStateBitmap) {
			drawable.addState(new int[] {}, new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
		}

		setImageDrawable(drawable);
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		/*
		 * Do not consume the event. Let it bubble up.
		 */
		return false;
	}

	/**
	 * The drawable is cleared first so nothing draws the bitmaps released below; futures and
	 * renderers are cancelled and fields nulled so the next loadAssets starts fresh.
	 */
	private void unloadAssets() {
		setImageDrawable(null);
		if (null != _downStateFuture) {
			_downStateFuture.cancel(true);
			_downStateFuture = null;
		}
		if (null != _downStateRenderer) {
			_downStateRenderer.cancel();
		}
		if (null != _downStateBitmap) {
			_downStateBitmap.release();
			_downStateBitmap = null;
		}
		if (null != _upStateFuture) {
			_upStateFuture.cancel(true);
			_upStateFuture = null;
		}
		if (null != _upStateRenderer) {
			_upStateRenderer.cancel();
		}
		if (null != _upStateBitmap) {
			_upStateBitmap.release();
			_upStateBitmap = null;
		}

		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	@Override
	public boolean setLayerType(int layerType) {
		/*
		 * Do not support setting of layer types.
		 */

		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
		// Bitmap memory is counted while near or in view.
		switch (lifecycleState) {
		case NEAR:
		case IN_VIEW:
			return _memoryEstimate;

		default:
			return 0;
		}
	}

	@Override
	public ButtonOverlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	/**
	 * Stores the current pressed state for the overlay's model object.
	 */
	private void storeIntoDataStore(IOverlayDataStore dataStore) {
		dataStore.storeDataForOverlay(getData(), isPressed());
	}

	/**
	 * Null or non-Boolean data leaves the pressed state unchanged.
	 */
	private void restoreFromDataStore(IOverlayDataStore dataStore) {
		Object data = dataStore.retrieveDataForOverlay(getData());

		if (data instanceof Boolean) {
			setPressed(((Boolean) data).booleanValue());
		}
	}

	/**
	 * Only the "selected" attribute is handled; any other attribute is ignored. The change goes
	 * through postSetPressed because it may arrive off the main thread.
	 */
	@Override
	public void handleMatch(MatchOverlayBinding binding, boolean isMatch) {
		if (binding.attributeToSet.equals("selected")) {
			postSetPressed(isMatch);
		}
	}

	@Override
	public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
		return _propertyChangeSignal;
	}

	@Override
	public Signal<IBindableOverlayView.Event> getEventSignal() {
		return _eventSignal;
	}

	/**
	 * Fires a bindable event naming this view as its source to every listener on the event signal.
	 */
	private void dispatchEvent(OnEventOverlayBinding.Type eventType) {
		IBindableOverlayView.Event event = new IBindableOverlayView.Event();
		event.type = eventType;
		event.view = this;

		_eventSignal.dispatch(event);
	}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService service) {
		// do nothing
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService service) {
		// do nothing
	}

	/**
	 * The superclass can clear the pressed state when focus changes, so the value held before the
	 * call is reapplied afterwards.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		boolean wasPressed = _pressed;
		super.onWindowFocusChanged(hasWindowFocus);
		setPressed(wasPressed);
	}

	/**
	 * Every pressed change passes through here, keeping _pressed in step with the view state.
	 */
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		_pressed = pressed;
	}

	/**
	 * Applies the change directly on the main thread, otherwise posts it to the view's message
	 * queue.
	 */
	private void postSetPressed(final boolean pressed) {
		if (_threadUtils.isMainThread()) {
			setPressed(pressed);
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					setPressed(pressed);
				}
			});
		}
	}
}
