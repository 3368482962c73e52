/*
 * Caches rendered page bitmaps in an LRU cache keyed by the id the renderer returns, and keeps a
 * pool of spare bitmaps of the current size for reuse. Bitmaps removed from the cache or rejected
 * after rendering go back to the pool until cache plus pool reach cacheSize + 1, after which they
 * are recycled. getBitmap returns null until setDimensions has set a positive size; a size change
 * empties the cache and recycles the pool.
 */
package org.zenvovel.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public final class BitmapManager {
	private final Queue<Bitmap> myUnusedBitmaps = new LinkedList<>();
	private final LruCache<String, Bitmap> myBitmapCache;
	/**
	 * One more than the LRU capacity: BaseWidget passes 3, giving 4 as the limit on cached plus
	 * pooled bitmaps.
	 */
	private final int myCacheSize;
	private int myWidth;
	private int myHeight;

	public BitmapManager(int cacheSize) {
		myCacheSize = cacheSize + 1;
		myBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				// Every removal, by eviction, replacement or evictAll, hands the old bitmap to
				// recycle for pooling or freeing.
				recycle(oldValue);
			}
		};
	}

	public void reset() {
		myBitmapCache.evictAll();
	}

	public void setDimensions(int w, int h) {
		if (myWidth == w && myHeight == h) {
			return;
		}
		myWidth = w;
		myHeight = h;
		// Evicting first moves old-size cached bitmaps into the pool, so the pool recycling below
		// frees them too.
		reset();
		final ArrayList<Bitmap> bitmaps;
		synchronized (myUnusedBitmaps) {
			bitmaps = new ArrayList<>(myUnusedBitmaps);
			myUnusedBitmaps.clear();
		}
		for (Bitmap b : bitmaps) {
			b.recycle();
		}
		bitmaps.clear();
		System.gc();
		System.gc();
		System.gc();	}

	public synchronized Bitmap getBitmap(Renderer renderer) {
		if (myWidth <= 0 || myHeight <= 0) {
			return null;
		}

		final String id = renderer.id();
		// A null id skips the lookup, so the page is always rendered.
		if (id != null) {
			final Bitmap cachedBitmap = myBitmapCache.get(id);
			if (cachedBitmap != null) {
				return cachedBitmap;
			}
		}

		Bitmap bitmap;
		synchronized (myUnusedBitmaps) {
			bitmap = myUnusedBitmaps.poll();
		}

		if (bitmap == null) {
			// On out-of-memory the allocation is retried once after requesting garbage collection,
			// and null is returned if it fails again.
			try {
				bitmap = Bitmap.createBitmap(myWidth, myHeight, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e) {
				System.gc();
				System.gc();
				try {
					bitmap = Bitmap.createBitmap(myWidth, myHeight, Bitmap.Config.RGB_565);
				} catch (OutOfMemoryError ex) {
					return null;
				}
			}
		}

		final String renderedId = renderer.renderContent(bitmap);

		// The bitmap is cached under the id renderContent returns, not the one from id(); a null
		// result means rendering failed and the bitmap goes back to the pool.
		if (renderedId != null) {
			myBitmapCache.put(renderedId, bitmap);
		} else {
			recycle(bitmap);
			return null;
		}

		return bitmap;
	}

	public boolean drawBitmap(Renderer renderer, Canvas canvas, int left, int top, Paint paint) {
		Bitmap bitmap = getBitmap(renderer);
		if (bitmap == null) return false;
		canvas.drawBitmap(bitmap, left, top, paint);
		// Extras are drawn in the bitmap's own coordinates; save and restore keep the translation
		// from affecting later drawing.
		canvas.save();
		canvas.translate(left, top);
		renderer.renderExtras(canvas);
		canvas.restore();
		return true;
	}

	private void recycle(Bitmap bitmap) {
		if (myBitmapCache.size() + myUnusedBitmaps.size() >= myCacheSize) {
			bitmap.recycle();
		} else {
			synchronized (myUnusedBitmaps) {
				myUnusedBitmaps.add(bitmap);
			}
		}
	}

	/**
	 * id gives the cache key to look up, renderContent draws into a bitmap and returns its cache
	 * key or null on failure, renderExtras draws over the placed bitmap.
	 */
	public interface Renderer {
		public String id();
		public String renderContent(Bitmap bitmap);
		public void renderExtras(Canvas canvas);
	}
}
