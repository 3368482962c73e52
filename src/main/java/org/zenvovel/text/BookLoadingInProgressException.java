package org.zenvovel.text;

import org.zenvovel.format.BookException;

/**
 * The provider's answer while the model of a book given to set_book is still being built; the
 * caller retries later.
 */
public final class BookLoadingInProgressException extends BookException {
	public BookLoadingInProgressException() {
		super("Book loading in progress");
	}
}
