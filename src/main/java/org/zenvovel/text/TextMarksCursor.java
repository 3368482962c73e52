package org.zenvovel.text;

import android.database.MatrixCursor;

import java.util.List;

/**
 * Search hits as rows of paragraph, offset and length, in the order of the TextMark constructor.
 */
public final class TextMarksCursor extends MatrixCursor {
	public TextMarksCursor(List<TextMark> marks) {
		super(new String[] { "para", "offset", "length" }, marks.size());
		for (TextMark mark : marks) {
			addRow(new Object[] { mark.ParagraphIndex, mark.Offset, mark.Length });
		}
	}
}
