package org.zenvovel.widget.footer;

import android.graphics.Canvas;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.zenvovel.toc.TOCTree;
import org.zenvovel.toc.TableOfContents;
import org.zenvovel.view.PageInText;
import org.zenvovel.view.Painter;
import org.zenvovel.view.options.ColorProfile;
import org.zenvovel.view.options.FooterOptions;
import org.zenvovel.widget.BaseWidget;
import org.zenvovel.widget.Footer;

/**
 * A footer that shows the reading progress, the clock and the battery, and marks where the
 * chapters start. UpdateTask repaints it, so the clock keeps time.
 */
public abstract class FooterBase implements Footer {
	protected final BaseWidget widget;

	public final Runnable UpdateTask = new Runnable() {
		@Override
		public void run() {
			widget.repaint();
		}
	};

	protected FooterBase(BaseWidget widget) {
		this.widget = widget;
	}

	/**
	 * Whether chapter marks make sense for the content shown.
	 */
	protected abstract boolean areChapterTicksSupported();

	protected abstract int pageNumberByParagraph(int index);

	protected final int dp(float value) {
		return Math.round(widget.getResources().getDisplayMetrics().density * value);
	}

	@Override
	public final boolean paint(Canvas canvas, Painter painter) {
		final ColorProfile profile = widget.colorProfile();
		painter.clear(canvas, profile);
		final PageInText page = widget.pageInText();
		if (page == null) {
			return false;
		}
		painter.setFont(Collections.<String>emptyList(), dp(11), false, false, false, false, false);
		painter.setTextColor(profile.regularText.getValue());
		painter.setLineColor(profile.regularText.getValue());
		painter.setFillColor(profile.regularText.getValue());
		paint(canvas, painter, widget.footerOptions(), page);
		return true;
	}

	protected abstract void paint(Canvas canvas, Painter painter, FooterOptions options, PageInText page);

	/**
	 * Page, clock and battery, as the options ask.
	 */
	protected final String info(FooterOptions options, PageInText page) {
		final StringBuilder info = new StringBuilder();
		if (options.showProgress.getValue()) {
			info.append(page.pageNo).append('/').append(page.total);
		}
		if (options.showClock.getValue()) {
			if (info.length() > 0) {
				info.append("  ");
			}
			info.append(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
		}
		final Integer battery = widget.getBatteryLevel();
		if (options.showBattery.getValue() && battery != null) {
			if (info.length() > 0) {
				info.append("  ");
			}
			info.append(battery).append('%');
		}
		return info.toString();
	}

	/**
	 * The title of the chapter the page is in, or null.
	 */
	protected final String chapterTitle() {
		final TableOfContents toc = widget.tableOfContents();
		final Integer reference = widget.currentTOCReference();
		if (toc == null || reference == null) {
			return null;
		}
		final TOCTree tree = toc.findTreeByReference(reference);
		return tree != null ? tree.Text : null;
	}

	/**
	 * A line from left to right at y, filled up to the page read, with a tick at each chapter
	 * start.
	 */
	protected final void drawProgressLine(Canvas canvas, Painter painter, FooterOptions options, PageInText page, int left, int right, int y) {
		if (right <= left) {
			return;
		}
		painter.drawLine(canvas, left, y, right, y);
		final int done = page.total > 1 ? left + (right - left) * (page.pageNo - 1) / (page.total - 1) : right;
		painter.fillRectangle(canvas, left, y - dp(1), done, y + dp(1));

		final TableOfContents toc = widget.tableOfContents();
		if (toc == null || page.total <= 1 || !options.showTOCMarks.getValue() || !areChapterTicksSupported()) {
			return;
		}
		final int tick = dp(3);
		for (TOCTree tree : toc.root.subtrees()) {
			if (tree.Reference != null && tree.Reference != -1) {
				final int pageNo = pageNumberByParagraph(tree.Reference);
				if (pageNo > 0) {
					final int x = left + (right - left) * (pageNo - 1) / (page.total - 1);
					painter.drawLine(canvas, x, y - tick, x, y + tick);
				}
			}
		}
	}

	/**
	 * Cuts the text to fit the width, ending it with an ellipsis.
	 */
	protected static String fit(Painter painter, String text, int width) {
		if (painter.getStringWidth(text) <= width) {
			return text;
		}
		int length = text.length();
		while (length > 0 && painter.getStringWidth(text.substring(0, length) + "…") > width) {
			--length;
		}
		return text.substring(0, length) + "…";
	}
}
