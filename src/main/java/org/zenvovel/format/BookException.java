/*
 * Checked base exception for book errors; it carries only a message.
 */
package org.zenvovel.format;

public class BookException extends Exception {
	public BookException(String message) {
		super(message);
	}
}
