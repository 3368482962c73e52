package org.zenvovel.text.view;

import java.util.Arrays;
import java.util.List;

import org.zenvovel.text.entity.Entity;

/**
 * A part of the page that stands for an entity such as a hyperlink or a video: the screen
 * rectangle that bounds its laid out elements.
 */
public final class Region {
	public interface Filter {
		boolean accepts(Region region);
	}

	@SafeVarargs
	public static Filter typeFilter(Class<? extends Entity>... classes) {
		final List<Class<? extends Entity>> list = Arrays.asList(classes);
		return region -> region.entity != null && list.contains(region.entity.getClass());
	}

	public final Entity entity;
	public final int left;
	public final int top;
	public final int right;
	public final int bottom;

	Region(Entity entity, int left, int top, int right, int bottom) {
		this.entity = entity;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * The square of the distance from the point to the rectangle, 0 inside it.
	 */
	int distance2(int x, int y) {
		final int dx = x < left ? left - x : (x > right ? x - right : 0);
		final int dy = y < top ? top - y : (y > bottom ? y - bottom : 0);
		return dx * dx + dy * dy;
	}
}
