/*
 * Orientation support values, parsed case-insensitively from their text form and combined by
 * keeping only what two values share.
 */
package com.apple.fashion.foliomodel;

public enum SupportedOrientations
{
    NONE("never"),
    BOTH("always"),
    LANDSCAPE_ONLY("landscape"),
    PORTRAIT_ONLY("portrait");

    private String _name;

    private SupportedOrientations(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    public static SupportedOrientations fromString(String str)
    {
        // Matching uses the text forms never, always, landscape and portrait, not the constant
        // names, so "BOTH" throws IllegalArgumentException while "Always" parses.
        if (str != null)
        {
            for (SupportedOrientations type : SupportedOrientations.values())
            {
                if (str.equalsIgnoreCase(type.toString()))
                {
                    return type;
                }
            }
        }

        throw new IllegalArgumentException("Unknown orientation");
    }

    public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations one, SupportedOrientations two)
    {
        SupportedOrientations result;

        // Returns what both inputs allow. Null or NONE on either side gives NONE, BOTH defers to
        // the other value, equal values keep that value, and LANDSCAPE_ONLY with PORTRAIT_ONLY
        // gives NONE. For example, BOTH with PORTRAIT_ONLY yields PORTRAIT_ONLY.
        if ((one == null) || (one == NONE) || (two == null) || (two == NONE))
        {
            result = NONE;
        }
        else if (one == BOTH)
        {
            result = two;
        }
        else if ((two == BOTH) || (one == two))
        {
            result = one;
        }
        else
        {
            result = NONE;
        }

        return result;
    }
}
