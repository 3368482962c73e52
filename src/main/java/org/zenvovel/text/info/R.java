package org.zenvovel.text.info;

public final class R {
	private R() {}
}
