/*
 * Builds the reading-screen colours for a profile name once and caches them in a static map. A
 * name on the night list gets light text on its dark paper; any other name gets dark text on a day
 * paper colour, or on white when the name is not listed. Wallpaper names also load a picture
 * lazily in wallpaper(), and backgroundColor() gives either the paper colour or the picture's
 * average colour. currentProfile looks up the name stored in ViewOptions.
 */
package org.zenvovel.view.options;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.calsavia.android.util.WallpaperHelper;

/**
 * The colours of the reading screen, chosen by name: a paper colour, a night colour or a
 * wallpaper picture (files/wallpapers/NAME.jpg). Unknown names, the default "__day__" among them,
 * give black text on white.
 */
public final class ColorProfile {
	/**
	 * Parallel to DAY_PAPER_COLORS: a name's index picks its colour, e.g. "mihuang" at index 1
	 * gives 0xFFF7F1E4.
	 */
	private static final List<String> DAY_PAPERS = Arrays.asList(
		"bai", "mihuang", "huyan", "weixinlv", "qianlv", "qianlan"
	);
	private static final long[] DAY_PAPER_COLORS = {
		0xFFFFFFFFL, 0xFFF7F1E4L, 0xFFDCEEE1L, 0xFFDFE9C9L, 0xFFE9F5EAL, 0xFFE9F2FBL
	};
	/**
	 * Same layout for night papers; the constructor checks this list before the day list.
	 */
	private static final List<String> NIGHT_PAPERS = Arrays.asList(
		"ye_hei", "ye_hui", "ye_lan", "ye_nuan", "defaultDark", "einkDark", "darkWithBg"
	);
	private static final long[] NIGHT_PAPER_COLORS = {
		0xFF000000L, 0xFF141414L, 0xFF101A26L, 0xFF1C1713L, 0xFF000000L, 0xFF000000L, 0xFF1E1E1EL
	};
	/**
	 * Wallpaper names are on neither paper list, so their paper colour is white and their text
	 * colours are the day ones.
	 */
	private static final List<String> WALLPAPERS = Arrays.asList(
		"chunbai", "cuizhu", "green", "huyanhuangl", "niupi", "wood", "whitepaper", "yuanshan", "zhisan"
	);

	/**
	 * Guarded by the synchronized get; entries are never removed, so each name is built at most
	 * once.
	 */
	private static final Map<String,ColorProfile> ourProfiles = new HashMap<>();

	public static ColorProfile currentProfile(Context context) {
		return get(context, ViewOptions.instance(context).colorProfileName.getValue());
	}

	public static synchronized ColorProfile get(Context context, String name) {
		ColorProfile profile = ourProfiles.get(name);
		if (profile == null) {
			// The application context is kept because the profile stays in the static map for the
			// life of the process.
			profile = new ColorProfile(context.getApplicationContext(), name);
			ourProfiles.put(name, profile);
		}
		return profile;
	}

	public static final class ColorValue {
		private final long value;

		ColorValue(long value) {
			this.value = value;
		}

		public long getValue() {
			return value;
		}
	}

	public final String name;

	public final ColorValue regularText;
	public final ColorValue hyperlinkText;
	public final ColorValue visitedHyperlinkText;
	public final ColorValue selectionBackground;
	public final ColorValue highlightingBackground;
	public final ColorValue highlightingForeground;

	private final Context context;
	private final long paperColor;
	private Bitmap wallpaper;
	/**
	 * -1 means not computed yet; colours masked to 32 bits are never negative, so it cannot clash
	 * with a real colour.
	 */
	private long wallpaperColor = -1;

	private ColorProfile(Context context, String name) {
		this.context = context;
		this.name = name;
		final int night = NIGHT_PAPERS.indexOf(name);
		if (night >= 0) {
			paperColor = NIGHT_PAPER_COLORS[night];
			// Only "einkDark" gets white text; the other night papers get grey.
			regularText = new ColorValue("einkDark".equals(name) ? 0xFFFFFFFFL : 0xFF9E9E9EL);
			hyperlinkText = new ColorValue(0xFF64B5F6L);
			visitedHyperlinkText = new ColorValue(0xFFBA68C8L);
			selectionBackground = new ColorValue(0xFF3D5A80L);
			highlightingBackground = new ColorValue(0xFF8D6E00L);
		} else {
			final int day = DAY_PAPERS.indexOf(name);
			paperColor = day >= 0 ? DAY_PAPER_COLORS[day] : 0xFFFFFFFFL;
			regularText = new ColorValue(0xFF2B2B2BL);
			hyperlinkText = new ColorValue(0xFF1565C0L);
			visitedHyperlinkText = new ColorValue(0xFF7B1FA2L);
			selectionBackground = new ColorValue(0xFF9EC3FFL);
			highlightingBackground = new ColorValue(0xFFFFD54FL);
		}
		// The same ColorValue object serves as regularText and highlightingForeground.
		highlightingForeground = regularText;
	}

	/**
	 * The wallpaper picture of a wallpaper profile; null for plain colours or while the file is
	 * not there yet.
	 */
	public synchronized Bitmap wallpaper() {
		// A missing file leaves wallpaper null, so the lookup is tried again on every call until
		// the file appears.
		if (wallpaper == null && WALLPAPERS.contains(name)) {
			final File file = new File(WallpaperHelper.getWallpaperPath(context, name + ".jpg"));
			if (file.exists()) {
				wallpaper = BitmapFactory.decodeFile(file.getPath());
			}
		}
		return wallpaper;
	}

	/**
	 * A wallpaper profile answers with the picture's average colour.
	 */
	public synchronized long backgroundColor() {
		final Bitmap bitmap = wallpaper();
		if (bitmap == null) {
			return paperColor;
		}
		if (wallpaperColor == -1) {
			// Scaling to one filtered pixel averages the picture; the mask turns the signed ARGB
			// int into a non-negative long.
			final Bitmap pixel = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
			wallpaperColor = pixel.getPixel(0, 0) & 0xFFFFFFFFL;
		}
		return wallpaperColor;
	}
}
