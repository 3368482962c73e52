/*
 * A setting whose value is the stored string itself.
 */
package org.zenvovel.config;

public final class StringOption extends Option {
	StringOption(ConfigInterface config, String group, String name, String defaultValue) {
		super(config, group, name, defaultValue);
	}

	public String getValue() {
		return getString();
	}

	public void setValue(String value) {
		// Passing null clears the entry, so the next read returns the default.
		setString(value);
	}
}
