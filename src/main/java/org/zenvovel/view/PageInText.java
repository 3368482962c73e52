package org.zenvovel.view;

/**
 * Where the shown page stands in the text: page number (from 1) and the page count.
 */
public final class PageInText {
	public final int pageNo;
	public final int total;

	public PageInText(int pageNo, int total) {
		this.pageNo = pageNo;
		this.total = total;
	}
}
