/*
 * A setting holding a boolean, stored as the text "true" or "false".
 */
package org.zenvovel.config;

public final class BooleanOption extends Option {
	BooleanOption(ConfigInterface config, String group, String name, boolean defaultValue) {
		super(config, group, name, String.valueOf(defaultValue));
	}

	public boolean getValue() {
		// Only the exact text "true" reads as true, so any other stored string reads as false.
		return "true".equals(getString());
	}

	public void setValue(boolean value) {
		setString(String.valueOf(value));
	}
}
