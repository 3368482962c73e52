package org.zenvovel.book;

/**
 * A highlight colour pair for bookmarks. Colours are ARGB values as longs; -1 means "none".
 */
public final class HighlightingStyle {
	public final int Id;
	public final long timestamp;
	public final String name;
	public final long backgroundColor;
	public final long foregroundColor;

	public HighlightingStyle(int id, long timestamp, String name, long backgroundColor, long foregroundColor) {
		Id = id;
		this.timestamp = timestamp;
		this.name = name;
		this.backgroundColor = backgroundColor;
		this.foregroundColor = foregroundColor;
	}
}
