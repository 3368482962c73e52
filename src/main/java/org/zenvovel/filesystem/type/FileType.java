/*
 * A book file type: an id together with the MIME types that map to it.
 */
package org.zenvovel.filesystem.type;

import java.util.Arrays;
import java.util.List;

public final class FileType {
	public final String Id;
	final List<String> mimeTypes;

	FileType(String id, String... mimeTypes) {
		Id = id;
		// Arrays.asList gives a fixed-size list backed by the varargs array.
		this.mimeTypes = Arrays.asList(mimeTypes);
	}
}
