/*
 * Drives one pass of preview prefetching as a chain of background steps: trim the cache to the
 * given folios, search for the next descriptor the cache lacks, hand it to the preview provider
 * with a fresh priority, then cache the result and search again. Each step schedules the next from
 * its completion callback, and the branches that end the chain dispatch the done signal. The
 * iterator, current orientation and switch flag are shared between steps and read under this
 * object's lock. Cancel only sets a flag that each step checks before scheduling more work.
 */
package com.apple.fashion.library.preview;

import android.os.Process;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Trims a preview cache down to a list of folios and then precaches the previews of those folios,
 * first in the current orientation and then in the other one.
 *
 * Each step (trim, find next uncached descriptor, load, cache) runs on the background executor and
 * schedules the next step when it is done. The done signal is dispatched when the chain stops.
 */
class PreviewPrefetcher {

	// member variables
	private final int _portraitWidth;
	private final int _landscapeWidth;
	private final Collection<Folio> _foliosToCache;
	private final FolioPreviewProvider _previewProvider;
	private final PreviewCache _cache;
	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
	private final SignalFactory.SignalImpl<Void> _doneSignal;
	BackgroundExecutor _executor;

	// mutable state
	private volatile boolean _cancelled = false;
	/**
	 * Guarded by this object's lock, which hasNextDescriptor and getNextDescriptor take on the
	 * background thread that runs the search.
	 */
	private Orientation _currentOrientationToFetch;
	private boolean _shouldCacheOtherOrientation;
	private Iterator<Folio> _folioIterator;

	PreviewPrefetcher(PreviewCache previewCache, FolioPreviewProvider previewProvider, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, int portraitWidth, int landscapeWidth, List<Folio> folios,
			Orientation orientation, SignalFactory signalFactory, BackgroundExecutor executor) {
		_cache = previewCache;
		_previewProvider = previewProvider;
		_loadPriorityGenerator = loadPriorityGenerator;
		_portraitWidth = portraitWidth;
		_landscapeWidth = landscapeWidth;
		_foliosToCache = folios;
		_currentOrientationToFetch = orientation;
		_doneSignal = signalFactory.createSignal();
		_executor = executor;
		_shouldCacheOtherOrientation = true; // the other orientation is fetched after the current one
		_folioIterator = folios.iterator();
	}

