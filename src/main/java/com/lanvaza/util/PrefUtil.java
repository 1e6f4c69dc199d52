/*
 * Wraps one SharedPreferences file, opened private to the app by make. Writes go through apply, so
 * reads in this process see a new value at once while the disk write happens in the background.
 * Reading a missing key gives a default rather than failing. Objects travel as JSON through the
 * shared Gson, and putObject with null or removeObj drops the key.
 */
package com.lanvaza.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanvaza.client.model.convert.GsonProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One named SharedPreferences file. Objects are stored as JSON strings written by the app's Gson.
 */
public class PrefUtil {

    private static final String TAG = "PrefUtil";

    private final SharedPreferences pref;
    private final Gson gson = GsonProvider.getInstance();

    private PrefUtil(SharedPreferences pref) {
        this.pref = pref;
    }

    public static PrefUtil make(Context context, String name) {
        // The platform caches SharedPreferences by name, so two PrefUtil objects made for one name
        // see the same values.
        return new PrefUtil(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * A missing key gives "", never null.
     */
    public String getString(String key) {
        return pref.getString(key, "");
    }

    public String getString(String key, String defValue) {
        return pref.getString(key, defValue);
    }

    public void putString(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    /**
     * A missing key gives false.
     */
    public boolean getBoolean(String key) {
        return pref.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return pref.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        pref.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return pref.getInt(key, defValue);
    }

    /**
     * Returns a copy the caller may change and store back; a missing key gives an empty set.
     */
    public Set<String> getStringSet(String key) {
        // The set that SharedPreferences returns must not be modified, hence the copy.
        return new HashSet<String>(pref.getStringSet(key, Collections.<String>emptySet()));
    }

    public void putStringSet(String key, Set<String> values) {
        // Copying means later changes the caller makes to values do not reach the stored set.
        pref.edit().putStringSet(key, new HashSet<String>(values)).apply();
    }

    /**
     * Stores obj as JSON; a null obj removes the key.
     */
    public void putObject(String key, Object obj) {
        if (obj == null) {
            removeObj(key);
        } else {
            putString(key, gson.toJson(obj));
        }
    }

    /**
     * Null when the key is missing or its JSON does not parse as clazz.
     */
    public Object getObject(String key, Class<?> clazz) {
        String json = pref.getString(key, null);
        if (StringUtil.isBlank(json)) {
            return null;
        }
        try {
            // Only JsonParseException is caught; its subclass JsonSyntaxException covers malformed
            // JSON.
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            LogUtil.e(TAG, "deserialize err", e);
            return null;
        }
    }

    public void removeObj(String key) {
        pref.edit().remove(key).apply();
    }

    public void clear() {
        // Only the keys of this file are removed; other named files keep their values.
        pref.edit().clear().apply();
    }
}
