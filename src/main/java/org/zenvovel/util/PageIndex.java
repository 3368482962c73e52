/*
 * The three pages around the shown one: previous, current and next.
 */
package org.zenvovel.util;

public enum PageIndex {
	previous, current, next
}
