/*
 * Lets an object report whether it is to be treated as visible.
 */
package com.apple.fashion.folioview.gesture;

public interface VisibilityOverrider 
{
	public boolean actingVisible();
}
