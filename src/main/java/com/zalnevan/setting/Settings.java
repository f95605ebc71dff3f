/*
 * Reads the default shared preferences into a snapshot map once at construction, and again on each
 * updateSettings. Every getter reads that snapshot, so a value written elsewhere is seen only
 * after updateSettings. The ten getters are the same lookup, with a key given by the caller.
 */
package com.zalnevan.setting;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Map;

// the keyboard settings: int values under the R.string.key_* names, in the same preferences as Common
public class Settings {

	private final Context mContext;
	private Map<String, ?> mValues;

	public Settings(Context context) {
		mContext = context;
		updateSettings();
	}

	public void updateSettings() {
		mValues = PreferenceManager.getDefaultSharedPreferences(mContext).getAll();
	}

	public void setConfigureData(String key, int value) {
		// commit writes synchronously, so the snapshot read right after includes the new value.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(key, value).commit();
		updateSettings();
	}

	/**
	 * Integers pass as they are, and strings such as "2" are parsed to 2. A missing key, another
	 * type, or text like "abc" gives 0.
	 */
	private int getInt(String key) {
		Object value = mValues.get(key);
		if (value instanceof Integer) return (Integer) value;
		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public int getHanKeyboard(String key) { return getInt(key); }

	public int getAutoContact(String key) { return getInt(key); }

	public int getMultiContact(String key) { return getInt(key); }

	public int getKeyEffect(String key) { return getInt(key); }

	public int getKeyEffect2(String key) { return getInt(key); }

	public int getKeySkin(String key) { return getInt(key); }

	public int getKeySize(String key) { return getInt(key); }

	public int getAddButton(String key) { return getInt(key); }

	public int getKeyLangType(String key) { return getInt(key); }

	public int getAddNumbers(String key) { return getInt(key); }
}
