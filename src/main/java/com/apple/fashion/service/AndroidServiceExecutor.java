/*
 * execute hands each task to the bound AndroidService, which runs tasks one at a time on its
 * worker thread, and tracks the task in _runningTasks until it finishes. While no service is
 * available, tasks go into _queue and the first such call starts binding; _connecting stops later
 * calls from binding again. _context and _serviceConnection must be set before a task is queued,
 * since binding uses them.
 */
package com.apple.fashion.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Executor that runs tasks on a bound background Android Service. Tasks
 * submitted before the service is connected are queued.
 */
public final class AndroidServiceExecutor implements Executor {

    /**
     * The service's execute passes tasks to one single-thread executor, so tasks run in submission
     * order and never in parallel.
     */
    public static final class AndroidService extends Service {
        public class Binder extends android.os.Binder { }

        private Binder _binder = new Binder();
        private Executor _executor = Executors.newSingleThreadExecutor();

        @Override
        public IBinder onBind(Intent intent) { return _binder; }

        public void execute(Runnable command) {
            _executor.execute(command);
        }
    }

    //region Instance Variables

    private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
    /**
     * A synchronized set is needed because tasks are added under the executor's lock but removed
     * from the worker thread.
     */
    private Set<Runnable> _runningTasks = Collections.synchronizedSet(new HashSet<Runnable>());
    private ServiceConnection _serviceConnection;
    private Context _context;
    private AndroidService _service;
    private boolean _connecting;

    //endregion

    //region Executor Impl

    @Override
    public synchronized void execute(final Runnable command) {
        if(_service != null) {
            _runningTasks.add(command);
            // The wrapper removes the task from _runningTasks in a finally block, so a task that
            // throws is still removed.
            _service.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        _runningTasks.remove(command);
                    }
                }
            });
        } else {
            _queue.add(command);
            if(!_connecting) {
                connectToAndroidService();
            }
        }
    }

    //endregion

    //region Android Service

    // Binds to the background service; throws if the bind request fails.
    private synchronized void connectToAndroidService() {
        if(_service == null) {
            Intent intent = new Intent(_context, AndroidService.class);
            // BIND_AUTO_CREATE creates the service if needed. _connecting is set only when the
            // bind succeeds, so after a failed bind the next queued task tries again.
            if(_context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE)) {
                _connecting = true;
            } else {
                throw new IllegalStateException("Unable to bind to background service!");
            }
        }
    }

    //endregion
}
