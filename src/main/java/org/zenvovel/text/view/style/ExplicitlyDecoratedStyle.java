package org.zenvovel.text.view.style;

import org.zenvovel.text.StyleEntry;
import org.zenvovel.text.view.Style;
import org.zenvovel.text.view.StyleElement;

/**
 * The style that the book itself sets through a style entry, over the enclosing style.
 */
public final class ExplicitlyDecoratedStyle extends DecoratedStyle {
	private final StyleEntry entry;

	public ExplicitlyDecoratedStyle(Style parent, StyleElement element) {
		super(parent);
		entry = element.entry;
	}

	@Override
	String value(String property) {
		return entry.value(property);
	}
}
