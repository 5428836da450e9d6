/*
 * Gives injected callers the current wall-clock time in milliseconds through an instance method.
 */
package com.apple.fashion.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/*
 * Wrapper class for System.currentTimeMillis
 */
@Singleton
public class TimeUtils
{
    @Inject
    public TimeUtils()
    {
    }

    public long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }
}
