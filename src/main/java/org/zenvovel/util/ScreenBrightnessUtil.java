/*
 * Reads and writes the brightness override of an activity's window through its layout parameters;
 * setLevel hands them back with setAttributes so that the window applies the change.
 */
package org.zenvovel.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window brightness of an activity, 0..1; null means "follow the system".
 */
public final class ScreenBrightnessUtil {
	private ScreenBrightnessUtil() {
	}

	public static void setLevel(Activity activity, float level) {
		final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		attrs.screenBrightness = level;
		activity.getWindow().setAttributes(attrs);
	}

	public static Float level(Activity activity) {
		final float level = activity.getWindow().getAttributes().screenBrightness;
		// A negative value, such as -1, means no override, so it comes back as null.
		return level >= 0 ? level : null;
	}
}
