package org.zenvovel.text.view.style;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's base style and the built-in look of each text kind that control elements open.
 */
public final class StyleCollection {
	private static final Map<String,StyleCollection> collections = new HashMap<>();

	public static synchronized StyleCollection get(Context context, String name) {
		StyleCollection collection = collections.get(name);
		if (collection == null) {
			collection = new StyleCollection(context.getApplicationContext(), name);
			collections.put(name, collection);
		}
		return collection;
	}

	public final BaseStyle baseStyle;
	private final Map<Byte,NGStyleDescription> descriptions = new HashMap<>();

	private StyleCollection(Context context, String name) {
		baseStyle = new BaseStyle(context, name);
		// the text kinds of the format plugins' control entries
		describe(1, "font-size: 1.5em; font-weight: bold; text-align: center; margin-top: 1em; margin-bottom: 1em; hyphens: none"); // title
		describe(2, "font-size: 1.3em; font-weight: bold; text-align: center; margin-top: 0.8em; margin-bottom: 0.8em; hyphens: none"); // section-title
		describe(3, "font-size: 1.1em; font-weight: bold; text-align: center; margin-top: 0.5em; margin-bottom: 0.5em"); // subtitle
		describe(4, "font-size: 1.5em; font-weight: bold; margin-top: 1em; margin-bottom: 0.6em; hyphens: none"); // h1
		describe(5, "font-size: 1.35em; font-weight: bold; margin-top: 0.9em; margin-bottom: 0.5em; hyphens: none"); // h2
		describe(6, "font-size: 1.2em; font-weight: bold; margin-top: 0.8em; margin-bottom: 0.4em; hyphens: none"); // h3
		describe(7, "font-size: 1.1em; font-weight: bold; margin-top: 0.6em; margin-bottom: 0.3em"); // h4
		describe(8, "font-weight: bold; margin-top: 0.5em"); // h5
		describe(9, "font-weight: bold"); // h6
		describe(10, "font-weight: bold"); // bold
		describe(11, "font-style: italic"); // italic
		describe(12, "text-decoration: underline"); // underline
		describe(13, "text-decoration: line-through"); // strikethrough
		describe(14, "font-size: smaller; vertical-align: sub"); // sub
		describe(15, "font-size: smaller; vertical-align: super"); // sup
		describe(16, "font-family: monospace"); // code
		describe(17, "font-family: monospace; text-align: left; hyphens: none"); // preformatted
		describe(18, "margin-left: 1.5em; margin-right: 1em"); // quote
		describe(19, "margin-left: 30%; font-style: italic; text-align: left"); // epigraph
		describe(20, "margin-left: 2em; text-align: left"); // poem
		describe(21, "font-size: smaller; font-style: italic"); // annotation
		describe(22, "text-align: right; font-style: italic"); // author
		describe(23, "text-align: right"); // date
		describe(24, "font-size: smaller; vertical-align: super; hyphens: none"); // footnote
		describe(25, "hyphens: none"); // internal-link
		describe(26, "text-decoration: underline; hyphens: none"); // external-link
	}

	private void describe(int kind, String declarations) {
		descriptions.put((byte)kind, new NGStyleDescription(declarations));
	}

	/**
	 * Null for a kind with no look of its own.
	 */
	public NGStyleDescription getDescription(byte kind) {
		return descriptions.get(kind);
	}
}
