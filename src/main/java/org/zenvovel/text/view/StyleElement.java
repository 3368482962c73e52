package org.zenvovel.text.view;

import org.zenvovel.text.StyleEntry;

/**
 * Applies the book's own style entry until the matching StyleClose.
 */
public final class StyleElement extends Element {
	public final StyleEntry entry;

	StyleElement(StyleEntry entry) {
		this.entry = entry;
	}
}
