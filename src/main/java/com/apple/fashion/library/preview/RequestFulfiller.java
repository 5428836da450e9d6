package com.apple.fashion.library.preview;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import static com.apple.fashion.debug.log.DpsLogCategory.PREVIEW_IMAGES;

/**
 * Orchestrates taking a single request for a preview and fulfilling it from a variety of caches.
 */
class RequestFulfiller {

    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    /**
     * All mutable state is guarded by this object's monitor. _state only moves forward, from
     * INITIALIZED to LOADING_FROM_DISK to LOADING_REMOTE_RESOURCE to DONE, or straight to DONE on
     * a memory hit or when the last request is removed.
     */
    private State _state = State.INITIALIZED;
    /**
     * Insertion order decides the order in which futures receive their result, and a future that
     * is already present is rejected.
     */
    private final Set<FolioPreviewProvider.RequestFuture> _requestFutures =
            new LinkedHashSet<>();
    /**
     * Only this task's completion or cancellation is acted on. Listeners of older, replaced tasks
     * find a different task here and do nothing.
     */
    private FutureTask<RefCountedBitmap> _currentTask = null;

    public RequestFulfiller(
            PreviewDescriptor descriptor,
            PreviewCache memoryCache,
            PreviewCache diskCache,
            PreviewProvider remoteProvider,
            PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
            PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
            SignalFactory signalFactory
    ) {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    /**
     * Adds a future to the set that should be hooked up on completion.
     *
     * @return Whether the future was added.
     */
    public synchronized boolean addRequestFuture(FolioPreviewProvider.RequestFuture future) {
        boolean added = true;
        // This must be read before the add, so the new future can be compared against the
        // priorities that were already outstanding.
        PreviewLoadPriority oldHighestPriority = getHighestRequestPriority();

        // Do not add a request to a request fulfiller that is done.
        if (_state == State.DONE || !_requestFutures.add(future)) {
            // Couldn't add; nothing more to do.
            added = false;
        } else if (_requestFutures.size() == 1) {
            // First request future, so get the ball rolling.
            beginWork();
        } else if (oldHighestPriority != null &&
                future.getPriority().compareTo(oldHighestPriority) < 0) {
            // The current load task may be for a future that's lower on the priority scale.
            updateCurrentLoadTask();
        }

        return added;
    }

    /**
     * Removes a future from the set that should be hooked up on completion.
     */
    public void removeRequestFuture(FolioPreviewProvider.RequestFuture future) {
        synchronized (RequestFulfiller.this) {
            if (_state == State.DONE) {
                return;
            }

            DpsLog.i(PREVIEW_IMAGES, "[Request Context] [%s] Removing future.", _descriptor,
                    future.getPriority().toString());
            if (_requestFutures.remove(future)) {
                PreviewLoadPriority remainingHighestPriority = getHighestRequestPriority();
                if (remainingHighestPriority == null) {
                    if (_requestFutures.size() != 0) {
                        // The highest priority is null only when the set is empty, so anything
                        // else means the set and the priority scan disagree.
                        throw new IllegalStateException(
                                "Couldn't find next priority, yet there are outstanding requests!"
                        );
                    }

                    // With no requests left the load is abandoned. Waiters on the done signal see
                    // a null bitmap.
                    handleCompletion(null);
                } else if (future.getPriority().compareTo(remainingHighestPriority) < 0) {
                    // If the request future removed is of a higher priority, this task could be
                    // for that priority.  So we need to update the current load task.
                    updateCurrentLoadTask();
                }
            }
        }
    }

    /** The request's preview descriptor. */
    public PreviewDescriptor getDescriptor() {
        return _descriptor;
    }

    /** Signal set when the fulfiller is done completing all requests. */
    public Signal<Result> getDoneSignal() {
        return _doneSignal;
    }

    /** Returns the highest priority among the outstanding requests, or null if there are none. */
    private synchronized PreviewLoadPriority getHighestRequestPriority() {
        PreviewLoadPriority highestPriority = null;
        for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
            PreviewLoadPriority priority = future.getPriority();
            // A smaller compareTo result means a higher priority, so this keeps the minimum.
            if (highestPriority == null || (priority.compareTo(highestPriority) < 0)) {
                highestPriority = priority;
            }
        }

        return highestPriority;
    }

