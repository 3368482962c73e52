/*
 * Encodes a bookmark highlight as one style id combining a color and a marking strength, and
 * builds the HighlightingStyle list for day or night reading. An id is markStyle * 5 + 1 +
 * colorIndex, covering ids 1 to 15 over five colors and three mark styles. The lookups clamp their
 * indexes, so out-of-range input falls back to an edge entry instead of throwing. A static night
 * flag and the list built from it are shared by all callers.
 */
package cn.calsavia.android;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.zenvovel.book.HighlightingStyle;

public final class BookmarkStyleHelper {
    /**
     * Ids of the colors at mark style 0; STYLE_GREEN is 5, the last color, and is also the
     * default.
     */
    public static final int STYLE_CLASSIC = 1;
    public static final int STYLE_ORANGE = 2;
    public static final int STYLE_BLUE = 3;
    public static final int STYLE_YELLOW = 4;
    public static final int STYLE_GREEN = STYLE_CLASSIC + 4;

    public static final int DEFAULT_STYLE_ID = STYLE_GREEN;

    /**
     * Index is the mark style, from 0 with the strongest background alpha to 2 with the faintest.
     */
    public static final String[] MARK_STYLE_LABELS = { "标记", "淡彩", "极淡" };
    private static final String[] MARK_STYLE_DESCS = {
        "明显底纹，适合划重点句",
        "柔和底纹，长段落也不抢眼",
        "极淡底纹，只做位置标记",
    };
    /**
     * COLOR_NAMES, SWATCH, FG_DAY and FG_NIGHT are indexed by color index and must keep the same
     * length, since COLOR_COUNT comes from SWATCH alone.
     */
    private static final String[] COLOR_NAMES = { "经典灰", "琥珀橙", "书卷蓝", "明黄", "竹青绿" };
    private static final int[] SWATCH = {
        0xFF9AA3AF, 0xFFE8934A, 0xFF5B9BF5, 0xFFE0BF52, 0xFF67C286
    };

    private static final int[] FG_DAY = {
        0xFF606773, 0xFFB06A1E, 0xFF2C63C4, 0xFF8F7410, 0xFF2E7D4F
    };
    private static final int[] FG_NIGHT = {
        0xFFA8B0BB, 0xFFE8A45E, 0xFF86B4F5, 0xFFE3C868, 0xFF8ACB9E
    };
    private static final int[] BG_ALPHA_DAY = { 0x56, 0x2A, 0x12 };
    private static final int[] BG_ALPHA_NIGHT = { 0x68, 0x3C, 0x22 };

    public static final int MARK_STYLE_HIGHLIGHT = 0;
    public static final int MARK_STYLE_SOFT = 1;
    public static final int MARK_STYLE_TEXT = 2;

    private static final int COLOR_COUNT = SWATCH.length;
    private static final int STYLE_COUNT = MARK_STYLE_LABELS.length;

    /**
     * The list is built for day mode when the class loads and is replaced only by setNightMode.
     */
    private static boolean nightMode = false;
    private static List<HighlightingStyle> highlightingStyles = buildStyles(false);

    private BookmarkStyleHelper() {
    }

    /**
     * Example: color 2 with mark style 1 gives 1*5 + 1 + 2 = 8; both arguments are clamped first,
     * so the id always falls in 1..15.
     */
    public static int styleIdOf(int colorIndex, int markStyle) {
        return clampMarkStyle(markStyle) * COLOR_COUNT + 1 + clampColor(colorIndex);
    }

    /**
     * Id 8 gives (8-1) % 5 = 2; ids below 1 give the default's color, 4, and ids above 15 still
     * wrap by the modulo.
     */
    public static int colorIndexOf(int styleId) {
        int index = styleId - 1;
        if (index < 0) {
            return colorIndexOf(DEFAULT_STYLE_ID);
        }
        return clampColor(index % COLOR_COUNT);
    }

    /**
     * Id 8 gives (8-1) / 5 = 1; ids below 1 give 0 and ids above 15 clamp to 2.
     */
    public static int markStyleOf(int styleId) {
        int index = styleId - 1;
        if (index < 0) {
            return MARK_STYLE_HIGHLIGHT;
        }
        return clampMarkStyle(index / COLOR_COUNT);
    }

    public static int colorCount() {
        return COLOR_COUNT;
    }

    public static int markStyleCount() {
        return STYLE_COUNT;
    }

