/*
 * Runs overlay action Runnables on a supplied Executor, capping how many run at once and holding
 * the rest in a FIFO queue. schedule either starts a task, wrapped in a ListenableFutureTask, or
 * enqueues it. Each wrapper's completion listener removes the task from the running bookkeeping
 * and pulls the next queued task, so a finished or cancelled task frees its slot for the next one.
 * Tasks carry an id and an event type so callers can cancel the matching ones, whether queued or
 * running. All state is guarded by the instance lock, and completion listeners re-enter it from
 * whichever thread completes or cancels the future.
 */
package com.apple.fashion.content.overlays.binding;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Limited thread pool for tasks representing execution of overlay actions. Enqueues the tasks in a FIFO
 * list and runs at most a given number of tasks simultaneously.
 */
class OverlayActionTaskScheduler {

    /**
     * Pending entry holding what schedule needs to start the task later; id and event are kept so
     * the cancel methods can match queued entries.
     */
    private final static class QueuedRunnable {

        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }

    /**
     * Created without a capacity, so offer fails only once Integer.MAX_VALUE entries are waiting.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
    /**
     * Original runnables currently handed to the executor; its size is what hasCapacityToRun
     * compares with the limit.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();

    private final Executor _executor;
    private final int _maxSimultaneousTasks;

    private boolean _isPaused = false;

    /**
     * Maps each running runnable to its wrapper so cancellation can reach the future; kept in step
     * with _runningTasks.
     */
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        // With a limit below 1 nothing could ever start, so no completion would ever call
        // runNextTask and every task would stay queued.
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        this._executor = executor;
        this._maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
        // Example: with a limit of 2 and two tasks running, a third call is queued and starts only
        // when one of the two completes or is cancelled.
        if (!hasCapacityToRun() || _isPaused) {
            if (!_queue.offer(new QueuedRunnable(runnable, id, event))) {
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
        } else {
            // If the executor runs the task on the calling thread, the listener re-enters under
            // the same lock; recording the entries before execute means it finds them to remove.
            Wrapper w = wrap(runnable, id, event);
            _runnableToWrapper.put(runnable, w);
            _runningTasks.add(runnable);
            _executor.execute(w.task);
        }
    }

    /**
     * Removes the tasks executing for the given id, whether running or enqueued.
     * 
     * @param id - the id the tasks were scheduled with
     */
    public synchronized void cancelTasksById(String id) {
        // LinkedBlockingQueue iterators support remove, so queued matches are dropped in place.
        Iterator<QueuedRunnable> queuedI = _queue.iterator();
        while (queuedI.hasNext()) {
            QueuedRunnable qr = queuedI.next();
            if (qr.id.equals(id)) {
                queuedI.remove();
            }
        }

        // Iterates a copy because each cancellation fires the completion listener, whose
        // runNextTask may start a queued task with another id and add it to _runningTasks
        // mid-loop.
        Iterator<Runnable> runningI = new ArrayList<Runnable>(_runningTasks).iterator();
        while (runningI.hasNext()) {
            Runnable r = runningI.next();
            Wrapper w = _runnableToWrapper.get(r);
            // Removed from the set before cancel(). Cancelling runs the completion
            // listener, and the listener's own removal then finds nothing.
            if (w != null && w.id.equals(id)) {
                _runnableToWrapper.remove(r);
                _runningTasks.remove(r);
                // cancel(true) interrupts the worker if the task has started; the listener's
                // runNextTask then fills the freed slot from the queue.
                w.cancel();
            }
        }
    }

    /**
     * Variant which only cancels the tasks scheduled for the given id and event type.
     * 
     * @param id - the id the tasks were scheduled with
     * @param event - the event type that is being cancelled
     */
    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
        Iterator<QueuedRunnable> queuedI = _queue.iterator();
        while (queuedI.hasNext()) {
            QueuedRunnable qr = queuedI.next();
            // The event is compared by identity, so a task scheduled with a null event matches
            // only a null argument.
            if (qr.id.equals(id) && qr.event == event) {
                queuedI.remove();
            }
        }

        Iterator<Runnable> runningI = new ArrayList<Runnable>(_runningTasks).iterator();
        while (runningI.hasNext()) {
            Runnable r = runningI.next();
            Wrapper w = _runnableToWrapper.get(r);
            if (w != null && w.id.equals(id) && w.event == event) {
                _runnableToWrapper.remove(r);
                _runningTasks.remove(r);
                w.cancel();
            }
        }
    }

    public synchronized void cancelAll() {
        // Clearing the queue first means the runNextTask fired by each cancellation finds nothing
        // to start, so nothing is added to _runningTasks while it is iterated directly below.
        _queue.clear();

        Iterator<Runnable> runningI = _runningTasks.iterator();
        while (runningI.hasNext()) {
            Runnable r = runningI.next();
            Wrapper w = _runnableToWrapper.get(r);
            runningI.remove();
            if (w != null) {
                w.cancel();
            }
        }
        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Runs from a task's completion listener, on the thread that finished or cancelled it; one
     * slot was freed, so at most one queued task is started.
     */
    private synchronized void onTaskComplete(Runnable runnable, String id) {
        _runnableToWrapper.remove(runnable);
        _runningTasks.remove(runnable);
        runNextTask();
    }

    /**
     * directExecutor runs the listener on the thread that completes or cancels the future, so
     * bookkeeping follows the task's end immediately; the null is the future's result, as the task
     * returns nothing.
     */
    private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type event) {
        ListenableFutureTask<Void> futureTask = ListenableFutureTask.create(task, null);
        futureTask.addListener(new Runnable() {

            @Override
            public void run() {
                onTaskComplete(task, id);
            }
        }, MoreExecutors.directExecutor());
        return new Wrapper(futureTask, id, event);
    }

    /**
     * Goes through schedule rather than the executor directly, so capacity is checked again and an
     * entry that cannot start is put back in the queue.
     */
    private synchronized void runNextTask() {
        if (!_isPaused) {
            QueuedRunnable qr = _queue.poll();
            if (qr != null) {
                schedule(qr.runnable, qr.id, qr.event);
            }
        }
    }

    private final static class Wrapper {

        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            super();
            this.task = task;
            this.id = id;
            this.event = event;
        }

        /**
         * Passing true interrupts a running task; the action tasks in OverlayActionTasks turn that
         * interrupt into a CancellationException.
         */
        void cancel() {
            task.cancel(true);
        }
    }
}