	/**
	 * Trims the cache down to the folios to cache and then kicks off the actual preview loading machinery.
	 *
	 * Note that this will not block the calling thread! This method returns immediately and instead off-loads
	 * work to a background thread.
	 */
	public synchronized void start() {
		// Cancel is one-way, so a cancelled prefetcher can never start again.
		if (_cancelled) {
			throw new IllegalStateException("Cannot restart a stopped prefetcher!");
		}
		FutureTask<Void> trimAndStartLoader = new FutureTask<Void>(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				_cache.trimCache(_foliosToCache);
				return null;
			}

		}) {

			@Override
			protected void done() {
				super.done();
				// done runs whether the trim returned or threw, and only cancellation of this
				// FutureTask is checked, so a failed trim still moves on to the search step.
				if (!isCancelled()) {
					PreviewPrefetcher.this.scheduleGetNextPreviewTask();
				} else {
					_doneSignal.dispatch(null);
				}
			}
		};

		_executor.execute(trimAndStartLoader);
	}

	public void cancel() {
		_cancelled = true;
	}

	// Private methods

	/**
	 * Synchronized because it reads the iterator and orientation state.
	 */
	private synchronized boolean hasNextDescriptor() {
		// Example: three folios, portrait first and both widths positive yield three portrait then
		// three landscape descriptors; with a portrait width of zero the first clause is false at
		// once and only the three landscape ones remain.
		return (_folioIterator.hasNext() && getCurrentWidth() > 0) || (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0);
	}

	private synchronized PreviewDescriptor getNextDescriptor() {
		PreviewDescriptor next = null;
		if (_folioIterator.hasNext() && getCurrentWidth() > 0) {
			next = new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
		} else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
			// Switching resets the iterator to the first folio and clears the flag, which is what
			// limits the recursion below.
			switchToOtherOrientation();
			next = getNextDescriptor(); // recurses at most once, since the other orientation is only switched to once
		}
		return next;
	}

	private synchronized void scheduleGetNextPreviewTask() {
		if (!_cancelled) {
			FutureTask<PreviewDescriptor> getNextWorker_startLoader = new FutureTask<PreviewDescriptor>(new Callable<PreviewDescriptor>() {

				@Override
				public PreviewDescriptor call() throws Exception {
					PreviewDescriptor next = null;
					// Cached descriptors are skipped on this background thread; Thread.interrupted
					// both stops the scan and clears the interrupt flag, and a null result ends
					// the chain.
					while (hasNextDescriptor() && !Thread.interrupted()) {
						PreviewDescriptor candidate = getNextDescriptor();
						if (!_cache.isCached(candidate)) {
							next = candidate;
							break;
						}
					}
					return next;
				}

			}) {

				@Override
				protected void done() {
					super.done();
					// Holding the prefetcher lock keeps scheduling serialized with the descriptor
					// methods; scheduleLoadTask is synchronized too and re-enters this lock.
					synchronized (PreviewPrefetcher.this) {
						if (!isCancelled()) {
							PreviewDescriptor next = null;
							try {
								next = get(); // non-blocking at this point
							} catch (Exception e) {
								// An exception thrown by call arrives here wrapped, leaving next
								// null, so the done signal is dispatched below.
								DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Exception while getting next descriptor! Precaching will stop prematurely.");
							}

							if (next != null) {
								scheduleLoadTask(next);
							} else {
								_doneSignal.dispatch(null);
							}
						} else {
							_doneSignal.dispatch(null);
						}
					}
				}
			};

			_executor.execute(getNextWorker_startLoader);
		} else {
			_doneSignal.dispatch(null);
		}
	}

	private synchronized void scheduleLoadTask(PreviewDescriptor descriptor) {
		if (!_cancelled) {
			// Each load gets a new priority from the generator; its tiebreaker grows with every
			// call, so among equal reasons an earlier prefetch compares lower than a later one.
			FolioPreviewProvider.RequestFuture loadTask = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
			// The handler is attached before submit and continues the chain when the load
			// finishes.
			loadTask.getDoneSignal().add(_loadDoneHandler);
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", Process.myTid(), descriptor);
			_previewProvider.submit(loadTask);
		} else {
			_doneSignal.dispatch(null);
		}
	}

	private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor) {
		if (!_cancelled) {
			// This extra retain keeps the bitmap alive while the cache task waits in the executor;
			// the matching release is in done below, after cachePreview, which under the
			// PreviewCache contract takes its own retain.
			bitmap.retain();
			FutureTask<Void> saveToCacheAndStartLoader = new FutureTask<Void>(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					_cache.cachePreview(bitmap, descriptor);
					return null;
				}

			}) {

				@Override
				protected void done() {
					super.done();
					// done runs after call returns or throws, so this release happens even when
					// caching fails.
					bitmap.release();
					if (!isCancelled()) {
						scheduleGetNextPreviewTask();
					} else {
						_doneSignal.dispatch(null);
					}
				}
			};
			_executor.execute(saveToCacheAndStartLoader);
		} else {
			_doneSignal.dispatch(null);
		}
	}

	private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {

		@Override
		public void onDispatch(FolioPreviewProvider.RequestFuture loadTask) {
			// Detaching first means this shared handler fires once for each load it was added to.
			loadTask.getDoneSignal().remove(this);
			if (!loadTask.isCancelled()) {
				RefCountedBitmap rcb = null;
				try {
					rcb = loadTask.get();
				} catch (InterruptedException e) {
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", loadTask.getDescriptor());
				} catch (ExecutionException e) {
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", loadTask.getDescriptor());
				}
				// A null result, whether left by a caught exception or returned by get, skips
				// caching and moves on to the next uncached descriptor.
				if (rcb == null) {
					scheduleGetNextPreviewTask();
				} else {
					scheduleCacheTask(rcb, loadTask.getDescriptor());
				}
			} else {
				_doneSignal.dispatch(null);
			}
		}
	};

	private int getCurrentWidth() {
		// Example: with portrait current, portraitWidth is used here and landscapeWidth by
		// getOtherWidth; a zero width disables that orientation in the descriptor checks.
		return _currentOrientationToFetch == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
	}

	private int getOtherWidth() {
		return _currentOrientationToFetch == Orientation.PORTRAIT ? _landscapeWidth : _portraitWidth;
	}

	private void switchToOtherOrientation() {
		if (!_shouldCacheOtherOrientation) {
			// Only getNextDescriptor calls this, after checking the flag, so the switch happens at
			// most once per prefetcher.
			throw new IllegalStateException("Should not cache other orientation!");
		}
		_currentOrientationToFetch = _currentOrientationToFetch == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
		_folioIterator = _foliosToCache.iterator(); // start again from the first folio
		_shouldCacheOtherOrientation = false;
	}
}
