package org.zenvovel.util;

/**
 * A MIME type such as "application/epub+zip"; toString gives it back.
 */
public final class MimeType {
	private final String name;

	private MimeType(String name) {
		this.name = name;
	}

	public static MimeType get(String name) {
		return name != null ? new MimeType(name) : null;
	}

	@Override
	public String toString() {
		return name;
	}
}
