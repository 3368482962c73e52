// Stand-in for the reader's native format library: the codes its model uses for paragraph kinds,
// text kinds (ControlEntry.kind) and hyperlink types (HyperlinkControlEntry.hyperlinkType).
package org.zenvovel.nativeformats;

interface Kinds {
	// paragraph kinds (TextModel.kinds): the view lays out 0, shows 2 as an empty line and breaks
	// the page after 5
	byte TEXT_PARAGRAPH = 0;
	byte EMPTY_LINE_PARAGRAPH = 2;
	byte END_OF_SECTION_PARAGRAPH = 5;

	// text kinds
	byte REGULAR = 0;
	byte TITLE = 1;
	byte SECTION_TITLE = 2;
	byte SUBTITLE = 3;
	byte H1 = 4;
	byte H2 = 5;
	byte H3 = 6;
	byte H4 = 7;
	byte H5 = 8;
	byte H6 = 9;
	byte BOLD = 10;
	byte ITALIC = 11;
	byte UNDERLINE = 12;
	byte STRIKETHROUGH = 13;
	byte SUB = 14;
	byte SUP = 15;
	byte CODE = 16;
	byte PREFORMATTED = 17;
	byte QUOTE = 18;
	byte EPIGRAPH = 19;
	byte POEM = 20;
	byte ANNOTATION = 21;
	byte AUTHOR = 22;
	byte DATE = 23;
	byte FOOTNOTE = 24;
	byte INTERNAL_HYPERLINK = 25;
	byte EXTERNAL_HYPERLINK = 26;

	// hyperlink types
	byte LINK_INTERNAL = 1;
	byte LINK_FOOTNOTE = 2;
	byte LINK_EXTERNAL = 3;
}
