/*
 * Resolves a file path to its text format plugin, with native plugins using the app temp
 * directory. A file that can't be created, doesn't exist or has an undetectable MIME type yields
 * null rather than an exception.
 */
package org.zenvovel.text.format;

import android.content.Context;

import org.zenvovel.filesystem.ZLFile;
import org.zenvovel.filesystem.util.PathHelper;
import org.zenvovel.format.BookNotOpenableException;

public final class TextOnlyPluginCollection extends TextPluginCollection {
	public TextOnlyPluginCollection(Context context) {
		super(context, PathHelper.instance(context).tempDirectory());
	}

	public TextFormatPlugin pluginForPath(String filePath) {
		ZLFile file = ZLFile.createFileByPath(applicationContext, filePath);
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			return (TextFormatPlugin)pluginForFileInternal(file);
		} catch (BookNotOpenableException e) {
			return null;
		}
	}

}
