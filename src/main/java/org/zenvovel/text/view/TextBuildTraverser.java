package org.zenvovel.text.view;

/**
 * Collects the plain text of a range: words as they are, one blank for a run of spaces and a
 * line break between paragraphs.
 */
public final class TextBuildTraverser extends TextTraverser {
	private final StringBuilder buffer = new StringBuilder();
	private boolean lastIsSpace;

	public TextBuildTraverser(View view) {
		super(view);
	}

	@Override
	protected void processWord(Word word) {
		buffer.append(word.string);
		lastIsSpace = false;
	}

	@Override
	protected void processSpace() {
		if (!lastIsSpace && buffer.length() > 0) {
			buffer.append(' ');
			lastIsSpace = true;
		}
	}

	@Override
	protected void processEndOfParagraph() {
		buffer.append('\n');
		lastIsSpace = true;
	}

	public String getText() {
		return buffer.toString();
	}
}
