/*
 * Measures and draws paragraph elements through a Painter while tracking the current text style.
 * Style, style-close and control elements either push a derived style whose parent is the previous
 * one or pop back to that parent. Each change sets the painter's font and drops the cached word
 * height. Width, height and descent are zero while the current style is hidden; otherwise they
 * come from the painter's font metrics, the text area, and the view's margins and columns. Words
 * are drawn with highlighted mark runs, images are scaled by the view's image fitting, and videos
 * get a placeholder box. Style changes must be applied in element order before the following
 * elements are measured or drawn, because every result depends on the current style.
 */
package org.zenvovel.text.view;

import android.graphics.Canvas;

import org.zenvovel.text.TextInterface;
import org.zenvovel.text.view.style.ExplicitlyDecoratedStyle;
import org.zenvovel.text.view.style.NGStyle;
import org.zenvovel.text.view.style.NGStyleDescription;
import org.zenvovel.util.ColorUtil;
import org.zenvovel.util.GlobalMetricsHelper;
import org.zenvovel.util.ScalingType;
import org.zenvovel.util.Size;
import org.zenvovel.view.Painter;

public final class PainterWrapper {
	private final View view;

	public final Painter painter;
	/**
	 * Created on the first metrics() call from the screen dpi and the base style's font size, then
	 * reused for every later call.
	 */
	private TextMetrics myMetrics;
	/**
	 * Null until the first getTextStyle() call, which falls back to the widget's base style.
	 */
	private Style myTextStyle;
	/**
	 * Line height of the current style, cached; -1 means it is not yet computed. It is reset
	 * whenever the style object changes.
	 */
	private int myWordHeight = -1;

	PainterWrapper(View view, Painter painter) {
		this.view = view;
		this.painter = painter;
	}

	TextMetrics metrics() {
		if (myMetrics == null) {
			myMetrics = new TextMetrics(
				GlobalMetricsHelper.instance(painter.context).dpi(),
				100,
				100,
				view.widget.baseStyle().getFontSize()
			);
		}
		return myMetrics;
	}

	Style getTextStyle() {
		if (myTextStyle == null) {
			resetTextStyle();
		}
		return myTextStyle;
	}

	/**
	 * Only a change of style object clears the cached height, but the font is pushed to the
	 * painter on every call, even for the same style.
	 */
	void setTextStyle(Style style) {
		if (myTextStyle != style) {
			myTextStyle = style;
			myWordHeight = -1;
		}
		painter.setFont(
			style.getFontEntries(),
			style.getFontSize(metrics()),
			style.isBold(),
			style.isItalic(),
			style.isUnderline(),
			style.isStrikeThrough(),
			style.isSmallCaps()
		);
	}

	void resetTextStyle() {
		setTextStyle(view.widget.baseStyle());
	}

	boolean isStyleChangeElement(Element element) {
		return
			element == Element.StyleClose ||
			element instanceof StyleElement ||
			element instanceof ControlElement;
	}

	void applyStyleChangeElement(Element element) {
		if (element == Element.StyleClose) {
			applyStyleClose();
		} else if (element instanceof StyleElement) {
			applyStyle((StyleElement) element);
		} else if (element instanceof ControlElement) {
			applyControl((ControlElement) element);
		}
	}

	/**
	 * Applies the elements from index up to endIndex, excluding endIndex, so index must not be
	 * greater than endIndex.
	 */
	void applyStyleChanges(ParagraphCursor cursor, int index, int endIndex) {
		while (index != endIndex) {
			applyStyleChangeElement(cursor.getElement(index));
			++index;
		}
	}

	/**
	 * At a control start, the description for the control's kind is looked up; if there is none,
	 * the style stays as it is. Only hyperlink controls pass their hyperlink into the new style. A
	 * control end pops back to the parent style.
	 */
	private void applyControl(ControlElement control) {
		if (control.IsStart) {
			Hyperlink hyperlink = (control instanceof HyperlinkControlElement) ? ((HyperlinkControlElement) control).hyperlink : null;
			final NGStyleDescription descr = 
				view.widget.styleCollection().getDescription(control.Kind);
			if (descr != null) {
				setTextStyle(new NGStyle(getTextStyle(), descr, hyperlink));
			}
		} else {
			setTextStyle(getTextStyle().parent);
		}
	}

