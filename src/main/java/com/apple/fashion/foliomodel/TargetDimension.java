/*
 * Immutable screen size with the larger side first, parsed from text such as "1024x768" and usable
 * as a hash key through value equality. The constructor enforces the ordering, while fromString
 * swaps the numbers so the text may give them in either order.
 */
package com.apple.fashion.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * An immutable class which represents a target screen dimensions, which in our model
 * should always be such that the "wide dimension" comes first, regardless of whether
 * the device happens to be in landscape or portrait orientation.
 */
public class TargetDimension implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final int wideDimension;
    public final int narrowDimension;

    /**
     * Compiled on the first parse and reused afterwards; the null check is not synchronized, so
     * two threads may each compile one.
     */
    private static Pattern _dimensionParsePattern = null;

    public TargetDimension(int wideDimension, int narrowDimension)
    {
        // Rejects negative sides and a narrow side larger than the wide one, so every instance
        // keeps 0 <= narrow <= wide; 0x0 is allowed.
        if ((wideDimension < 0) || (narrowDimension < 0))
        {
            throw new IllegalArgumentException("Invalid target dimensions");
        }

        if (wideDimension < narrowDimension)
        {
            throw new IllegalArgumentException("Invalid target dimensions");
        }

        this.wideDimension = wideDimension;
        this.narrowDimension = narrowDimension;
    }

    @Override
    public boolean equals(Object other)
    {
        // Equal only when both sides match. A null or non-TargetDimension argument gives false,
        // and the same instance skips the field comparison.
        boolean result = true;

        if (other instanceof TargetDimension)
        {
            TargetDimension otherDimension = (TargetDimension) other;

            if (otherDimension != this)
            {
                if ((wideDimension != otherDimension.wideDimension) || (narrowDimension != otherDimension.narrowDimension))
                {
                    result = false;
                }
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Uses both fields, so it agrees with equals. For example, 1024x768 hashes to 1024*37+768
        // = 38656.
        return (wideDimension * 37) + narrowDimension;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        // Prints the wide side first, e.g. "1024x768", which fromString parses back to an equal
        // value.
        return String.format("%dx%d", wideDimension, narrowDimension);
    }

    public static TargetDimension fromString(String dimensionString)
    {
        TargetDimension result;

        if (_dimensionParsePattern == null)
        {
            _dimensionParsePattern = Pattern.compile("x");
        }

        // An empty or missing string means any screen (0x0).
        if ((dimensionString == null) || (dimensionString.isEmpty()))
        {
            result = new TargetDimension(0, 0);
        }
        else
        {
            // Splits on a lowercase 'x' only. "768x1024" gives ["768","1024"], which are swapped
            // to 1024x768. "1024x" loses its trailing empty part, leaving one element, and throws.
            // Non-numeric parts throw NumberFormatException, which is an IllegalArgumentException,
            // and negative numbers reach the constructor and are rejected there.
            final String[] numberStrings = _dimensionParsePattern.split(dimensionString);

            if ((numberStrings != null) && (numberStrings.length == 2))
            {
                final int number1 = Integer.parseInt(numberStrings[0]);
                final int number2 = Integer.parseInt(numberStrings[1]);

                if (number1 < number2)
                {
                    result = new TargetDimension(number2, number1);
                }
                else
                {
                    result = new TargetDimension(number1, number2);
                }
            }
            else
            {
                throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
            }
        }

        return result;
    }
}
