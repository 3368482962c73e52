package org.zenvovel.config;

/**
 * The constant's name is stored; a stored name the enum no longer has reads as the default.
 */
public final class EnumOption<E extends Enum<E>> extends Option {
	private final E defaultValue;

	EnumOption(ConfigInterface config, String group, String name, E defaultValue) {
		super(config, group, name, defaultValue.name());
		this.defaultValue = defaultValue;
	}

	public E getValue() {
		try {
			return Enum.valueOf(defaultValue.getDeclaringClass(), getString());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public void setValue(E value) {
		setString(value != null ? value.name() : null);
	}
}
