package com.apple.fashion.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils
{
    /**
     * A new set of the array's values; the keys are dropped and later changes to either side do
     * not reach the other.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> sparseArray)
    {
        Set<T> set = new HashSet<T>(sparseArray.size());

        for (int i = 0; i < sparseArray.size(); i++)
        {
            set.add(sparseArray.valueAt(i));
        }

        return set;
    }
}
