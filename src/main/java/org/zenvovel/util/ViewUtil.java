package org.zenvovel.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

public final class ViewUtil {
	private ViewUtil() {
	}

	public static Activity findContainingActivity(View view) {
		if (view == null) {
			return null;
		}
		for (Context context = view.getContext(); context instanceof ContextWrapper; ) {
			if (context instanceof Activity) {
				return (Activity)context;
			}
			context = ((ContextWrapper)context).getBaseContext();
		}
		return null;
	}

	/**
	 * Looks the id up in the root's tree; null for a null root or an id not found.
	 */
	public static View findView(View root, int id) {
		return root != null ? root.findViewById(id) : null;
	}
}
