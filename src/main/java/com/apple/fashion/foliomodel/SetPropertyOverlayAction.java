/*
 * Action that sets a named property on its target; both strings start null.
 */
package com.apple.fashion.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction
{
    public String propertyName;
    public String propertyValue;
}
