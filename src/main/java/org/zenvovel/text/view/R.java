package org.zenvovel.text.view;

public final class R {
	private R() {
	}

	public static final class string {
		private string() {
		}

		public static final int fbreader_image_kind_all = 0x7f1300b9;

		public static final int fbreader_image_kind_covers = 0x7f1300ba;

		public static final int fbreader_image_kind_none = 0x7f1300bb;

		public static final int fbreader_image_tap_action_nothing = 0x7f1300bc;

		public static final int fbreader_image_tap_action_open = 0x7f1300bd;

		public static final int fbreader_image_tap_action_select = 0x7f1300be;
	}
}
