package org.zenvovel.text.view;

import java.util.List;

/**
 * A text style in a chain: each style that a paragraph opens wraps the one before it, and
 * closing it goes back to parent. The root style is its own parent.
 */
public abstract class Style {
	public static final byte ALIGN_LEFT = 1;
	public static final byte ALIGN_RIGHT = 2;
	public static final byte ALIGN_CENTER = 3;
	public static final byte ALIGN_JUSTIFY = 4;

	public final Style parent;

	protected Style(Style parent) {
		this.parent = parent != null ? parent : this;
	}

	public abstract List<String> getFontEntries();
	public abstract int getFontSize(TextMetrics metrics);
	public abstract boolean isBold();
	public abstract boolean isItalic();
	public abstract boolean isUnderline();
	public abstract boolean isStrikeThrough();
	public abstract boolean isSmallCaps();
	public abstract boolean isHidden();
	public abstract int getLineSpacePercent();
	public abstract int getVerticalAlign(TextMetrics metrics);
	public abstract boolean allowHyphenations();

	public abstract byte getAlignment();
	public abstract int getLeftIndent(TextMetrics metrics);
	public abstract int getRightIndent(TextMetrics metrics);
	public abstract int getFirstLineIndent(TextMetrics metrics);
	public abstract int getSpaceBefore(TextMetrics metrics);
	public abstract int getSpaceAfter(TextMetrics metrics);
}
