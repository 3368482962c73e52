/*
 * Holds the elements of one paragraph of a text model, built at construction, with the index
 * clamped to the last paragraph. Neighbouring cursors come from the shared CursorManager, which
 * also supplies the marks used to highlight words. The nested Processor turns each model entry
 * into an element, attaches overlapping marks to words, and records which element indices fall
 * inside a hyperlink. Paragraph kinds that fill does not handle leave the list empty.
 */
package org.zenvovel.text.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zenvovel.image.FileImage;
import org.zenvovel.image.ImageManager;
import org.zenvovel.image.ZLAndroidImageData;
import org.zenvovel.text.StyleEntry;
import org.zenvovel.text.TextInterface;
import org.zenvovel.text.TextMark;

public final class ParagraphCursor {
	final CursorManager cursorManager;
	public final int index;

	private final ArrayList<Element> elements = new ArrayList<Element>();

	ParagraphCursor(CursorManager cursorManager, int index) {
		this.cursorManager = cursorManager;
		this.index = Math.min(index, cursorManager.model.size - 1);
		fill();
	}

	public ParagraphCursor(TextInterface.Model model, int index) {
		this(new CursorManager(model, Collections.<TextMark>emptyList()), index);
	}

	/**
	 * fill appends without clearing, so calling it again requires clear() first or the elements
	 * are duplicated. Kind 2 receives a single space word so the paragraph still has one element.
	 */
	void fill() {
		switch (cursorManager.model.paragraphKind(index)) {
			case 0:
			case 8:
				new Processor(cursorManager.model, cursorManager.marks, index, elements).fill();
				break;
			case 2:
				// empty line paragraph
				elements.add(new Word(" "));
				break;
		}
	}

	void clear() {
		elements.clear();
	}

	public boolean isFirst() {
		return index == 0;
	}

	public boolean isLast() {
		return index + 1 >= cursorManager.model.size;
	}

	/**
	 * whether this paragraph is an end of section or behaves like one
	 */
	public boolean isLikeEndOfSection() {
		final byte kind = cursorManager.model.paragraphKind(index);
		return
			kind == 5 ||
			kind == 6;
	}

	/**
	 * whether this paragraph is an end of section paragraph.
	 */
	public boolean isEndOfSection() {
		return
			cursorManager.model.paragraphKind(index) ==
			5;
	}

	int getParagraphLength() {
		return elements.size();
	}

	/**
	 * Cursors for adjacent paragraphs are requested through the manager; the result is null at
	 * either end of the model.
	 */
	public ParagraphCursor previous() {
		return isFirst() ? null : cursorManager.get(index - 1);
	}

