/*
 * Resolves each text property from a CSS-like description, which a subclass supplies through
 * value(), and falls back to the parent style wherever the description is silent. Values are
 * trimmed and lowercased before they are matched, and a blank value or "inherit" counts as unset.
 * Font families are computed once and kept. Font size is cached against the last metrics object
 * seen. Lengths in any unit are turned into pixels by the static length helper, which the indent,
 * margin and vertical-align getters share.
 */
package org.zenvovel.text.view.style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zenvovel.text.view.Style;
import org.zenvovel.text.view.TextMetrics;

/**
 * A style that takes CSS-like property values from a description and falls back to its parent
 * for every property the description leaves out.
 */
abstract class DecoratedStyle extends Style {
	/**
	 * Filled on the first call and never recomputed, so a later change of the description or of
	 * the parent's families is not seen.
	 */
	private List<String> fontEntries;
	/**
	 * Cached size for fontSizeMetrics; -1 only until the first computation.
	 */
	private int fontSize = -1;
	private TextMetrics fontSizeMetrics;

	DecoratedStyle(Style parent) {
		super(parent);
	}

	/**
	 * The value of a CSS property, or null when this style does not set it.
	 */
	abstract String value(String property);

	private boolean has(String property) {
		final String v = value(property);
		return v != null && !v.trim().isEmpty() && !"inherit".equals(v.trim());
	}

	private String get(String property) {
		return has(property) ? value(property).trim().toLowerCase() : null;
	}

	@Override
	public List<String> getFontEntries() {
		if (fontEntries == null) {
			// Reads the raw value instead of get(), so family names keep their case.
			final String families = has("font-family") ? value("font-family") : null;
			if (families == null) {
				fontEntries = parent.getFontEntries();
			} else {
				final List<String> list = new ArrayList<>();
				for (String f : families.split(",")) {
					// Quotes are stripped, so "\"Noto Serif\", serif" gives Noto Serif, then
					// serif, then the parent's families as fallbacks.
					f = f.trim().replace("\"", "").replace("'", "");
					if (!f.isEmpty()) {
						list.add(f);
					}
				}
				list.addAll(parent.getFontEntries());
				fontEntries = Collections.unmodifiableList(list);
			}
		}
		return fontEntries;
	}

	@Override
	public int getFontSize(TextMetrics metrics) {
		// Compared by identity: a new metrics object forces recomputation even if it holds the
		// same numbers.
		if (metrics != fontSizeMetrics) {
			fontSizeMetrics = metrics;
			fontSize = computeFontSize(metrics);
		}
		return fontSize;
	}

	private int computeFontSize(TextMetrics metrics) {
		final int parentSize = parent.getFontSize(metrics);
		final String v = get("font-size");
		if (v == null) {
			return parentSize;
		}
		switch (v) {
			// Absolute keywords scale the base size in metrics, not the parent's size: with 40
			// there, x-small gives 30.
			case "xx-small": return metrics.fontSize * 6 / 10;
			case "x-small": return metrics.fontSize * 3 / 4;
			case "small": return metrics.fontSize * 8 / 9;
			case "medium": return metrics.fontSize;
			case "large": return metrics.fontSize * 6 / 5;
			case "x-large": return metrics.fontSize * 3 / 2;
			case "xx-large": return metrics.fontSize * 2;
			// Relative keywords scale the parent: larger on a parent of 36 gives 36 * 6 / 5, which
			// is 43.
			case "smaller": return parentSize * 5 / 6;
			case "larger": return parentSize * 6 / 5;
		}
		// Both em and % are measured against the parent's size: 1.5em on 20 gives 30, and 120%
		// gives 24. A zero, negative or unparsable result falls back to the parent's size.
		final Integer size = length(v, metrics, parentSize, parentSize);
		return size != null && size > 0 ? size : parentSize;
	}

