/*
 * Client for the book-text content provider. Every request goes through query, which builds a
 * content URI from the package name, ".text/" and an action name, and passes its arguments as
 * selection args. Most top-level methods hold this object's lock: they send a book, read it back,
 * or look up a model or a label. A returned row that has an "error" column marks a failure, which
 * is turned into an exception or null. Model objects then fetch, for one model id, paragraph
 * kinds, text lengths, decoded paragraph content and search results, and cache the first three.
 */
package org.zenvovel.text;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zenvovel.book.Book;
import org.zenvovel.book.SerializerUtil;
import org.zenvovel.filesystem.util.PathHelper;
import org.zenvovel.format.BookException;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.BookNotOpenableException;
import org.zenvovel.image.FileImage;
import org.zenvovel.toc.TableOfContents;
import org.json.simple.JSONValue;

public final class TextInterface {
	private final Context applicationContext;

	public TextInterface(Context context) {
		applicationContext = context.getApplicationContext();
	}

	/**
	 * Sends the serialized book to read_metainfo and copies fields from the book in the reply into
	 * the given book through updateFrom. An error row lacks the "book" column, so
	 * getColumnIndexOrThrow throws; a null cursor after retries also throws. The catch turns any
	 * of these into false.
	 */
	public synchronized boolean readMetainfo(Book book) {
		try (Cursor cursor = query("read_metainfo", SerializerUtil.serialize(book))) {
			cursor.moveToFirst();
			Book newBook = SerializerUtil.deserializeBook(cursor.getString(cursor.getColumnIndexOrThrow("book")));
			if (newBook == null) {
				return false;
			}
			book.updateFrom(newBook);
		} catch (Throwable th) {
			return false;
		}
		return true;
	}

	/**
	 * The empty body closes the reply cursor at once. The provider keeps loading on its own
	 * thread, so model calls made right after this can fail with BookLoadingInProgressException
	 * until loading ends.
	 */
	public synchronized void setBook(Book book) {
		try (Cursor cursor = query("set_book", SerializerUtil.serialize(book))) {
		}
	}

	/**
	 * Returns null on any failure, including an error row, because an error row has no "book"
	 * column.
	 */
	public synchronized Book book() {
		try (Cursor cursor = query("book")) {
			cursor.moveToFirst();
			return SerializerUtil.deserializeBook(cursor.getString(cursor.getColumnIndexOrThrow("book")));
		} catch (Throwable th) {
			return null;
		}
	}

	/**
	 * Also returns null for BookException and its subclasses, not just for unexpected failures.
	 */
	public synchronized Model modelNoThrow(String modelId) {
		try {
			return model(modelId);
		} catch (Throwable th) {
			return null;
		}
	}

