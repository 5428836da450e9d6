package com.apple.fashion.webview;

/**
 * A handler for JavaScript touch events.
 */
public interface JavascriptEventHandler
{
    /**
     * Handle a JavaScript touch event.
     * @param eventName  The name of the JS touch event.
     * @param pageX Contains the X coordinate of the touch point.
     * @param pageY Contains the Y coordinate of the touch point.
     * @param originX Contains the X coordinate of the offset target.
     * @param originY Contains the Y coordinate of the offset target.
     * @param defaultPrevented True if the default event action was prevented.
     */
    public void onJSEvent(String eventName, int pageX, int pageY, int originX,  int originY, boolean defaultPrevented);

    /**
     * Determines if the current touch event is a scroll event.
     *
     * @param pageX X coordinate of the touch point.
     * @param pageY Y coordinate of the touch point.
     * @param originX X coordinate of the offset target.
     * @param originY Y coordinate of the offset target.
     * @return True if the touch should scroll the web view.
     */
    public boolean canScroll(int pageX, int pageY, int originX, int originY);
}
