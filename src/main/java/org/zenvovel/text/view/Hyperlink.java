package org.zenvovel.text.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A link target and the indexes of the paragraph elements that belong to it.
 */
public final class Hyperlink {
	public final byte Type;
	public final String Id;
	private final List<Integer> elementIndexes = new ArrayList<>();

	Hyperlink(byte type, String id) {
		Type = type;
		Id = id;
	}

	void addElementIndex(int elementIndex) {
		elementIndexes.add(elementIndex);
	}

	public List<Integer> elementIndexes() {
		return elementIndexes;
	}
}
