package org.zenvovel.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import org.zenvovel.util.Direction;
import org.zenvovel.util.PageIndex;

/**
 * A page turned like paper: the corner of the turning page follows the finger, the page folds
 * along the perpendicular bisector of corner and finger, and the folded part shows its back. The
 * turn is always horizontal; a whole turn moves the corner two page widths.
 */
public final class CurlAnimationProvider extends AnimationProvider {
	private final Paint shadowPaint = new Paint();
	private final Paint backPaint = new Paint();
	private final Path path = new Path();
	private final Matrix matrix = new Matrix();

	public CurlAnimationProvider(BaseWidget widget) {
		super(widget);
	}

	@Override
	protected Direction direction() {
		final Direction direction = super.direction();
		return direction.isHorizontal ? direction : Direction.rightToLeft;
	}

	@Override
	protected int travel() {
		return 2 * width;
	}

	@Override
	protected void drawInternal(Canvas canvas, PageIndex page) {
		final boolean forward = page == PageIndex.next;
		// The turning page lies on top: the current one when going forward, the previous one
		// (coming back from fully turned) when going back.
		final Bitmap top = pageBitmap(forward ? PageIndex.current : page);
		final Bitmap bottom = pageBitmap(forward ? page : PageIndex.current);
		if (top == null || bottom == null) {
			drawPage(canvas, PageIndex.current, 0, 0);
			return;
		}

		final boolean fromRight = direction == Direction.rightToLeft;
		final float cornerX = fromRight ? width : 0;
		final float cornerY = startY < height / 2 ? 0 : height;
		final float spineX = width - cornerX;
		float fx = cornerX + (endX - startX) - (forward ? 0 : sign(page) * travel());
		float fy = cornerY + (endY - startY);

		// Paper does not stretch: the corner stays within a page width of the spine.
		final float sx = fx - spineX;
		final float sy = fy - cornerY;
		final float spineDistance = (float) Math.hypot(sx, sy);
		if (spineDistance > width) {
			fx = spineX + sx * width / spineDistance;
			fy = cornerY + sy * width / spineDistance;
		}

		float nx = cornerX - fx;
		float ny = cornerY - fy;
		final float length = (float) Math.hypot(nx, ny);
		if (length < 1 || (fromRight ? nx < 0 : nx > 0)) {
			canvas.drawBitmap(top, 0, 0, widget.paint);
			return;
		}
		nx /= length;
		ny /= length;
		final float mx = (cornerX + fx) / 2;
		final float my = (cornerY + fy) / 2;

		canvas.drawBitmap(bottom, 0, 0, widget.paint);

		// The flat part of the turning page, on the far side of the fold.
		canvas.save();
		clipHalfPlane(canvas, mx, my, -nx, -ny);
		canvas.drawBitmap(top, 0, 0, widget.paint);
		canvas.restore();

		// The shadow that the fold throws on the page beneath; it fades as the fold nears the spine.
		final float shadow = Math.min(Math.min(length / 2, width / 8f), Math.abs(mx - spineX));
		if (shadow >= 1) {
			canvas.save();
			clipHalfPlane(canvas, mx, my, nx, ny);
			shadowPaint.setShader(new LinearGradient(mx, my, mx + nx * shadow, my + ny * shadow, 0x60000000, 0, Shader.TileMode.CLAMP));
			canvas.drawPaint(shadowPaint);
			canvas.restore();
		}

		// The folded part, mirrored over the fold: the back of the page, its text showing through.
		final float ux = -ny;
		final float uy = nx;
		final float a = 2 * ux * ux - 1;
		final float b = 2 * ux * uy;
		final float d = 2 * uy * uy - 1;
		matrix.setValues(new float[] {
			a, b, mx - a * mx - b * my,
			b, d, my - b * mx - d * my,
			0, 0, 1
		});
		canvas.save();
		clipHalfPlane(canvas, mx, my, -nx, -ny);
		canvas.concat(matrix);
		clipHalfPlane(canvas, mx, my, nx, ny);
		canvas.clipRect(0, 0, width, height);
		canvas.drawBitmap(top, 0, 0, widget.paint);
		backPaint.setColor((int) widget.colorProfile().backgroundColor());
		backPaint.setAlpha(0xD8);
		canvas.drawPaint(backPaint);
		canvas.restore();
	}

	/**
	 * Clips to the side of the line through (mx, my) that the unit vector (nx, ny) points to.
	 */
	private void clipHalfPlane(Canvas canvas, float mx, float my, float nx, float ny) {
		final float l = 4 * Math.max(width, height);
		final float ux = -ny * l;
		final float uy = nx * l;
		path.rewind();
		path.moveTo(mx + ux, my + uy);
		path.lineTo(mx - ux, my - uy);
		path.lineTo(mx - ux + nx * l, my - uy + ny * l);
		path.lineTo(mx + ux + nx * l, my + uy + ny * l);
		path.close();
		canvas.clipPath(path);
	}
}