	/**
	 * An error row is recognised by its "error" column. Its value is compared with exception
	 * simple names; an unrecognised name gives null. A normal row's "size" column becomes the
	 * model's paragraph count.
	 */
	public synchronized Model model(String modelId) throws BookException {
		try (Cursor cursor = query("model", modelId)) {
			cursor.moveToFirst();
			final int errorIndex = cursor.getColumnIndex("error");
			if (errorIndex >= 0) {
				final String errorName = cursor.getString(errorIndex);
				if (BookFormatException.class.getSimpleName().equals(errorName)) {
					throw new BookFormatException(cursor.getString(cursor.getColumnIndex("message")));
				}
				if (BookNotOpenableException.class.getSimpleName().equals(errorName)) {
					throw new BookNotOpenableException(cursor.getString(cursor.getColumnIndex("message")));
				}
				if ("BookLoadingInProgressException".equals(errorName)) {
					throw new BookLoadingInProgressException();
				}
				return null;
			}
			return new Model(modelId, cursor.getInt(cursor.getColumnIndex("size")));
		} catch (BookException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the TOC file in the temp directory directly, without the provider and without this
	 * object's lock, and returns null if reading fails.
	 */
	public TableOfContents tableOfContents() {
		try {
			return TableOfContents.read(PathHelper.instance(applicationContext).tempDirectory() + "/TOC");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * An error row gives null. Otherwise the row's model id and paragraph index become the label.
	 */
	public synchronized TextLabel label(String labelId) {
		try (Cursor cursor = query("label", labelId)) {
			cursor.moveToFirst();
			if (cursor.getColumnIndex("error") >= 0) {
				return null;
			}
			return new TextLabel(
				cursor.getString(cursor.getColumnIndex("model")),
				cursor.getInt(cursor.getColumnIndex("para"))
			);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Handle to one text model in the provider; its id is the first argument of every query it
	 * sends, and size is the paragraph count the provider reported. The lazily loaded arrays are
	 * volatile, so another thread sees them only after they are fully built.
	 */
	public final class Model {
		public final String id;
		public final int size;
		private volatile byte[] kinds;
		private volatile int[] lengths;

		/**
		 * Decoded paragraphs keyed by paragraph index; by default LruCache counts each list as one
		 * unit, so at most 100 paragraphs are kept.
		 */
		private LruCache<Integer,List<Entry>> cachedContent = new LruCache<Integer,List<Entry>>(100);

		private Model(String id, int size) {
			this.id = id;
			this.size = size;
		}

		public Context context() {
			return applicationContext;
		}

		/**
		 * On the first call, loads every kind in one query, one byte per row from column 0, while
		 * holding the outer object's lock. The index must be in 0..count-1, or the array access
		 * throws.
		 */
		public byte paragraphKind(int index) {
			if (kinds == null) {
				synchronized (TextInterface.this) {
					try (final Cursor cursor = query("kinds", id)) {
						final byte[] array = new byte[cursor.getCount()];
						int cnt = 0;
						while (cursor.moveToNext()) {
							array[cnt++] = (byte)cursor.getInt(0);
						}
						kinds = array;
					}
				}
			}
			return kinds[index];
		}


		/**
		 * Loads, in the same way as paragraphKind, one int per paragraph from column 0.
		 */
		private void initLengths() {
			if (lengths == null) {
				synchronized (TextInterface.this) {
					try (final Cursor cursor = query("lengths", id)) {
						final int[] array = new int[cursor.getCount()];
						int cnt = 0;
						while (cursor.moveToNext()) {
							array[cnt++] = cursor.getInt(0);
						}
						lengths = array;
					}
				}
			}
		}

		/**
		 * Negative index or no paragraphs gives 0, and an index past the end is clamped to the
		 * last one. Example with lengths {5, 12, 20}: index 1 gives 12, index 9 gives 20 and index
		 * -1 gives 0.
		 */
		public int textLengthToEndOfParagraph(int index) {
			initLengths();
			if (index < 0 || lengths.length == 0) {
				return 0;
			}
			return lengths[Math.min(index, lengths.length - 1)];
		}

		/**
		 * Arrays.binarySearch needs lengths sorted in ascending order. A miss returns -(insertion
		 * point) - 1, which is turned back into the insertion point, the first index whose value
		 * exceeds textLength. With {5, 12, 20}: 12 gives 1, 13 gives -3 and then 2, and 25 gives
		 * -4 and then 3, one past the last index.
		 */
		public final int findParagraphByTextLength(int textLength) {
			initLengths();
			final int index = Arrays.binarySearch(lengths, textLength);
			return index >= 0 ? index : -index - 1;
		}

		/**
		 * Holds the Model's own lock, not the outer one. Callers share the cached list object. A
		 * failure returns an empty list, which is not cached, so the next call queries again.
		 */
		public synchronized List<Entry> paragraphContent(int index) {
			List<Entry> cached = cachedContent.get(index);
			if (cached != null) return cached;

			try (final Cursor cursor = query("para", id, String.valueOf(index))) {
				List<Entry> content = new ArrayList<Entry>(cursor.getCount());
				final int typeColumn = cursor.getColumnIndex("type");
				final int textColumn = cursor.getColumnIndex("text");
				final int numberColumn = cursor.getColumnIndex("number");
				while (cursor.moveToNext()) {
					// Rows whose type code matches no case are skipped.
					switch (cursor.getInt(typeColumn)) {
						case Entry.IMAGE:
						{
							// The number packs vOffset in the low 16 bits and the kind code in
							// bits 16-23. For example, 0x20005 gives vOffset 5 and code 2, which
							// is page.
							final int number = cursor.getInt(numberColumn);
							content.add(new ImageEntry(
								cursor.getString(textColumn),
								(short)number,
								ImageEntry.Kind.forCode((byte)(number >> 16))
							));
							break;
						}
						case Entry.WORD:
							content.add(new WordEntry(
								cursor.getString(textColumn),
								cursor.getInt(numberColumn)
							));
							break;
						case Entry.SPACE:
							// The same shared instance is added for every space; these entries
							// carry no data beyond their type.
							content.add(Entry.Space);
							break;
						case Entry.NBSPACE:
							content.add(Entry.NBSpace);
							break;
						case Entry.FIXED_HSPACE:
							content.add(new FixedHSpaceEntry((short)cursor.getInt(numberColumn)));
							break;
						case Entry.ZERO:
							content.add(Entry.Zero);
							break;
						case Entry.CONTROL_START:
							content.add(new ControlEntry((byte)cursor.getInt(numberColumn), true));
							break;
						case Entry.HYPERLINK_CONTROL_START:
						{
							// Bits 8-15 hold the control kind and bits 0-7 the hyperlink type. For
							// example, 0x0103 gives kind 1 and type 3.
							final int number = cursor.getInt(numberColumn);
							content.add(new HyperlinkControlEntry(
								(byte)(number >> 8),
								(byte)(number & 0xFF),
								cursor.getString(textColumn)
							));
							break;
						}
						case Entry.CONTROL_END:
							content.add(new ControlEntry((byte)cursor.getInt(numberColumn), false));
							break;
						case Entry.STYLE:
							// A style whose JSON gives null is dropped, not stored as an empty
							// entry.
							final StyleEntry entry = StyleEntry.fromJson(cursor.getString(textColumn));
							if (entry != null) {
								content.add(entry);
							}
							break;
						case Entry.STYLE_CLOSE:
							content.add(Entry.StyleClose);
							break;
						case Entry.LOGO:
							content.add(new LogoEntry(cursor.getInt(numberColumn)));
							break;
						case Entry.VIDEO:
							// The text column is parsed as a JSON object and cast, without
							// checking, to a map of strings.
							content.add(new VideoEntry((Map<String,String>)JSONValue.parse(cursor.getString(textColumn))));
							break;
					}
				}
				// Only lists that were fully decoded are cached.
				cachedContent.put(index, content);
				return content;
			} catch (Throwable th) {
				return Collections.emptyList();
			}
		}

		/**
		 * Columns 0, 1 and 2 of each row are passed in order to the TextMark constructor. Any
		 * failure gives an empty list.
		 */
		public synchronized List<TextMark> search(String text, boolean ignoreCase) {
			try (final Cursor cursor = query("search", id, text, String.valueOf(ignoreCase))) {
				final List<TextMark> marks = new ArrayList<TextMark>(cursor.getCount());
				while (cursor.moveToNext()) {
					marks.add(new TextMark(
						cursor.getInt(0),
						cursor.getInt(1),
						cursor.getInt(2)
					));
				}
				return marks;
			} catch (Throwable th) {
				return Collections.emptyList();
			}
		}
	}

	/**
	 * Type codes must match the values in the provider's "type" column that paragraphContent
	 * switches on. The four shared constants stand for entries that carry no data.
	 */
	public interface Entry {
		int WORD = 0;
		int IMAGE = 1;
		int SPACE = 2;
		int NBSPACE = 3;
		int FIXED_HSPACE = 4;
		int ZERO = 5;
		int CONTROL_START = 6;
		int HYPERLINK_CONTROL_START = 7;
		int CONTROL_END = 8;
		int STYLE = 9;
		int STYLE_CLOSE = 10;
		int LOGO = 11;
		int VIDEO = 12;

		int type();

		final Entry Space = new SimpleEntry(SPACE);
		final Entry NBSpace = new SimpleEntry(NBSPACE);
		final Entry Zero = new SimpleEntry(ZERO);
		final Entry StyleClose = new SimpleEntry(STYLE_CLOSE);
	}

	/**
	 * Data-less entry whose type is fixed at construction; only the shared constants in Entry use
	 * it.
	 */
	private static final class SimpleEntry implements Entry {
		final int _type;

		SimpleEntry(int type) {
			_type = type;
		}

		public int type() {
			return _type;
		}
	}

	/**
	 * paragraphOffset comes from the row's "number" column.
	 */
	public static final class WordEntry implements Entry {
		public final String text;
		public final int paragraphOffset;

		WordEntry(String text, int paragraphOffset) {
			this.text = text;
			this.paragraphOffset = paragraphOffset;
		}

		public int type() {
			return Entry.WORD;
		}
	}

	public static final class LogoEntry implements Entry {
		public final int id;

		LogoEntry(int id) {
			this.id = id;
		}

		public int type() {
			return Entry.LOGO;
		}
	}

	/**
	 * The image is kept as JSON and only turned into a FileImage when image(Context) is called.
	 */
	public static final class ImageEntry implements Entry {
		public enum Kind {
			normal(0),
			cover(1),
			page(2);

			public final byte code;

			private Kind(int code) {
				this.code = (byte)code;
			}

			/**
			 * A code that matches no constant falls back to normal.
			 */
			public static Kind forCode(byte code) {
				for (Kind kind : values()) {
					if (kind.code == code) {
						return kind;
					}
				}
				return Kind.normal;
			}
		}

		public final Kind kind;

		public final String json;
		public final short vOffset;

		public ImageEntry(String json, short vOffset, Kind kind) {
			this.json = json;
			this.vOffset = vOffset;
			this.kind = kind;
		}

		public int type() {
			return Entry.IMAGE;
		}

		public FileImage image(Context context) {
			return FileImage.fromJson(context, json);
		}
	}

	public static final class FixedHSpaceEntry implements Entry {
		public final short length;

		public FixedHSpaceEntry(short length) {
			this.length = length;
		}

		public int type() {
			return Entry.FIXED_HSPACE;
		}
	}

	/**
	 * One class serves both opening and closing controls; the constructor flag picks the type
	 * code.
	 */
	public static final class ControlEntry implements Entry {
		public final byte kind;
		private final int _type;

		public ControlEntry(byte kind, boolean isControlStart) {
			this.kind = kind;
			_type = isControlStart ? Entry.CONTROL_START : Entry.CONTROL_END;
		}

		public int type() {
			return _type;
		}
	}

	/**
	 * Only opens a hyperlink; the matching close arrives as a plain ControlEntry with CONTROL_END.
	 */
	public static final class HyperlinkControlEntry implements Entry {
		public final byte kind;
		public final byte hyperlinkType;
		public final String location;

		public HyperlinkControlEntry(byte kind, byte hyperlinkType, String location) {
			this.kind = kind;
			this.hyperlinkType = hyperlinkType;
			this.location = location;
		}

		public int type() {
			return Entry.HYPERLINK_CONTROL_START;
		}
	}

	public static final class VideoEntry implements Entry {
		public final Map<String,String> sources;

		public VideoEntry(Map<String,String> sources) {
			this.sources = sources;
		}

		public int type() {
			return Entry.VIDEO;
		}
	}

	// the provider may be temporarily unavailable, so retry a few times
	private Cursor query(String uri, String ... args) {
		// Makes five attempts with no pause between them. The projection is empty, and args become
		// selection args that the provider reads by position. Returns null if every attempt gets
		// null.
		for (int i = 0; i < 5; ++i) {
			final Cursor cursor =
				applicationContext.getContentResolver().query(uri(uri), new String[0], null, args, null);
			if (cursor != null) {
				return cursor;
			}
		}
		return null;
	}

	private Uri uri(String action) {
		return Uri.parse("content://" + applicationContext.getPackageName() + ".text/" + action);
	}
}
