/*
 * Lists the page-turn animation styles, each tied to the string resource that gives its display
 * label.
 */
package org.zenvovel.widget;

import org.zenvovel.view.R;

public enum AnimationType {
	none(R.string.fbreader_turn_page_animation_none),
	curl(R.string.fbreader_turn_page_animation_curl),
	slide(R.string.fbreader_turn_page_animation_slide),
	slideOldStyle(R.string.fbreader_turn_page_animation_slide_old),
	shift(R.string.fbreader_turn_page_animation_shift);

	public int stringResourceId;

	AnimationType(int stringResourceId) {
		this.stringResourceId = stringResourceId;
	}
}
