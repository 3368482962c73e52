package org.zenvovel.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's settings store. Options are addressed by group and name and kept in shared
 * preferences, so a value written through one option object is seen by every other object for
 * the same key and survives restarts.
 */
public final class ConfigInterface {
	private static volatile ConfigInterface _instance;

	public static ConfigInterface instance(Context context) {
		if (_instance == null) {
			synchronized (ConfigInterface.class) {
				if (_instance == null) {
					_instance = new ConfigInterface(context);
				}
			}
		}
		return _instance;
	}

	private final SharedPreferences preferences;

	private ConfigInterface(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("zenvovel_config", Context.MODE_PRIVATE);
	}

	public BooleanOption booleanOption(String group, String name, boolean defaultValue) {
		return new BooleanOption(this, group, name, defaultValue);
	}

	public <E extends Enum<E>> EnumOption<E> enumOption(String group, String name, E defaultValue) {
		return new EnumOption<E>(this, group, name, defaultValue);
	}

	public StringOption stringOption(String group, String name, String defaultValue) {
		return new StringOption(this, group, name, defaultValue);
	}

	public IntegerRangeOption integerRangeOption(String group, String name, int minValue, int maxValue, int defaultValue) {
		return new IntegerRangeOption(this, group, name, minValue, maxValue, defaultValue);
	}

	String getValue(String group, String name, String defaultValue) {
		return preferences.getString(key(group, name), defaultValue);
	}

	/**
	 * A null value removes the entry, so the option reads its default again.
	 */
	void setValue(String group, String name, String value) {
		final SharedPreferences.Editor editor = preferences.edit();
		if (value == null) {
			editor.remove(key(group, name));
		} else {
			editor.putString(key(group, name), value);
		}
		editor.apply();
	}

	private static String key(String group, String name) {
		return group + ":" + name;
	}
}
