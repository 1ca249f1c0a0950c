/*
 * Persists small settings as text, one file per key in the app's private storage, and parses them
 * back as strings, ints or booleans. Each write replaces the whole file. Each read falls back to
 * the caller's default when the file is missing, empty or unreadable, and exceptions are swallowed
 * rather than passed on.
 */
package com.talvelor;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;

// Each key is stored as the content of a private file with that name.
public class PrefsStorage {

    private static final String TAG = PrefsStorage.class.getSimpleName();

    public static void putInt(Context context, String key, int value) {
        putString(context, key, String.valueOf(value));
    }
    public static void putString(Context context, String key, String value) {
        try {
            // MODE_PRIVATE replaces any earlier content. If opening or writing fails, the
            // exception is swallowed and the caller gets no signal.
            FileOutputStream outputStream = context.openFileOutput(key, Context.MODE_PRIVATE);

            outputStream.write(value.getBytes());
            outputStream.close();
        } catch (Exception ignored) {  }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        putString(context, key, String.valueOf(value));
    }

    public static int getInt(Context context, String key, int defaultValue) {
        int result = defaultValue;
        // An empty default lets a missing file be told apart from a stored value. Text that is not
        // a number, such as "abc", keeps defaultValue.
        String value = getString(context, key, "");
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Integer.parseInt(value);
            } catch (Exception ignored) {  }
        }
        return result;
    }

    public static String getString(Context context, String key, String defaultValue) {
        try {
            String content = "";

            FileInputStream inputStream = context.openFileInput(key);
            int ch;
            // Each byte is turned directly into a char, so only single-byte text, such as the
            // values from putInt and putBoolean, reads back unchanged.
            while ((ch = inputStream.read()) != -1) {
                content += Character.toString((char) ch);
            }
            inputStream.close();

            return TextUtils.isEmpty(content) ? defaultValue : content;
        } catch (Exception ignored) {  }

        return defaultValue;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        boolean result = defaultValue;
        String value = getString(context, key, "");
        if (!TextUtils.isEmpty(value)) {
            try {
                // Boolean.valueOf gives true only for "true", ignoring case, so any other
                // non-empty text reads as false rather than as the default.
                result = Boolean.valueOf(value);
            } catch (Exception ignored) {  }
        }
        return result;
    }
}
