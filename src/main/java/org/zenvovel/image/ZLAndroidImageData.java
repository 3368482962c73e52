package org.zenvovel.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.zenvovel.util.IOUtil;

/**
 * The decoded pixels of an image, decoded on first use and kept. Images larger than
 * MAX_SIDE pixels on a side are decoded at a reduced size.
 */
public final class ZLAndroidImageData {
	private static final int MAX_SIDE = 2048;

	private final StreamImage image;
	private Bitmap bitmap;
	private boolean failed;

	ZLAndroidImageData(StreamImage image) {
		this.image = image;
	}

	/**
	 * Null when the image cannot be read or decoded.
	 */
	public synchronized Bitmap getFullSizeBitmap() {
		if (bitmap == null && !failed) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(options);
			int sample = 1;
			while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			bitmap = decode(options);
			failed = bitmap == null;
		}
		return bitmap;
	}

	private Bitmap decode(BitmapFactory.Options options) {
		InputStream stream = null;
		try {
			stream = image.inputStream();
			return BitmapFactory.decodeStream(stream, null, options);
		} catch (Exception e) {
			return null;
		} finally {
			IOUtil.closeQuietly(stream);
		}
	}
}
