package org.zenvovel.image;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image stored in a file, possibly as a byte range inside a larger file. Format plugins pass
 * it to the reader as toJson() text in image entries; the reader gets it back with fromJson.
 */
public final class FileImage extends StreamImage {
	public final String path;
	public final long offset;
	/**
	 * -1 means "to the end of the file".
	 */
	public final long length;

	public FileImage(String path, long offset, long length) {
		this.path = path;
		this.offset = offset;
		this.length = length;
	}

	public String toJson() {
		try {
			return new JSONObject()
				.put("path", path)
				.put("offset", offset)
				.put("length", length)
				.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Null for text that is not such a JSON object.
	 */
	public static FileImage fromJson(Context context, String json) {
		if (json == null) {
			return null;
		}
		try {
			final JSONObject object = new JSONObject(json);
			return new FileImage(object.getString("path"), object.optLong("offset", 0), object.optLong("length", -1));
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public InputStream inputStream() throws IOException {
		final FileInputStream stream = new FileInputStream(path);
		if (offset > 0 && stream.skip(offset) != offset) {
			stream.close();
			throw new IOException("Cannot seek to " + offset + " in " + path);
		}
		if (length < 0) {
			return stream;
		}
		return new FilterInputStream(stream) {
			private long left = length;

			@Override
			public int read() throws IOException {
				if (left <= 0) {
					return -1;
				}
				final int b = super.read();
				if (b >= 0) {
					--left;
				}
				return b;
			}

			@Override
			public int read(byte[] buffer, int off, int len) throws IOException {
				if (left <= 0) {
					return -1;
				}
				final int count = super.read(buffer, off, (int)Math.min(len, left));
				if (count > 0) {
					left -= count;
				}
				return count;
			}

			@Override
			public long skip(long n) throws IOException {
				final long skipped = super.skip(Math.min(n, left));
				left -= skipped;
				return skipped;
			}

			@Override
			public int available() throws IOException {
				return (int)Math.min(super.available(), left);
			}
		};
	}
}
