// Stand-in for the reader's native format library: its Mobipocket reader (MOBI, AZW, AZW3 and
// PalmDOC). It reads the PalmDB records, undoes PalmDOC compression and reads the HTML inside
// with the HTML reader. Encrypted (DRM) books and HUFF/CDIC compression are refused.
package org.zenvovel.nativeformats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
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

public final class MobiPlugin extends TextFormatPlugin {
	private static final Pattern FILEPOS = Pattern.compile("filepos\\s*=\\s*[\"']?0*(\\d+)[\"']?", Pattern.CASE_INSENSITIVE);

	public MobiPlugin(String tempDirectory) {
		super("Mobipocket", tempDirectory);
	}

	@Override
	public int priority() {
		return 3;
	}

	@Override
	public void readMetainfo(Book book, String path) throws BookFormatException {
		final Mobi mobi = new Mobi(path);
		book.setTitle(mobi.title != null && !mobi.title.isEmpty() ? mobi.title : PluginUtil.fileTitle(path));
		book.setLanguage(mobi.language);
	}

	@Override
	public FileImageProxy readCover(final String path) {
		return new FileImageProxy() {
			@Override
			protected FileImage retrieveRealImage() {
				try {
					final Mobi mobi = new Mobi(path);
					return mobi.cover >= 0 ? mobi.image(mobi.firstImage + mobi.cover) : null;
				} catch (BookFormatException e) {
					return null;
				}
			}
		};
	}

