package com.apple.fashion.utils.concurrent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * TaskScheduler whose waiting tasks start highest priority first. A priority that compares lower
 * ranks higher, as RequestFulfiller reads PreviewLoadPriority (IN_VIEW first) and as LoadPriority
 * orders lifecycle states (IN_VIEW, then NEAR by distance). Equal priorities start in the order
 * they were scheduled, and a null priority comes after all others.
 * <p>
 * With PreemptionOptions.ALLOWED, a task that finds every slot taken preempts the running task of
 * lowest priority, if its own is strictly higher: that task is cancelled with an interrupt, so its
 * owner sees the cancellation and may schedule it again.
 */
public class PrioritizedTaskScheduler<T extends Comparable<T>> extends TaskScheduler
{

	public enum PreemptionOptions
	{
		ALLOWED,
		NOT_ALLOWED
	}

	private final PriorityBlockingQueue<Runnable> _queue;
	private final PreemptionOptions _preemptionOptions;
	// Guarded by this object's lock, the same one TaskScheduler uses.
	private long _nextSequence = 0;

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks)
	{
		this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
	}

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions)
	{
		this(executor, new PriorityBlockingQueue<Runnable>(11, PrioritizedTaskScheduler.<T>entryOrder()),
				maxSimultaneousTasks, preemptionOptions);
	}

	private PrioritizedTaskScheduler(Executor executor, PriorityBlockingQueue<Runnable> queue, int maxSimultaneousTasks,
									 PreemptionOptions preemptionOptions)
	{
		super(executor, queue, maxSimultaneousTasks);
		_queue = queue;
		_preemptionOptions = preemptionOptions;
	}

	/**
	 * Runs the task at the given priority. A task that is still waiting is moved to the new
	 * priority; one that is already running keeps running and only its recorded priority changes.
	 */
	public void schedule(Runnable task, T priority)
	{
		Entry<T> preempted = null;

		synchronized (this)
		{
			final Entry<T> running = findRunning(task);
			if (running != null)
			{
				running.priority = priority;
				return;
			}

			final Entry<T> waiting = findWaiting(task);
			final long sequence;
			if (waiting != null)
			{
				// The queue orders entries only when they are added, so a new priority means
				// taking the entry out and adding it again. It keeps its place among equals.
				_queue.remove(waiting);
				sequence = waiting.sequence;
			}
			else
			{
				sequence = _nextSequence++;
			}

			final Entry<T> entry = new Entry<T>(task, priority, sequence);

			if (_preemptionOptions == PreemptionOptions.ALLOWED && !hasCapacityToRun() && !isPaused())
			{
				final Entry<T> lowest = findLowestRunning();
				if (lowest != null && comparePriorities(priority, lowest.priority) < 0)
				{
					preempted = lowest;
				}
			}

			// Queued, since there is no free slot when preempting. The slot the preempted task
			// frees goes to the highest waiting entry.
			super.schedule(entry);
		}

		// Outside the lock: cancelling runs the task's listeners, which may take their owners'
		// locks and schedule again.
		if (preempted != null)
		{
			preempt(preempted);
		}
	}

	/**
	 * Drops the waiting tasks and stops the running ones, and cancels every one of them that is a
	 * Future, so their owners learn that they will not complete.
	 */
	@Override
	public void cancelAll()
	{
		final List<Runnable> tasks = new ArrayList<>();

		synchronized (this)
		{
			for (Runnable r : _queue)
			{
				tasks.add(((Entry<?>) r).task);
			}
			for (Runnable r : getRunningTasks())
			{
				tasks.add(((Entry<?>) r).task);
			}
			super.cancelAll();
		}

		for (Runnable task : tasks)
		{
			if (task instanceof Future)
			{
				((Future<?>) task).cancel(true);
			}
		}
	}

	private void preempt(Entry<T> entry)
	{
		// Frees the slot at once. If the task already finished, both calls do nothing.
		cancel(entry);
		// Also covers a task whose turn on the executor had not come yet, which would otherwise
		// never run nor complete.
		if (entry.task instanceof Future)
		{
			((Future<?>) entry.task).cancel(true);
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized Entry<T> findRunning(Runnable task)
	{
		for (Runnable r : getRunningTasks())
		{
			if (((Entry<T>) r).task == task)
			{
				return (Entry<T>) r;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private synchronized Entry<T> findWaiting(Runnable task)
	{
		for (Runnable r : _queue)
		{
			if (((Entry<T>) r).task == task)
			{
				return (Entry<T>) r;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private synchronized Entry<T> findLowestRunning()
	{
		Entry<T> lowest = null;
		for (Runnable r : getRunningTasks())
		{
			final Entry<T> entry = (Entry<T>) r;
			if (lowest == null || comparePriorities(entry.priority, lowest.priority) > 0)
			{
				lowest = entry;
			}
		}
		return lowest;
	}

	/**
	 * Negative when a ranks higher than b. Null ranks below everything.
	 */
	private static <T extends Comparable<T>> int comparePriorities(T a, T b)
	{
		if (a == b)
		{
			return 0;
		}
		if (a == null)
		{
			return 1;
		}
		if (b == null)
		{
			return -1;
		}
		return a.compareTo(b);
	}

	private static <T extends Comparable<T>> Comparator<Runnable> entryOrder()
	{
		return new Comparator<Runnable>()
		{
			@SuppressWarnings("unchecked")
			@Override
			public int compare(Runnable lhs, Runnable rhs)
			{
				final Entry<T> a = (Entry<T>) lhs;
				final Entry<T> b = (Entry<T>) rhs;
				final int result = comparePriorities(a.priority, b.priority);
				return result != 0 ? result : Long.compare(a.sequence, b.sequence);
			}
		};
	}

	/**
	 * What TaskScheduler queues and runs: the task with its priority and scheduling order.
	 */
	private static final class Entry<T extends Comparable<T>> implements Runnable
	{
		final Runnable task;
		// Changed only for running entries, which are no longer in the queue.
		volatile T priority;
		final long sequence;

		Entry(Runnable task, T priority, long sequence)
		{
			this.task = task;
			this.priority = priority;
			this.sequence = sequence;
		}

		@Override
		public void run()
		{
			task.run();
		}
	}
}
