package org.zenvovel.format;

/**
 * The file's format cannot be recognised.
 */
public class BookNotOpenableException extends BookException {
	public BookNotOpenableException(String message) {
		super(message);
	}
}
