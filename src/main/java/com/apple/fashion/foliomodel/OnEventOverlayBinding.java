/*
 * Binding that ties an event type to an action aimed at a target. The action may be a single
 * action or a nested group, since both extend BaseOverlayAction.
 */
package com.apple.fashion.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
    public enum Type
    {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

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
            // Matching ignores case. Null or unknown text throws IllegalArgumentException, so
            // callers parsing markup must catch it or validate the text first.
            if (str != null)
            {
                for (Type type : Type.values())
                {
                    if (str.equalsIgnoreCase(type.toString()))
                    {
                        return type;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown event type value");
        }
    }

    public Type type;
    public BaseOverlayAction action;
    public String target;

    public OnEventOverlayBinding(Type type)
    {
        // Only the type is set here; action and target stay null until assigned.
        this.type = type;
    }
}
