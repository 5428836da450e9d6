/*
 * Horizontal alignment values, each carrying the lowercase text used both for parsing and for
 * toString.
 */
package com.apple.fashion.foliomodel;

public enum HorizontalJustification
{
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private String _name;

    private HorizontalJustification(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    public static HorizontalJustification fromString(CharSequence str)
    {
        // Matching is case-sensitive through contentEquals, so "left" parses but "Left" does not.
        // Null or unmatched input throws IllegalArgumentException instead of returning a default.
        if (str != null)
        {
            for (HorizontalJustification type : HorizontalJustification.values())
            {
                if (type.toString().contentEquals(str))
                {
                    return type;
                }
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
