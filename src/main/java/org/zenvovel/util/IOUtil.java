/*
 * Closes a Closeable, doing nothing for null and dropping any IOException thrown by close.
 */
package org.zenvovel.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtil {
	private IOUtil() {
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
