package org.zenvovel.text.view;

/**
 * What relative lengths are measured against: the screen dpi, the full width and height that
 * percentages refer to, and the font size that em refers to.
 */
public final class TextMetrics {
	public final int dpi;
	public final int fullWidth;
	public final int fullHeight;
	public final int fontSize;

	public TextMetrics(int dpi, int fullWidth, int fullHeight, int fontSize) {
		this.dpi = dpi;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
		this.fontSize = fontSize;
	}
}
