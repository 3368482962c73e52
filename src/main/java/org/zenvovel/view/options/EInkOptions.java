/*
 * Keeps one lazily created set of e-ink settings: a single boolean read from config group "EInk",
 * key "ScreenIsEInk", false by default.
 */
package org.zenvovel.view.options;

import android.content.Context;

import org.zenvovel.config.BooleanOption;
import org.zenvovel.config.ConfigInterface;

public final class EInkOptions {
	private static volatile EInkOptions _instance;

	public static EInkOptions instance(Context context) {
		if (_instance == null) {
			_instance = new EInkOptions(context);
		}
		return _instance;
	}

	/**
	 * True on an e-ink screen: page turns are not animated there.
	 */
	public final BooleanOption screenIsEInk;

	private EInkOptions(Context context) {
		screenIsEInk = ConfigInterface.instance(context).booleanOption("EInk", "ScreenIsEInk", false);
	}
}
