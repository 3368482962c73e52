package org.zenvovel.text;

import android.content.Context;
import android.database.MatrixCursor;

import org.json.JSONObject;
import org.zenvovel.text.model.TextParagraph;

/**
 * One paragraph of the model as the reader reads it: rows of type, text and number in
 * TextInterface.Entry codes. Text is cut into words and spaces; each word's number is its offset
 * in the paragraph's text, counted over all its TEXT entries. CJK characters are words of their
 * own, since such text has no spaces to break lines at. Entries the reader has no code for
 * (RESET_BIDI, AUDIO, EXTENSION) are left out.
 */
public final class TextCursor extends MatrixCursor {
	public TextCursor(Context context, TextParagraph paragraph, String language) {
		super(new String[] { "type", "text", "number" });
		int textOffset = 0;
		for (TextParagraph.EntryIterator it = paragraph.iterator(); it.next(); ) {
			final byte type = it.getType();
			if (type == TextParagraph.Entry.TEXT) {
				addText(it.getTextData(), it.getTextOffset(), it.getTextLength(), textOffset);
				textOffset += it.getTextLength();
				continue;
			}
			final TextInterface.Entry entry = it.getEntry();
			switch (type) {
				case TextParagraph.Entry.IMAGE:
				{
					final TextInterface.ImageEntry image = (TextInterface.ImageEntry)entry;
					row(TextInterface.Entry.IMAGE, image.json, (image.vOffset & 0xFFFF) | (image.kind.code << 16));
					break;
				}
				case TextParagraph.Entry.CONTROL:
				{
					final TextInterface.ControlEntry control = (TextInterface.ControlEntry)entry;
					row(control.type(), null, control.kind);
					break;
				}
				case TextParagraph.Entry.HYPERLINK_CONTROL:
				{
					final TextInterface.HyperlinkControlEntry link = (TextInterface.HyperlinkControlEntry)entry;
					row(TextInterface.Entry.HYPERLINK_CONTROL_START, link.location, ((link.kind & 0xFF) << 8) | (link.hyperlinkType & 0xFF));
					break;
				}
				case TextParagraph.Entry.STYLE_CSS:
				case TextParagraph.Entry.STYLE_OTHER:
					row(TextInterface.Entry.STYLE, ((StyleEntry)entry).toJson(), 0);
					break;
				case TextParagraph.Entry.STYLE_CLOSE:
					row(TextInterface.Entry.STYLE_CLOSE, null, 0);
					break;
				case TextParagraph.Entry.FIXED_HSPACE:
					row(TextInterface.Entry.FIXED_HSPACE, null, ((TextInterface.FixedHSpaceEntry)entry).length);
					break;
				case TextParagraph.Entry.ZERO_ELEMENT:
					row(TextInterface.Entry.ZERO, null, 0);
					break;
				case TextParagraph.Entry.VIDEO:
					row(TextInterface.Entry.VIDEO, new JSONObject(((TextInterface.VideoEntry)entry).sources).toString(), 0);
					break;
			}
		}
	}

	private void row(int type, String text, int number) {
		addRow(new Object[] { type, text, number });
	}

	/**
	 * A run of white space gives one SPACE row, a no-break space an NBSPACE row.
	 */
	private void addText(char[] data, int offset, int length, int paragraphOffset) {
		int wordStart = -1;
		boolean inSpace = false;
		for (int i = offset; i < offset + length; ++i) {
			final char ch = data[i];
			if (ch == '\u00A0' || ch == '\u202F') {
				wordStart = endWord(data, wordStart, i, offset, paragraphOffset);
				inSpace = false;
				row(TextInterface.Entry.NBSPACE, null, 0);
			} else if (Character.isWhitespace(ch)) {
				wordStart = endWord(data, wordStart, i, offset, paragraphOffset);
				if (!inSpace) {
					row(TextInterface.Entry.SPACE, null, 0);
					inSpace = true;
				}
			} else if (isCJK(ch)) {
				wordStart = endWord(data, wordStart, i, offset, paragraphOffset);
				inSpace = false;
				row(TextInterface.Entry.WORD, String.valueOf(ch), paragraphOffset + i - offset);
			} else {
				inSpace = false;
				if (wordStart < 0) {
					wordStart = i;
				}
			}
		}
		endWord(data, wordStart, offset + length, offset, paragraphOffset);
	}

	private int endWord(char[] data, int wordStart, int end, int offset, int paragraphOffset) {
		if (wordStart >= 0) {
			row(TextInterface.Entry.WORD, new String(data, wordStart, end - wordStart), paragraphOffset + wordStart - offset);
		}
		return -1;
	}

	/** Chinese, Japanese and Korean characters and their punctuation: each is a word of its own. */
	public static boolean isCJK(char ch) {
		final Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
		return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
			|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
			|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
			|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
			|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
			|| block == Character.UnicodeBlock.HIRAGANA
			|| block == Character.UnicodeBlock.KATAKANA
			|| block == Character.UnicodeBlock.HANGUL_SYLLABLES;
	}
}
