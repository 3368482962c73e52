/*
 * Declares the entry type codes of a paragraph and an iterator that steps through its entries. For
 * each entry, the iterator exposes a type code and an interface entry, an extension entry, or text
 * data with an offset and length.
 */
package org.zenvovel.text.model;

import org.zenvovel.text.TextInterface;

public interface TextParagraph {
	public interface Entry {
		byte TEXT            = 1;
		byte IMAGE           = 2;
		byte CONTROL         = 3;
		byte HYPERLINK_CONTROL = 4;
		byte STYLE_CSS       = 5;
		byte STYLE_OTHER     = 6;
		byte STYLE_CLOSE     = 7;
		byte FIXED_HSPACE    = 8;
		byte ZERO_ELEMENT    = 9;
		byte RESET_BIDI      = 10;
		byte AUDIO           = 11;
		byte VIDEO           = 12;
		byte EXTENSION       = 13;
	};

	public interface EntryIterator {
		boolean next();

		byte getType();

		TextInterface.Entry getEntry();
		ExtensionEntry getExtensionEntry();
		char[] getTextData();
		int getTextOffset();
		int getTextLength();
	}

	EntryIterator iterator();
}