    /**
     * Starts the work.  Called when the first request future is added.
     */
    private synchronized void beginWork() {
        // This stops a second start if a load is already in flight.
        if (_currentTask != null) {
            return;
        }

        // First, go to the memory cache.
        RefCountedBitmap loadedBitmap;
        try {
            loadedBitmap = _memoryCache.getPreview(_descriptor);
        } catch (InterruptedException e) {
            DpsLog.wtf(PREVIEW_IMAGES, e,
                    "Retrieval from the memory cache isn't expected to be interruptable!");
            // An interrupted lookup is treated as a miss, so loading falls through to disk.
            loadedBitmap = null;
        }

        if (loadedBitmap != null) {
            DpsLog.i(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Loaded from memory cache.",
                    android.os.Process.myTid(), _descriptor);
            // handleCompletion releases its bitmap once after handing it out. This extra reference
            // balances that release for the cached bitmap.
            loadedBitmap.retain();
            handleCompletion(loadedBitmap);
            return;
        }

        // Not in memory, so try the disk cache next.
        _state = State.LOADING_FROM_DISK;
        updateCurrentLoadTask();
    }

    /**
     * Cancels any previous load task, and submits a new one based on the current state.
     */
    private synchronized void updateCurrentLoadTask() {
        final PreviewProvider previewProvider;
        final PrioritizedTaskScheduler<PreviewLoadPriority> taskScheduler;
        if (_state == State.LOADING_FROM_DISK) {
            DpsLog.d(PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Updating task to load from disk.",
                    android.os.Process.myTid(),
                    _descriptor
            );

            previewProvider = _diskCache;
            taskScheduler = _diskLoadScheduler;
        } else if (_state == State.LOADING_REMOTE_RESOURCE) {
            DpsLog.d(PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Updating task to remote load.",
                    android.os.Process.myTid(),
                    _descriptor
            );

            previewProvider = _remoteProvider;
            taskScheduler = _remoteLoadScheduler;
        } else {
            // This is only valid while loading. Callers reach it only after beginWork has moved
            // the state off INITIALIZED.
            throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
        }

        // Holds the bitmap loaded by the task.
        final AtomicReference<RefCountedBitmap> loaded = new AtomicReference<>(null);

        final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(
                new Callable<RefCountedBitmap>() {
                    @Override
                    public RefCountedBitmap call() throws Exception {
                        loaded.set(previewProvider.getPreview(_descriptor));
                        return loaded.get();
                    }
                });
        // With the same-thread executor, this listener runs on whichever thread finishes or
        // cancels the task. That includes a caller of cancel(true) that already holds this
        // monitor, and the monitor is reentrant, so this is allowed.
        task.addListener(new Runnable() {
            @Override  // Runnable
            public void run() {
                synchronized (RequestFulfiller.this) {
                    if (task.isCancelled()) {
                        DpsLog.d(PREVIEW_IMAGES,
                                "[%s] [Request Context] [%s] Task [%s] about to be cancelled.",
                                android.os.Process.myTid(),
                                _descriptor,
                                System.identityHashCode(this)
                        );


                        if (_currentTask == task) {
                            // This is the current task.
                            if (_requestFutures.size() > 0) {
                                // There are still requests, so this task was preempted by a newly
                                // higher priority task being added.
                                DpsLog.d(PREVIEW_IMAGES,
                                        "[%s] [Request Context] [%s] Task preempted but futures still exist.",
                                        android.os.Process.myTid(),
                                        _descriptor
                                );

                                updateCurrentLoadTask();
                            } else {
                                DpsLog.d(PREVIEW_IMAGES,
                                        "[%s] [Request Context] [%s] Task preempted and no more futures.",
                                        android.os.Process.myTid(),
                                        _descriptor
                                );

                                handleCompletion(null);
                            }
                        }
                    } else {
                        if (_currentTask != task) {
                            // A replaced or cleaned up task; its result is not used.
                            RefCountedBitmap unused = loaded.get();
                            if (unused != null) {
                                unused.release();
                            }
                            return;
                        }
                        RefCountedBitmap loadedBitmap = null;
                        try {
                            loadedBitmap = task.get();
                        } catch (Exception e) {
                            // get() wraps an exception thrown by the load, hence getCause(). Any
                            // other failure leaves the bitmap null and is handled like a miss
                            // below.
                            if (e.getCause() instanceof InterruptedException &&
                                    !task.isCancelled() &&
                                    _state == State.LOADING_REMOTE_RESOURCE &&
                                    _requestFutures.size() > 0) {
                                // Interrupted without being cancelled while requests are still
                                // outstanding, so retry the load.
                                DpsLog.d(PREVIEW_IMAGES,
                                        "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.",
                                        android.os.Process.myTid(),
                                        _descriptor
                                );

                                updateCurrentLoadTask();
                                return;
                            }
                        }

                        // A disk miss or failure falls back to remote. A null from remote loading
                        // ends the request with no bitmap.
                        if (loadedBitmap == null && _state == State.LOADING_FROM_DISK) {
                            // Couldn't find a value in the disk cache, so fall back to the
                            // remote resource.
                            _state = State.LOADING_REMOTE_RESOURCE;
                            updateCurrentLoadTask();
                        } else {
                            DpsLog.d(PREVIEW_IMAGES,
                                    "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]",
                                    android.os.Process.myTid(),
                                    _descriptor,
                                    System.identityHashCode(loadedBitmap),
                                    _state);

                            handleCompletion(loadedBitmap);
                        }
                    }
                }
            }
        }, MoreExecutors.directExecutor());

        // The new task runs at the priority of the most urgent outstanding request.
        PreviewLoadPriority priority = getHighestRequestPriority();
        DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Starting task [%s]",
                android.os.Process.myTid(),
                _descriptor,
                System.identityHashCode(task));

