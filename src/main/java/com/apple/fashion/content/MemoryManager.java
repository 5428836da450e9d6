/*
 * Keeps a running estimate of memory reserved by content during a memory pass. startMemoryPass
 * zeroes the tally, addContent and removeContent change it by each content's estimate for a target
 * lifecycle state, and endMemoryPass closes the pass. The budget is 40% of the device maximum,
 * scaled by 1024 * 1024. The first out-of-memory report shrinks every load window except IN_VIEW;
 * later reports for IN_VIEW content schedule a retry. Both of these, and
 * onLifecycleWindowsInvalidated, post a runnable that dispatches the invalidate-reserved-memory
 * signal on the UI thread.
 */
package com.apple.fashion.content;

import com.apple.fashion.MainApplication;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager
{
    /**
     * For example, a getMaxMemory of 256 gives 268,435,456, and the reserve below becomes
     * 107,374,182 after the cast.
     */
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;
    private boolean _memoryUpdateActive = false;
    /**
     * Set by the first out-of-memory report and cleared only by onLifecycleWindowsInvalidated.
     */
    private boolean _loadWindowsDecreased = false;
    private int _reservedMemory = 0;
    /**
     * Becomes false when IN_VIEW content overflows the reserve, after which only IN_VIEW content
     * may be added in that pass.
     */
    private boolean _inViewContentCanFit = true;
    /**
     * Content already reported out of memory, compared by equals and hashCode, so each content is
     * handled once until the windows are invalidated.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<>();

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

    /**
     * Wraps the dispatch so it can be posted to the UI thread, either at once or after a delay.
     */
    private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        // Injection must come first because _deviceUtils is read two lines later. No null check is
        // made on the application here.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();

        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        _maxReservedMemory = (int)(_maxDeviceMemory * 0.4f);
    }

    public Signal<Void> getInvalidateReservedMemorySignal()
    {
        return _invalidateReservedMemorySignal;
    }

	/**
	 * Passes must alternate with endMemoryPass; starting twice throws.
	 */
	public synchronized void startMemoryPass()
	{
		if (_memoryUpdateActive)
		{
			throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
		}

		DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
		_reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
	}

    // Returns true if the content fits in the reserved memory, false if the content does not
    // fit in the reserved memory.
    public boolean addContent(IContent content, WindowLocation location, IContentLifecycle.LifecycleState targetLifecycleState)
    {
        boolean contentFits = true;

        // Example: with a reserve of 100 and 90 already reserved, an IN_VIEW estimate of 20 makes
        // 110. That sets the flag false and returns false, and adding non-IN_VIEW content later in
        // the pass throws.
        if (_inViewContentCanFit || targetLifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            int contentEstimate = content.getMemoryEstimate(targetLifecycleState);
            // The estimate is kept even when it does not fit, so the caller can undo it with
            // removeContent.
            _reservedMemory += contentEstimate;
            DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, location, targetLifecycleState, content.getClass().getSimpleName(), contentEstimate);

            // A strict comparison, so a tally exactly equal to the reserve still fits.
            if (_reservedMemory > _maxReservedMemory)
            {
                if (targetLifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
                {
                    _inViewContentCanFit = false;
                }
                contentFits = false;
            }
        }
        else
        {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

		return contentFits;
	}

	public void removeContent(IContent content, WindowLocation location, IContentLifecycle.LifecycleState targetLifecycleState)
	{
		// Undoes addContent only when given the same target state. _inViewContentCanFit is not
		// restored.
		int contentEstimate = content.getMemoryEstimate(targetLifecycleState);
		_reservedMemory -= contentEstimate;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location, targetLifecycleState, content.getClass().getSimpleName(), contentEstimate);
    }

	public synchronized void endMemoryPass()
	{
		if (!_memoryUpdateActive)
		{
			throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
		}

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
        _memoryUpdateActive = false;
    }

    public synchronized boolean isMemoryPassActive()
    {
        return _memoryUpdateActive;
    }

    /**
     * Repeat reports for the same content are ignored. The first new report shrinks the windows
     * and invalidates at once; later IN_VIEW reports retry after 3000 ms, and other reports are
     * only logged.
     */
    public synchronized void onOutOfMemory(Object content, IContentLifecycle.LifecycleState lifecycleState)
    {
        if (_outOfMemoryContent.contains(content))
        {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleState, content);
        }
        else
        {
            _outOfMemoryContent.add(content);

            if (!_loadWindowsDecreased)
            {
                _loadWindowsDecreased = true;

                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, content);

                // Because we encountered an OOM error, decrease the loading windows for the next memory pass.
                for (WindowLocation windowLocation : WindowLocation.values())
                {
                    if (windowLocation != WindowLocation.IN_VIEW)
                    {
                        windowLocation.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
                    }
                }

                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0L, true);
            }
            else if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
            {
                int delay = 3000;
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, content.getClass().getSimpleName(), delay);

                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, delay, true);
            }
            else
            {
                DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, content);
            }
        }
    }

    /**
     * Undoes the shrink by resetting every window location and forgetting the out-of-memory
     * record, then asks for a new pass.
     */
    public synchronized void onLifecycleWindowsInvalidated()
    {
        for (WindowLocation windowLocation : WindowLocation.values())
        {
            windowLocation.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0L, true);
    }
}
