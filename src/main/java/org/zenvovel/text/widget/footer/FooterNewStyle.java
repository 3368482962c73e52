/*
 * Adapts the generic new-style footer to the text widget. Chapter ticks are shown only while main
 * content is selected, and the page number for a paragraph comes from the widget's book text view.
 */
package org.zenvovel.text.widget.footer;

import org.zenvovel.text.widget.TextWidget;

public class FooterNewStyle extends org.zenvovel.widget.footer.FooterNewStyle {
	public FooterNewStyle(TextWidget widget) {
		super(widget);
	}

	@Override
	protected boolean areChapterTicksSupported() {
		return ((TextWidget)widget).isMainContentSelected();
	}

	@Override
	protected int pageNumberByParagraph(int index) {
		return ((TextWidget)widget).bookTextView.pageNoFromParagraph(index, false);
	}
}
