/*
 * Null-tolerant equality: two nulls are equal; otherwise o0's equals decides.
 */
package org.zenvovel.util;

public final class ComparisonUtil {
	private ComparisonUtil() {
	}

	public static boolean equal(Object o0, Object o1) {
		return o0 == null ? o1 == null : o0.equals(o1);
	}
}
