/*
 * Splits the given content into pending and ready sets by comparing each content's ReadyState
 * ordinal with the target, and registers itself as the ready-to-display handler on every content's
 * lifecycle delegate. Each dispatch moves the sender between the sets. updateContentShown calls
 * the listener only when the pending set changes between empty and non-empty, tracking the last
 * call in _contentShown. setEnabled(false) unregisters the handler and clears both sets.
 * Re-enabling rebuilds the sets from the current states. onDispatch changes the sets only on the
 * main thread.
 */
package com.apple.fashion.content;

import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.content.overlays.IOverlayView;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks the ready state of a list of IContent instances. The listener's onShowContent is called once
 * every content has reached at least the configured ready state, and onHideContent is called when any
 * content falls back below it. Dispatches arriving off the main thread are re-posted onto it.
 */
public class ContentReadyHandler implements Signal.Handler<IContent>
{

	// -------------------------------------------------------------------------
	// Properties
	// -------------------------------------------------------------------------

	// The dependencies of this instance.
	private final Object _key;
	/**
	 * The list is kept so that setEnabled(true) can re-register and reclassify the same content
	 * later.
	 */
	private final List<IContent> _contentList;
	private final ContentReadyListener _listener;
	private final IContentLifecycle.ReadyState _readyState;
	/**
	 * The ordinal is cached once; comparisons follow enum declaration order, so states declared
	 * later count as at least as ready.
	 */
	private final int _readyStateOrdinal;
	private final ThreadUtils _threadUtils;

	// The state of this instance.
	private final Set<IContent> _pendingContent = new HashSet<IContent>();
	private final Set<IContent> _readyContent = new HashSet<IContent>();

	private boolean _enabled = true;
	/**
	 * _contentShown starts false, so the first update that finds nothing pending fires
	 * onShowContent.
	 */
	private boolean _contentShown = false;

	// -------------------------------------------------------------------------
	// ContentReadyListener
	// -------------------------------------------------------------------------

	public interface ContentReadyListener
	{
		public void onShowContent(Object key);

		public void onHideContent(Object key);
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils)
	{
		_threadUtils = threadUtils;

		_key = key;
		_listener = listener;
		_contentList = contentList;
		_readyState = readyState;
		_readyStateOrdinal = readyState.ordinal();

		// Example: with a target ordinal of 2 and contents at ordinals 3, 2 and 1, two go to ready
		// and one to pending, and nothing is shown until the third reaches ordinal 2.
		for (IContent content : contentList)
		{
			if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal)
			{
				_readyContent.add(content);
			}
			else
			{
				_pendingContent.add(content);
			}
			content.getLifecycleDelegate().addReadyToDisplayHandler(this);
		}
		// With an empty contentList the pending set is empty, so onShowContent fires from inside
		// the constructor.
		updateContentShown();
	}

	// -------------------------------------------------------------------------
	// Public
	// -------------------------------------------------------------------------

	public void setEnabled(boolean enabled)
	{
		// Repeating the current value does nothing, which avoids registering the handler twice.
		if (_enabled != enabled)
		{
			_enabled = enabled;

			for (IContent content : _contentList)
			{
				if (_enabled)
				{
					if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal)
					{
						_readyContent.add(content);
						_pendingContent.remove(content);
					}
					else
					{
						_pendingContent.add(content);
						_readyContent.remove(content);
					}
					content.getLifecycleDelegate().addReadyToDisplayHandler(this);
				}
				else
				{
					// Disabling neither resets _contentShown nor calls onHideContent. If content
					// was shown and some of it is still pending on re-enable, updateContentShown
					// then fires onHideContent.
					content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
					_pendingContent.clear();
					_readyContent.clear();
				}
			}
			if (_enabled)
			{
				updateContentShown();
			}
		}
	}

	// -------------------------------------------------------------------------
	// Handler impl
	// -------------------------------------------------------------------------

	@Override
	public void onDispatch(final IContent data)
	{
		// Off-main-thread dispatches are re-posted unchanged; _enabled is checked only once the
		// posted call runs, so a dispatch queued before setEnabled(false) is dropped.
		if (!_threadUtils.isMainThread())
		{
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onDispatch(data);
				}
			});
		}
		else if (_enabled)
		{
			// The state is read from the delegate when the dispatch is handled, not captured when
			// it was sent, so a re-posted dispatch sees the latest state.
			IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
			if (readyState.ordinal() >= _readyStateOrdinal)
			{
				// Set adds and removes are idempotent, so repeated dispatches for the same content
				// leave the counts unchanged.
				_readyContent.add(data);
				_pendingContent.remove(data);
			}
			else
			{
				_pendingContent.add(data);
				_readyContent.remove(data);
			}

			DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", _key, readyState,
					_readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(), data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null);

			updateContentShown();
		}
	}

	private void updateContentShown()
	{
		if (_pendingContent.isEmpty())
		{
			// Example: a dispatch that moves the last pending item to ready flips _contentShown to
			// true and calls onShowContent once; further all-ready dispatches call nothing.
			if (!_contentShown)
			{
				_contentShown = true;
				_listener.onShowContent(_key);
			}
		}
		else
		{
			if (_contentShown)
			{
				_contentShown = false;
				_listener.onHideContent(_key);
			}
		}
	}
};
