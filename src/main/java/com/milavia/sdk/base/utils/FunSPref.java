package com.milavia.sdk.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every method except clear reads and writes the single private file FILE_NAME. Each put opens its
 * own editor, so every call is a separate write.
 */
public final class FunSPref {

    public static final String FILE_NAME = "fun_sdk__base_pref";

    /**
     * Starts true and turns false for good once apply() is found missing. After that, every write
     * commits synchronously.
     */
    private static boolean useApply = true;

    /**
     * Value for string that is now stored in SharedPreferences.
     *
     * @param context Context object
     * @param key     The name that uniquely identifies the preference record.
     * @param val     The value of the string key
     */
    public static void putStr(Context context, String key, String val) {
        // Written through apply(), so the value is readable at once in this process but may not be
        // on disk yet when this returns.
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        apply(editor.putString(key, val));
    }

    /**
     * @param context Context
     * @param key     The name that uniquely identifies the preference record.
     * @return key persistent value in SharedPreferences, the default value is{@code null}.
     */
    public static String getStr(Context context, String key) {
        return getStr(context, key, null);
    }

    /**
     * @param context Context
     * @param key     The name that uniquely identifies the preference record.
     * @param defVal  default value
     * @return key persistent value in SharedPreferences, the default value is{@code defVal}.
     */
    public static String getStr(Context context, String key, String defVal) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defVal);
    }

    /**
     * Value for int that is now stored in SharedPreferences.
     *
     * @param context Context object
     * @param key     The name that uniquely identifies the preference record.
     * @param val     The value of the string key
     */
    public static void putInt(Context context, String key, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        apply(editor.putInt(key, val));
    }

    /**
     * @param context Context
     * @param key     The name that uniquely identifies the preference record.
     * @return key int value in SharedPreferences, the default value is0.
     */
    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    /**
     * @param context Context
     * @param key     The name that uniquely identifies the preference record.
     * @param defVal  default value
     * @return key int value in SharedPreferences, the default value is defVal.
     */
    public static int getInt(Context context, String key, int defVal) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getInt(key, defVal);
    }

    /**
     * Value for boolean that is now stored in SharedPreferences.
     *
     * @param context Context object
     * @param key     The name that uniquely identifies the preference record.
     * @param val     The value of the string key
     */
    public static void putBool(Context context, String key, boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        apply(editor.putBoolean(key, val));
    }

    /**
     * @param context Context
     * @param key     The name that uniquely identifies the preference record.
     * @return key Boolean value in SharedPreferences, the default value is{@code false}.
     */
    public static boolean getBool(Context context, String key) {
        return getBool(context, key, false);
    }

    /**
     * @param context Context
     * @param key     The name that uniquely identifies the preference record.
     * @param defVal  default value
     * @return key Boolean value in SharedPreferences, the default value is{@code defVal}.
     */
    public static boolean getBool(Context context, String key, boolean defVal) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defVal);
    }

    /**
     * Value for long that is now stored in SharedPreferences.
     *
     * @param context Context object
     * @param key     The name that uniquely identifies the preference record.
     * @param val     The value of the string key
     */
    public static void putLong(Context context, String key, long val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        apply(editor.putLong(key, val));
    }

    /**
     * @param context Context
     * @param key     The name that uniquely identifies the preference record.
     * @return key long value in SharedPreferences, the default value is{@code 0L}
     */
    public static long getLong(Context context, String key) {
        return getLong(context, key, 0L);
    }

    /**
     * @param context Context
     * @param key     The name that uniquely identifies the preference record.
     * @param defVal  default value
     * @return key long value in SharedPreferences, the default value is{@code defVal}
     */
    public static long getLong(Context context, String key, long defVal) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getLong(key, defVal);
    }

    /**
     * similar {@link SharedPreferences.Editor#commit()}
     * Unlike {@link SharedPreferences.Editor#apply()},
     * the data persistence will be performed immediately.
     * And the return value.
     *
     * @param context Context
     * @param key     The name that uniquely identifies the preference record.
     * @param val     The object value of the key; only String, Integer, Boolean, Float and Long values are stored.
     * @return true{@link SharedPreferences.Editor#commit()} return true and persistent data successfully,
     * false otherwise
     */
    public static boolean putSync(Context context, String key, Object val) {
        // Values of any other type, including null, put nothing, yet commit still runs on the
        // empty edit. A true result therefore does not prove the key was written.
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (val instanceof String) {
            editor.putString(key, (String) val);
        } else if (val instanceof Integer) {
            editor.putInt(key, (int) val);
        } else if (val instanceof Boolean) {
            editor.putBoolean(key, (boolean) val);
        } else if (val instanceof Long) {
            editor.putLong(key, (long) val);
        } else if (val instanceof Float) {
            editor.putFloat(key, (float) val);
        }

        // commit blocks the calling thread until the write reaches disk, and returns its success.
        return editor.commit();
    }

    /**
     * The getters return their default when a key is absent, so only this tells a missing key from
     * a stored value equal to the default.
     */
    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        apply(editor.remove(key));
    }

    /**
     * Clears the file named by spName, not FILE_NAME. Pass FILE_NAME to empty this class's own
     * preferences.
     */
    public static void clear(Context context, String spName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
        apply(editor.clear());
    }

    /**
     * apply() queues the write asynchronously. NoSuchMethodError covers platforms whose Editor has
     * no apply(); there this write and all later ones fall back to commit.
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
