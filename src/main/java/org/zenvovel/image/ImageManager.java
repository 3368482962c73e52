package org.zenvovel.image;

import androidx.collection.LruCache;

import java.io.File;

/**
 * Gives the decodable data of book images; the data of the most recently used images is kept so
 * a page is not decoded again on every layout.
 */
public final class ImageManager {
	private static final ImageManager ourInstance = new ImageManager();

	public static ImageManager instance() {
		return ourInstance;
	}

	private final LruCache<String,ZLAndroidImageData> cache = new LruCache<>(16);

	private ImageManager() {
	}

	/**
	 * Null when the image's file does not exist.
	 */
	public ZLAndroidImageData getImageData(FileImage image) {
		if (image == null || !new File(image.path).isFile()) {
			return null;
		}
		final String key = image.toJson();
		synchronized (cache) {
			ZLAndroidImageData data = cache.get(key);
			if (data == null) {
				data = new ZLAndroidImageData(image);
				cache.put(key, data);
			}
			return data;
		}
	}
}
