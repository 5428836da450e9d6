/*
 * Scaling modes, each paired with its lowercase text form.
 */
package com.apple.fashion.foliomodel;

public enum ScalingBehavior
{
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");

    private String _name;

    private ScalingBehavior(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    public static ScalingBehavior fromString(CharSequence str)
    {
        // Matching is case-sensitive through contentEquals, so any CharSequence works. "none"
        // parses, but "None" throws IllegalArgumentException, and so does null.
        if (str != null)
        {
            for (ScalingBehavior type : ScalingBehavior.values())
            {
                if (type.toString().contentEquals(str))
                {
                    return type;
                }
            }
        }

        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
