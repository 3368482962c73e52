/*
 * Keeps one set of footer switches per name, created on first request and cached in a static map.
 * Each set reads four boolean options from the config group formed as the name plus ":Footer", all
 * true by default.
 */
package org.zenvovel.view.options;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.zenvovel.config.BooleanOption;
import org.zenvovel.config.ConfigInterface;

/**
 * What the footer under the page shows. Each named set keeps its own options.
 */
public final class FooterOptions {
	/**
	 * Keyed by the plain name, not the group string; guarded by the synchronized get.
	 */
	private static final Map<String,FooterOptions> ourInstances = new HashMap<>();

	public static synchronized FooterOptions get(Context context, String name) {
		FooterOptions options = ourInstances.get(name);
		if (options == null) {
			// E.g. the name "main" reads its options from group "main:Footer".
			options = new FooterOptions(ConfigInterface.instance(context), name + ":Footer");
			ourInstances.put(name, options);
		}
		return options;
	}

	public final BooleanOption showTOCMarks;
	public final BooleanOption showClock;
	public final BooleanOption showBattery;
	public final BooleanOption showProgress;

	private FooterOptions(ConfigInterface config, String group) {
		showTOCMarks = config.booleanOption(group, "ShowTOCMarks", true);
		showClock = config.booleanOption(group, "ShowClock", true);
		showBattery = config.booleanOption(group, "ShowBattery", true);
		showProgress = config.booleanOption(group, "ShowProgress", true);
	}
}