    public static int[] colorIndexes() {
        int[] indexes = new int[COLOR_COUNT];
        for (int i = 0; i < COLOR_COUNT; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    public static int[] markStyles() {
        int[] styles = new int[STYLE_COUNT];
        for (int i = 0; i < STYLE_COUNT; i++) {
            styles[i] = i;
        }
        return styles;
    }

    /**
     * Mark style is the outer loop, so ids come out ascending from 1 to 15, in the same order as
     * buildStyles.
     */
    public static int[] styleIds() {
        int[] ids = new int[COLOR_COUNT * STYLE_COUNT];
        int dst = 0;
        for (int ms = 0; ms < STYLE_COUNT; ++ms) {
            for (int ci = 0; ci < COLOR_COUNT; ++ci) {
                ids[dst++] = styleIdOf(ci, ms);
            }
        }
        return ids;
    }

    public static int chipColor(int styleId) {
        return SWATCH[colorIndexOf(styleId)];
    }

    public static int colorOf(int colorIndex) {
        return SWATCH[clampColor(colorIndex)];
    }

    public static String colorName(int colorIndex) {
        return COLOR_NAMES[clampColor(colorIndex)];
    }

    public static String markStyleLabel(int markStyle) {
        return MARK_STYLE_LABELS[clampMarkStyle(markStyle)];
    }

    public static String markStyleDesc(int markStyle) {
        return MARK_STYLE_DESCS[clampMarkStyle(markStyle)];
    }

    /**
     * Drops the alpha byte, so id 8 gives #5B9BF5, a form resolveStyleId can read back.
     */
    public static String lineColor(int styleId) {
        return String.format(Locale.US, "#%06X", (0xFFFFFF & SWATCH[colorIndexOf(styleId)]));
    }

    public static String styleLabel(int styleId) {
        return COLOR_NAMES[colorIndexOf(styleId)] + "·" + MARK_STYLE_LABELS[markStyleOf(styleId)];
    }

    public static int sanitizeStyleId(int styleId) {
        // Accepts exactly the ids styleIdOf can produce; anything else becomes 5.
        if (styleId < 1 || styleId > COLOR_COUNT * STYLE_COUNT) {
            return DEFAULT_STYLE_ID;
        }
        return styleId;
    }

    /**
     * Only the color comes from the string, and the mark style is kept from the fallback. For
     * example, #5B9BF5 with fallback 11 (mark style 2) returns 2*5 + 1 + 2 = 13. Empty, unparsable
     * or unmatched strings return the sanitized fallback.
     */
    public static int resolveStyleId(String lineColor, int fallbackStyleId) {
        int safeFallback = sanitizeStyleId(fallbackStyleId);
        if (TextUtils.isEmpty(lineColor)) {
            return safeFallback;
        }

        Integer color = parseColorSafely(lineColor);
        if (color == null) {
            return safeFallback;
        }

        // Compares RGB only, so any alpha in the string is ignored.
        int rgb = color & 0xFFFFFF;
        for (int ci = 0; ci < COLOR_COUNT; ++ci) {
            if ((SWATCH[ci] & 0xFFFFFF) == rgb) {
                return styleIdOf(ci, markStyleOf(safeFallback));
            }
        }

        return safeFallback;
    }

    public static boolean isNightMode() {
        return nightMode;
    }

    /**
     * Returns true only on a change, when the list is rebuilt; callers holding the old list keep
     * the previous colors.
     */
    public static boolean setNightMode(boolean value) {
        if (nightMode == value) {
            return false;
        }
        nightMode = value;
        highlightingStyles = buildStyles(value);
        return true;
    }

    public static List<HighlightingStyle> highlightingStyles() {
        return highlightingStyles;
    }

    /**
     * List position equals id - 1. Background is alpha << 24 | swatch RGB, so day color 0 at mark
     * style 0 gives 0x569AA3AF, and a zero alpha gives 0. The text color is masked so its top bit
     * isn't sign-extended into the long.
     */
    @SuppressWarnings("unchecked")
    private static List<HighlightingStyle> buildStyles(boolean night) {
        int[] fgs = night ? FG_NIGHT : FG_DAY;
        int[] alphas = night ? BG_ALPHA_NIGHT : BG_ALPHA_DAY;
        List result = new ArrayList(COLOR_COUNT * STYLE_COUNT);
        for (int ms = 0; ms < STYLE_COUNT; ++ms) {
            for (int ci = 0; ci < COLOR_COUNT; ++ci) {
                int bgRgb = SWATCH[ci] & 0xFFFFFF;
                long bg = alphas[ms] == 0 ? 0L : (((long) alphas[ms]) << 24) | bgRgb;
                result.add(new HighlightingStyle(
                    styleIdOf(ci, ms),
                    0L,
                    COLOR_NAMES[ci] + MARK_STYLE_LABELS[ms],
                    bg,
                    fgs[ci] & 0xFFFFFFFFL
                ));
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static int clampColor(int colorIndex) {
        return Math.max(0, Math.min(COLOR_COUNT - 1, colorIndex));
    }

    private static int clampMarkStyle(int markStyle) {
        return Math.max(0, Math.min(STYLE_COUNT - 1, markStyle));
    }

    /**
     * Returns null instead of throwing when Color.parseColor rejects the normalized string.
     */
    private static Integer parseColorSafely(String colorValue) {
        if (TextUtils.isEmpty(colorValue)) {
            return null;
        }
        try {
            return Color.parseColor(normalizeColorString(colorValue));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Uppercases and turns a 0X prefix or a bare value into # form, so 0x5b9bf5 and 5b9bf5 both
     * become #5B9BF5.
     */
    private static String normalizeColorString(String colorValue) {
        String value = colorValue == null ? "" : colorValue.trim().toUpperCase(Locale.US);
        if (value.startsWith("0X")) {
            value = "#" + value.substring(2);
        } else if (!value.startsWith("#")) {
            value = "#" + value;
        }
        // Drop the alpha byte of an #AARRGGBB value
        if (value.length() == 9) {
            value = "#" + value.substring(3);
        }
        return value;
    }

    /**
     * Fixed-size list view over the names array.
     */
    static List<String> colorNames() {
        return Arrays.asList(COLOR_NAMES);
    }
}
