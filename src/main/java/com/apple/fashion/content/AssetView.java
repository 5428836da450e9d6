/*
 * Shows one asset's rendered bitmap and decides when to load or unload it from lifecycle callbacks
 * on its ContentLifecycleDelegate. A render runs either synchronously in loadContent or
 * asynchronously through the renderer's future. The result goes to postBitmap on the UI thread,
 * which stores it in _postedBitmap, marks the content ready and requests a redraw. onDraw then
 * moves that bitmap into _canvasBitmap and draws it. Scaling and viewport calls update the
 * renderer and schedule re-renders through the shared _loadAndUnloadRunnable. The view stays
 * hidden behind a visibility blocker until the ready state is FULL.
 */
package com.apple.fashion.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.apple.fashion.MainApplication;
import com.apple.fashion.content.delegates.ContentLifecycleDelegate;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.foliomodel.PdfAsset;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.BitmapUtils;
import com.apple.fashion.utils.UiUtils;
import com.apple.fashion.utils.concurrent.CalledFromWrongThreadException;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * Asset view that renders bitmap at the correct details for any given layer
 *
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {
	protected final Asset _asset;
	protected final AbstractRenderer _renderer;
	protected final LoadPriority.ContentType _contentType;
	@Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
	FolioViewModel _folioViewModel;

	/**
	 * Last viewport passed in by the scaling calls, set to empty when they pass null; postBitmap
	 * compares it with the rendered bitmap's viewport to decide whether to render again.
	 */
	protected final Rect _currentViewport = new Rect();
	/**
	 * Render started by renderAsync; postBitmap sets it to null and cancelAndReset cancels it, so
	 * a non-null, not-done future means a background render is in flight.
	 */
	private ListenableFuture<RefCountedBitmap> _future = null;
	/**
	 * Bitmap handed over by postBitmap and waiting for the next onDraw, which moves it into
	 * _canvasBitmap; each field holds a reference that is released when it is replaced or in
	 * cancelAndReset.
	 */
	protected RefCountedBitmap _postedBitmap = null;
	protected RefCountedBitmap _canvasBitmap = null;

	/**
	 * Both factors are multiplied by _scalingFactorAdjuster; at its value of 1.0 the caller's
	 * factors pass through unchanged.
	 */
	protected float _scalingFactor = 1.0f;
	protected float _scalingFactorAdjuster = 1.0f;
	protected float _anchorScalingFactor = 1.0f; //Tracks what the real anchor scale is
	private boolean _scaleActive = false; //True while scaling is in progress (not yet finished)
	/**
	 * Computed once in the constructor and returned by getMemoryEstimate for the states that keep
	 * a bitmap.
	 */
	private final int _memoryEstimate;

	protected final ContentLifecycleDelegate _lifecycleDelegate;

	/**
	 * Set true by postBitmap and false by postLoadContent and cancelAndReset; while true,
	 * loadContent does not render again.
	 */
	protected boolean _isBitmapRendered = false;
	protected final Rect _canvasBitmapRect = new Rect();

	private boolean _shouldRenderAsset = false; //If we unload while the runnable is waiting, don't render when it becomes UI thread
	private boolean _loadRunnableCompleted = true; //False while the load runnable is posted and has not finished yet
    /**
     * The flag is read when the runnable runs, not when it is posted, so the latest lifecycle
     * decision chooses between loading and cancelling.
     */
    private final Runnable _loadAndUnloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                } else {
                    cancelAndReset();
                }
            } finally {
                // Resetting in finally keeps a throwing load from leaving the flag false, which
                // would stop every later non-immediate postLoadContent from posting.
                _loadRunnableCompleted = true;
            }
        }
    };
	/**
	 * MAIN renders synchronously on the calling thread; BACKGROUND starts renderer.renderAsync and
	 * returns at once.
	 */
	public enum ThreadPreference {
		MAIN,
		BACKGROUND
	}

	public AssetView(Context context, Asset asset, AbstractRenderer renderer, final LoadPriority.ContentType contentType, SignalFactory signalFactory) {
		super(context);

		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

		if (renderer == null) {
			throw new IllegalArgumentException("Renderer is null");
		}

		if (asset == null) {
			throw new IllegalArgumentException("Asset is null");
		}

		if (asset.size == null) {
			throw new IllegalArgumentException("Asset size is null");
		}

        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;
		// Only PDF assets are sized by the folio anchor scale; for example, a 1000 x 800 asset at
		// anchor scale 1.5 is estimated as 1500 x 1200.
		float scalingFactor = _asset instanceof PdfAsset ? _folioViewModel.getCurrentFolioAnchorScale() : 1f;
		// Foreground PDF tiles use RGB_565 at two bytes per pixel instead of four for ARGB_8888,
		// so their estimate is half as large.
		Bitmap.Config config = _asset instanceof PdfAsset
				&& contentType == LoadPriority.ContentType.TILE_FOREGROUND ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		_memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width*scalingFactor),
				Math.round(_asset.size.height*scalingFactor), config);

		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
			@Override
			public void onNear(int subPriority, WindowLocation location) {
				super.onNear(subPriority, location);

				// A pending delayed runnable is removed before the flag is set, so an earlier
				// queued unload cannot undo this load.
				_renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, subPriority));
				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_shouldRenderAsset = true;
				loadContent(ThreadPreference.BACKGROUND);
			}

			@Override
			public void onInView() {
				super.onInView();

				_renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_shouldRenderAsset = true;
				loadContent(ThreadPreference.BACKGROUND);
			}

			@Override
			public void onFar(int subPriority, WindowLocation location) {
				super.onFar(subPriority, location);

				// Background types keep rendering at FAR priority; the other types unload at FAR,
				// matching getMemoryEstimate.
				switch (contentType) {
					case OVERLAY_BACKGROUND:
					case TILE_BACKGROUND:
						_renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, subPriority));
						_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
						_shouldRenderAsset = true;
						loadContent(ThreadPreference.BACKGROUND);
						break;
					default:
						_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
						_shouldRenderAsset = false;
						unloadInternal();
						break;
				}
			}

			@Override
			public void onOutside() {
				super.onOutside();
				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_shouldRenderAsset = false;
				unloadInternal();
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_shouldRenderAsset = false;
				unloadInternal();
			}
		};

		// Blocker is removed only when setReadyState reaches FULL.
		_lifecycleDelegate.addVisibilityBlocker(this); //View is hidden until bitmap is ready
	}

	@Override
	public ContentLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}
	
	@Override
	public void onImmediateScreenEnter() {
		// Background types render synchronously so that postBitmap, running on the main thread,
		// holds the bitmap before this method returns.
		switch (_contentType) {
			case OVERLAY_BACKGROUND:
			case TILE_BACKGROUND:
				loadContent(ThreadPreference.MAIN);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onImmediateScreenExit() {
	}

    /**
     * Posts a load of the content of the view
     *
     * @param immediate - If true, cancels any pending render and posts the load with no delay (on UI Thread)
     */
    private void postLoadContent(boolean immediate) {
        // The flags and future below are plain fields with no locking, so only the main thread may
        // change them.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }

        // An immediate request cancels the in-flight render and posts with no delay, even if a run
        // is already pending.
        if (immediate) {
			_isBitmapRendered = false;
            _loadRunnableCompleted = false;

            if (_future != null) {
                _future.cancel(true);
            }

            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        } else if (_loadRunnableCompleted) {
			_loadRunnableCompleted = false;
            _isBitmapRendered = false;

            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
        }
    }

	/**
	 * Skips rendering when a bitmap is already rendered, or when the renderer is viewport-scalable
	 * and the current factor equals the anchor factor (for example 1.0 and 1.0).
	 */
	private void loadContent(final ThreadPreference thread) {
		// Defensive check to ensure we're not rendering something that's already been rendered.
		if (!_isBitmapRendered &&
			!((_renderer.isViewportScalable() && _scalingFactor == _anchorScalingFactor))) {
			//Render synchronously on the main thread
			if (thread == ThreadPreference.MAIN) {
				DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), hashCode());

				// The in-flight future is cancelled with interruption; its onFailure receives a
				// CancellationException, which it does not log.
				if (_future != null) {
					_future.cancel(true);
				}
				try {
					DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s",
							getClass().getSimpleName(), hashCode(), _contentType, _asset.uri);
					postBitmap(_renderer.render());
				} catch (InterruptedException e) {
					DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
					cancelAndReset();
				} catch (ExecutionException e) {
					DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
					cancelAndReset();
				} catch (OutOfMemoryError e) {
					DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread,
							_lifecycleDelegate.getLifecycleState(), _asset.uri);
					cancelAndReset();
					_memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
				}
			} else {
				DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s",
						SystemClock.uptimeMillis(), hashCode(), _asset.uri);

				// No second render starts while one is in flight; the running one will post its
				// result. Content in OUTSIDE never starts a render.
				if ((_future == null || _future.isDone()) && _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
					_future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
						@Override
						public void onSuccess(RefCountedBitmap result) {
							postBitmap(result);
						}

						@Override
						public void onFailure(Throwable t) {
							if (t instanceof OutOfMemoryError) {
								DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread,
										_lifecycleDelegate.getLifecycleState(), _asset.uri);
								_memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
							} else if (!(t instanceof CancellationException)) {
								DpsLog.w(DpsLogCategory.FOLIO_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
							}
						}
					});
				}
			}
		}
	}
	
	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(int layerType) {
		/*
		 * Never can turn on
		 */
		return false;
	}
	
	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
		switch (state) {
			case IN_VIEW:
				return _memoryEstimate;
			case NEAR:
				switch (_contentType) {
					case TILE_VIEWPORT:
					case OVERLAY_VIEWPORT:
						return 0;
					default:
						return _memoryEstimate;
				}
			case FAR:
				switch (_contentType) {
					case OVERLAY_BACKGROUND:
					case TILE_BACKGROUND:
						return _memoryEstimate;
					default:
						return 0;
				}
			case EXIT_FAR:
			case OUTSIDE:
				return 0;
			default:
				throw new IllegalArgumentException("Unhandled state: " + state);
		}
	}

    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor, final Rect viewport, boolean scalingFinished) {
        final float newScalingFactor = scalingFactor * _scalingFactorAdjuster;
        _anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;
        // Read by setViewportWhenScaled, which cancels instead of reloading while a scale gesture
        // is active.
        _scaleActive = !scalingFinished;

        if (_renderer.isViewportScalable()) {
            if (newScalingFactor <= 0) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }

            // The renderer is told about the factor only when it actually changes.
            if (newScalingFactor != _scalingFactor) {
                _scalingFactor = newScalingFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }

            // Rect.equals returns false for null, so a null viewport always reaches this branch
            // and empties _currentViewport.
            if (!_currentViewport.equals(viewport)) {
                if (viewport != null) {
                    _currentViewport.set(viewport);
                } else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewport);
            }

            // The current bitmaps are dropped once scaling finishes. At the anchor scale the view
            // stays blocked; otherwise a visible, in-view asset is re-rendered at once.
            if (scalingFinished) {
                //TODO: add an optimization to check if we can simply zoom the existing bitmap, instead of throwing it out
                cancelAndReset();
                if (_scalingFactor == _anchorScalingFactor) {
                    _lifecycleDelegate.addVisibilityBlocker(this);
                } else if (isRelativeRectInViewBounds(viewport)
                            && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    postLoadContent(true);
                }
            }
        } else {
            // Non-scalable renderers get the anchor factor twice, so their bitmap size follows
            // only the anchor scale.
            _scalingFactor = newScalingFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    /**
     * Edges or sizes that differ by less than 3 px count as equal: a 2 px difference is equal, a 3
     * px difference is not.
     */
    private static final int VIEWPORT_THRESHOLD = 3; //Threshold for checking if viewport equals another viewport

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean scalingFinished) {
        if (_renderer.isViewportScalable()) {
            //If we already have correct viewport and scaling has just finished then skip the reset and re-render
            if (_currentViewport.equals(viewport) && scalingFinished) {
                return;
            }

            if (viewport != null) {
                _currentViewport.set(viewport);
            } else {
                _currentViewport.setEmpty();
            }

            // While a render is in flight, only _currentViewport is updated; postBitmap compares
            // it with the finished bitmap and renders again if they differ.
            if (_future == null || _future.isDone()) {
                _renderer.setViewport(viewport);

                if (!_scaleActive
                        && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW
                        && isRelativeRectInViewBounds(viewport)) {
                    // An unfinished scale posts immediately, while a finished one posts with the
                    // 500 ms delay. Active scaling, other states or an off-view viewport cancel
                    // the render instead.
                    postLoadContent(!scalingFinished);
                } else {
                    cancelAndReset();
                }
            }
        }
    }

    private void postBitmap(final RefCountedBitmap bitmap) {
        //Bitmap must be posted on the UI thread
        if (!_threadUtils.isMainThread()) {
            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unloaded while this was queued: drop the result instead of showing it.
                    if (!_shouldRenderAsset) {
                        // The bitmap equal to _postedBitmap is not released here because that
                        // field still owns it.
                        if (bitmap != null && bitmap != _postedBitmap) {
                            bitmap.release();
                        }
                        return;
                    }
                    postBitmap(bitmap);
                }
            }, 0, false);
        } else {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());
            _isBitmapRendered = true;
            _future = null;

            // The same bitmap posted again only sets the ready state again, so it is neither
            // released nor redrawn.
            if (_postedBitmap == bitmap) {
                setReadyState(IContentLifecycle.ReadyState.FULL);
            } else if (bitmap != null) {
                // The previous bitmap was never drawn, so it is released before being replaced.
                if (_postedBitmap != null) {
                    _postedBitmap.release();
                    _postedBitmap = null;
                }

                _postedBitmap = bitmap;
                setReadyState(IContentLifecycle.ReadyState.FULL);

                // Requests an onDraw, which takes over _postedBitmap.
                UiUtils.postInvalidateWithCompatibility(this);

                // Rendering again when the bitmap's viewport differs from the latest one: for
                // example, current (0,0,800,600) against a bitmap viewport 800 x 596 differs by 4
                // px in height, so the renderer gets the new viewport and a delayed load is
                // posted.
                boolean viewportEmpty = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
                boolean currentViewportEmpty = _currentViewport == null || _currentViewport.isEmpty();

                //This asset has been scaled, but not enough bitmaps have been loaded
                // in order to fill in the entire scaled viewport. So, tell renderer
                // to fill in more bitmaps.
                if (_renderer.isViewportScalable() &&
                    !viewportEmpty &&
                    !currentViewportEmpty &&
                    !equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {
                    _renderer.setViewport(_currentViewport);
                    postLoadContent(false);
                }
            }
        }
	}

	/**
	 * Tests in view coordinates whether the rectangle overlaps the view; in a 1000 x 800 view, a
	 * viewport with left 1000 returns false.
	 */
	protected boolean isRelativeRectInViewBounds(final Rect viewport) {
		return viewport != null
				&& !viewport.isEmpty()
				&& viewport.right > 0
				&& viewport.bottom > 0
				&& viewport.left < getWidth()
				&& viewport.top < getHeight();
	}
	
	/**
	 * Ready state NONE puts the visibility blocker back; the future, the renderer and both bitmap
	 * references are then cancelled or released.
	 */
	private void cancelAndReset() {
		_isBitmapRendered = false;
		setReadyState(IContentLifecycle.ReadyState.NONE);
		
		if (_future != null) {
			_future.cancel(true);
			_future = null;
		}

		_renderer.cancel();

		if (_postedBitmap != null) {
			_postedBitmap.release();
			_postedBitmap = null;
		}
		
		if (_canvasBitmap != null) {
			_canvasBitmap.release();
			_canvasBitmap = null;

			/*
			 * Clear the previous content on the canvas: mark background as transparent and
			 * force the view to refresh by toggling visibility
			 */
			setBackgroundColor(Color.TRANSPARENT);
			// Toggling visibility makes the view refresh so the released bitmap no longer shows.
			if (getVisibility() == VISIBLE) {
				setVisibility(INVISIBLE);
				setVisibility(VISIBLE);
			}
		}		
	}

	private void unloadInternal() {
		cancelAndReset();
		// Unlike cancelAndReset, this also calls unload on the renderer.
		_renderer.unload();
	}

	/**
	 * FULL removes this view's visibility blocker; any other state adds it back.
	 */
	private void setReadyState(final IContentLifecycle.ReadyState state) {
		_lifecycleDelegate.setReadyState(state);
		if (state == IContentLifecycle.ReadyState.FULL) {
			_lifecycleDelegate.removeVisibilityBlocker(this);
		} else {
			_lifecycleDelegate.addVisibilityBlocker(this);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " - " + _asset.uri;
	}

	private boolean equalRectWithinThreshold(Rect r1, Rect r2) {
		return Math.abs(r1.left - r2.left) < VIEWPORT_THRESHOLD
				&& Math.abs(r1.top - r2.top) < VIEWPORT_THRESHOLD
				&& Math.abs(r1.width() - r2.width()) < VIEWPORT_THRESHOLD
				&& Math.abs(r1.height() - r2.height()) < VIEWPORT_THRESHOLD;
	}

    /**
     * A newly posted bitmap replaces the drawn one, which is released, so each bitmap is released
     * exactly once.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        // Get latest bitmap
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }

            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        } else if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {
            //If bitmap scaling factor doesn't equal the current scaling factor, we need to wait for renderer to render a larger and correct size
            if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
                DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s",
                        _canvasBitmap.getViewport(), _asset.uri);
            } else {
                canvas.drawColor(Color.TRANSPARENT);
                DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
            }
        } else {
            // Without a scalable viewport, the whole bitmap is stretched to the view's current
            // size.
            int w = getWidth();
            int h = getHeight();

            //Scale to the dimensions of the drawing view
            _canvasBitmapRect.set(0, 0, w, h);
            canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s",
                    _canvasBitmapRect, _asset.uri);
        }
    }
}
