/*
 * Forwards debug, info and error messages, with or without a throwable, unchanged to the platform
 * log under the caller's tag.
 */
package wip.android.nowlive.util;

/**
 * Thin wrapper over {@link android.util.Log}, so logging goes through one place.
 */
public final class Log {

    /**
     * Private, so only the static methods are used.
     */
    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
