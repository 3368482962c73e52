package org.zenvovel.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image whose encoded bytes (JPEG, PNG, GIF …) can be read as a stream.
 */
public abstract class StreamImage {
	public abstract InputStream inputStream() throws IOException;
}
