/*
 * Converts Book and Bookmark to JSON text and back with org.json, using fixed key names. Each
 * serialize returns null for a null argument or a JSONException. Each deserialize returns null for
 * null text, text that does not parse, or a missing required key. Nullable string fields go
 * through string() on the way back, so a field that was null when written comes back as null.
 */
package org.zenvovel.book;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvovel.text.Position;

/**
 * JSON forms of books and bookmarks. They are stored in the database, in parcels and in the
 * reader's temp files, so the keys must not change. Input that does not parse gives null.
 */
public final class SerializerUtil {
	/**
	 * Private constructor: the class only has static methods.
	 */
	private SerializerUtil() {
	}

	/**
	 * org.json's put with a null value removes the key, so a null title, encoding or language is
	 * left out of the output. string() reads the missing key back as null.
	 */
	public static String serialize(Book book) {
		if (book == null) {
			return null;
		}
		try {
			return new JSONObject()
				.put("id", book.getId())
				.put("paths", new JSONArray(book.paths()))
				.put("title", book.getTitle())
				.put("encoding", book.getEncodingNoDetection())
				.put("language", book.getLanguage())
				.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	public static Book deserializeBook(String json) {
		if (json == null) {
			return null;
		}
		try {
			final JSONObject object = new JSONObject(json);
			// Both "paths" and "id" are required: getJSONArray and getLong throw when they are
			// missing, and the whole book then comes back as null.
			final JSONArray array = object.getJSONArray("paths");
			final List<String> paths = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				paths.add(array.getString(i));
			}
			return new Book(
				object.getLong("id"),
				paths,
				string(object, "title"),
				string(object, "encoding"),
				string(object, "language")
			);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The end position is written as three ints, which are -1 when getEnd() is null. Example: a
	 * bookmark with no end gives endPara -1, endElmt -1 and endChar -1.
	 */
	public static String serialize(Bookmark bookmark) {
		if (bookmark == null) {
			return null;
		}
		final Position end = bookmark.getEnd();
		try {
			return new JSONObject()
				.put("id", bookmark.id)
				.put("uid", bookmark.Uid)
				.put("versionUid", bookmark.versionUid)
				.put("bookId", bookmark.BookId)
				.put("bookTitle", bookmark.bookTitle)
				.put("text", bookmark.getText())
				.put("originalText", bookmark.originalText)
				.put("created", bookmark.created)
				.put("modified", bookmark.modified)
				.put("accessed", bookmark.accessed)
				.put("modelId", bookmark.ModelId)
				.put("para", bookmark.getParagraphIndex())
				.put("elmt", bookmark.getElementIndex())
				.put("char", bookmark.getCharIndex())
				.put("endPara", end != null ? end.getParagraphIndex() : -1)
				.put("endElmt", end != null ? end.getElementIndex() : -1)
				.put("endChar", end != null ? end.getCharIndex() : -1)
				.put("visible", bookmark.isVisible)
				.put("style", bookmark.getStyleId())
				.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Only "uid", "para", "elmt" and "char" are required. "id", "bookId" and the end indexes
	 * default to -1, the three timestamps and "style" default to 0, and "visible" defaults to
	 * true. An end of -1 is passed to the Bookmark constructor, which then leaves the end unset.
	 */
	public static Bookmark deserializeBookmark(String json) {
		if (json == null) {
			return null;
		}
		try {
			final JSONObject object = new JSONObject(json);
			return new Bookmark(
				object.optLong("id", -1),
				object.getString("uid"),
				string(object, "versionUid"),
				object.optLong("bookId", -1),
				string(object, "bookTitle"),
				string(object, "text"),
				string(object, "originalText"),
				object.optLong("created"),
				object.optLong("modified"),
				object.optLong("accessed"),
				string(object, "modelId"),
				object.getInt("para"),
				object.getInt("elmt"),
				object.getInt("char"),
				object.optInt("endPara", -1),
				object.optInt("endElmt", -1),
				object.optInt("endChar", -1),
				object.optBoolean("visible", true),
				object.optInt("style")
			);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A missing key or JSON null gives null, not the text "null".
	 */
	private static String string(JSONObject object, String key) {
		// optString alone would give an empty string for a missing key, which this check avoids.
		return object.isNull(key) ? null : object.optString(key);
	}
}
