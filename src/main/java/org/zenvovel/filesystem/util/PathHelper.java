package org.zenvovel.filesystem.util;

import android.content.Context;

import java.io.File;

public final class PathHelper {
	private static volatile PathHelper instance;

	public static PathHelper instance(Context context) {
		if (instance == null) {
			synchronized (PathHelper.class) {
				if (instance == null) {
					instance = new PathHelper(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private final Context applicationContext;

	private PathHelper(Context context) {
		applicationContext = context;
	}

	/**
	 * The directory where the format layer keeps the state of the open book (BOOK, EXCEPTION, TOC
	 * and extracted images); it is created when missing.
	 */
	public String tempDirectory() {
		final File dir = new File(applicationContext.getCacheDir(), "text");
		dir.mkdirs();
		return dir.getPath();
	}
}
