package org.zenvovel.text;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A style the book sets on a run of text, as CSS properties ("font-weight" to "bold" …). It
 * travels from the model to the reader as a JSON object of those properties.
 */
public final class StyleEntry implements TextInterface.Entry {
	private final Map<String,String> properties;

	public StyleEntry(Map<String,String> properties) {
		this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
	}

	public int type() {
		return STYLE;
	}

	/**
	 * The property's value, null when this entry does not set it.
	 */
	public String value(String property) {
		return properties.get(property);
	}

	public String toJson() {
		return new JSONObject(properties).toString();
	}

	/**
	 * Null for text that is not a JSON object.
	 */
	public static StyleEntry fromJson(String json) {
		if (json == null) {
			return null;
		}
		try {
			final JSONObject object = new JSONObject(json);
			final Map<String,String> properties = new LinkedHashMap<>();
			for (Iterator<String> it = object.keys(); it.hasNext(); ) {
				final String key = it.next();
				properties.put(key, object.getString(key));
			}
			return new StyleEntry(properties);
		} catch (JSONException e) {
			return null;
		}
	}
}