	@Override
	public void readModel(BookModel model, String path) throws BookFormatException {
		final Mobi mobi = new Mobi(path);
		final Document document = Jsoup.parse(mobi.html());
		final ModelBuilder builder = new ModelBuilder(model, tempDirectory, mobi.language);
		final boolean guideToc = addGuideToc(document, builder);
		new HtmlReader(builder, new HtmlReader.Resolver() {
			public String label(String href) {
				if (href.startsWith("#")) {
					return href.substring(1);
				}
				return href.startsWith("kindle:") ? href : null;
			}

			public String image(String src) {
				try {
					final int index;
					if (src.startsWith("kindle:embed:")) {
						final String base32 = src.substring(13).replaceAll("[?#].*", "");
						index = Integer.parseInt(base32, 32) - 1;
					} else {
						index = Integer.parseInt(src.trim()) - 1;
					}
					final FileImage image = mobi.image(mobi.firstImage + index);
					return image != null ? image.toJson() : null;
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}, !guideToc).read(document, "");
		try {
			builder.finish();
		} catch (IOException e) {
			throw new BookFormatException(e.getMessage());
		}
	}

	/**
	 * When the guide names a table of contents page, its links (up to the next page break) are the
	 * TOC entries. Returns false when there is no such page.
	 */
	private static boolean addGuideToc(Document document, ModelBuilder builder) {
		final Element reference = document.selectFirst("reference[type=toc][href^=#]");
		final Element start = reference != null ? document.getElementById(reference.attr("href").substring(1)) : null;
		if (start == null) {
			return false;
		}
		boolean found = false;
		boolean after = false;
		for (Element element : document.body().getAllElements()) {
			if (element == start) {
				after = true;
			} else if (!after) {
				continue;
			} else if ("mbp:pagebreak".equals(element.tagName()) && found) {
				break;
			} else if ("a".equals(element.tagName()) && element.attr("href").startsWith("#") && !element.text().trim().isEmpty()) {
				builder.addTocEntry(element.text().trim(), 0, element.attr("href").substring(1));
				found = true;
			}
		}
		return found;
	}

	/**
	 * The headers of a Mobipocket or PalmDOC file, with its records kept in memory.
	 */
	private static final class Mobi {
		final String path;
		final byte[] data;
		final int[] offsets;
		final int compression;
		final int textRecords;
		int encoding = 1252;
		int firstImage = -1;
		int extraFlags;
		int cover = -1;
		int flowEnd = -1;
		String title;
		String language;

		Mobi(String path) throws BookFormatException {
			this.path = path;
			try {
				data = PluginUtil.readFile(path);
			} catch (IOException e) {
				throw new BookFormatException(e.getMessage());
			}
			try {
				final String type = new String(data, 60, 8, StandardCharsets.ISO_8859_1);
				if (!"BOOKMOBI".equals(type) && !"TEXtREAd".equals(type)) {
					throw new BookFormatException("Not a Mobipocket file: " + path);
				}
				final int count = u16(76);
				offsets = new int[count + 1];
				for (int i = 0; i < count; ++i) {
					offsets[i] = u32(78 + 8 * i);
				}
				offsets[count] = data.length;
				final int r0 = offsets[0];
				compression = u16(r0);
				textRecords = u16(r0 + 8);
				final int encryption = u16(r0 + 12);
				int nameEnd = 0;
				while (nameEnd < 32 && data[nameEnd] != 0) {
					++nameEnd;
				}
				title = new String(data, 0, nameEnd, StandardCharsets.ISO_8859_1).replace('_', ' ');
				if ("MOBI".equals(new String(data, r0 + 16, 4, StandardCharsets.ISO_8859_1))) {
					readMobiHeader(r0);
				}
				if (encryption != 0) {
					throw new BookFormatException("DRM-protected book: " + path);
				}
				if (compression == 17480) {
					throw new BookFormatException("HUFF/CDIC compression is not supported: " + path);
				}
				if (compression != 1 && compression != 2) {
					throw new BookFormatException("Unknown compression " + compression + ": " + path);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new BookFormatException("Damaged Mobipocket file: " + path);
			}
		}

		private void readMobiHeader(int r0) {
			final int headerLength = u32(r0 + 20);
			encoding = u32(r0 + 28);
			final int nameOffset = u32(r0 + 84);
			final int nameLength = u32(r0 + 88);
			language = languageForLocale(u32(r0 + 92) & 0xFF);
			firstImage = u32(r0 + 108);
			if (nameLength > 0 && r0 + nameOffset + nameLength <= data.length) {
				title = new String(data, r0 + nameOffset, nameLength, charset());
			}
			if (headerLength >= 0xE4) {
				extraFlags = u16(r0 + 0xF2);
			}
			if (u32(r0 + 36) >= 8 && headerLength >= 0xC4) {
				final int fdst = u32(r0 + 0xD0);
				if (fdst > 0 && fdst < offsets.length - 1
					&& "FDST".equals(new String(data, offsets[fdst], 4, StandardCharsets.ISO_8859_1))) {
					flowEnd = u32(offsets[fdst] + 16);
				}
			}
			if ((u32(r0 + 128) & 0x40) != 0) {
				int exth = r0 + 16 + headerLength;
				if ("EXTH".equals(new String(data, exth, 4, StandardCharsets.ISO_8859_1))) {
					final int count = u32(exth + 8);
					int position = exth + 12;
					for (int i = 0; i < count; ++i) {
						final int type = u32(position);
						final int length = u32(position + 4);
						if (length < 8) {
							break;
						}
						switch (type) {
							case 503:
								title = new String(data, position + 8, length - 8, charset());
								break;
							case 524:
								language = new String(data, position + 8, length - 8, charset());
								break;
							case 201:
								cover = u32(position + 8);
								break;
						}
						position += length;
					}
				}
			}
		}

		Charset charset() {
			return encoding == 65001 ? StandardCharsets.UTF_8 : Charset.forName("windows-1252");
		}

		/**
		 * Null when the record does not exist.
		 */
		FileImage image(int record) {
			if (firstImage < 0 || record < firstImage || record >= offsets.length - 1) {
				return null;
			}
			return new FileImage(path, offsets[record], offsets[record + 1] - offsets[record]);
		}

		/**
		 * The book's HTML: the text records joined, with an anchor (id "filepos" + offset) at
		 * every offset a filepos link points to, and those links turned into href="#filepos…".
		 */
		String html() {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 1; i <= textRecords && i < offsets.length - 1; ++i) {
				int end = offsets[i + 1];
				for (int bit = 15; bit >= 1; --bit) {
					if ((extraFlags & (1 << bit)) != 0) {
						end -= trailingEntrySize(end);
					}
				}
				if ((extraFlags & 1) != 0) {
					end -= (data[end - 1] & 3) + 1;
				}
				if (compression == 2) {
					decompress(offsets[i], end, out);
				} else {
					out.write(data, offsets[i], end - offsets[i]);
				}
			}
			byte[] text = out.toByteArray();
			if (flowEnd > 0 && flowEnd < text.length) {
				final byte[] flow = new byte[flowEnd];
				System.arraycopy(text, 0, flow, 0, flowEnd);
				text = flow;
			}
			final String raw = new String(text, StandardCharsets.ISO_8859_1);
			final TreeSet<Integer> targets = new TreeSet<Integer>();
			final Matcher matcher = FILEPOS.matcher(raw);
			while (matcher.find()) {
				try {
					targets.add(Integer.parseInt(matcher.group(1)));
				} catch (NumberFormatException e) {
				}
			}
			final StringBuilder marked = new StringBuilder(raw.length() + targets.size() * 32);
			int start = 0;
			for (int target : targets) {
				if (target > raw.length()) {
					break;
				}
				marked.append(raw, start, target).append("<a id=\"filepos").append(target).append("\"></a>");
				start = target;
			}
			marked.append(raw, start, raw.length());
			final String linked = FILEPOS.matcher(marked).replaceAll("href=\"#filepos$1\"");
			return new String(linked.getBytes(StandardCharsets.ISO_8859_1), charset());
		}

		/**
		 * The size of the trailing entry that ends at end: a number stored in its last bytes,
		 * seven bits a byte, whose first byte has the high bit set.
		 */
		private int trailingEntrySize(int end) {
			int size = 0;
			for (int i = Math.max(end - 4, 0); i < end; ++i) {
				final int b = data[i] & 0xFF;
				if ((b & 0x80) != 0) {
					size = 0;
				}
				size = (size << 7) | (b & 0x7F);
			}
			return size;
		}

		/**
		 * PalmDOC compression: bytes 1-8 announce that many literal bytes, 0x80-0xBF start a
		 * two-byte back reference (11-bit distance, 3-bit length + 3), 0xC0-0xFF stand for a
		 * space and a character, other bytes are literals.
		 */
		private void decompress(int start, int end, ByteArrayOutputStream out) {
			final byte[] buffer = new byte[8 * (end - start) + 16];
			int n = 0;
			for (int i = start; i < end; ) {
				final int c = data[i++] & 0xFF;
				if (c >= 1 && c <= 8) {
					for (int k = 0; k < c && i < end; ++k) {
						buffer[n++] = data[i++];
					}
				} else if (c < 0x80) {
					buffer[n++] = (byte)c;
				} else if (c >= 0xC0) {
					buffer[n++] = ' ';
					buffer[n++] = (byte)(c ^ 0x80);
				} else if (i < end) {
					final int pair = (c << 8) | (data[i++] & 0xFF);
					final int distance = (pair >> 3) & 0x7FF;
					final int length = (pair & 7) + 3;
					for (int k = 0; k < length && distance <= n && distance > 0; ++k) {
						buffer[n] = buffer[n - distance];
						++n;
					}
				}
			}
			out.write(buffer, 0, n);
		}

		private int u16(int position) {
			return ((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF);
		}

		private int u32(int position) {
			return ((data[position] & 0xFF) << 24) | ((data[position + 1] & 0xFF) << 16)
				| ((data[position + 2] & 0xFF) << 8) | (data[position + 3] & 0xFF);
		}
	}

	private static String languageForLocale(int code) {
		switch (code) {
			case 0x04:
				return "zh";
			case 0x07:
				return "de";
			case 0x09:
				return "en";
			case 0x0A:
				return "es";
			case 0x0C:
				return "fr";
			case 0x10:
				return "it";
			case 0x11:
				return "ja";
			case 0x12:
				return "ko";
			case 0x19:
				return "ru";
			default:
				return null;
		}
	}
}
