/*
 * A video covers a single place: its start and end are the same position.
 */
package org.zenvovel.text.entity;

import org.zenvovel.text.Position;
import org.zenvovel.text.view.VideoElement;

public final class VideoEntity extends Entity {
	public final VideoElement element;

	public VideoEntity(VideoElement element, Position position) {
		super(position, position);
		this.element = element;
	}
}
