package org.zenvovel.book;

import android.content.Context;

import java.io.File;
import java.util.Collections;

import org.zenvovel.format.BookFormatException;
import org.zenvovel.text.format.TextFormatPlugin;
import org.zenvovel.text.format.TextOnlyPluginCollection;

/**
 * Opens book files: finds the format plugin for the file and reads its metadata into a Book.
 */
public final class BookLoader {
	private static volatile TextOnlyPluginCollection plugins;

	private BookLoader() {
	}

	/**
	 * The book gets the given id, which should be the app's key for the file. Null when no plugin
	 * reads the file or its metadata cannot be read.
	 */
	public static Book fromFile(String path, Context context, long id) {
		final TextFormatPlugin plugin = plugins(context).pluginForPath(path);
		if (plugin == null) {
			return null;
		}
		final Book book = new Book(id, Collections.singletonList(path), titleFromPath(path), null, null);
		try {
			plugin.readMetainfo(book, path);
		} catch (BookFormatException e) {
			return null;
		}
		return book;
	}

	private static TextOnlyPluginCollection plugins(Context context) {
		if (plugins == null) {
			synchronized (BookLoader.class) {
				if (plugins == null) {
					plugins = new TextOnlyPluginCollection(context);
				}
			}
		}
		return plugins;
	}

	/**
	 * The file name without its extension, used until the plugin finds the book's own title.
	 */
	private static String titleFromPath(String path) {
		final String name = new File(path).getName();
		final int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
