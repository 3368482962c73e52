package org.zenvovel.filesystem.type;

import java.util.Arrays;
import java.util.List;

import org.zenvovel.util.MimeType;

/**
 * The book file types the format plugins know, each with the MIME types FormatDetector gives it.
 */
public final class FileTypeCollection {
	private static final FileTypeCollection instance = new FileTypeCollection();

	public static FileTypeCollection instance() {
		return instance;
	}

	private final List<FileType> types = Arrays.asList(
		new FileType("ePub", "application/epub+zip"),
		new FileType("fb2", "application/x-fictionbook+xml"),
		new FileType("Mobipocket", "application/x-mobipocket-ebook"),
		new FileType("HTML", "text/html"),
		new FileType("plain text", "text/plain"),
		new FileType("RTF", "application/rtf"),
		new FileType("PDF", "application/pdf")
	);

	private FileTypeCollection() {
	}

	/**
	 * Returns null for a null or unknown MIME type; parameters such as "; charset=" are ignored.
	 */
	public FileType typeForMime(String mime) {
		if (mime == null) {
			return null;
		}
		final int semicolon = mime.indexOf(';');
		final String bare = (semicolon >= 0 ? mime.substring(0, semicolon) : mime).trim();
		for (FileType type : types) {
			for (String m : type.mimeTypes) {
				if (m.equalsIgnoreCase(bare)) {
					return type;
				}
			}
		}
		return null;
	}

	public FileType typeForMime(MimeType mime) {
		return mime == null ? null : typeForMime(mime.toString());
	}
}
