package eu.obdalia.lib.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Static access to the user's preferences. The first String names the preference group, kept in a
 * SharedPreferences file of its own; the second is the key within it. Where a trailing boolean is
 * given, true writes at once (commit) and false writes in the background (apply).
 */
public class Preferences {

    private static SharedPreferences get(Context context, String group) {
        return context.getSharedPreferences(group, Context.MODE_PRIVATE);
    }

    private static void write(SharedPreferences.Editor editor, boolean now) {
        if (now) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static boolean getBooleanUserPreference(Context context, String group, String key, boolean def) {
        return get(context, group).getBoolean(key, def);
    }

    public static void setBooleanUserPreference(Context context, String group, String key, boolean value) {
        write(get(context, group).edit().putBoolean(key, value), false);
    }

    public static int getIntUserPreference(Context context, String group, String key, int def) {
        return get(context, group).getInt(key, def);
    }

    public static void setIntUserPreference(Context context, String group, String key, int value) {
        write(get(context, group).edit().putInt(key, value), false);
    }

    public static long getLongUserPreference(Context context, String group, String key, long def) {
        return get(context, group).getLong(key, def);
    }

    public static void setLongUserPreference(Context context, String group, String key, long value) {
        setLongUserPreference(context, group, key, value, false);
    }

    public static void setLongUserPreference(Context context, String group, String key, long value, boolean now) {
        write(get(context, group).edit().putLong(key, value), now);
    }

    public static String getStringUserPreference(Context context, String group, String key, String def) {
        return get(context, group).getString(key, def);
    }

    /**
     * A null value removes the key.
     */
    public static void setStringUserPreference(Context context, String group, String key, String value, boolean now) {
        write(get(context, group).edit().putString(key, value), now);
    }

    public static void removePreference(Context context, String group, String key, boolean now) {
        write(get(context, group).edit().remove(key), now);
    }

    /**
     * Int lists are kept as one comma separated String under the same key, so that
     * setStringUserPreference with null clears them too.
     *
     * @return a mutable list, or null when nothing is stored
     */
    public static ArrayList<Integer> getIntArrUserPreference(Context context, String group, String key) {
        String s = getStringUserPreference(context, group, key, null);
        if (s == null) return null;

        ArrayList<Integer> list = new ArrayList<>();
        for (String part : s.split(",")) {
            if (!part.isEmpty()) list.add(Integer.parseInt(part));
        }
        return list;
    }

    public static void setIntArrUserPreference(Context context, String group, String key, ArrayList<Integer> list) {
        StringBuilder s = new StringBuilder();
        for (Integer nr : list) {
            if (s.length() > 0) s.append(',');
            s.append(nr);
        }
        setStringUserPreference(context, group, key, s.toString(), false);
    }

    /**
     * A random key made on the first call and kept, so that it names this installation.
     */
    public static String getInstallationKey(Context context, String group, String key) {
        String installationKey = getStringUserPreference(context, group, key, null);
        if (installationKey == null) {
            installationKey = UUID.randomUUID().toString();
            setStringUserPreference(context, group, key, installationKey, true);
        }
        return installationKey;
    }
}
