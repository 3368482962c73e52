package org.zenvovel.image;

/**
 * Stands for an image that has to be produced first (for example a cover a format plugin
 * extracts from the book): synchronize() produces it, getRealImage() then returns it.
 */
public abstract class FileImageProxy {
	private volatile FileImage realImage;
	private volatile boolean retrieved;

	/**
	 * Produces the image; null when there is none.
	 */
	protected abstract FileImage retrieveRealImage();

	public final synchronized void synchronize() {
		if (!retrieved) {
			realImage = retrieveRealImage();
			retrieved = true;
		}
	}

	/**
	 * Null before synchronize() or when there is no image.
	 */
	public final FileImage getRealImage() {
		return realImage;
	}
}
