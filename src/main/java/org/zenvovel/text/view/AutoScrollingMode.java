package org.zenvovel.text.view;

/**
 * Which way the text should keep scrolling while a selection handle is held past a page edge.
 */
public enum AutoScrollingMode {
	forward, back, none
}
