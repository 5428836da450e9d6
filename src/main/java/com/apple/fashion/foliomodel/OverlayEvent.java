/*
 * Describes a container event: the swipe direction that triggers it, the handler that responds,
 * and whether the direction is reversed. Both nested enums map camel-case text to values and back.
 */
package com.apple.fashion.foliomodel;

public class OverlayEvent
{
    public enum Type
    {
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe");

        private String _name;

        private Type(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        public static Type fromString(String str)
        {
            // Match is exact and case-sensitive: "verticalSwipe" parses, but "verticalswipe"
            // throws IllegalArgumentException, and so does null.
            if (str != null)
            {
                for (Type type : Type.values())
                {
                    if (str.equals(type.toString()))
                    {
                        return type;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container event type");
        }
    }

    public enum Handler
    {
        SCROLL("scroll"),
        CHANGE_STATE("changeState");

        private String _name;

        private Handler(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        public static Handler fromString(String str)
        {
            // Uses the same exact matching as Type.fromString; its own message tells a handler
            // failure apart from a type failure.
            if (str != null)
            {
                for (Handler handler : Handler.values())
                {
                    if (str.equals(handler.toString()))
                    {
                        return handler;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container event handler");
        }
    }

    public Type type;
    public Handler handler;
    public boolean reverseDirection;

    public OverlayEvent()
    {
        // Type and handler stay null until set; only reverseDirection gets a default.
        reverseDirection = false;
    }
}
