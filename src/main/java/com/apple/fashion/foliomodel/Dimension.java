package com.apple.fashion.foliomodel;

/**
 * An immutable width and height in pixels. Unlike {@link TargetDimension}, the order is as given,
 * so it follows the orientation.
 */
public class Dimension
{
    public final int width;
    public final int height;

    public Dimension(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * True for an empty size, i.e. when either side is zero or less, so nothing can be drawn or
     * divided by it.
     */
    public boolean isNull()
    {
        return (width <= 0) || (height <= 0);
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }

        if (!(other instanceof Dimension))
        {
            return false;
        }

        Dimension otherDimension = (Dimension) other;
        return (width == otherDimension.width) && (height == otherDimension.height);
    }

    @Override
    public int hashCode()
    {
        return (width * 37) + height;
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }
}
