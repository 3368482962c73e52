package org.zenvovel.text.widget;

import org.zenvovel.text.entity.Entity;
import org.zenvovel.text.view.Region;

/**
 * Opens one kind of entity. A TextWidget asks its registered openers in turn when an entity is
 * tapped; region is null when the entity is opened from elsewhere.
 */
public abstract class EntityOpener<E extends Entity> {
	public final Class<E> clz;

	protected EntityOpener(Class<E> clz) {
		this.clz = clz;
	}

	public boolean accepts(Entity entity) {
		return clz.isInstance(entity);
	}

	public abstract void open(E entity, Region region);

	public final boolean openRegion(Region region) {
		if (!accepts(region.entity)) {
			return false;
		}
		open(clz.cast(region.entity), region);
		return true;
	}
}
