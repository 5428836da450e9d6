/*
 * Stand-in for the com.adobe.reader PDF engine's JNIInitializer (outside code that can't be had here).
 * The real one loads the engine's native library; this stand-in engine is plain Java.
 */
package com.adobe.reader;

public class JNIInitializer {
    /**
     * @return true: the stand-in engine has no native library at libPath to load.
     */
    public static boolean ensureInit(String libPath) {
        return true;
    }
}
