/*
 * A bounded integer setting stored as decimal text under its group and name.
 */
package org.zenvovel.config;

/**
 * An integer kept within [minValue, maxValue]: values outside are clamped on write and on read.
 */
public final class IntegerRangeOption extends Option {
	public final int minValue;
	public final int maxValue;
	private final int defaultValue;

	IntegerRangeOption(ConfigInterface config, String group, String name, int minValue, int maxValue, int defaultValue) {
		// The default is clamped before it is handed to the base class, so the fallback string is
		// always inside the range. Example: with range 1 to 10, a default of 15 becomes "10".
		super(config, group, name, String.valueOf(clamp(defaultValue, minValue, maxValue)));
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.defaultValue = clamp(defaultValue, minValue, maxValue);
	}

	public int getValue() {
		try {
			// Clamping on read also covers a stored value outside the range. Example: a stored
			// "42" with range 0 to 10 reads as 10.
			return clamp(Integer.parseInt(getString()), minValue, maxValue);
		} catch (NumberFormatException e) {
			// Stored text that is not an integer reads as the clamped default.
			return defaultValue;
		}
	}

	public void setValue(int value) {
		setString(String.valueOf(clamp(value, minValue, maxValue)));
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
