package org.zenvovel.text.view.style;

import java.util.HashMap;
import java.util.Map;

/**
 * The built-in look of one text kind, as CSS declarations, e.g. "font-weight: bold".
 */
public final class NGStyleDescription {
	private final Map<String,String> values = new HashMap<>();

	NGStyleDescription(String declarations) {
		for (String d : declarations.split(";")) {
			final int colon = d.indexOf(':');
			if (colon > 0) {
				values.put(d.substring(0, colon).trim().toLowerCase(), d.substring(colon + 1).trim());
			}
		}
	}

	String value(String property) {
		return values.get(property);
	}
}
