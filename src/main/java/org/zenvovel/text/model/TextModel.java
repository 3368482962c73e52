package org.zenvovel.text.model;

import java.util.ArrayList;
import java.util.List;

import org.zenvovel.text.TextInterface;
import org.zenvovel.text.TextMark;

/**
 * The paragraphs of one text (the main text or a footnote body) as a format plugin builds them:
 * each paragraph has a kind and a list of entries, and TEXT entries carry the characters.
 */
public final class TextModel {
	private final String language;
	private final ArrayList<Paragraph> paragraphs = new ArrayList<Paragraph>();

	public TextModel(String language) {
		this.language = language;
	}

	/**
	 * Starts a new paragraph; the entries added next go into it.
	 */
	public void createParagraph(byte kind) {
		paragraphs.add(new Paragraph(kind));
	}

	public void addText(String text) {
		if (text.length() > 0) {
			last().add(TextParagraph.Entry.TEXT, text.toCharArray());
		}
	}

	/**
	 * Adds a non-text entry of the given TextParagraph.Entry type.
	 */
	public void addEntry(byte type, TextInterface.Entry entry) {
		last().add(type, entry);
	}

	private Paragraph last() {
		return paragraphs.get(paragraphs.size() - 1);
	}

	public int getParagraphsNumber() {
		return paragraphs.size();
	}

	public TextParagraph getParagraph(int index) {
		return paragraphs.get(index);
	}

	public String getLanguage() {
		return language;
	}

	public byte[] kinds() {
		final byte[] kinds = new byte[paragraphs.size()];
		for (int i = 0; i < kinds.length; ++i) {
			kinds[i] = paragraphs.get(i).kind;
		}
		return kinds;
	}

	/**
	 * The text length from the start of the model to the end of each paragraph, so the values
	 * never decrease.
	 */
	public int[] textLengths() {
		final int[] lengths = new int[paragraphs.size()];
		int total = 0;
		for (int i = 0; i < lengths.length; ++i) {
			total += paragraphs.get(i).textLength;
			lengths[i] = total;
		}
		return lengths;
	}

	/**
	 * Finds every occurrence of text, paragraph by paragraph; offsets count the characters of the
	 * paragraph's TEXT entries, the way WordEntry.paragraphOffset does.
	 */
	public List<TextMark> search(String text, boolean ignoreCase) {
		final List<TextMark> marks = new ArrayList<TextMark>();
		final int length = text.length();
		if (length == 0) {
			return marks;
		}
		for (int i = 0; i < paragraphs.size(); ++i) {
			final String content = paragraphs.get(i).text();
			for (int offset = 0; offset + length <= content.length(); ) {
				if (content.regionMatches(ignoreCase, offset, text, 0, length)) {
					marks.add(new TextMark(i, offset, length));
					offset += length;
				} else {
					++offset;
				}
			}
		}
		return marks;
	}

	private static final class Paragraph implements TextParagraph {
		final byte kind;
		private byte[] types = new byte[8];
		private final ArrayList<Object> data = new ArrayList<Object>();
		int textLength;

		Paragraph(byte kind) {
			this.kind = kind;
		}

		void add(byte type, Object value) {
			final int n = data.size();
			if (n == types.length) {
				final byte[] grown = new byte[n * 2];
				System.arraycopy(types, 0, grown, 0, n);
				types = grown;
			}
			types[n] = type;
			data.add(value);
			if (type == Entry.TEXT) {
				textLength += ((char[])value).length;
			}
		}

		String text() {
			final StringBuilder builder = new StringBuilder(textLength);
			for (int i = 0; i < data.size(); ++i) {
				if (types[i] == Entry.TEXT) {
					builder.append((char[])data.get(i));
				}
			}
			return builder.toString();
		}

		public EntryIterator iterator() {
			return new EntryIterator() {
				private int index = -1;

				public boolean next() {
					return ++index < data.size();
				}

				public byte getType() {
					return types[index];
				}

				public TextInterface.Entry getEntry() {
					final Object value = data.get(index);
					return value instanceof TextInterface.Entry ? (TextInterface.Entry)value : null;
				}

				public ExtensionEntry getExtensionEntry() {
					final Object value = data.get(index);
					return value instanceof ExtensionEntry ? (ExtensionEntry)value : null;
				}

				/**
				 * The characters of a TEXT entry; the text runs from getTextOffset() for
				 * getTextLength() characters of this array.
				 */
				public char[] getTextData() {
					final Object value = data.get(index);
					return value instanceof char[] ? (char[])value : null;
				}

				public int getTextOffset() {
					return 0;
				}

				public int getTextLength() {
					final char[] text = getTextData();
					return text != null ? text.length : 0;
				}
			};
		}
	}
}
