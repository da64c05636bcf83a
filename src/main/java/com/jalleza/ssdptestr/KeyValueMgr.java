package com.jalleza.ssdptestr;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Persistent store of values by key. Each key keeps a list of values, most recent first, each with
 * a favourite value; a negative favourite value marks a preset choice that is never the current
 * value. The lists are kept as JSON arrays of [value, favValue] pairs in the SharedPreferences
 * named name.
 */
public class KeyValueMgr {

    private SharedPreferences prefs = null;
    private int maxValues = 0;

    KeyValueMgr(String name, int maxValues) {
        prefs = AndroidUtils.getInstance().getActivity().getSharedPreferences(name,
                Context.MODE_PRIVATE);
        this.maxValues = maxValues;
    }

    private synchronized JSONArray getValues(String key) {
        try {
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (JSONException ex) {
            return new JSONArray();
        }
    }

    /**
     * Returns null for an index out of range.
     */
    synchronized String getValueForKeyAtIndex(String key, int index) {
        JSONArray entry = getValues(key).optJSONArray(index);
        return (entry != null) ? entry.optString(0, null) : null;
    }

    synchronized int getNumberOfValues(String key) {
        return getValues(key).length();
    }

    synchronized boolean valueExists(String key, String value) {
        return indexOf(getValues(key), value) >= 0;
    }

    private int indexOf(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) {
            if (value.equals(values.optJSONArray(i).optString(0, null))) return i;
        }
        return -1;
    }

    /**
     * The most recent value whose favourite value is not negative, or null when there is none.
     */
    synchronized String getMostRecentValueForKey(String key) {
        JSONArray values = getValues(key);
        for (int i = 0; i < values.length(); i++) {
            JSONArray entry = values.optJSONArray(i);
            if (entry.optInt(1) >= 0) return entry.optString(0, null);
        }
        return null;
    }

    /**
     * Stores value as the key's most recent entry. When exists is true the entry already there is
     * moved to the front rather than added again. At most maxValues entries stay, the oldest go.
     */
    synchronized void setValueForKey(String key, String value, int favValue, boolean exists) {
        JSONArray values = getValues(key);
        if (exists) {
            int i = indexOf(values, value);
            if (i >= 0) values.remove(i);
        }
        JSONArray newValues = new JSONArray();
        newValues.put(new JSONArray().put(value).put(favValue));
        for (int i = 0; i < values.length() && newValues.length() < maxValues; i++) {
            newValues.put(values.opt(i));
        }
        prefs.edit().putString(key, newValues.toString()).apply();
    }

    /**
     * True when there was an entry at index to delete.
     */
    synchronized boolean delValueForKeyAtIndex(String key, int index) {
        JSONArray values = getValues(key);
        boolean deleted = index >= 0 && index < values.length();
        if (deleted) {
            values.remove(index);
            prefs.edit().putString(key, values.toString()).apply();
        }
        return deleted;
    }
}
