package org.zenvovel.toc;

public final class R {
	private R() {}
}
