/*
 * A link's start control, made per link with its own Hyperlink.
 */
package org.zenvovel.text.view;

public final class HyperlinkControlElement extends ControlElement {
	public final Hyperlink hyperlink;

	HyperlinkControlElement(byte kind, byte type, String location) {
		super(kind, true);
		hyperlink = new Hyperlink(type, location);
	}
}