	@Override
	public boolean isBold() {
		final String v = get("font-weight");
		if (v == null) {
			return parent.isBold();
		}
		if ("bold".equals(v) || "bolder".equals(v)) {
			return true;
		}
		// Any other word, such as normal or lighter, gives false rather than inheriting.
		try {
			return Integer.parseInt(v) >= 600;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public boolean isItalic() {
		final String v = get("font-style");
		return v == null ? parent.isItalic() : ("italic".equals(v) || "oblique".equals(v));
	}

	@Override
	public boolean isUnderline() {
		final String v = get("text-decoration");
		// Substring test, so "underline line-through" turns on both underline and strike-through.
		return v == null ? parent.isUnderline() : v.contains("underline");
	}

	@Override
	public boolean isStrikeThrough() {
		final String v = get("text-decoration");
		return v == null ? parent.isStrikeThrough() : v.contains("line-through");
	}

	@Override
	public boolean isSmallCaps() {
		final String v = get("font-variant");
		return v == null ? parent.isSmallCaps() : v.contains("small-caps");
	}

	@Override
	public boolean isHidden() {
		final String v = get("display");
		return v == null ? parent.isHidden() : "none".equals(v);
	}

	@Override
	public int getLineSpacePercent() {
		return parent.getLineSpacePercent();
	}

	@Override
	public int getVerticalAlign(TextMetrics metrics) {
		final String v = get("vertical-align");
		if (v == null) {
			return parent.getVerticalAlign(metrics);
		}
		final int size = getFontSize(metrics);
		switch (v) {
			// Shifts are relative to this style's own font size: with 20, super raises the text by
			// 10 and sub lowers it by 5. Other lengths are measured against the same size, and an
			// unparsable value gives 0.
			case "super": return size / 2;
			case "sub": return -size / 4;
			case "baseline": return 0;
		}
		final Integer shift = length(v, metrics, size, size);
		return shift != null ? shift : 0;
	}

	@Override
	public boolean allowHyphenations() {
		final String v = get("hyphens");
		// Only none and manual turn hyphenation off; auto or any other word allows it.
		return v == null ? parent.allowHyphenations() : !"none".equals(v) && !"manual".equals(v);
	}

	@Override
	public byte getAlignment() {
		final String v = get("text-align");
		if (v == null) {
			return parent.getAlignment();
		}
		switch (v) {
			case "left":
			case "start":
				return ALIGN_LEFT;
			case "right":
			case "end":
				return ALIGN_RIGHT;
			case "center":
				return ALIGN_CENTER;
			case "justify":
				return ALIGN_JUSTIFY;
			default:
				return parent.getAlignment();
		}
	}

	@Override
	public int getLeftIndent(TextMetrics metrics) {
		// Margins add to the parent's indent, so nested margins accumulate, with percentages taken
		// of the full width.
		return parent.getLeftIndent(metrics) + ownLength("margin-left", metrics, metrics.fullWidth);
	}

	@Override
	public int getRightIndent(TextMetrics metrics) {
		return parent.getRightIndent(metrics) + ownLength("margin-right", metrics, metrics.fullWidth);
	}

	@Override
	public int getFirstLineIndent(TextMetrics metrics) {
		// Text indent and the vertical margins replace the parent's value instead of adding to it.
		return has("text-indent")
			? ownLength("text-indent", metrics, metrics.fullWidth) : parent.getFirstLineIndent(metrics);
	}

	@Override
	public int getSpaceBefore(TextMetrics metrics) {
		return has("margin-top")
			? ownLength("margin-top", metrics, metrics.fullHeight) : parent.getSpaceBefore(metrics);
	}

	@Override
	public int getSpaceAfter(TextMetrics metrics) {
		return has("margin-bottom")
			? ownLength("margin-bottom", metrics, metrics.fullHeight) : parent.getSpaceAfter(metrics);
	}

	private int ownLength(String property, TextMetrics metrics, int percentBase) {
		final String v = get(property);
		if (v == null) {
			return 0;
		}
		// Em is resolved against this style's own font size; an unset or unparsable value
		// contributes 0.
		final Integer l = length(v, metrics, getFontSize(metrics), percentBase);
		return l != null ? l : 0;
	}

	/**
	 * A CSS length in pixels: em and ex against fontSize, % against percentBase, absolute units
	 * by the dpi, and a bare number as pixels. Null when the value is not a length.
	 */
	static Integer length(String value, TextMetrics metrics, int fontSize, int percentBase) {
		String number = value;
		float factor = 1;
		// The suffix picks the pixel factor; a value with no known suffix keeps the factor 1, so a
		// bare number is read as pixels.
		if (value.endsWith("em")) {
			factor = fontSize;
		} else if (value.endsWith("ex")) {
			factor = fontSize / 2f;
		} else if (value.endsWith("%")) {
			factor = percentBase / 100f;
		} else if (value.endsWith("px")) {
			factor = 1;
		} else if (value.endsWith("pt")) {
			factor = metrics.dpi / 72f;
		} else if (value.endsWith("in")) {
			factor = metrics.dpi;
		} else if (value.endsWith("cm")) {
			factor = metrics.dpi / 2.54f;
		} else if (value.endsWith("mm")) {
			factor = metrics.dpi / 25.4f;
		}
		// Trailing letters and percent signs are stripped before parsing: "12pt" at 160 dpi
		// becomes 12 * 160 / 72, which rounds to 27.
		number = number.replaceAll("[a-z%]+$", "").trim();
		try {
			return Math.round(Float.parseFloat(number) * factor);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
