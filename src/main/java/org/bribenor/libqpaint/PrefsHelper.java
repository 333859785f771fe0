/*
 * Static helpers over the private "UserInfo" shared preferences, where each value is a string and
 * a list is kept as one '&'-joined string, plus a random count and a reverse lookup in a map.
 */
package org.bribenor.libqpaint;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class PrefsHelper {

    public static int randomCount() {
        // Math.random() lies in [0,1), so the product lies in [0,6) and the cast truncates:
        // results run from 3 to 8 inclusive.
        return (int) (Math.random() * 6 + 3);
    }

    public static void clearValue(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stores an empty string instead of removing the key; getValue returns "" in both cases.
        editor.putString(key, "");
        // commit() writes synchronously on the calling thread; its success result is ignored.
        editor.commit();
    }

    public static void appendValue(Context context, String key, String value) {
        String over_level = getValue(context, key);
        // Each append adds a leading '&': from "" appending "a" then "b" gives "&a&b", the form
        // QPaintHelper.setTestSvg checks with its "&name&" search.
        over_level = over_level+ "&"+ value;
        SharedPreferences settings = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, over_level);
        editor.commit();
    }

    public static String getValue(Context context, String key){
        return context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Returns the first key, in the map's iteration order, whose value equals value, or "" when no
     * entry matches.
     */
    public static String findKeyByValue(Map<String, Integer> map, int value) {
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return "";
    }
}
