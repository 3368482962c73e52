/*
 * Content provider that loads a book into a BookModel and answers text requests through query; the
 * action is the path under the authority "<package>.text", and arguments arrive by position in
 * selection args. set_book loads on a background thread, and while inProgress is set every query
 * gets an error row. A successful load writes the serialized book to the BOOK file in the temp
 * directory, and a format failure writes its message to EXCEPTION. If no model is held, model()
 * starts a reload from BOOK. Request failures come back as error rows, except in read_metainfo and
 * for unknown URIs.
 */
package org.zenvovel.text;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.SerializerUtil;
import org.zenvovel.filesystem.util.PathHelper;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.FormatDetector;
import org.zenvovel.text.bookmodel.BookModel;
import org.zenvovel.text.format.TextFormatPlugin;
import org.zenvovel.text.format.TextOnlyPluginCollection;
import org.zenvovel.text.model.TextModel;
import org.zenvovel.util.provider.ByteArrayCursor;
import org.zenvovel.util.provider.IntArrayCursor;
import org.zenvovel.util.provider.SimpleCursor;

public class TextProvider extends ContentProvider {
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Request codes that onCreate maps to path names; query switches on them.
	 */
	private interface TextRequest {
		int DETECT_MIME = 1;
		int SET_BOOK = 2;
		int GET_BOOK = 3;
		int GET_MODEL = 4;
		int GET_LABEL = 5;
		int GET_PARAGRAPH = 6;
		int GET_PARAGRAPH_KINDS = 7;
		int GET_TEXT_LENGTHS = 8;
		int SEARCH = 9;
		int READ_METAINFO = 10;
	}

	private volatile TextOnlyPluginCollection _plugins;

	private String tempDirectory() {
		return PathHelper.instance(getContext()).tempDirectory();
	}

	private TextOnlyPluginCollection plugins() {
		if (_plugins == null) {
			synchronized (this) {
				_plugins = new TextOnlyPluginCollection(getContext());
			}
		}
		return _plugins;
	}

	/**
	 * Set before the loader thread starts and cleared on each of its exit paths; query checks it
	 * before anything else.
	 */
	private volatile boolean inProgress;
	/**
	 * A null book throws, and the SET_BOOK case turns that into an error row. EXCEPTION is deleted
	 * first so that an old format error cannot come back through model(). If BOOK holds a book
	 * with the same id and encoding, the model is restored with the plugin for the first path that
	 * has one, instead of being parsed again.
	 */
	private void setBook(final Book book) {
		if (book == null) {
			throw new RuntimeException("PRV: NULL BOOK");
		}
		new File(tempDirectory() + "/EXCEPTION").delete();
		inProgress = true;
		new Thread(() -> {
			try {
				final Book storedBook = storedBook();
				if (storedBook != null && storedBook.getId() == book.getId()) {
					String encoding1 = book.getEncodingNoDetection();
					String encoding2 = storedBook.getEncodingNoDetection();
					// Both null counts as equal. A mismatch throws, so control jumps to the full
					// reload below.
					if (encoding1 == null ? encoding2 != null : !encoding1.equals(encoding2)) {
						throw new Exception();
					}
					TextFormatPlugin plugin = null;
					for (String filePath : book.paths()) {
						plugin = plugins().pluginForPath(filePath);
						if (plugin != null) {
							break;
						}
					}
					_model = BookModel.restoreModel(book, plugin);
					inProgress = false;
					return;
				}
			} catch (Throwable th) {
			}
			try {
				// BOOK is removed before rebuilding, so a failed load leaves no stored book to
				// restore later.
				new File(tempDirectory() + "/BOOK").delete();
				_model = null;
				setBookInternal(book);
			} catch (Exception e) {
			} finally {
				// Cleared even when loading fails, because the errors are swallowed. The failure
				// then shows through model() as a null model or as the message in EXCEPTION.
				inProgress = false;
			}
		}).start();
	}