	private void applyStyle(StyleElement control) {
		setTextStyle(new ExplicitlyDecoratedStyle(getTextStyle(), control));
	}

	private void applyStyleClose() {
		setTextStyle(getTextStyle().parent);
	}

	/**
	 * Videos take at most 300 pixels or the column width, so a 250 column gives 250. Logos take a
	 * third of the dpi, so 160 at 480 dpi.
	 */
	int getElementWidth(Element element, int charIndex) {
		if (getTextStyle().isHidden()) {
			return 0;
		}
		if (element instanceof Word) {
			return getWordWidth((Word) element, charIndex);
		}
		if (element instanceof ImageElement) {
			ImageElement imageElement = (ImageElement) element;
			Size size = painter.imageSize(
				imageElement.data,
				getTextAreaSize(),
				getScalingType(imageElement)
			);
			return size != null ? size.width : 0;
		}
		if(element instanceof VideoElement) {
			return Math.min(300, getTextColumnWidth());
		}
		if (element instanceof LogoElement) {
			return GlobalMetricsHelper.instance(painter.context).dpi() / 3;
		}
		if (element == Element.NBSpace) {
			return painter.getSpaceWidth();
		}
		if (element instanceof FixedHSpaceElement) {
			return painter.getSpaceWidth() * ((FixedHSpaceElement) element).Length;
		}
		return 0;
	}

	/**
	 * Words and spaces share the cached line height. An image adds extra line spacing of at least
	 * 3: with a string height of 40 at 150%, that is 40*50/100=20; at 100% it is 0, raised to 3. A
	 * video is capped by 200, the area height and two thirds of the column, so a 240 column gives
	 * 160.
	 */
	int getElementHeight(Element element) {
		if (getTextStyle().isHidden()) {
			return 0;
		}
		if (element == Element.NBSpace || element instanceof Word || element instanceof FixedHSpaceElement) {
			return getWordHeight();
		}
		if (element instanceof ImageElement) {
			ImageElement imageElement = (ImageElement) element;
			Size size = painter.imageSize(
				imageElement.data,
				getTextAreaSize(),
				getScalingType(imageElement)
			);
			return
				(size != null ? size.height : 0) +
				Math.max(painter.getStringHeight() * (getTextStyle().getLineSpacePercent() - 100) / 100, 3);
		}
		if(element instanceof VideoElement) {
			// Fixed height for video elements.
			return Math.min(Math.min(200, getTextAreaHeight()), getTextColumnWidth() * 2/3);
		}
		if (element instanceof LogoElement) {
			return GlobalMetricsHelper.instance(painter.context).dpi() / 5 + painter.getStringHeight() / 2;
		}
		return 0;
	}

	int getElementDescent(Element element) {
		if (getTextStyle().isHidden()) {
			return 0;
		}
		if (element instanceof Word || element instanceof ImageElement) {
			return painter.getDescent();
		}
		if (element instanceof LogoElement) {
			// This can be negative when half the string height exceeds a sixth of the dpi.
			return GlobalMetricsHelper.instance(painter.context).dpi() / 6 - painter.getStringHeight() / 2;
		}
		return 0;
	}

	/**
	 * For example, a string height of 40 at 120% with no vertical alignment gives 40*120/100+0=48.
	 * The value is kept until setTextStyle changes the style.
	 */
	int getWordHeight() {
		if (getTextStyle().isHidden()) {
			return 0;
		}
		if (myWordHeight == -1) {
			final Style textStyle = getTextStyle();
			myWordHeight =
				painter.getStringHeight() *
				textStyle.getLineSpacePercent() / 100 +
				textStyle.getVerticalAlign(metrics());
		}
		return myWordHeight;
	}

