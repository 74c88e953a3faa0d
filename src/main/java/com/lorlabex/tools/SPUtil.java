/*
 * Reads and writes typed values in a private SharedPreferences file, always looked up through the
 * application context; every method except clear uses FILE_NAME, while clear takes the file name
 * from its caller. Ordinary writes pass through the private apply helper, which saves
 * asynchronously with Editor.apply() and switches to a synchronous commit() once apply() turns out
 * to be missing. putSync always commits and reports whether the write succeeded. Readers return
 * the caller's default, or null, 0 or false, when the key is absent.
 */
package com.lorlabex.tools;

import android.content.Context;
import android.content.SharedPreferences;

public final class SPUtil {
    public static final String FILE_NAME = "com.lorlabex.sdk.tools.kg_pref";

    /**
     * Shared across all callers: it is true until apply() catches NoSuchMethodError, and from then
     * on every write in the process uses commit().
     */
    private static boolean useApply = true;

    public static void putStr(Context context, String key, String value) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Android treats putString with a null value as removing the key.
        apply(pref.edit().putString(key, value));
    }

    public static String getStr(Context context, String key) {
        return getStr(context, key, null);
    }

    public static String getStr(Context context, String key, String defValue) {
        String result;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // SharedPreferences getters throw ClassCastException when the key holds a value of another
        // type, for example an int read through getStr.
        result = pref.getString(key, defValue);
        return result;
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        apply(pref.edit().putInt(key, value));
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        int result;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        result = pref.getInt(key, defValue);
        return result;
    }

    public static void putBool(Context context, String key, boolean value) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        apply(pref.edit().putBoolean(key, value));
    }

    public static boolean getBool(Context context, String key) {
        return getBool(context, key, false);
    }

    public static boolean getBool(Context context, String key, boolean defValue) {
        boolean result;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        result = pref.getBoolean(key, defValue);
        return result;
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        apply(pref.edit().putLong(key, value));
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, 0);
    }

    public static long getLong(Context context, String key, long defValue) {
        long result;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        result = pref.getLong(key, defValue);
        return result;
    }

    /**
     * A value of any type other than String, Integer, Boolean, Long or Float, null included, is
     * skipped, yet commit() still runs and its result is returned.
     */
    public static boolean putSync(Context context, String key, Object value) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        // commit() writes to disk on the calling thread and returns false if the write fails,
        // unlike apply(), which returns nothing.
        return editor.commit();
    }

    public static boolean contains(Context context, String key) {
        boolean result;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        result = pref.contains(key);
        return result;
    }

    public static void remove(Context context, String key) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        apply(pref.edit().remove(key));
    }

    /**
     * With FILE_NAME as the argument this empties the store shared by the other methods; any other
     * name clears that file instead.
     */
    public static void clear(Context context, String fileName) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        apply(pref.edit().clear());
    }

    /**
     * Applies an editor's changes asynchronously, or synchronously once apply() has been found
     * missing.
     */
    private static void apply(SharedPreferences.Editor editor) {
        try {
            if (useApply) {
                editor.apply();
            } else {
                editor.commit();
            }
        } catch (NoSuchMethodError e) {
            useApply = false;
            editor.commit();
        }
    }

}
