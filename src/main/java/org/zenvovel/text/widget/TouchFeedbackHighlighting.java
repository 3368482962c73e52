/*
 * Highlights the range from the entity's start to its end, with a background read from the
 * widget's colour profile on each call, so profile changes show on the next draw.
 */
package org.zenvovel.text.widget;

import org.zenvovel.text.Position;
import org.zenvovel.text.entity.Entity;
import org.zenvovel.text.view.Highlighting;
import org.zenvovel.text.view.View;

/**
 * Marks the link or video under the finger while it is pressed, in the selection colour.
 */
final class TouchFeedbackHighlighting extends Highlighting {
	private final View view;
	private final Entity entity;

	TouchFeedbackHighlighting(View view, Entity entity) {
		this.view = view;
		this.entity = entity;
	}

	@Override
	public Position getStartPosition() {
		return entity.start;
	}

	@Override
	public Position getEndPosition() {
		return entity.end;
	}

	@Override
	public long getBackgroundColor() {
		return view.widget.colorProfile().selectionBackground.getValue();
	}

	@Override
	public long getForegroundColor() {
		// -1 means no colour, so the text keeps its own colour and gets no outline.
		return -1;
	}

	@Override
	public long getOutlineColor() {
		return -1;
	}
}
