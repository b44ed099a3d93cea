package com.galtevex.crypto;

/**
 * The entry point where the JNI library is loaded via System.loadLibrary("dv"). The first
 * successful call to init() loads the library; all subsequent calls return the cached result.
 */
public class JniModule {
    private static boolean sLoadSuccess = false;
    private static boolean sLoaded = false;

    public static boolean init() {

        if (!sLoaded) {
            try {
                System.loadLibrary("dv");
            } catch (UnsatisfiedLinkError e) {
                // could not load the native library; lets callers detect the problem
                // before the first real call to the crypto service
                return false;
            }

            sLoaded = true;
            sLoadSuccess = true;
        }

        return sLoadSuccess;
    }

    public static boolean loaded() {
        return init();
    }
}
