package org.zenvovel.text.view;

import java.util.Map;

public final class VideoElement extends Element {
	/**
	 * Video sources keyed by mime type.
	 */
	public final Map<String,String> sources;

	VideoElement(Map<String,String> sources) {
		this.sources = sources;
	}
}
