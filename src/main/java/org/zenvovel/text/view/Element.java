package org.zenvovel.text.view;

/**
 * One layout unit of a paragraph: a word, a space, an image, a style or control change.
 */
public abstract class Element {
	public static final Element ZeroElement = new Element() {};
	public static final Element HSpace = new Element() {};
	public static final Element NBSpace = new Element() {};
	public static final Element StyleClose = new Element() {};
}