	public ParagraphCursor next() {
		return isLast() ? null : cursorManager.get(index + 1);
	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	Element getElement(int index) {
		if ((index < 0) || (index >= elements.size())) {
			return null;
		}
		try {
			return elements.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

    @Override
    public String toString() {
        return "ParagraphCursor [" + index + " [0.." + elements.size() + ")]";
	}

	private final static class Processor {
		private final ArrayList<Element> elements;
		private final List<TextMark> myMarks;
		private final Context context;
		private final List<TextInterface.Entry> entries;
		private int myFirstMark;
		private int myLastMark;
		private int hyperlinkDepth = 0;
		private Hyperlink hyperlink = null;

		/**
		 * The scan relies on marks being ordered. myFirstMark is the first mark not before the
		 * start of this paragraph, and myLastMark is the index just past the last mark with this
		 * paragraph index.
		 */
		private Processor(TextInterface.Model model, List<TextMark> marks, int index, ArrayList<Element> elements) {
			this.elements = elements;
			this.myMarks = marks;
			context = model.context();
			entries = model.paragraphContent(index);

			final TextMark mark = new TextMark(index, 0, 0);
			int i = 0;
			for (; i < myMarks.size() && myMarks.get(i).compareTo(mark) < 0; ++i);
			myFirstMark = i;
			myLastMark = myFirstMark;
			while (
				myLastMark != myMarks.size() &&
				myMarks.get(myLastMark).ParagraphIndex == index
			) {
				++myLastMark;
			}
		}

		private void addElement(Element element) {
			elements.add(element);
		}

		void fill() {
			for (TextInterface.Entry entry : entries) {
				Element element = null;
				switch (entry.type()) {
					case 0:
					{
						TextInterface.WordEntry wordEntry = (TextInterface.WordEntry) entry;
						final Word word = new Word(wordEntry.text, wordEntry.paragraphOffset);
						element = word;
						// A mark is attached when its range overlaps the word's range. For a word
						// at offset 10 with length 5 and a mark at 12 with length 6, the word gets
						// a mark at 2 with length 6; the length is not clipped here.
						for (int i = myFirstMark; i < myLastMark; ++i) {
							final TextMark mark = myMarks.get(i);
							if (
								mark.Offset < wordEntry.paragraphOffset + word.length() &&
								mark.Offset + mark.Length > wordEntry.paragraphOffset
							) {
								word.addMark(mark.Offset - wordEntry.paragraphOffset, mark.Length);
							}
						}
						break;
					}
					case 1:
					{
						final TextInterface.ImageEntry imageEntry = (TextInterface.ImageEntry) entry;
						final FileImage image = imageEntry.image(context);
						// A missing image or missing image data becomes ZeroElement, so later
						// element indices stay in sequence.
						if (image != null) {
							final ZLAndroidImageData imageData =
								ImageManager.instance().getImageData(image);
							if (imageData != null) {
								element = new ImageElement(image, imageData, imageEntry.kind);
								break;
							}
						}
						element = Element.ZeroElement;
						break;
					}
					case 2:
						element = Element.HSpace;
						break;
					case 3:
						element = Element.NBSpace;
						break;
					case 4:
						element = FixedHSpaceElement.getElement(
							((TextInterface.FixedHSpaceEntry) entry).length
						);
						break;
					case 5:
						element = Element.ZeroElement;
						break;
					case 6:
					{
						final TextInterface.ControlEntry control = (TextInterface.ControlEntry) entry;
						// A control start nested inside a hyperlink deepens the hyperlink. The
						// matching end returns the depth toward 0, where the hyperlink closes.
						if (hyperlink != null) {
							++hyperlinkDepth;
						}
						element = ControlElement.get(control.kind, true);
						break;
					}
					case 7:
					{
						final TextInterface.HyperlinkControlEntry control = (TextInterface.HyperlinkControlEntry) entry;
						final HyperlinkControlElement el =
							new HyperlinkControlElement(
								control.kind, control.hyperlinkType, control.location
							);
						element = el;
						hyperlink = el.hyperlink;
						// The hyperlink is set before this element is added, so its own start
						// element is recorded as part of it.
						hyperlinkDepth = 1;
						break;
					}
					case 8:
					{
						final TextInterface.ControlEntry control = (TextInterface.ControlEntry) entry;

						if (hyperlink != null) {
							--hyperlinkDepth;
							// The hyperlink is cleared before the closing control is added, so
							// that end element is not recorded.
							if (hyperlinkDepth == 0) {
								hyperlink = null;
							}
						}

						element = ControlElement.get(control.kind, false);
						break;
					}
					case 9:
						element = new StyleElement((StyleEntry) entry);
						break;
					case 10:
						element = Element.StyleClose;
						break;
					case 11:
						element = new LogoElement(((TextInterface.LogoEntry) entry).id);
						break;
					case 12:
						element = new VideoElement(((TextInterface.VideoEntry) entry).sources);
						break;
					// Elements already added are kept; only the remaining entries are dropped.
					default:
						// unknown entry type stops processing of the paragraph
						return;
				}

				if (element != null) {
					if (hyperlink != null) {
						hyperlink.addElementIndex(elements.size());
					}
					addElement(element);
				}
			}
		}
	}
}
