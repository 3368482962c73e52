// Stand-in for the reader's native format library: its HTML reader (jsoup). Headings h1 to h3
// make the TOC; links to "#id" go to labels; local and data: images are shown.
package org.zenvovel.nativeformats;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import org.zenvovel.book.Book;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.image.FileImage;
import org.zenvovel.image.FileImageProxy;
import org.zenvovel.text.bookmodel.BookModel;
import org.zenvovel.text.format.TextFormatPlugin;

public final class HtmlPlugin extends TextFormatPlugin {
	private static final Pattern META_CHARSET = Pattern.compile("(?i)<meta[^>]+charset\\s*=\\s*[\"']?([-_a-zA-Z0-9]+)");

	public HtmlPlugin(String tempDirectory) {
		super("HTML", tempDirectory);
	}

	@Override
	public int priority() {
		return 4;
	}

	@Override
	public void readMetainfo(Book book, String path) throws BookFormatException {
		final Document document = parse(path, book.getEncodingNoDetection());
		book.setEncoding(document.charset().name());
		book.setTitle(title(document, path));
		book.setLanguage(language(document));
	}

	@Override
	public FileImageProxy readCover(String path) {
		return null;
	}

	@Override
	public void readModel(BookModel model, final String path) throws BookFormatException {
		final Document document = parse(path, model.Book.getEncodingNoDetection());
		final ModelBuilder builder = new ModelBuilder(model, tempDirectory, language(document));
		final File dir = new File(path).getAbsoluteFile().getParentFile();
		new HtmlReader(builder, new HtmlReader.Resolver() {
			public String label(String href) {
				return href.startsWith("#") ? href.substring(1) : null;
			}

			public String image(String src) {
				try {
					if (src.startsWith("data:")) {
						final int comma = src.indexOf(',');
						if (comma > 0 && src.substring(0, comma).endsWith(";base64")) {
							return builder.saveImage(Base64.getMimeDecoder().decode(src.substring(comma + 1)), "data");
						}
						return null;
					}
					if (src.contains("://")) {
						return null;
					}
					final File file = new File(dir, src.replaceAll("[?#].*", ""));
					return file.isFile() ? new FileImage(file.getPath(), 0, -1).toJson() : null;
				} catch (Exception e) {
					return null;
				}
			}
		}, true).read(document, "");
		try {
			builder.finish();
		} catch (IOException e) {
			throw new BookFormatException(e.getMessage());
		}
	}

	/**
	 * The encoding is the given one, else the one the page declares, else a detected one.
	 */
	private static Document parse(String path, String encoding) throws BookFormatException {
		try {
			final byte[] data = PluginUtil.readFile(path);
			if (encoding == null) {
				final Matcher matcher = META_CHARSET.matcher(new String(data, 0, Math.min(data.length, 4096), StandardCharsets.ISO_8859_1));
				encoding = matcher.find() ? matcher.group(1) : TxtPlugin.detectEncoding(data);
			}
			return Jsoup.parse(new ByteArrayInputStream(data), encoding, "");
		} catch (IOException | IllegalArgumentException e) {
			throw new BookFormatException(e.getMessage());
		}
	}

	private static String title(Document document, String path) {
		if (!document.title().trim().isEmpty()) {
			return document.title().trim();
		}
		final Element heading = document.selectFirst("h1");
		return heading != null && !heading.text().trim().isEmpty() ? heading.text().trim() : PluginUtil.fileTitle(path);
	}

	private static String language(Document document) {
		final String lang = document.select("html[lang]").attr("lang");
		if (!lang.isEmpty()) {
			return lang;
		}
		return TxtPlugin.language(document.text());
	}
}