	int getWordWidth(Word word, int start) {
		if (getTextStyle().isHidden()) {
			return 0;
		}
		// A start of 0 uses the word's own width for the painter; otherwise only the tail from
		// start to the end is measured.
		if (start == 0) {
			return word.getWidth(painter);
		} else {
			return painter.getStringWidth(word.string, start, word.length() - start);
		}
	}

	int getWordWidth(Word word, int start, int length, boolean addHyphenationSign) {
		if (getTextStyle().isHidden()) {
			return 0;
		}
		// A length of -1 means up to the end of the word. With a hyphen, the substring plus '-' is
		// measured together, so the sign's width is included.
		if (length == -1) {
			if (start == 0) {
				return word.getWidth(painter);
			}
			length = word.length() - start;
		}
		if (!addHyphenationSign) {
			return painter.getStringWidth(word.string, start, length);
		} else {
			return painter.getStringWidth(word.string.substring(start, start + length) + '-');
		}
	}

	boolean isHyphenationPossible() {
		return view.widget.baseStyle().autoHyphenation.getValue() && getTextStyle().allowHyphenations();
	}

	int getTextAreaHeight() {
		return painter.getHeight() - view.topMargin() - view.bottomMargin();
	}

	Size getTextAreaSize() {
		return new Size(getTextColumnWidth(), getTextAreaHeight());
	}

	/**
	 * Returns -1 in single-page mode. Otherwise x is compared against the middle of the space
	 * between the margins: with a width of 1000 and margins of 40 and 60, x up to 490 is column 0.
	 */
	public int getColumnIndex(final int x) {
		if (!view.widget.showsTwoPages()) {
			return -1;
		}
		return
			2 * x <= painter.getWidth() + view.leftMargin() - view.rightMargin()
			? 0 : 1;
	}

	/**
	 * In two-page mode the gap between columns is removed before halving: (1000-40-20-60)/2=440.
	 */
	public int getTextColumnWidth() {
		return view.widget.showsTwoPages()
			? (painter.getWidth() - view.leftMargin() - view.spaceBetweenColumns() - view.rightMargin()) / 2
			: painter.getWidth() - view.leftMargin() - view.rightMargin();
	}

	/**
	 * The "covers" setting scales normal images by an integer coefficient and fits the others.
	 * "all" fits every image. Any other setting fits only page images.
	 */
	private ScalingType getScalingType(ImageElement imageElement) {
		switch (view.getImageFitting()) {
			case covers:
				return
					imageElement.kind == TextInterface.ImageEntry.Kind.normal ?
					ScalingType.IntegerCoefficient :
					ScalingType.FitMaximum;
			case all:
				return ScalingType.FitMaximum;
			default:
				return
					imageElement.kind == TextInterface.ImageEntry.Kind.page?
					ScalingType.FitMaximum :
					ScalingType.IntegerCoefficient;
		}
	}

	void drawWord(Canvas canvas, int x, int y, Word word, int start, int length, boolean addHyphenationSign, long color) {
		if (getTextStyle().isHidden()) {
			return;
		}

		// The hyphenated branch draws a new string from offset 0 with length+1 characters, but
		// still passes start and length as word offsets, so marks are placed relative to the word.
		if ((start == 0) && (length == -1)) {
			drawString(canvas, x, y, word.string, 0, word.length(), word.getMark(), color, 0, word.length());
		} else {
			if (length == -1) {
				length = word.length() - start;
			}
			if (!addHyphenationSign) {
				drawString(canvas, x, y, word.string, start, length, word.getMark(), color, start, length);
			} else {
				drawString(canvas, x, y, word.string.substring(start, start + length) + '-', 0, length + 1,  word.getMark(), color, start, length);
			}
		}
	}

