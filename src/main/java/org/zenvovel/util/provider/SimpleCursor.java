package org.zenvovel.util.provider;

import android.database.MatrixCursor;

/**
 * A one-row cursor. Errors travel as a row with the exception's simple class name in "error" and
 * its text in "message".
 */
public class SimpleCursor extends MatrixCursor {
	public SimpleCursor(String[] columns, Object[] row) {
		super(columns, 1);
		addRow(row);
	}

	public static SimpleCursor error(Throwable throwable) {
		return new SimpleCursor(
			new String[] { "error", "message" },
			new Object[] { throwable.getClass().getSimpleName(), throwable.getMessage() }
		);
	}
}
