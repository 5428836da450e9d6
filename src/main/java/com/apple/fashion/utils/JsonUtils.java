/*
 * Empty injectable singleton with no fields or methods to inject.
 */
package com.apple.fashion.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton()
public class JsonUtils {

    @Inject
    public JsonUtils() {

    }
}
