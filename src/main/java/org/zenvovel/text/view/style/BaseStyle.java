/*
 * Builds the parentless root of the style chain from three user options, stored under the "Style"
 * group with keys prefixed by the caller's prefix so separate instances keep separate settings.
 * Font size and line spacing are turned into pixels and percent on each call, and every other
 * property is a fixed default that styles below it inherit or override.
 */
package org.zenvovel.text.view.style;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.zenvovel.config.BooleanOption;
import org.zenvovel.config.ConfigInterface;
import org.zenvovel.config.IntegerRangeOption;
import org.zenvovel.text.view.Style;
import org.zenvovel.text.view.TextMetrics;
import org.zenvovel.util.GlobalMetricsHelper;

/**
 * The root style of the text, set by the user's options: font size in points of a 160 dpi screen
 * (scaled to the real dpi), line spacing in tenths (12 is 1.2 lines) and automatic hyphenation.
 */
public final class BaseStyle extends Style {
	/**
	 * One shared, immutable family list; a decorated style that lists its own families appends
	 * this list after them, so it is the last fallback of a chain ending here.
	 */
	private static final List<String> FONT_ENTRIES = Collections.singletonList("sans-serif");

	public final IntegerRangeOption fontSize;
	public final IntegerRangeOption lineSpace;
	public final BooleanOption autoHyphenation;
	/**
	 * Read once at construction, so a later change of screen density is not seen by this instance.
	 */
	private final int dpi;

	BaseStyle(Context context, String prefix) {
		super(null);
		final ConfigInterface config = ConfigInterface.instance(context);
		dpi = GlobalMetricsHelper.instance(context).dpi();
		// Ranges and defaults: font size 8 to 48 with default 18, line spacing 5 to 30 with
		// default 14.
		fontSize = config.integerRangeOption("Style", prefix + ":fontSize", 8, 48, 18);
		lineSpace = config.integerRangeOption("Style", prefix + ":lineSpacing", 5, 30, 14);
		autoHyphenation = config.booleanOption("Style", prefix + ":autoHyphenation", true);
	}

	/**
	 * In pixels: 18 is 54 pixels at 480 dpi.
	 */
	public int getFontSize() {
		// Integer division truncates: 18 at 441 dpi is 7938 / 160, which gives 49, not 49.6.
		return fontSize.getValue() * dpi / 160;
	}

	@Override
	public List<String> getFontEntries() {
		return FONT_ENTRIES;
	}

	@Override
	public int getFontSize(TextMetrics metrics) {
		return getFontSize();
	}

	@Override
	public boolean isBold() {
		return false;
	}

	@Override
	public boolean isItalic() {
		return false;
	}

	@Override
	public boolean isUnderline() {
		return false;
	}

	@Override
	public boolean isStrikeThrough() {
		return false;
	}

	@Override
	public boolean isSmallCaps() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public int getLineSpacePercent() {
		// Tenths to percent: the default 14 gives 140.
		return lineSpace.getValue() * 10;
	}

	@Override
	public int getVerticalAlign(TextMetrics metrics) {
		return 0;
	}

	@Override
	public boolean allowHyphenations() {
		return true;
	}

	@Override
	public byte getAlignment() {
		// Justified text is the default every descendant keeps unless its own text-align names
		// another known value.
		return ALIGN_JUSTIFY;
	}

	@Override
	public int getLeftIndent(TextMetrics metrics) {
		return 0;
	}

	@Override
	public int getRightIndent(TextMetrics metrics) {
		return 0;
	}

	@Override
	public int getFirstLineIndent(TextMetrics metrics) {
		return 0;
	}

	@Override
	public int getSpaceBefore(TextMetrics metrics) {
		return 0;
	}

	@Override
	public int getSpaceAfter(TextMetrics metrics) {
		return 0;
	}
}
