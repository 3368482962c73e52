/*
 * Records a page's font changes and drawn strings and saves or replays them as a binary file under
 * files/rendering named by the book id. addFont and addString each add a closure that writes one
 * tagged record, and writeToFile runs them in the order they were added. playFromFile reads the
 * records back and sends them to a Painter's setFont and drawString. File reads and writes share
 * one class-wide lock, while the instance lock guards the entry list.
 */
package org.zenvovel.view;

import android.content.Context;
import android.graphics.Canvas;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fonts and strings of one rendered page. The log of the current page is kept in a file per
 * book, so the page can be shown again before the book is laid out.
 */
public final class RenderingLog {
	/**
	 * Tag bytes that open each record; playFromFile stops at any other tag.
	 */
	private static final byte FONT = 1;
	private static final byte STRING = 2;

	private interface Entry {
		void write(DataOutputStream out) throws IOException;
	}

	/**
	 * Each entry captures its arguments when added but writes nothing until writeToFile runs.
	 */
	private final List<Entry> entries = new ArrayList<>();

	synchronized void addFont(String family, int size, boolean bold, boolean italic, boolean underline, boolean strikeThrough, boolean smallCaps) {
		// The five style booleans are packed into one byte, e.g. bold and underline give 1 | 4 =
		// 5; playFromFile unpacks them with the same masks.
		final int flags = (bold ? 1 : 0) | (italic ? 2 : 0) | (underline ? 4 : 0) | (strikeThrough ? 8 : 0) | (smallCaps ? 16 : 0);
		entries.add(out -> {
			out.writeByte(FONT);
			// writeUTF does not take null, so a null family is stored as "" and turned back into
			// null on replay.
			out.writeUTF(family != null ? family : "");
			out.writeInt(size);
			out.writeByte(flags);
		});
	}

	synchronized void addString(int x, int y, String string) {
		entries.add(out -> {
			out.writeByte(STRING);
			out.writeInt(x);
			out.writeInt(y);
			out.writeUTF(string);
		});
	}

	private static File file(Context context, long bookId) {
		return new File(new File(context.getFilesDir(), "rendering"), String.valueOf(bookId));
	}

	public void writeToFile(Context context, long bookId) {
		final File file = file(context, bookId);
		file.getParentFile().mkdirs();
		// The class-wide lock keeps a write from overlapping a replay of the same file.
		synchronized (RenderingLog.class) {
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
				synchronized (this) {
					for (Entry e : entries) {
						e.write(out);
					}
				}
			} catch (IOException e) {
				// A failed write would leave a partial log, so the file is removed and
				// playFromFile then draws nothing for the book.
				file.delete();
			}
		}
	}

	/**
	 * Draws the logged strings with the painter's current text colour; does nothing when the book
	 * has no log.
	 */
	public static void playFromFile(Context context, long bookId, Canvas canvas, Painter painter) {
		final File file = file(context, bookId);
		synchronized (RenderingLog.class) {
			if (!file.exists()) {
				return;
			}
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
				// Records are read until the stream reports no more bytes; a cut-off record ends
				// in an IOException, which is swallowed, keeping whatever was already drawn.
				while (in.available() > 0) {
					switch (in.readByte()) {
						case FONT: {
							final String family = in.readUTF();
							final int size = in.readInt();
							final int flags = in.readByte();
							painter.setFont(
								family.isEmpty() ? null : family, size,
								(flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0, (flags & 16) != 0
							);
							break;
						}
						case STRING: {
							final int x = in.readInt();
							final int y = in.readInt();
							final String string = in.readUTF();
							painter.drawString(canvas, x, y, string, 0, string.length());
							break;
						}
						default:
							// The length of an unknown record cannot be known, so replay stops
							// there.
							return;
					}
				}
			} catch (IOException e) {
			}
		}
	}
}