        taskScheduler.schedule(task, priority);

        FutureTask<RefCountedBitmap> oldTask = _currentTask;
        // The new task must become current before the old one is cancelled. Otherwise the
        // synchronously run listener of the old task would treat its cancellation as the current
        // task being preempted, and would schedule yet another task.
        _currentTask = task;
        DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Current task now [%s]",
                android.os.Process.myTid(),
                _descriptor,
                System.identityHashCode(task));

        if (oldTask != null) {
            DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cancelling task [%s]",
                    android.os.Process.myTid(),
                    _descriptor,
                    System.identityHashCode(oldTask));

            // Passing true interrupts a load already running on a scheduler thread.
            oldTask.cancel(true);
        }
    }

    /**
     * Sets the final result on all the request futures, and signals completion.
     */
    private synchronized void handleCompletion(RefCountedBitmap bitmap) {
        // Setting DONE first makes later add and remove calls no-ops.
        _state = State.DONE;
        for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
            DpsLog.d(PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].",
                    android.os.Process.myTid(),
                    _descriptor,
                    System.identityHashCode(bitmap),
                    System.identityHashCode(future)
            );

            future.setFinalResult(bitmap);
        }

        // Dispatch happens before this fulfiller drops its reference, so the bitmap is still held
        // while handlers run.
        _doneSignal.dispatch(new Result(this, bitmap));

        if (bitmap != null) {
            bitmap.release();
        }

        cleanUp();
    }

    /**
     * Cleans up any state associated with fulfilling the requests.
     */
    private synchronized void cleanUp() {
        _requestFutures.clear();
        if (_currentTask != null) {
            DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cleaning up current task [%s]",
                    android.os.Process.myTid(),
                    _descriptor,
                    System.identityHashCode(_currentTask));

            // This interrupts any load still running so that its result is not used.
            FutureTask<RefCountedBitmap> task = _currentTask;
            _currentTask = null;
            task.cancel(true);
        }
    }

    /** The state representing how far the request has progressed. */
    private enum State {
        /** The fulfiller has been initialized, but no work has been done. */
        INITIALIZED,
        /** The first attempt to load the resource is coming from disk. */
        LOADING_FROM_DISK,
        /** The disk cache couldn't do it, so loading from a remote source. */
        LOADING_REMOTE_RESOURCE,
        /** Completed loading or couldn't load. */
        DONE
    }

    /** The result of a request fulfillment. */
    public static class Result {
        /** The request fulfiller associated with the result. */
        public final RequestFulfiller fulfiller;
        /** The resulting bitmap for the request. */
        public final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap) {
            this.fulfiller = fulfiller;
            // previewBitmap is null when every source failed or all requests were removed.
            this.previewBitmap = previewBitmap;
        }
    }
}
