package org.zenvovel.text.view;

import org.zenvovel.view.Painter;

public final class Word extends Element {
	public final String string;
	final int paragraphOffset;
	private Mark mark;

	public Word(String string) {
		this(string, 0);
	}

	public Word(String string, int paragraphOffset) {
		this.string = string;
		this.paragraphOffset = paragraphOffset;
	}

	public int length() {
		return string.length();
	}

	public int getWidth(Painter painter) {
		return painter.getStringWidth(string);
	}

	/**
	 * Marks are kept in a list sorted by start. The start is relative to the word and may be
	 * negative when the marked run began in an earlier word.
	 */
	public void addMark(int start, int length) {
		final Mark m = new Mark(start, length);
		if (mark == null || start < mark.Start) {
			m.next = mark;
			mark = m;
			return;
		}
		Mark prev = mark;
		while (prev.next != null && prev.next.Start <= start) {
			prev = prev.next;
		}
		m.next = prev.next;
		prev.next = m;
	}

	public Mark getMark() {
		return mark;
	}

	@Override
	public String toString() {
		return string;
	}

	public static final class Mark {
		public final int Start;
		public final int Length;
		private Mark next;

		private Mark(int start, int length) {
			Start = start;
			Length = length;
		}

		public Mark getNext() {
			return next;
		}
	}
}
