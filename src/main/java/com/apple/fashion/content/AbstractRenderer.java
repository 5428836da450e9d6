package com.apple.fashion.content;

import android.graphics.Rect;

import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.HorizontalJustification;
import com.apple.fashion.foliomodel.ScalingBehavior;
import com.apple.fashion.foliomodel.VerticalJustification;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * A Renderer loads and renders an image on a background thread.
 * <p>
 * Subclasses may also handle scaling and panning of the loaded image.
 */
public abstract class AbstractRenderer {

	private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;
	private LoadPriority _loadPriority = null;
	private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

	public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
		_taskScheduler = taskScheduler;
	}

	/**
	 * Loads and render the image for this Renderer, on a background thread.
	 * Returns the pending task if a render is already in progress.
	 * 
	 * @param callback FutureCallback to be called once the bitmap has been
	 *						 loaded.
	 * @return A Future which waits for the image to be rendered.
	 */
	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
		// setLoadPriority must be called before the first render, because scheduling needs a
		// priority.
		if (_loadPriority == null) {
			throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
		}

		final ListenableFutureTask<RefCountedBitmap> task;
		// A pending task is shared, and the callback passed in this call is not attached to it.
		// Callers of a repeat request should rely on the returned future instead.
		if (_renderTask != null) {
			task = _renderTask;
		} else {
			task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
				@Override
				public RefCountedBitmap call() throws Exception {
					return render();
				}
			});

			/*
			 * No matter what the state of the task, when it completes it
			 * shouldn't be returned anymore
			 */
			Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
				@Override
				public void onFailure(Throwable t) {
					clearRenderTask();
				}

				@Override
				public void onSuccess(RefCountedBitmap result) {
					clearRenderTask();
				}
			}, MoreExecutors.directExecutor());

			if (callback != null) {
				Futures.addCallback(task, callback, MoreExecutors.directExecutor());
			}

			// _renderTask is set under this lock after scheduling. clearRenderTask takes the same
			// lock, so a task that finishes on another thread before this line cannot leave a
			// finished task stored.
			_taskScheduler.schedule(task, _loadPriority);
			_renderTask = task;
		}

		return task;
	}

	/**
	 * Renders the image. Called on a background thread by renderAsync.
	 * 
	 * @return Bitmap to render
	 */
	public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

	public synchronized void setLoadPriority(LoadPriority loadPriority) {
		if (loadPriority != _loadPriority) {
			if (_renderTask != null) {
				// The pending task is handed to the scheduler again with the new priority. Without
				// a pending task, only the field changes.
				_taskScheduler.schedule(_renderTask, loadPriority);
			}
			_loadPriority = loadPriority;
		}
	}

	/**
	 * Cancel any rendering this Renderer may be doing. cancel() should only attempt to stop
	 * the rendering, but will not be able to guarantee that the image isn't rendered.
	 */
	public synchronized void cancel() {
		if (_renderTask != null) {
			// Interrupts render if it is already running. The task's own completion callback then
			// clears _renderTask as well, which has no further effect.
			_renderTask.cancel(true);
		}
		// Cleared even if the task cannot be stopped, so the next renderAsync starts a new render.
		_renderTask = null;
	}

	private synchronized void clearRenderTask() {
		_renderTask = null;
	}

	/**
	 * The default hooks do nothing; subclasses that scale or pan the image override them.
	 */
	public boolean isViewportScalable() {
		return false;
	}

	public void setScalingFactor(float scalingFactorX, float scalingFactorY) { }

	public void setViewport(Rect rect) { }

	public Rect getViewport() { return null; }

	public void setContentDeclaredSize(Dimension size) { }

	public void setScalingBehavior(ScalingBehavior scalingBehavior) { }

	/**
	 * Makes any changes necessary so that this Renderer doesn't hold on to
	 * any unnecessary resources.
	 */
	public void unload() { }

	public void setWindowSize(Dimension windowSize) { }

	public void setHorizontalJustification(HorizontalJustification justification) { }

	public void setVerticalJustification(VerticalJustification justification) { }
}