	/**
	 * Walks the word's mark chain. Text before each mark is drawn in the normal color. The marked
	 * part gets a highlight rectangle from y minus the string height to y plus the descent, then
	 * the highlight foreground color. x advances by the measured width of each piece, and any text
	 * after the last mark is drawn normally.
	 */
	private void drawString(Canvas canvas, int x, int y, String string, int offset, int length, Word.Mark mark, long color, int wordOffset, int wordLength) {
		if(getTextStyle().isHidden()) {
			return;
		}
		if (mark == null) {
			painter.setTextColor(color);
			painter.drawString(canvas, x, y, string, offset, length);
			return;
		}

		int pos = 0;
		while ((mark != null) && (pos < length)) {
			// Mark starts are relative to the word, so wordOffset shifts them into this run. A
			// mark starting at or past wordLength ends the walk.
			int markPos = mark.Start - wordOffset;
			if (markPos >= wordLength) {
				break;
			}
			int markLen = mark.Length;
			// A mark that began before pos is trimmed by the overlap: markPos -2, pos 0, length 5
			// becomes length 3 at position 0.
			if (markPos < pos) {
				markLen += markPos - pos;
				markPos = pos;
			}
			if (markLen > 0) {
				if (markPos > pos) {
					final int endPos = Math.min(markPos, length);
					painter.setTextColor(color);
					painter.drawString(canvas, x, y, string, offset + pos, endPos - pos);
					x += painter.getStringWidth(string.substring(offset + pos, offset + endPos));
				}
				if (markPos < length) {
					painter.setFillColor(view.getHighlightingBackgroundColor());
					final int endPos = Math.min(markPos + markLen, length);

					final int endX = x + painter.getStringWidth(
							string.substring(offset + markPos, offset + endPos)
					);
					painter.fillRectangle(
							canvas, x, y - painter.getStringHeight(), endX - 1, y + painter.getDescent()
					);

					painter.setTextColor(view.getHighlightingForegroundColor());
					painter.drawString(canvas, x, y, string, offset + markPos, endPos - markPos);
					x = endX;
				}
				// pos may pass length here, which ends the loop and skips the trailing draw.
				pos = markPos + markLen;
			}
			mark = mark.getNext();
		}
		if (pos < length) {
			painter.setTextColor(color);
			painter.drawString(canvas, x, y, string, offset + pos, length - pos);
		}
	}

	void drawImageElement(Canvas canvas, int x, int y, ImageElement imageElement) {
		if (getTextStyle().isHidden()) {
			return;
		}
		painter.drawImage(
				canvas,
				x, y, imageElement.data, getTextAreaSize(),
				getScalingType(imageElement),
				view.getAdjustingModeForImages()
		);
	}

	/**
	 * Draws a grey box outlined in the regular text color, with a light triangle inside. The
	 * triangle's left edge is at 7/16 of the width, spanning 2/6 to 4/6 of the height, and its tip
	 * is at 10/16 of the width, mid-height. A 160x90 box gives x 70 and 100 and y 30, 60 and 45.
	 */
	void drawVideoElement(Canvas canvas, int left, int top, int right, int bottom, VideoElement videoElement) {
		if (getTextStyle().isHidden()) {
			return;
		}
		// Draw a placeholder for the video.
		painter.setLineColor(view.widget.colorProfile().regularText.getValue());
		painter.setFillColor(ColorUtil.fromRgb(127, 127, 127));
		painter.fillRectangle(canvas, left, top, right, bottom);
		painter.drawLine(canvas, left, top, left, bottom);
		painter.drawLine(canvas, left, bottom, right, bottom);
		painter.drawLine(canvas, right, bottom, right, top);
		painter.drawLine(canvas, right, top, left, top);

		final int width = right - left;
		final int height = bottom - top;
		int[] triangleX = new int[3];
		triangleX[0] = triangleX[1] = (left + width*7/16);
		triangleX[2] = (left + width*10/16);
		int[] triangleY = new int[3];
		triangleY[0] = (top + height*2/6);
		triangleY[1] = (top + height*4/6);
		triangleY[2] = (top + height/2);

		painter.setFillColor(ColorUtil.fromRgb(196, 196, 196));
		painter.fillPolygon(canvas, triangleX, triangleY);
	}
}
