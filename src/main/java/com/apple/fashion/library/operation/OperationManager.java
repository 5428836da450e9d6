/*
 * Keeps the set of running operations keyed by id, and supplies ids for operations that arrive
 * without one. A UUID-based id is prepared ahead of time on the BackgroundExecutor: the
 * constructor starts the first, and each time one is taken another is started. registerOperation
 * adds an operation, naming it if needed, and operationComplete removes it by id; both hold the
 * write lock. Callers get the map itself from getCurrentOperations.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.signal.collection.SignalingHashMap;
import com.apple.fashion.signal.collection.SignalingMap;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager
{
    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();

    /**
     * Keyed by operation id; registering a second operation under an existing id replaces the
     * first entry.
     */
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    BackgroundExecutor _executor;
    private FutureTask<String> _uuidRequest = null;

    @Inject
    public OperationManager(BackgroundExecutor executor)
    {
        _executor = executor;
        _uuidRequest = new FutureTask<>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }

    public SignalingMap<String, Operation<?>> getCurrentOperations()
    {
        // The read lock covers only fetching the field; reads of the returned map happen after it
        // is released.
        _readLock.lock();
        try
        {
            return _currentOperations;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * An operation with no id gets one here. If the prefetched id cannot be had, the error is
     * logged and a fresh id is made on this thread instead.
     */
    void registerOperation(Operation<?> operation)
    {
        // generateOperationId may block on the background task while this write lock is held.
        _writeLock.lock();
        try
        {
            if (operation.getId() == null)
            {
                try
                {
                    operation.setId(generateOperationId());
                }
                catch (InterruptedException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                    // Restores the interrupt flag that the interrupted get() cleared, then falls
                    // back to an id made on this thread.
                    Thread.currentThread().interrupt();
                    operation.setId(newOperationId());
                }
                catch (ExecutionException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                    operation.setId(newOperationId());
                }
            }

            _currentOperations.put(operation.getId(), operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    void operationComplete(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _currentOperations.remove(operation.getId());
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    private String generateOperationId()
            throws InterruptedException, ExecutionException
    {
        try
        {
            return _uuidRequest.get();
        }
        finally
        {
            // Runs even when get() throws, so a failed or interrupted prefetch is replaced and the
            // next call waits on a fresh task.
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }

    private Callable<String> _uuidCallable = new Callable<String>()
    {
        @Override
        public String call() throws Exception
        {
            return newOperationId();
        }
    };

    private static String newOperationId()
    {
        // Ids are "Native-" plus a 36-character UUID string, 43 characters in all.
        return "Native-" + UUID.randomUUID();
    }
}
