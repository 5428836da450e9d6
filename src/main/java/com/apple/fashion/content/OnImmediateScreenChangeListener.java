package com.apple.fashion.content;

/**
 * This is an interface to consolidate all the different classes that
 * want to be notified of content being viewed or not being viewed.
 */
public interface OnImmediateScreenChangeListener
{
	/**
	 * Invoked when the component that is implementing this interface
	 * may be viewed by the user.
	 */
	void onImmediateScreenEnter();

	/**
	 * Invoked when the component that is implementing this interface
	 * is taken away from view.
	 */
	void onImmediateScreenExit();
}
