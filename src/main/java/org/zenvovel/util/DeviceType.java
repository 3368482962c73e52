/*
 * Picks the device type once, from the build manufacturer and model compared case-insensitively;
 * one known model gets its own constant and every other device gets GENERIC.
 */
package org.zenvovel.util;

import android.os.Build;

/**
 * Devices that need their own defaults.
 */
public enum DeviceType {
	GENERIC,
	XIAOMI_MI_A3;

	private static DeviceType ourInstance;

	public static DeviceType instance() {
		if (ourInstance == null) {
			ourInstance = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && "Mi A3".equalsIgnoreCase(Build.MODEL)
				? XIAOMI_MI_A3 : GENERIC;
		}
		return ourInstance;
	}
}
