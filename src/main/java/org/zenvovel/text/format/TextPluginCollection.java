/*
 * Keeps a list of format plugins that native code builds at construction, and maps a file to a
 * plugin in three steps: its detected MIME type, then the file type for that MIME, then the first
 * plugin whose file type id matches. The native library is initialised before nativePlugins runs,
 * and native state is released in finalize. Subclasses can add more plugins through register.
 */
package org.zenvovel.text.format;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.zenvovel.filesystem.ZLFile;
import org.zenvovel.filesystem.type.FileType;
import org.zenvovel.filesystem.type.FileTypeCollection;
import org.zenvovel.format.BookNotOpenableException;
import org.zenvovel.format.FormatDetector;
import org.zenvovel.format.FormatPlugin;
import org.zenvovel.format.R;
import org.zenvovel.text.NativeFormats;
import org.zenvovel.util.MimeType;

public abstract class TextPluginCollection {
	public final Context applicationContext;
	private final List<FormatPlugin> pluginList = new LinkedList<FormatPlugin>();

	protected TextPluginCollection(Context context, String tempDirectory) {
		applicationContext = context.getApplicationContext();
		// Must come before nativePlugins below, because that method is native and needs the loaded
		// library.
		NativeFormats.initLibrary(context);
		for (TextFormatPlugin plugin : nativePlugins(tempDirectory)) {
			register(plugin);
		}
	}

	protected void register(FormatPlugin plugin) {
		pluginList.add(plugin);
	}

	protected FormatPlugin pluginForFileInternal(ZLFile file) throws BookNotOpenableException {
		if (file == null) {
			return null;
		}
		String mime =
			FormatDetector.instance(applicationContext).detectMime(file.getPath());
		// An undetectable MIME type is reported as a read failure with the file path in a
		// localized message, whereas a null file simply yields null.
		if (mime == null) {
			throw new BookNotOpenableException(
				applicationContext.getResources().getString(
					R.string.fbreader_error_cannot_read_file, file.getPath()
				)
			);
		}
		return pluginForMime(mime);
	}

	public FormatPlugin pluginForMime(String mimeType) {
		return getPlugin(FileTypeCollection.instance().typeForMime(mimeType));
	}

	public FormatPlugin pluginForMime(MimeType mime) {
		return getPlugin(FileTypeCollection.instance().typeForMime(mime));
	}

	private FormatPlugin getPlugin(FileType fileType) {
		if (fileType == null) {
			return null;
		}
		for (FormatPlugin plugin : pluginList) {
			// Matching ignores case, and the first registered match wins, so a later plugin for
			// the same file type is never returned here.
			if (fileType.Id.equalsIgnoreCase(plugin.fileType)) {
				return plugin;
			}
		}
		return null;
	}

	public List<FormatPlugin> plugins() {
		// Sorting a copy leaves pluginList in registration order, which the first-match lookup in
		// getPlugin depends on.
		final ArrayList<FormatPlugin> plugins =
			new ArrayList<FormatPlugin>(pluginList);
		Collections.sort(plugins, new Comparator<FormatPlugin>() {
			public int compare(FormatPlugin p0, FormatPlugin p1) {
				// Lower priority values sort first, and ties are ordered by file type string. For
				// example, plugins with priorities 2 and 1 come out with the priority 1 plugin
				// first.
				final int diff = p0.priority() - p1.priority();
				if (diff != 0) {
					return diff;
				}
				return p0.fileType.compareTo(p1.fileType);
			}
		});
		return plugins;
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases native state before the superclass finalizer runs.
		free();
		super.finalize();
	}

	private native TextFormatPlugin[] nativePlugins(String tempDirectory);
	private native void free();
}
