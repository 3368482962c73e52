// Stand-in for the reader's native format library: helpers its format readers share.
package org.zenvovel.nativeformats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.zenvovel.image.FileImage;
import org.zenvovel.image.FileImageProxy;

final class PluginUtil {
	private PluginUtil() {
	}

	/**
	 * The file name without directory and extension, used when the book names no title.
	 */
	static String fileTitle(String path) {
		String name = new File(path).getName();
		final int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	static byte[] readAll(InputStream stream) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[16384];
		int n;
		while ((n = stream.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static byte[] readFile(String path) throws IOException {
		try (InputStream stream = new FileInputStream(path)) {
			return readAll(stream);
		}
	}

	/**
	 * A cover whose bytes are produced on synchronize(), through a file in the covers folder of
	 * the temporary directory named after the book's path.
	 */
	static FileImageProxy coverProxy(final String tempDirectory, final String bookPath, final CoverSource source) {
		return new FileImageProxy() {
			@Override
			protected FileImage retrieveRealImage() {
				try {
					final byte[] data = source.read();
					if (data == null || data.length == 0) {
						return null;
					}
					final File dir = new File(tempDirectory, "covers");
					dir.mkdirs();
					final File file = new File(dir, Integer.toHexString(bookPath.hashCode()) + ".img");
					try (FileOutputStream stream = new FileOutputStream(file)) {
						stream.write(data);
					}
					return new FileImage(file.getPath(), 0, data.length);
				} catch (Exception e) {
					return null;
				}
			}
		};
	}

	interface CoverSource {
		byte[] read() throws Exception;
	}
}
