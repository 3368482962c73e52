package org.zenvovel.text;

/**
 * Target of a link or footnote: a paragraph in the model with the given id (null = main text).
 */
public final class TextLabel {
	public final String modelId;
	public final int paragraphIndex;

	public TextLabel(String modelId, int paragraphIndex) {
		this.modelId = modelId;
		this.paragraphIndex = paragraphIndex;
	}
}
