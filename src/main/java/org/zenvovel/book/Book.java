package org.zenvovel.book;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A book file as the reader knows it. The id is the app's local book key; it keys stored
 * positions and bookmarks. Format plugins fill title, language and encoding from the file.
 */
public final class Book {
	private final long id;
	private final List<String> paths;
	private String title;
	private String encoding;
	private String language;

	public Book(long id, Collection<String> paths, String title, String encoding, String language) {
		this.id = id;
		this.paths = new ArrayList<>(paths);
		this.title = title;
		this.encoding = encoding;
		this.language = language;
	}

	public long getId() {
		return id;
	}

	public Collection<String> paths() {
		return Collections.unmodifiableList(paths);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The encoding as stored, null when it has not been set; no detection runs here.
	 */
	public String getEncodingNoDetection() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Takes the metadata read from the file; the id and paths stay.
	 */
	public void updateFrom(Book book) {
		if (book == null || book == this) {
			return;
		}
		synchronized (this) {
			title = book.title;
			encoding = book.encoding;
			language = book.language;
		}
	}
}
