package org.zenvovel.filesystem;

import android.content.Context;

import java.io.File;

/**
 * A book file on the device, addressed by its path.
 */
public final class ZLFile {
	private final File file;

	private ZLFile(File file) {
		this.file = file;
	}

	/**
	 * Returns null for a null or empty path.
	 */
	public static ZLFile createFileByPath(Context context, String path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		return new ZLFile(new File(path));
	}

	public boolean exists() {
		return file.isFile();
	}

	public String getPath() {
		return file.getPath();
	}
}
