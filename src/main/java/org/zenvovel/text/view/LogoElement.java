/*
 * A layout element whose only content is an integer id.
 */
package org.zenvovel.text.view;

public final class LogoElement extends Element {
	public final int id;

	LogoElement(int id) {
		this.id = id;
	}
}
