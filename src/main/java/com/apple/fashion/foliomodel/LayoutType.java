/*
 * Layout direction values, each paired with its lowercase text form.
 */
package com.apple.fashion.foliomodel;

public enum LayoutType
{
    VERTICAL("vertical"),
    HORIZONTAL("horizontal");

    private String _name;

    private LayoutType(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Unlike HorizontalJustification, matching here ignores case, so "Vertical" parses. Null or
     * unknown text throws IllegalArgumentException.
     */
    public static LayoutType fromString(String str)
    {
        if (str != null)
        {
            for (LayoutType type : LayoutType.values())
            {
                if (str.equalsIgnoreCase(type.toString()))
                {
                    return type;
                }
            }
        }

        throw new IllegalArgumentException("Unknown layout");
    }
}
