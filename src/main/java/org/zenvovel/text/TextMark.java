package org.zenvovel.text;

/**
 * A search hit: Length characters from Offset in a paragraph. Marks sort by paragraph, then
 * offset.
 */
public final class TextMark implements Comparable<TextMark> {
	public final int ParagraphIndex;
	public final int Offset;
	public final int Length;

	public TextMark(int paragraphIndex, int offset, int length) {
		ParagraphIndex = paragraphIndex;
		Offset = offset;
		Length = length;
	}

	public int compareTo(TextMark mark) {
		if (ParagraphIndex != mark.ParagraphIndex) {
			return ParagraphIndex < mark.ParagraphIndex ? -1 : 1;
		}
		return Integer.compare(Offset, mark.Offset);
	}
}