	/**
	 * read and store model of text file
	 */
	private volatile BookModel _model;
	/**
	 * Uses the first path that has a plugin. BOOK is written only after createModel succeeds; a
	 * BookFormatException is recorded in EXCEPTION and then rethrown.
	 */
	private void setBookInternal(Book book) throws BookFormatException, IOException {
		String bookPath = null;
		TextFormatPlugin plugin = null;
		for (String filePath : book.paths()) {
			bookPath = filePath;
			plugin = plugins().pluginForPath(filePath);
			if (plugin != null) {
				break;
			}
		}
		if (plugin == null) {
			throw new RuntimeException("PRV: NO PLUGIN FOR BOOK " + book.getTitle());
		}
		try {
			_model = BookModel.createModel(book, bookPath, plugin);
			final PrintWriter stream = new PrintWriter(tempDirectory() + "/BOOK");
			stream.println(SerializerUtil.serialize(book));
			stream.close();
		} catch (BookFormatException e) {
			final PrintWriter stream = new PrintWriter(tempDirectory() + "/EXCEPTION");
			stream.println(e.getMessage());
			stream.close();
			throw e;
		}
	}

	/**
	 * Synchronized, so requests are answered one at a time. Each argument index below follows what
	 * TextInterface sends for that action.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// While loading, every request, set_book included, gets the BookLoadingInProgressException
		// error row, whose name TextInterface.model turns into that exception.
		if (inProgress) {
			return SimpleCursor.error(new BookLoadingInProgressException());
		}
		switch (matcher.match(uri)) {
			case TextRequest.DETECT_MIME:
				try {
					return new SimpleCursor(
						new String[] { "mime" },
						new Object[] { FormatDetector.instance(getContext()).detectMime(args[0]) }
					);
				} catch (Throwable th) {
					return SimpleCursor.error(th);
				}
			case TextRequest.SET_BOOK:
				try {
					// Replies with a dummy row at once while loading goes on in the background.
					setBook(SerializerUtil.deserializeBook(args[0]));
					return new SimpleCursor(
						new String[] { "dummy" },
						new Object[] { null }
					);
				} catch (Throwable th) {
					return SimpleCursor.error(th);
				}
			case TextRequest.GET_BOOK:
				try {
					return new SimpleCursor(
						new String[] { "book" },
						new Object[] { SerializerUtil.serialize(model().Book) }
					);
				} catch (Throwable th) {
					return SimpleCursor.error(th);
				}
			case TextRequest.GET_MODEL:
				try {
					// A null id selects the main text model; any other id selects a footnote
					// model.
					final TextModel model = textModel(args[0]);
					return new SimpleCursor(
						new String[] { "size" },
						new Object[] { model.getParagraphsNumber() }
					);
				} catch (Throwable th) {
					return SimpleCursor.error(th);
				}
			case TextRequest.GET_LABEL:
				try {
					final TextLabel label = model().getLabel(args[0]);
					return new SimpleCursor(
						new String[] { "model", "para" },
						new Object[] { label.modelId, label.paragraphIndex }
					);
				} catch (Throwable th) {
					return SimpleCursor.error(th);
				}
			case TextRequest.GET_PARAGRAPH:
				try {
					final TextModel model = textModel(args[0]);
					return new TextCursor(
						getContext(),
						model.getParagraph(Integer.parseInt(args[1])),
						model.getLanguage()
					);
				} catch (Throwable th) {
					return SimpleCursor.error(th);
				}
			case TextRequest.GET_PARAGRAPH_KINDS:
				try {
					final TextModel model = textModel(args[0]);
					return new ByteArrayCursor(model.kinds());
				} catch (Throwable th) {
					return SimpleCursor.error(th);
				}
			case TextRequest.GET_TEXT_LENGTHS:
				try {
					final TextModel model = textModel(args[0]);
					return new IntArrayCursor(model.textLengths());
				} catch (Throwable th) {
					return SimpleCursor.error(th);
				}
			case TextRequest.SEARCH:
				try {
					final TextModel model = textModel(args[0]);
					// Boolean.valueOf gives true only for "true" in any letter case.
					final List<TextMark> marks =
						model.search(args[1], Boolean.valueOf(args[2]));
					return new TextMarksCursor(marks);
				} catch (Throwable th) {
					return SimpleCursor.error(th);
				}
			case TextRequest.READ_METAINFO:
				// Not wrapped in a catch, so failures here reach the caller as exceptions. The
				// first plugin that reads metadata without a BookFormatException ends the loop.
				// The book is returned even if no plugin succeeded.
				final Book book = SerializerUtil.deserializeBook(args[0]);
				if (book == null) {
					throw new RuntimeException("read_metainfo: book deserialization error");
				}
				for (String path : book.paths()) {
					final TextFormatPlugin plugin = plugins().pluginForPath(path);
					if (plugin == null) {
						continue;
					}
					try {
						plugin.readMetainfo(book, path);
						break;
					} catch (BookFormatException e) {
					}
				}
				return new SimpleCursor(
					new String [] { "book" },
					new Object[] { SerializerUtil.serialize(book) }
				);
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * Joins the lines without separators and returns null when BOOK is missing or cannot be read.
	 */
	private Book storedBook() {
		try (final BufferedReader reader =
				new BufferedReader(new FileReader(tempDirectory() + "/BOOK"))) {
			final StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			return SerializerUtil.deserializeBook(buffer.toString());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * setBook only starts a background load, so this call can still return null. When there is no
	 * stored book, setBook throws: a non-empty first line in EXCEPTION becomes a
	 * BookFormatException, and a missing EXCEPTION file throws an IOException from the FileReader.
	 */
	private BookModel model() throws IOException, BookFormatException {
		if (_model == null) {
			try {
				setBook(storedBook());
			} catch (Throwable th) {
				try (final BufferedReader reader =
					new BufferedReader(new FileReader(tempDirectory() + "/EXCEPTION"))) {
					final String message = reader.readLine();
					if (message != null && !"".equals(message)) {
						throw new BookFormatException(message);
					}
				}
			}
		}
		return _model;
	}

	/**
	 * A null model means no book has been loaded yet, and it is reported as "Book not selected".
	 */
	private TextModel textModel(String id) throws IOException, BookFormatException {
		final BookModel model = model(); 
		if (model == null) {
			throw new RuntimeException("Book not selected");
		}
		final TextModel textModel;
		if (id == null) {
			textModel = model.getTextModel();
		} else {
			textModel = model.getFootnoteModel(id);
		}
		if (textModel == null) {
			throw new RuntimeException("No model for id = " + id);
		}
		return textModel;
	}

	/**
	 * The provider is read-only: insert, update and delete reject every URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selArgs) {
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}
	
	/**
	 * These path names are the action strings that TextInterface puts into its URIs.
	 */
	@Override
	public boolean onCreate() {
		final String authority = getContext().getPackageName() + ".text";
		matcher.addURI(authority, "detect_mime", TextRequest.DETECT_MIME);
		matcher.addURI(authority, "set_book", TextRequest.SET_BOOK);
		matcher.addURI(authority, "book", TextRequest.GET_BOOK);
		matcher.addURI(authority, "model", TextRequest.GET_MODEL);
		matcher.addURI(authority, "label", TextRequest.GET_LABEL);
		matcher.addURI(authority, "para", TextRequest.GET_PARAGRAPH);
		matcher.addURI(authority, "kinds", TextRequest.GET_PARAGRAPH_KINDS);
		matcher.addURI(authority, "lengths", TextRequest.GET_TEXT_LENGTHS);
		matcher.addURI(authority, "search", TextRequest.SEARCH);
		matcher.addURI(authority, "read_metainfo", TextRequest.READ_METAINFO);
		return true;
	}

	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
