package org.zenvovel.format;

public final class R {
	private R() {
	}

	public static final class string {
		private string() {
		}

		public static final int fbreader_error_cannot_read_file = 0x7f1300b4;
	}
}
