package org.zenvovel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.List;

import org.zenvovel.image.ZLAndroidImageData;
import org.zenvovel.util.ScalingType;
import org.zenvovel.util.Size;
import org.zenvovel.view.options.ColorProfile;

/**
 * Draws text, shapes and images into one area of the screen. Colours are ARGB longs. Coordinates
 * are relative to the area; the geometry says where the area lies on the screen, so a wallpaper
 * lines up across areas.
 */
public class Painter {
	public static final class Geometry {
		final int screenWidth;
		final int screenHeight;
		final int areaWidth;
		final int areaHeight;
		final int left;
		final int top;

		public Geometry(int screenWidth, int screenHeight, int areaWidth, int areaHeight, int left, int top) {
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			this.areaWidth = areaWidth;
			this.areaHeight = areaHeight;
			this.left = left;
			this.top = top;
		}
	}

	/**
	 * How image colours are blended with the page background: darkening turns the white of a
	 * picture into a light paper colour, lightening turns its black into a dark one.
	 */
	public enum ColorAdjustingMode {
		none,
		darkenToBackground,
		lightenToBackground
	}

	public final Context context;
	private final Geometry geometry;
	private final int scrollbarWidth;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private long backgroundColor = 0xFFFFFFFFL;
	private int spaceWidth = -1;

	public Painter(Context context, Geometry geometry, int scrollbarWidth) {
		this.context = context;
		this.geometry = geometry;
		this.scrollbarWidth = scrollbarWidth;
		linePaint.setStyle(Paint.Style.STROKE);
	}

	public void clear(Canvas canvas, ColorProfile profile) {
		backgroundColor = profile.backgroundColor();
		final Bitmap wallpaper = profile.wallpaper();
		if (wallpaper == null) {
			canvas.drawColor((int) backgroundColor);
			return;
		}
		// The picture covers the whole screen, keeping its proportions; each area draws its part.
		final float scale = Math.max(
			(float) geometry.screenWidth / wallpaper.getWidth(),
			(float) geometry.screenHeight / wallpaper.getHeight()
		);
		final int w = Math.round(wallpaper.getWidth() * scale);
		final int h = Math.round(wallpaper.getHeight() * scale);
		final int x = (geometry.screenWidth - w) / 2 - geometry.left;
		final int y = (geometry.screenHeight - h) / 2 - geometry.top;
		canvas.drawBitmap(wallpaper, null, new Rect(x, y, x + w, y + h), fillPaint);
	}

	public int getWidth() {
		return geometry.areaWidth - scrollbarWidth;
	}

	public int getHeight() {
		return geometry.areaHeight;
	}

	/**
	 * The first family of the list is used; an empty list means the default face.
	 */
	public final void setFont(List<String> families, int size, boolean bold, boolean italic, boolean underline, boolean strikeThrough, boolean smallCaps) {
		setFont(families != null && !families.isEmpty() ? families.get(0) : null, size, bold, italic, underline, strikeThrough, smallCaps);
	}

	protected void setFont(String family, int size, boolean bold, boolean italic, boolean underline, boolean strikeThrough, boolean smallCaps) {
		final int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
		textPaint.setTypeface(Typeface.create(family, style));
		textPaint.setTextSize(size);
		textPaint.setUnderlineText(underline);
		textPaint.setStrikeThruText(strikeThrough);
		textPaint.setFontFeatureSettings(smallCaps ? "smcp" : null);
		spaceWidth = -1;
	}

	public void setTextColor(long color) {
		textPaint.setColor((int) color);
	}

	public void setLineColor(long color) {
		linePaint.setColor((int) color);
	}

	public void setFillColor(long color) {
		fillPaint.setColor((int) color);
	}

	public int getStringWidth(String string) {
		return Math.round(textPaint.measureText(string));
	}

	public int getStringWidth(String string, int offset, int length) {
		return Math.round(textPaint.measureText(string, offset, offset + length));
	}

	public int getSpaceWidth() {
		if (spaceWidth == -1) {
			spaceWidth = Math.round(textPaint.measureText(" "));
		}
		return spaceWidth;
	}

	public int getStringHeight() {
		return Math.round(textPaint.getTextSize());
	}

	public int getDescent() {
		return Math.round(textPaint.descent());
	}

	/**
	 * y is the baseline.
	 */
	public void drawString(Canvas canvas, int x, int y, String string, int offset, int length) {
		canvas.drawText(string, offset, offset + length, x, y, textPaint);
	}

	/**
	 * Both corners are inside the rectangle.
	 */
	public void fillRectangle(Canvas canvas, int x0, int y0, int x1, int y1) {
		canvas.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1) + 1, Math.max(y0, y1) + 1, fillPaint);
	}

	public void drawLine(Canvas canvas, int x0, int y0, int x1, int y1) {
		canvas.drawLine(x0, y0, x1, y1, linePaint);
	}

	public void fillPolygon(Canvas canvas, int[] xs, int[] ys) {
		final Path path = new Path();
		path.moveTo(xs[0], ys[0]);
		for (int i = 1; i < xs.length; ++i) {
			path.lineTo(xs[i], ys[i]);
		}
		path.close();
		canvas.drawPath(path, fillPaint);
	}

	/**
	 * The size the image is drawn at within maxSize; null when the image can't be read.
	 * FitMaximum scales it to fill maxSize, IntegerCoefficient keeps its pixels at a whole
	 * multiple of the screen density and only shrinks it when it does not fit.
	 */
	public Size imageSize(ZLAndroidImageData data, Size maxSize, ScalingType scaling) {
		final Bitmap bitmap = data != null ? data.getFullSizeBitmap() : null;
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return null;
		}
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		float scale = Math.min((float) maxSize.width / w, (float) maxSize.height / h);
		if (scaling == ScalingType.IntegerCoefficient) {
			final int coefficient = Math.max(1, context.getResources().getDisplayMetrics().densityDpi / 160);
			scale = Math.min(scale, coefficient);
		}
		return new Size(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)));
	}

	/**
	 * (x, y) is the bottom left corner of the image.
	 */
	public void drawImage(Canvas canvas, int x, int y, ZLAndroidImageData data, Size maxSize, ScalingType scaling, ColorAdjustingMode adjustingMode) {
		final Size size = imageSize(data, maxSize, scaling);
		if (size == null) {
			return;
		}
		final Rect dst = new Rect(x, y - size.height, x + size.width, y);
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(data.getFullSizeBitmap(), null, dst, paint);
		if (adjustingMode != null && adjustingMode != ColorAdjustingMode.none) {
			paint.setColor((int) backgroundColor);
			paint.setXfermode(new PorterDuffXfermode(
				adjustingMode == ColorAdjustingMode.darkenToBackground ? PorterDuff.Mode.DARKEN : PorterDuff.Mode.LIGHTEN
			));
			canvas.drawRect(dst, paint);
		}
	}
}
