package com.apple.fashion.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * Runs at most _maxSimultaneousTasks tasks at once on _executor. Extra tasks, and any scheduled
 * while paused, wait in _queue and start as running tasks finish, or on resume for every free slot.
 */
public class TaskScheduler
{

	private final Executor _executor;
	private final BlockingQueue<Runnable> _queue;
	// TODO Obviate the need for this with a wrapper
	private final Set<Runnable> _runningTasks = new LinkedHashSet<>();
	private final int _maxSimultaneousTasks;
	private boolean _isPaused = false;

	// Map from the actual tasks to the wrappers around them.
	private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<>();
	
	TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks)
	{
		// With zero slots nothing would ever start and the queue would never drain.
		if (maxSimultaneousTasks < 1)
		{
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		
		_executor = executor;
		_queue = queue;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}
	
	public synchronized void schedule(Runnable task)
	{
		// BlockingQueue.add throws IllegalStateException if a bounded queue has no room.
		if (!this.hasCapacityToRun() || _isPaused)
		{
			_queue.add(task);
		}
		else
		{
			final ListenableFutureTask<Void> wrapper = this.wrap(task);
			_taskToWrapper.put(task, wrapper);
			_runningTasks.add(task);
			_executor.execute(wrapper);
		}
	}
	
	public synchronized void resume()
	{
		if (_isPaused)
		{
			_isPaused = false;
			// Starts queued tasks until the queue is empty or every slot is in use.
			while (this.hasCapacityToRun() && !_queue.isEmpty())
			{
				this.runNextTask();
			}
		}
	}
	
	public synchronized void pause()
	{
		// Running tasks keep going; only new starts are held back.
		_isPaused = true;
	}
	
	public synchronized boolean isPaused()
	{
		return _isPaused;
	}
	
	// TODO Wrap associated future with a wrapper that's cancellable.
	public synchronized void cancel(Runnable task)
	{
		// Only tasks already handed to the executor have a wrapper. Queued tasks are removed
		// from the queue instead.
		final ListenableFuture<Void> future = _taskToWrapper.get(task);
		if (future != null)
		{
			// Run the completion
			future.cancel(true);
		}
		else
		{
			_queue.remove(task);
		}
	}
	
	public synchronized void cancelAll()
	{
		// Cleared first so the completion listeners fired by cancel below find nothing to start.
		_queue.clear();
		
		for (Iterator<Runnable> iter = _runningTasks.iterator(); iter.hasNext();)
		{
			final ListenableFuture<Void> future = _taskToWrapper.get(iter.next());
			// Removed before cancelling because the listener runs synchronously on this thread.
			// Its own remove is then a no-op and does not disturb the iterator.
			iter.remove();
			future.cancel(true);
		}
	}
	
	/**
	 * returns a defensive copy.
	 */
	synchronized Set<Runnable> getRunningTasks()
	{
		return new LinkedHashSet<Runnable>(_runningTasks);
	}
	
	/**
	 * from number of running tasks
	 */
	synchronized boolean hasCapacityToRun()
	{
		return _runningTasks.size() < _maxSimultaneousTasks;
	}
	
	private synchronized ListenableFutureTask<Void> wrap(final Runnable task)
	{
		// The null is the result value, as a Runnable produces none.
		final ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
		// Fires once whether the task finishes, throws or is cancelled. It runs on the completing
		// or cancelling thread and then takes the scheduler lock.
		wrapper.addListener(new Runnable()
		{
			@Override
			public void run()
			{
				onTaskComplete(task);
			}
		}, MoreExecutors.directExecutor());
		return wrapper;
	}
	
	private synchronized void onTaskComplete(Runnable task)
	{
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);
		// The freed slot is refilled at once from the queue.
		this.runNextTask();
	}
	
	private synchronized void runNextTask()
	{
		if (!_isPaused)
		{
			final Runnable nextTask = _queue.poll();
			if (nextTask != null)
			{
				// schedule re-checks pause and capacity, so the task can go straight back to the
				// queue.
				this.schedule(nextTask);
			}
		}
	}
}
