package com.apple.fashion.content;

import android.view.View;

import com.apple.fashion.content.delegates.IContentLifecycle;

/**
 * Interface for content objects (which can be placed into a content view).
 *
*/

public interface IContent {
    /**
     * Returns the lifecycle delegate for this content object.
     *
     * @return An {@link IContentLifecycle}.
     */

    public IContentLifecycle getLifecycleDelegate();
    
    /**
     * Estimate for the given lifecycle state. Containers add up the estimates of their children.
     */
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);
    
    /**
     * The Android view that displays this content and can be added to a layout.
     */
    public View getView();

    // TODO: Consider moving this non-content method elsewhere to avoid a leaky abstraction
    public boolean setLayerType(int layerType);
}
