/*
 * Holds a three-part version number: major, minor and revision. Equality, hashing and ordering all
 * compare those fields in that order. toString always prints three parts, while toCompactString
 * drops trailing zero parts. fromString parses dotted text leniently. Custom serialization writes
 * a leading long and then the three ints, and reading must consume them in the same order.
 */
package com.apple.fashion.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable<Version>
{
    private static final long serialVersionUID = 1L;

    /**
     * Gives 0.0.0, which fromString uses as its starting value.
     */
    public Version()
    {
        this(0, 0, 0);
    }

    public Version(int major, int minor)
    {
        this(major, minor, 0);
    }

    public Version(int major, int minor, int revision)
    {
        _major = major;
        _minor = minor;
        _revision = revision;
    }

    public int getMajor()
    {
        return _major;
    }

    public int getMinor()
    {
        return _minor;
    }

    public int getRevision()
    {
        return _revision;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Version)
        {
            Version other = (Version) o;

            if (other == this)
            {
                return true;
            }
            return _major == other._major && _minor == other._minor && _revision == other._revision;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // For example, 1.2.3 hashes to 37*(37*1+2)+3 = 1446.
        return 37 * (37 * _major + _minor) + _revision;
    }

    @Override
    @SuppressLint("DefaultLocale")
	public String toString()
	{
        return String.format("%d.%d.%d", _major, _minor, _revision);
	}

    /**
     * For example, 2.0.0 gives "2", 2.1.0 gives "2.1" and 2.0.3 gives "2.0.3": the minor part is
     * kept whenever the revision is nonzero.
     */
    public String toCompactString()
    {
        String ret = String.valueOf(_major);
        if (_minor != 0 || _revision != 0)
        {
            ret += "." + _minor;
            if (_revision != 0)
            {
                ret += "." + _revision;
            }
        }

        return ret;
    }

	public static Version fromString(String versionString)
	{
	    Version ret = new Version();

		String[] parts = _versionParsePattern.split(versionString);

		try
		{
			if (parts.length > 0)
			{
				ret._major = Integer.parseInt(parts[0]);

				if (parts.length > 1)
				{
				    ret._minor = Integer.parseInt(parts[1]);

					if (parts.length > 2)
					{
					    ret._revision = Integer.parseInt(parts[2]);
					}
				}
			}
		}
		// if we don't get a valid X.Y.Z format, we just keep whatever was parsed so far (defaults are 0.0.0).
		catch (NumberFormatException pe)
		{
		}

		return ret;
	}

    /**
     * The sign comes from the first field that differs. For example, comparing 1.2.0 with 1.10.0
     * returns 2-10 = -8, so 1.2 sorts before 1.10 as numbers, not as text.
     */
    @Override
    public int compareTo(Version other)
    {
        if (_major != other._major)
            return _major - other._major;
        else if (_minor != other._minor)
            return _minor - other._minor;
        else
            return _revision - other._revision;
    }

	/**
	 * Splits on a literal dot; without the escape the regex dot would match every character.
	 */
	private static final Pattern _versionParsePattern = Pattern.compile("\\.");

	private int _major;
    private int _minor;
    private int _revision;

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The leading long comes before the three ints, so readObject must read and discard it
        // first to stay aligned.
        out.writeLong(serialVersionUID);
        out.writeInt(_major);
        out.writeInt(_minor);
        out.writeInt(_revision);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.readLong();
        _major = in.readInt();
        _minor = in.readInt();
        _revision = in.readInt();
    }
}
