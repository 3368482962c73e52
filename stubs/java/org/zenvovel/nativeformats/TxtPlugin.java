// Stand-in for the reader's native format library: its plain text reader. The encoding is the
// book's when set, otherwise detected (byte order mark, UTF-8 check, juniversalchardet); lines
// that look like chapter headings start chapters and TOC entries.
package org.zenvovel.nativeformats;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

import org.zenvovel.book.Book;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.image.FileImageProxy;
import org.zenvovel.text.bookmodel.BookModel;
import org.zenvovel.text.format.TextFormatPlugin;

public final class TxtPlugin extends TextFormatPlugin {
	private static final Pattern CHAPTER = Pattern.compile(
		"(第\\s*[0-9０-９零〇一二两三四五六七八九十百千万]+\\s*[章节回卷集部篇幕]|(序章|序言|楔子|引子|前言|尾声|后记|终章|番外)(?![\\p{IsHan}])|(?i:chapter|part)\\s+[0-9ivxlc]+\\b|(?i:prologue|epilogue)$).*"
	);

	public TxtPlugin(String tempDirectory) {
		super("plain text", tempDirectory);
	}

	@Override
	public int priority() {
		return 5;
	}

	@Override
	public void readMetainfo(Book book, String path) throws BookFormatException {
		final byte[] head;
		try (InputStream stream = new FileInputStream(path)) {
			final byte[] buffer = new byte[1 << 18];
			int size = 0;
			int n;
			while (size < buffer.length && (n = stream.read(buffer, size, buffer.length - size)) > 0) {
				size += n;
			}
			head = Arrays.copyOf(buffer, size);
		} catch (IOException e) {
			throw new BookFormatException(e.getMessage());
		}
		final String encoding = book.getEncodingNoDetection() != null ? book.getEncodingNoDetection() : detectEncoding(head);
		book.setEncoding(encoding);
		book.setTitle(PluginUtil.fileTitle(path));
		book.setLanguage(language(decode(head, encoding)));
	}

	@Override
	public FileImageProxy readCover(String path) {
		return null;
	}

	@Override
	public void readModel(BookModel model, String path) throws BookFormatException {
		final byte[] data = read(path);
		String encoding = model.Book.getEncodingNoDetection();
		if (encoding == null) {
			encoding = detectEncoding(data);
		}
		final String text = decode(data, encoding);
		final ModelBuilder builder = new ModelBuilder(model, tempDirectory, language(text));
		for (String line : text.split("\r\n|\r|\n")) {
			final String trimmed = line.replaceAll("^[\\s\u3000\u00A0]+|[\\s\u3000\u00A0]+$", "");
			if (trimmed.isEmpty()) {
				continue;
			}
			if (trimmed.length() <= 40 && CHAPTER.matcher(trimmed).matches()) {
				builder.endSection();
				builder.addTocEntry(trimmed, 0);
				builder.pushKind(Kinds.SECTION_TITLE);
				builder.addText(trimmed);
				builder.endParagraph();
				builder.pop();
			} else {
				builder.addText(trimmed);
				builder.endParagraph();
			}
		}
		try {
			builder.finish();
		} catch (IOException e) {
			throw new BookFormatException(e.getMessage());
		}
	}

	private static byte[] read(String path) throws BookFormatException {
		try {
			return PluginUtil.readFile(path);
		} catch (IOException e) {
			throw new BookFormatException(e.getMessage());
		}
	}

	private static String decode(byte[] data, String encoding) throws BookFormatException {
		try {
			String text = new String(data, Charset.forName(encoding));
			return text.startsWith("\uFEFF") ? text.substring(1) : text;
		} catch (IllegalArgumentException e) {
			throw new BookFormatException("Unsupported encoding " + encoding);
		}
	}

	/**
	 * A byte order mark decides first; text that is valid UTF-8 is UTF-8; otherwise the detector's
	 * guess is taken, and GB18030 (a superset of GBK) when it has none.
	 */
	static String detectEncoding(byte[] data) {
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			return "UTF-8";
		}
		if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
			return "UTF-16LE";
		}
		if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
			return "UTF-16BE";
		}
		try {
			StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(data, 0, utf8Boundary(data, Math.min(data.length, 1 << 20))));
			return "UTF-8";
		} catch (CharacterCodingException e) {
		}
		final UniversalDetector detector = new UniversalDetector(null);
		detector.handleData(data, 0, Math.min(data.length, 1 << 18));
		detector.dataEnd();
		final String detected = detector.getDetectedCharset();
		if (detected == null || detected.startsWith("GB") || detected.startsWith("HZ") || "UTF-8".equals(detected)) {
			return "GB18030";
		}
		return detected;
	}

	/**
	 * The largest length up to limit that does not end inside a UTF-8 sequence.
	 */
	private static int utf8Boundary(byte[] data, int limit) {
		for (int back = 1; back <= 3 && back <= limit; ++back) {
			final int b = data[limit - back] & 0xFF;
			if ((b & 0xC0) == 0x80) {
				continue;
			}
			final int length = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
			return length > back ? limit - back : limit;
		}
		return limit;
	}

	static String language(String text) {
		int cjk = 0;
		int letters = 0;
		for (int i = 0; i < text.length() && i < 4096; ++i) {
			final char c = text.charAt(i);
			if (Character.isLetter(c)) {
				++letters;
				if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
					++cjk;
				}
			}
		}
		return cjk * 5 > letters ? "zh" : "en";
	}
}
