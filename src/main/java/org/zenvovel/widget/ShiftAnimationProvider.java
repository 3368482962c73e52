package org.zenvovel.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import org.zenvovel.util.PageIndex;

/**
 * The turning page moves over the other one, which stays in place: the current page moves off to
 * uncover the next one, the previous page moves in to cover the current one.
 */
public final class ShiftAnimationProvider extends AnimationProvider {
	private final Paint shadowPaint = new Paint();

	public ShiftAnimationProvider(BaseWidget widget) {
		super(widget);
	}

	/**
	 * Where the moving page is along the axis.
	 */
	private int movingOffset(PageIndex page) {
		return page == PageIndex.next ? shift() : shift() - sign(page) * travel();
	}

	@Override
	protected void drawInternal(Canvas canvas, PageIndex page) {
		final boolean forward = page == PageIndex.next;
		final int offset = movingOffset(page);
		drawPage(canvas, forward ? page : PageIndex.current, 0, 0);
		if (direction.isHorizontal) {
			drawPage(canvas, forward ? PageIndex.current : page, offset, 0);
		} else {
			drawPage(canvas, forward ? PageIndex.current : page, 0, offset);
		}
		if (offset != 0 && Math.abs(offset) < travel()) {
			drawShadow(canvas, offset < 0 ? offset + travel() : offset, offset < 0);
		}
	}

	/**
	 * A shadow along the edge of the moving page, falling on the page beneath.
	 */
	private void drawShadow(Canvas canvas, int edge, boolean towardsEnd) {
		final int size = 24;
		final int end = towardsEnd ? edge + size : edge - size;
		if (direction.isHorizontal) {
			shadowPaint.setShader(new LinearGradient(edge, 0, end, 0, 0x50000000, 0, Shader.TileMode.CLAMP));
			canvas.drawRect(Math.min(edge, end), 0, Math.max(edge, end), height, shadowPaint);
		} else {
			shadowPaint.setShader(new LinearGradient(0, edge, 0, end, 0x50000000, 0, Shader.TileMode.CLAMP));
			canvas.drawRect(0, Math.min(edge, end), width, Math.max(edge, end), shadowPaint);
		}
	}

	@Override
	public void drawFooterBitmap(Canvas canvas, Bitmap footerBitmap, int y) {
		super.drawFooterBitmap(canvas, footerBitmap, y);
		if (direction.isHorizontal) {
			canvas.drawBitmap(footerBitmap, movingOffset(getPageToScrollTo()), y, widget.paint);
		}
	}
}
