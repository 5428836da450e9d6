package com.apple.fashion.library.preview;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance serves every preview request. Each descriptor is tracked in a single map, so
 * concurrent requests for the same preview share one fulfiller.
 */
@Singleton
public class FolioPreviewProvider {

  private PreviewPrefetcher _diskCachePrefetcher;
  private PreviewPrefetcher _memoryCachePrefetcher;
  private List<Folio> _foliosToCacheInMemory = null;
  private List<Folio> _foliosToCacheOnDisk = null;
  private int _portraitWidth = 0;
  private int _landscapeWidth = 0;
  private Orientation _highPriorityOrientation = null;

  /**
   * Runs once a fulfiller finishes. The two-argument remove drops the map entry only while it
   * still points at this fulfiller, so a newer fulfiller registered for the same descriptor is
   * left in place.
   */
  private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
    @Override
    public void onDispatch(RequestFulfiller.Result result) {
      RequestFulfiller fulfiller = result.fulfiller;
      PreviewDescriptor descriptor = fulfiller.getDescriptor();
      fulfiller.getDoneSignal().remove(this);
      _descriptorToFulfillerMap.remove(descriptor, fulfiller);

      RefCountedBitmap previewBitmap = result.previewBitmap;
      if (previewBitmap != null) {
        // This hold keeps the bitmap alive only through the block below. Each
        // cacheInBackgroundThread call takes its own retain, so the release after the block cannot
        // free a bitmap that is still queued for caching.
        previewBitmap.retain();

        synchronized (FolioPreviewProvider.this) {
          // Results whose width no longer matches the configured width for their orientation are
          // not cached. For example, a 768-wide portrait preview is dropped once the portrait
          // width becomes 1024.
          if (descriptorMatchesCurrentConfiguration(descriptor)) {
            if (_foliosToCacheInMemory != null &&
                _foliosToCacheInMemory.contains(descriptor.folio)) {
              cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
            }

            if (_foliosToCacheOnDisk != null &&
                _foliosToCacheOnDisk.contains(descriptor.folio)) {
              cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
            }
          }
        }

        previewBitmap.release();
      }
    }
  };

  /**
   * Only cancellation needs cleanup: a cancelled future is detached so its fulfiller stops serving
   * it. Futures that complete normally are left alone.
   */
  private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>() {
    @Override
    public void onDispatch(RequestFuture future) {
      if (future.isCancelled()) {
        RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(future.getDescriptor());
        if (fulfiller != null) {
          fulfiller.removeRequestFuture(future);
        }
      }
    }
  };

  FolioPreviewProviderDependencyFactory _dependencyFactory;
  SignalFactory _signalFactory;
  BackgroundExecutor _executor;

  private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>
      _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

  private final PreviewCache _memoryCache;
  private final PreviewCache _diskCache;
  private final PreviewProvider _remoteProvider;

  private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
  private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

  @Inject
  FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory,
                       SignalFactory signalFactory,
                       BackgroundExecutor executor) {
    _dependencyFactory = dependencyFactory;
    _signalFactory = signalFactory;
    _executor = executor;
    _memoryCache = dependencyFactory.createMemoryCache();
    _diskCache = dependencyFactory.createDiskCache();
    _remoteProvider = dependencyFactory.createRemotePreviewProvider();
    // Disk loads and remote loads use separate schedulers, so each kind of load queues
    // independently of the other.
    _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2,
        PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2,
        PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    return;
  }

  public RequestFuture getPreviewFuture(PreviewDescriptor descriptor,
                                        PreviewLoadPriority priority) {
    // The future does not complete by itself. Its callable returns whatever setFinalResult stored,
    // so the result comes from the fulfiller this future is later submitted to.
    return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
  }

  /**
   * Tells the provider that it can start trying to load a preview for this request. This method
   * should be called as soon as possible because it will take time for the provider to fulfill
   * the request.
   */
  public void submit(RequestFuture future) {
    // Removes the future from its fulfiller once it gets cancelled.
    future.getDoneSignal().add(_requestFutureCleanupHandler);

    RequestFulfiller fulfiller = null;
    boolean added = false;

    final PreviewDescriptor descriptor = future.getDescriptor();

    // Retries until the future is held by a fulfiller that still accepts it. Two things force a
    // retry: another thread published a fulfiller first, or the fulfiller found had already
    // finished.
    while (!added) {
      while (fulfiller == null) {
        fulfiller = _descriptorToFulfillerMap.get(descriptor);

        if (fulfiller == null) {
          fulfiller = new RequestFulfiller(descriptor,
              _memoryCache,
              _diskCache,
              _remoteProvider,
              _diskLoadScheduler,
              _remoteLoadScheduler,
              _signalFactory);

          DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
              "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
              android.os.Process.myTid(),
              descriptor,
              System.identityHashCode(fulfiller));

          // The done handler is attached before the fulfiller becomes visible in the map, so every
          // published fulfiller is subscribed. If the fulfiller loses the putIfAbsent race, the
          // handler is detached again.
          fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
          RequestFulfiller checkAgainstFulfiller =
              _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);

          if (checkAgainstFulfiller != null) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
                android.os.Process.myTid(),
                descriptor,
                System.identityHashCode(checkAgainstFulfiller));

            fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
            // Failure to add to descriptor map means different threads
            // tried to access/modify the map concurrently and one of them
            // was successful. Start over, so we can use the fulfiller that
            // just showed up.
            fulfiller = null;
            continue;
          }

        } else {
          DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
              "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
              android.os.Process.myTid(),
              descriptor,
              System.identityHashCode(fulfiller));
        }
      }

      // Returns false once the fulfiller has finished, because a finished fulfiller will never
      // deliver to newly added futures.
      added = fulfiller.addRequestFuture(future);

      if (!added) {
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
            "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
            android.os.Process.myTid(),
            descriptor,
            System.identityHashCode(fulfiller));

        // The fulfiller already finished and is being removed from the map.
        // Start over, so we can use a fulfiller that is still accepting futures.
        _descriptorToFulfillerMap.remove(descriptor, fulfiller);
        fulfiller = null;
        continue;
      } else {
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
            "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
            android.os.Process.myTid(),
            descriptor,
            System.identityHashCode(fulfiller));
      }
    }

    return;
  }

  /**
   * Sets the orientation that we expect to be rendering images in. We can use this information
   * to fine tune how to prefetch images.
   *
   * @param orientation The orientation of images.
   */
  public synchronized void setHighPriorityPrefetchingOrientation(
      Orientation orientation) {
    _highPriorityOrientation = orientation;
    resetBothPrefetchers();
    return;
  }

  /**
   * Sets the portrait width we consider we need to cache.
   *
   * @param portraitWidth The width in pixels we want to cache portrait previews for.
   */
  public synchronized void setPortraitWidthToCache(int portraitWidth) {
    // A stored width of 0 always triggers a reset, even when the new value is also 0. A repeated
    // non-zero value, such as 768 followed by 768, does nothing.
    if (_portraitWidth == 0 || _portraitWidth != portraitWidth) {
      _portraitWidth = portraitWidth;
      resetBothPrefetchers();
    }

    return;
  }

  public synchronized void setFoliosToCacheInMemory(List<Folio> foliosToCache) {
    // The synchronized view wraps the caller's list rather than copying it. Changes the caller
    // makes through its own reference bypass the view's lock.
    _foliosToCacheInMemory = Collections.synchronizedList(foliosToCache);
    resetMemoryPrefetcher();
    return;
  }

  public synchronized void setFoliosToCacheOnDisk(List<Folio> foliosToCache) {
    _foliosToCacheOnDisk = Collections.synchronizedList(foliosToCache);
    resetDiskPrefetcher();
    return;
  }

  public synchronized void stopCachingAndClearMemoryCache() {
    // Only the memory list is emptied, but the disk prefetcher is cancelled as well. Disk
    // prefetching stays stopped until some setter resets it.
    _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());

    if (_memoryCachePrefetcher != null) {
      _memoryCachePrefetcher.cancel();
    }

    if (_diskCachePrefetcher != null) {
      _diskCachePrefetcher.cancel();
    }

    // Trimming against the now empty list clears the memory cache.
    try {
      _memoryCache.trimCache(_foliosToCacheInMemory);
    } catch (InterruptedException e) {
      // Interruption while trimming restores the thread's interrupt status.
      Thread.currentThread().interrupt();
    }
  }

  private synchronized void resetMemoryPrefetcher() {
    if (_memoryCachePrefetcher != null) {
      _memoryCachePrefetcher.cancel();
    }

    // A replacement prefetcher starts only when all of these hold: an orientation is set, there is
    // at least one folio, and at least one width is positive. Otherwise the cancelled prefetcher
    // is not replaced.
    if (_highPriorityOrientation != null &&
        _foliosToCacheInMemory != null &&
        !_foliosToCacheInMemory.isEmpty() &&
        (_portraitWidth > 0 || _landscapeWidth > 0)) {
      _memoryCachePrefetcher = this._dependencyFactory.createPreviewPrefetcher(
          _memoryCache,
          this,
          new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
          _portraitWidth,
          _landscapeWidth,
          _foliosToCacheInMemory,
          _highPriorityOrientation);

      _memoryCachePrefetcher.start();
    }

    return;
  }

  private synchronized void resetDiskPrefetcher() {
    if (_diskCachePrefetcher != null) {
      _diskCachePrefetcher.cancel();
    }

    if (_highPriorityOrientation != null &&
        _foliosToCacheOnDisk != null &&
        !_foliosToCacheOnDisk.isEmpty() &&
        (_portraitWidth > 0 || _landscapeWidth > 0)) {
      _diskCachePrefetcher = this._dependencyFactory.createPreviewPrefetcher(
          _diskCache,
          this,
          new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
          _portraitWidth,
          _landscapeWidth,
          _foliosToCacheOnDisk,
          _highPriorityOrientation);

      _diskCachePrefetcher.start();
    }

    return;
  }

  private synchronized void resetBothPrefetchers() {
    resetMemoryPrefetcher();
    resetDiskPrefetcher();
    return;
  }

  /**
   * Orientations other than PORTRAIT and LANDSCAPE never match.
   */
  private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor) {
    return (descriptor.orientation == Orientation.PORTRAIT &&
            descriptor.dimensions.width == _portraitWidth) ||

           (descriptor.orientation == Orientation.LANDSCAPE &&
               descriptor.dimensions.width == _landscapeWidth);
  }

  /**
   * The retain keeps the bitmap alive until the task ends. FutureTask calls done() after success,
   * exception or cancellation, so the matching release always runs.
   */
  private synchronized void cacheInBackgroundThread(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor, final PreviewCache cache) {
    bitmap.retain();

    _executor.execute(new FutureTask<Void>(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        cache.cachePreview(bitmap, descriptor);
        return null;
      }
    }) {
      @Override
      protected void done() {
        bitmap.release();
      }
    });
  }

  /**
   * A RequestFuture represents the asynchronous return value of a method.
   * It can be used to cancel the action, or to get the eventual return value of the method.
   *
   * A RequestFuture is very similar to a FutureTask, except this class allows for the caller
   * of the async method to set the final result of the method in the future.
   *
   * NOTE: The purpose of this class is to allow the client to have a handle to a preview
   *       request that it can cancel for any reason.
   */
  public static class RequestFuture extends FutureTask<RefCountedBitmap> {
    /**
     * Cleared after the future runs. Only the first setFinalResult call can store a result.
     */
    private volatile RequestCallable _callable;
    private final PreviewDescriptor _descriptor;
    private final PreviewLoadPriority _priority;
    private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

    RequestFuture(RequestCallable callable,
                  PreviewDescriptor descriptor,
                  PreviewLoadPriority priority,
                  SignalFactory signalFactory) {
      super(callable);
      _callable = callable;
      _descriptor = descriptor;
      _priority = priority;
      _doneSignal = signalFactory.createSignal();
      return;
    }

    /**
     * run() completes the future through the callable with the stored bitmap. On a future that is
     * already cancelled or complete, run() does nothing.
     */
    public void setFinalResult(RefCountedBitmap bitmap) {
      _callable.setFinalResult(bitmap);
      run();
      _callable = null;
      return;
    }

    public PreviewLoadPriority getPriority() {
      return _priority;
    }

    public PreviewDescriptor getDescriptor() {
      return _descriptor;
    }

    public Signal<RequestFuture> getDoneSignal() {
      return _doneSignal;
    }

    /**
     * done() also fires on cancel, and the provider's cleanup handler relies on that. The signal
     * is dispatched after super.done(), so listeners see the final state.
     */
    @Override
    protected void done() {
      super.done();
      _doneSignal.dispatch(this);
    }
  }

  /**
   * The callable used by the RequestFuture to get the eventual result of
   * the method is requests a preview for.
   */
  static class RequestCallable implements Callable<RefCountedBitmap> {
    private volatile RefCountedBitmap _refCountedBitmap = null;

    @Override
    public RefCountedBitmap call() throws Exception {
      return _refCountedBitmap;
    }

    public void setFinalResult(RefCountedBitmap refCountedBitmap) {
      _refCountedBitmap = refCountedBitmap;
      return;
    }
  }
}
