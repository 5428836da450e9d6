package com.apple.fashion.content;

import com.apple.fashion.content.delegates.IContentLifecycle;

/**
 * Represents a description of priority.  This class is used to define a hierarchy of importance between
 * pending commands.
 * Tile background content ranks below everything else; the rest is ordered by
 * lifecycle state, then sub priority, then content type.
 */
public class LoadPriority implements Comparable<LoadPriority>
{
	public enum ContentType
	{
		OVERLAY_VIEWPORT,// Used to identify blocking content needed for overlays, i.e. the viewport image
		TILE_VIEWPORT,   // Used to identify a block of content needed for a primary tile appearance
		OVERLAY,
		TILE_FOREGROUND,
		OVERLAY_BACKGROUND,
		TILE_BACKGROUND,
	}

	private final ContentType _contentType;
	private final IContentLifecycle.LifecycleState _lifecycleState;
	private final int _subPriority;

	public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority)
	{
		_contentType = contentType;
		_lifecycleState = lifecycleState;
		_subPriority = subPriority;
	}

	@Override
	public int compareTo(LoadPriority loadPriority)
	{
		int result = -1;
		if (loadPriority != null)
		{
			// Tile background content ranks below any other content type
			if((_contentType == ContentType.TILE_BACKGROUND &&
				loadPriority._contentType != ContentType.TILE_BACKGROUND) ||
			   (loadPriority._contentType == ContentType.TILE_BACKGROUND &&
					   _contentType != ContentType.TILE_BACKGROUND))
			{
				// Reached only when exactly one side is TILE_BACKGROUND. Two tile backgrounds fall
				// through to the lifecycle, sub priority and type rules.
				result = _contentType == ContentType.TILE_BACKGROUND ? -1 : 1;
			}
			// Check to see if there is a priority between lifecycle states
			else if (_lifecycleState.ordinal() <= loadPriority._lifecycleState.ordinal())
			{
				// A lower lifecycle ordinal ranks higher. When this side's ordinal is greater, the
				// outer branch is skipped and the result stays -1.
				if (loadPriority._lifecycleState.ordinal() > _lifecycleState.ordinal())
				{
					result = 1;
				}
				else
				{
					int subPriorityDifference = _subPriority - loadPriority._subPriority;
					// A larger sub priority ranks higher. A smaller one leaves -1.
					if (subPriorityDifference > 0)
					{
						result = 1;
					}
					// Equal sub priority: fall back to the content type order
					else if (subPriorityDifference >= 0) // == 0
					{
						// Earlier enum constants rank higher. For example, OVERLAY_VIEWPORT (0)
						// against OVERLAY (2) gives 2 - 0 = 2.
						result = loadPriority._contentType.ordinal() - _contentType.ordinal();
					}
				}
			}
		}

		return result;
	}

	public ContentType getContentType()
	{
		return _contentType;
	}

	public IContentLifecycle.LifecycleState getLifecycleState()
	{
		return _lifecycleState;
	}

	public int getSubPriority()
	{
		return _subPriority;
	}

    @Override
    public String toString()
    {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
    }
}
