/*
 * Static logging front end in which every method first checks the category's enabled flag. The e,
 * w, i and wtf variants format the message through createFormattedString and pass it, with any
 * throwable, to the matching android.util.Log call under the category's tag. toast also logs the
 * formatted text as a warning and shows it as a long toast using the application context.
 */
package com.apple.fashion.debug.log;

import android.widget.Toast;

import com.apple.fashion.MainApplication;

import java.util.Locale;

/**
 * Custom log util class. Calls to {@link android.util.Log} are centralized in these methods.
 */

public final class DpsLog {

    // Prevent instantiation
    private DpsLog() {
    }

    public static void d(DpsLogCategory category, final String message, final Object ... args) {
        if (category.isEnabled()) {
        }
    }

    public static void d(DpsLogCategory category, Throwable throwable, final String message, final Object ... args) {
        if (category.isEnabled()) {
        }
    }
    public static void v(DpsLogCategory category, final String message, final Object ... args) {
        if (category.isEnabled()) {
        }
    }

    public static void v(DpsLogCategory category, Throwable throwable, final String message, final Object ... args) {
        if (category.isEnabled()) {
        }
    }

    public static void e(DpsLogCategory category, final String message, final Object ... args) {
        if (category.isEnabled()) {
            // Messages are built only after the enabled check, so a disabled category does no
            // formatting work.
            android.util.Log.e(category.getTag(), createFormattedString(message, args));
        }
    }

    public static void e(DpsLogCategory category, Throwable throwable) {
        if (category.isEnabled()) {
            // An empty message goes with the throwable, because android.util.Log.e has no overload
            // that takes only a throwable.
            android.util.Log.e(category.getTag(), "", throwable);
        }
    }

    public static void e(DpsLogCategory category, Throwable throwable, final String message, final Object ... args) {
        if (category.isEnabled()) {
            android.util.Log.e(category.getTag(), createFormattedString(message, args), throwable);
        }
    }

    public static void w(DpsLogCategory category, final String message, final Object ... args) {
        if (category.isEnabled()) {
            android.util.Log.w(category.getTag(), createFormattedString(message, args));
        }
    }

    public static void w(DpsLogCategory category, Throwable throwable) {
        if (category.isEnabled()) {
            // This uses android.util.Log's warning overload that takes a tag and a throwable
            // without a message.
            android.util.Log.w(category.getTag(), throwable);
        }
    }

    public static void w(DpsLogCategory category, Throwable throwable, final String message, final Object ... args) {
        if (category.isEnabled()) {
            android.util.Log.w(category.getTag(), createFormattedString(message, args), throwable);
        }
    }

    public static void i(DpsLogCategory category, final String message, final Object ... args) {
        if (category.isEnabled()) {
            android.util.Log.i(category.getTag(), createFormattedString(message, args));
        }
    }

    public static void i(DpsLogCategory category, Throwable throwable, final String message, final Object ... args) {
        if (category.isEnabled()) {
            android.util.Log.i(category.getTag(), createFormattedString(message, args), throwable);
        }
    }

    public static void wtf(DpsLogCategory category, final String message, final Object ... args) {
        if (category.isEnabled()) {
            android.util.Log.wtf(category.getTag(), createFormattedString(message, args));
        }
    }

    public static void wtf(DpsLogCategory category, Throwable throwable, final String message, final Object ... args) {
        if (category.isEnabled()) {
            android.util.Log.wtf(category.getTag(), createFormattedString(message, args), throwable);
        }
    }

    public static void toast(DpsLogCategory category, final String message, final Object ... args) {
        // Among these methods, only toast checks for a null category. The others call isEnabled on
        // it directly, so a null category there throws NullPointerException.
        if(category != null && category.isEnabled()){
            String toastMessage = null;
            if (message != null) {
                toastMessage = createFormattedString(message, args);
            }

            // A null message is logged as the text "null" through String.valueOf, but no toast is
            // shown.
            android.util.Log.w(category.getTag(), String.valueOf(toastMessage));

            if (toastMessage != null) {
                Toast.makeText(MainApplication.getAppContext(), toastMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static String createFormattedString(String format, Object ... args) {
        String result;
        try {
            // Locale.US keeps number formatting the same on every device, for example "%.1f" with
            // 1.5 gives "1.5" rather than "1,5".
            result = String.format(Locale.US, format, args);
        } catch (Exception e) {
            // A format failure such as "%d" with a String argument, or a null format, returns the
            // exception's text instead of throwing, so a logging call never breaks its caller.
            result = e.toString();
        }

        return result;
    }

}
