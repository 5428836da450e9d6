package com.apple.fashion.library.operation;

import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.operation.exceptions.OperationException;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Section;
import com.apple.fashion.persistence.PostConstruct;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ModificationKey;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Operations are units of work that register themselves with the {@link OperationManager}.
 * <p>
 * When creating new subclasses of Operation, implement the {@link #doWork()} method.  This will be
 * called when the operation begins.  It is suggested that you call
 * {@link #checkForInterruption()} periodically to ensure that any pauses or cancellations are
 * honored in a timely manner.
 * <p>
 * When the work finishes the work done signal is dispatched, followed by the removed signal.
 * <p>
 * There is also a progress signal that will be dispatched during work, as well as a state change
 * signal.
 * </p>
 * 
 * @param <T> Any arbitrary type for progress purposes.
 */
public class Operation<T> implements PostConstruct, Runnable
{
	@Inject
	SignalFactory _signalFactory;

	@Inject
	OperationManager _operationManager;
	
	@Inject
	BackgroundExecutor _executor;

	protected OperationOwner _owner;
	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
	/**
	 * Counted down once per run in triggerCompletion(). resume() replaces it before a restart.
	 */
	private CountDownLatch _latch = new CountDownLatch(1);
	/**
	 * Set by start() and cleared by triggerCompletion(). This prevents double starts and double
	 * completions.
	 */
	protected AtomicBoolean _started = new AtomicBoolean(false);
	
	private boolean _hasPostConstructed = false;
	
	@DatabaseField(columnName="id", id=true)
	private String _id = null;
	private Object _stateLock = new Object();
	@DatabaseField(columnName="state")
	private OperationState _state = OperationState.INITIALIZED;
	private Throwable _throwable = null;
	protected T _progress = null;
	@DatabaseField(columnName="isCancelable")
	protected boolean _isCancelable = false;
	@DatabaseField(columnName="isPausable")
	protected boolean _isPausable = false;
	@DatabaseField(columnName="isDeterminate")
	protected boolean _isDeterminate = false;
	@DatabaseField(columnName="isFailureTerminal")
	protected boolean _isFailureTerminal = true;
	
	protected ModificationKey _key = null;
	
	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object();
	protected final Object _isFailureTerminalLock = new Object();
	
	@DatabaseField(columnName="isStateChanging")
	private boolean _isStateChanging;

	public Operation()
	{
		
	}
	
	/**
	 * Each owner type has a fixed list of DAOs. The first match wins, and null means no match or
	 * an unknown owner type.
	 */
	static public Operation<?> getOperationById(OperationOwner owner, String id) throws SQLException
	{
		Operation<?> operation = null;
		if(owner instanceof Folio)
		{			
			operation = FolioDownload.getDao().queryForId(id);
			if(operation != null) return operation;
			
			operation = FolioUpdate.getDao().queryForId(id);
			if(operation != null) return operation;
			
			operation = FolioArchive.getDao().queryForId(id);
			if(operation != null) return operation;
			
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", id);
		}
		else if(owner instanceof Section)
		{
			operation = SectionDownload.getDao().queryForId(id);
			if(operation != null) return operation;
			
			operation = SectionUpdate.getDao().queryForId(id);
			if(operation != null) return operation;
			
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
		}
		
		return null;
	}
	
	protected Operation(boolean isStateChanging)
	{
		_isStateChanging = isStateChanging;
	}
	
	/**
	 * An ACTIVE state at this point has no running thread behind it. It is held as PAUSED until
	 * resume() starts it.
	 */
	public void postConstruct()
	{
		_hasPostConstructed = true;
		
		if(isActive())
		{
			_state = OperationState.PAUSED;
		}

		// Until these exist, setState() and updateProgress() skip dispatching, and the signal
		// getters return null.
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();
		
		_operationManager.registerOperation(this);
	}
	
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}

	public void setOwner(OperationOwner owner)
	{
		if(owner != null)
		{
			_owner = owner;
			_owner.registerOperation(this);
		}
	}

	/**
	 * Tells the operation to begin its work.  You can change the Executor used, which may also
	 * determine the thread on which the work runs.
	 * @param executor The Executor to run the work on.
	 * @throws DoubleStartException Thrown if an attempt is made to start this operation multiple times.
	 */
	public void start(Executor executor) throws DoubleStartException
	{
		// getAndSet makes a second or concurrent start fail instead of running the work twice.
		if(_started.getAndSet(true))
		{
			throw new DoubleStartException("An Operation can't be started more than once");
		}

		executor.execute(this);
	}
	
	public void run()
	{
		// Temporarily change the name of the thread to something useful.
		Thread t = Thread.currentThread();
		String oldName = t.getName();
		t.setName(this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode()));
		
		
		// Needed when run() is called without start(), so that triggerCompletion() still fires the
		// work done signal.
		_started.set(true);
		
		try
		{
			// If the state is not INITIALIZED, the operation was paused, cancelled or suspended
			// before running. This blocks while PAUSED or throws, and ACTIVE passes straight
			// through.
			if(!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
			{
				checkForInterruption();
			}
			
			doWork();
			
			// A pause that arrives at the very end waits here for resume(). A later cancel or
			// suspend throws instead of completing.
			if(!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
			{
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
		}
		// If we've been suspended, move into the suspended state.
		catch (SuspensionException e)
		{
			setState(OperationState.SUSPENDED);
		}
		// If we've been cancelled, simply exit the operation activity.
		catch(CancellationException e)
		{
			setState(OperationState.CANCELLED);
		}
		catch (Throwable e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			synchronized(_throwableLock)
			{
				_throwable = e;
			}
			setState(OperationState.FAILED);
			// A non-terminal failure keeps its partial work so that a later resume() can retry it.
			if(isFailureTerminal()) cleanUp();
		}
		try
		{
			triggerCompletion(false);
		} 
		catch (OperationException e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}
		
		// Restore the thread's name.
		t.setName(oldName);
	}

	protected void triggerCompletion(boolean force) throws OperationException
    {
		// Only the first completion after a start dispatches work done. A second call with the
		// latch already at zero throws DOUBLE_COMPLETION.
		if(_started.getAndSet(false))
		{
			if(_latch.getCount() != 0)
			{
				_latch.countDown();
				_workDoneSignal.dispatch(this);
			}
			else
			{
				throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
			}
		}
		
		// An operation that failed non-terminally stays registered with its owner and the manager,
		// so it can be resumed. force removes it regardless.
		if(force || getState() != OperationState.FAILED || isFailureTerminal())
		{
			_owner.operationComplete(this);
			_operationManager.operationComplete(this);
			_removedSignal.dispatch(this);
		}
    }
	
	protected void doWork() throws Throwable
	{
	}
	
	/**
	 * Holds this monitor because waitForResume() calls wait(). The lock order is this then
	 * _stateLock, the same as in resume().
	 */
	protected synchronized void checkForInterruption(boolean throwOnPause) throws InterruptedException
	{
		if(wasInterrupted())
		{
			if(!isPaused())
			{
				if(isCancelled())
				{
					cleanUp();
					
					throw new CancellationException();
				}
				else
				{
					throw new SuspensionException();
				}
			}
			else
			{
				try
				{
					if(throwOnPause) throw new PausedException();
					else             waitForResume();
				}
				catch(InterruptedException e)
				{
					if(isCancelled())
					{
						cleanUp();
						
						throw new CancellationException();
					}
					else if(isSuspended())
					{
						throw new SuspensionException();
					}
					else
					{
						throw e;
					}
				}
			}
		}
	}

	protected void checkForInterruption() throws InterruptedException
	{
		checkForInterruption(false);
	}

	protected boolean wasInterrupted()
	{
		synchronized(_stateLock)
		{
			return ((_state == OperationState.PAUSED) ||
					(_state == OperationState.CANCELLED) ||
					(_state == OperationState.SUSPENDED));
		}
	}

	protected void waitForResume() throws InterruptedException
	{
		// Loops because wait() can return while the state is still PAUSED.
		while(getState() == OperationState.PAUSED)
		{
			wait();
			
			synchronized(_stateLock)
			{
				if(_state == OperationState.CANCELLED ||
				   _state == OperationState.SUSPENDED)
				{
					throw new InterruptedException("Operation was halted via cancel or suspend");
				}
			}
		}
	}

	protected void updateProgress( T progress )
	{
		synchronized(_progressLock)
		{
			setProgress(progress);

			if(_progressSignal != null)
			{
				_progressSignal.dispatch(this);
			}
		}
	}
	
	protected void setProgress( T progress )
	{
		synchronized(_progressLock)
		{
			_progress = progress;
		}
	}
	
	protected void cleanUp()
	{
		
	}
	
	public boolean compareAndSetState(OperationState expected, OperationState update)
	{
		synchronized(_stateLock)
		{
			boolean ret = false;

			if(_state.equals(expected))
			{
				setState(update);
				ret = true;
			}

			return ret;
		}
	}
	
	/**
	 * Returns true if already paused. Only pausable operations in ACTIVE or INITIALIZED can newly
	 * pause.
	 */
	public boolean pause()
	{
		synchronized(_stateLock)
		{
			boolean ret = true;

			if(!_state.equals(OperationState.PAUSED))
			{
				if(_isPausable &&
				   (_state.equals(OperationState.ACTIVE) ||
				    _state.equals(OperationState.INITIALIZED)))
				{
					setState(OperationState.PAUSED);
				}
				else
				{
					ret = false;
				}
			}

			return ret;
		}
	}
	
	/**
	 * Reverses the action of the pause method, which moves the object into the ACTIVE state, and
	 * wakes up the run thread.  Starts the operation if it hasn't been started yet.
	 * @return True if the resume action succeeded.
	 */
	public boolean resume()
	{
		boolean ret = true;
		
		// Takes this before _stateLock, matching checkForInterruption(), so notifyAll() reaches
		// the waiting run thread.
		synchronized(this)
		{
			synchronized(_stateLock)
			{
				if(_state.equals(OperationState.PAUSED))
				{
					setState(OperationState.ACTIVE);
					notifyAll();
				}
				else
				{
					ret = false;
				}
			}
		}
		
		// If this is a queued operation, and the operation hasn't started, then start now.
		OperationState state = getState();
		if(!_started.get() && state != OperationState.COMPLETED && state != OperationState.CANCELLED)
		{
			try
			{
				setState(OperationState.ACTIVE);
				_throwable = null;
				_latch = new CountDownLatch(1);
				
				start(_executor);
				ret = true;
			}
			catch (DoubleStartException e)
			{
				DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
			}
		}
		
		return ret;
	}
	
	/**
	 * Moves the object into the CANCELLED state, if it is cancelable, and either wakes up the run
	 * thread or cleans up and completes the operation directly.
	 * @return True if the operation is cancelable.
	 */
	public boolean cancel()
	{
		boolean ret = true;
		
		if(_isCancelable)
		{
			boolean failed = false;
			boolean canceled = false;
			synchronized(_stateLock)
			{
				if(_state == OperationState.FAILED) failed = true;
				if(_state == OperationState.CANCELLED) canceled = true;
				setState(OperationState.CANCELLED);
			}
			
			// A running thread will see CANCELLED after being woken, and so will a thread already
			// woken by an earlier cancel. With no live run, the cleanup and forced completion
			// happen here.
			if((_started.get() && !failed) || canceled)
			{
				synchronized(this)
				{
					notifyAll();
				}
			}
			else
			{
				cleanUp();
				
				try
				{
					triggerCompletion(true);
				} 
				catch (OperationException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}
		}
		else
		{
			ret = false;
		}
		
		return ret;
	}
	
	public boolean suspend()
	{
		setState(OperationState.SUSPENDED);
		
		synchronized(this)
		{
			notifyAll();
		}
		
		// With no live run, completion is forced on the executor so the operation is still removed
		// from its owner and the manager. A live run completes it itself.
		if(!_started.get()) _executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					triggerCompletion(true);
				} 
				catch (OperationException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}
		});
		
		return true;
	}
	
	public String getId()
	{
		synchronized (_idLock)
		{
			return _id;
		}
	}
	
	public void setId(String id)
	{
		synchronized (_idLock)
		{
			_id = id;
		}
	}
	
	public OperationOwner getOwner()
	{
		return _owner;
	}
	
	public OperationState getState()
	{
		synchronized(_stateLock)
		{
			return _state;
		}
	}
	
	protected OperationState setState(OperationState state)
	{
		synchronized(_stateLock)
		{
			OperationState oldState = _state;
			// Signals fire only on a real change, and they dispatch while _stateLock is held.
			if(!_state.equals(state))
			{
				_state = state;
				
				if(_stateChangeSignal != null)
				{
					_stateChangeSignal.dispatch(this);
				}
			}
			
			return oldState;
		}
	}
	
	public boolean isActive()
	{
		return getState() == OperationState.ACTIVE;
	}
	
	public boolean isCancelled()
	{
		return getState() == OperationState.CANCELLED;
	}
	
	public boolean isPaused()
	{
		return getState() == OperationState.PAUSED;
	}

	public boolean isSuspended()
	{
		return getState() == OperationState.SUSPENDED;
	}

	public boolean isDone()
	{
		// This relies on the declaration order of OperationState. COMPLETED and every state
		// declared after it count as done.
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}

	public boolean isCancelable()
	{
		return _isCancelable;
	}

	public boolean isPausable()
	{
		return _isPausable;
	}

	public boolean isDeterminate()
	{
		return _isDeterminate;
	}
	
	public boolean isFailureTerminal()
	{
		synchronized(_isFailureTerminalLock)
		{
			return _isFailureTerminal;
		}
	}

	public T getProgress()
	{
		synchronized (_progressLock)
		{
			return _progress;
		}
	}

	public Throwable getThrowable()
	{
		synchronized(_throwableLock)
		{
			return _throwable;
		}
	}
	
	public boolean isStateChanging()
	{
		return _isStateChanging;
	}

	/**
	 * Returns the signal that is dispatched when this operation's work is done.
	 * @return This operation's work done signal.
	 */
	public Signal<Operation<T>> getWorkDoneSignal()
	{
		return _workDoneSignal;
	}
	
	public Signal<Operation<T>> getStateChangeSignal()
	{
		return _stateChangeSignal;
	}

	/**
	 * Returns the signal that is dispatched when this operation is removed.
	 * @return This operation's removed signal.
	 */
	public Signal<Operation<T>> getRemovedSignal()
	{
		return _removedSignal;
	}
	
	/**
	 * Returns the signal that is dispatched whenever this operation makes progress.
	 * @return This operation's progress signal.
	 */
	public Signal<Operation<T>> getProgressSignal()
	{
		return _progressSignal;
	}
	
	public void provideKey( ModificationKey key )
	{
		_key = key;
	}
	
	public static class DoubleStartException extends Exception
	{
		private static final long serialVersionUID = 8758051277016709586L;

		public DoubleStartException(String message)
		{
			super(message);
		}
	}
	
	/**
	 * Extends CancellationException so callers catching cancellation also stop on a pause thrown
	 * by checkForInterruption(true).
	 */
	public static class PausedException extends CancellationException
	{
		private static final long serialVersionUID = 1L;	
	}
	
	public static class SuspensionException extends CancellationException
	{
		private static final long serialVersionUID = 1L;	
	}
}
