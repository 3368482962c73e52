/*
 * Lazily provides one shared cover loader that tries each path of a book in turn. It returns the
 * first cover image a text plugin can read. The plugin collection is created once, on first use,
 * under double-checked locking.
 */
package org.zenvovel.text.info;

import android.content.Context;

import org.zenvovel.book.Book;
import org.zenvovel.image.FileImageProxy;
import org.zenvovel.image.StreamImage;
import org.zenvovel.text.format.TextOnlyPluginCollection;

public final class CoverHelper {
	private static volatile CoverHelper _instance;
	public static CoverHelper instance(Context context) {
		if (_instance == null) {
			_instance = new CoverHelper(context);
		}
		return _instance;
	}

	private final Context applicationContext;

	private CoverHelper(Context context) {
		applicationContext = context.getApplicationContext();
	}

	private volatile TextOnlyPluginCollection _plugins;
	private TextOnlyPluginCollection plugins() {
		if (_plugins == null) {
			synchronized (this) {
				if (_plugins == null) {
					_plugins = new TextOnlyPluginCollection(applicationContext);
				}
			}
		}
		return _plugins;
	}

	public StreamImage getCover(Book book) {
		if (book == null) {
			return null;
		}
		// Holds the book's monitor while walking its paths, so other code that locks the same book
		// waits until the search ends.
		synchronized (book) {
			for (String path : book.paths()) {
				final StreamImage coverImage = getCover(path);
				if (coverImage != null) {
					return coverImage;
				}
			}
		}
		return null;
	}

	private StreamImage getCover(String filePath) {
		// Any failure gives null, including the NullPointerException from a null plugin when
		// pluginForPath rejects a missing or unknown file. getCover(Book) then moves on to the
		// next path.
		try {
			final FileImageProxy coverProxy =
				plugins().pluginForPath(filePath).readCover(filePath);
			coverProxy.synchronize();
			return (StreamImage)coverProxy.getRealImage();
		} catch (Exception e) {
			return null;
		}
	}
}
