package org.zenvovel.text.view.style;

import org.zenvovel.text.view.Hyperlink;
import org.zenvovel.text.view.Style;

/**
 * The style that a control element opens: its kind's description over the enclosing style.
 */
public final class NGStyle extends DecoratedStyle {
	private final NGStyleDescription description;
	public final Hyperlink hyperlink;

	public NGStyle(Style parent, NGStyleDescription description, Hyperlink hyperlink) {
		super(parent);
		this.description = description;
		this.hyperlink = hyperlink;
	}

	@Override
	String value(String property) {
		return description.value(property);
	}
}
