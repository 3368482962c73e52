package org.zenvovel.text.entity;

import org.zenvovel.text.Position;
import org.zenvovel.text.view.Hyperlink;

/**
 * A link as laid out on a page, from its first to its last element there.
 */
public final class HyperlinkEntity extends Entity {
	public final Hyperlink hyperlink;

	public HyperlinkEntity(Hyperlink hyperlink, Position start, Position end) {
		super(start, end);
		this.hyperlink = hyperlink;
	}
}
