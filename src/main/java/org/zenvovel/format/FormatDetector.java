package org.zenvovel.format;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Tells the MIME type of a book file, from its first bytes first and from its extension second.
 */
public final class FormatDetector {
	private static volatile FormatDetector instance;

	public static FormatDetector instance(Context context) {
		if (instance == null) {
			synchronized (FormatDetector.class) {
				if (instance == null) {
					instance = new FormatDetector();
				}
			}
		}
		return instance;
	}

	private FormatDetector() {
	}

	/**
	 * Returns null for a file that cannot be read or whose type is not recognised.
	 */
	public String detectMime(String path) {
		final byte[] head = new byte[4096];
		int size = 0;
		try (InputStream stream = new FileInputStream(path)) {
			int n;
			while (size < head.length && (n = stream.read(head, size, head.length - size)) > 0) {
				size += n;
			}
		} catch (IOException e) {
			return null;
		}
		if (size == 0) {
			return null;
		}
		final String start = new String(head, 0, size, StandardCharsets.ISO_8859_1);
		if (start.startsWith("PK\u0003\u0004") && start.contains("application/epub+zip")) {
			return "application/epub+zip";
		}
		if (size >= 68) {
			final String palmType = start.substring(60, 68);
			if ("BOOKMOBI".equals(palmType) || "TEXtREAd".equals(palmType)) {
				return "application/x-mobipocket-ebook";
			}
		}
		if (start.startsWith("%PDF")) {
			return "application/pdf";
		}
		if (start.startsWith("{\\rtf")) {
			return "application/rtf";
		}
		final String lower = start.toLowerCase(Locale.ROOT);
		if (lower.contains("<fictionbook")) {
			return "application/x-fictionbook+xml";
		}
		final String byExtension = mimeForExtension(path);
		if (byExtension != null) {
			return byExtension;
		}
		if (lower.contains("<html") || lower.contains("<!doctype html")) {
			return "text/html";
		}
		for (int i = 0; i < size; ++i) {
			if (head[i] == 0) {
				return null;
			}
		}
		return "text/plain";
	}

	private static String mimeForExtension(String path) {
		final int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return null;
		}
		switch (path.substring(dot + 1).toLowerCase(Locale.ROOT)) {
			case "epub":
				return "application/epub+zip";
			case "fb2":
				return "application/x-fictionbook+xml";
			case "mobi":
			case "azw":
			case "azw3":
			case "prc":
				return "application/x-mobipocket-ebook";
			case "html":
			case "htm":
			case "xhtml":
				return "text/html";
			case "txt":
				return "text/plain";
			case "rtf":
				return "application/rtf";
			case "pdf":
				return "application/pdf";
			default:
				return null;
		}
	}
}
