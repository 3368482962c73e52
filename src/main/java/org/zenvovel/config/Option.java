/*
 * Base class for typed settings. Subclasses turn their values into strings and read and write them
 * through the shared ConfigInterface store under (group, name).
 */
package org.zenvovel.config;

/**
 * One setting, stored as a string under (group, name).
 */
abstract class Option {
	private final ConfigInterface config;
	private final String group;
	private final String name;
	private final String defaultString;

	Option(ConfigInterface config, String group, String name, String defaultString) {
		this.config = config;
		this.group = group;
		this.name = name;
		this.defaultString = defaultString;
	}

	final String getString() {
		// Nothing is cached here: each call reads the store, so a write made through another
		// Option object with the same key is seen at once.
		return config.getValue(group, name, defaultString);
	}

	/**
	 * A null value removes the stored entry, so the next getString returns defaultString.
	 */
	final void setString(String value) {
		config.setValue(group, name, value);
	}
}
