package org.zenvovel.format;

/**
 * The file has a known format but its content cannot be read (damaged, encrypted or in an
 * unsupported variant).
 */
public class BookFormatException extends BookException {
	public BookFormatException(String message) {
		super(message);
	}
}
