/*
 * Overlay that carries bindings. The list is final, created once and starts empty, so callers add
 * to it rather than replace it.
 */
package com.apple.fashion.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay
{
    final public List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

    public BindableOverlay(String id)
    {
        super(id);
    }
}
