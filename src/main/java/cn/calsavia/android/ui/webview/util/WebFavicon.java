/*
 * Builds placeholder site icons in three steps: firstGlyph picks a label's leading character,
 * colorOf hashes text to one of eight palette colors, and draw renders the character in white on a
 * rounded square. create combines the three and keeps up to 32 results in an LRU cache keyed by
 * character and color, so repeated labels get the same Drawable instance.
 */
package cn.calsavia.android.ui.webview.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;

/**
 * 网站条目的占位图标：取名称第一个字，与固定配色合成圆角方块。
 */
public final class WebFavicon {

    private static final int ICON_DP = 44;
    private static final int[] PALETTE = {
            0xFF4C7DF0, 0xFFE08A3C, 0xFF3FA17C, 0xFFA26BD6,
            0xFFD2544C, 0xFF3E93B8, 0xFF6B7A8F, 0xFFC08A2E
    };

    private static final LruCache<String, Drawable> CACHE = new LruCache<>(32);

    private WebFavicon() {
    }

    /** label 为空时颜色按占位字计算；结果按字与颜色缓存。 */
    public static Drawable create(Context context, String label) {
        String glyph = firstGlyph(label);
        // Hashing the whole label spreads sites that share a first character across different
        // colors.
        int color = colorOf(TextUtils.isEmpty(label) ? glyph : label);
        String key = glyph + "#" + color;
        Drawable cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        Drawable drawable = draw(context, glyph, color);
        CACHE.put(key, drawable);
        return drawable;
    }

    public static int colorOf(String key) {
        if (TextUtils.isEmpty(key)) {
            return PALETTE[PALETTE.length - 1];
        }
        int h = 0;
        for (int i = 0; i < key.length(); i++) {
            h = h * 31 + key.charAt(i);
        }
        // The hash can overflow and turn negative; the remainder then lies in -7..7, and abs turns
        // it into a valid index. Example: "a" gives h=97, and 97 % 8 = 1, which selects the second
        // color.
        return PALETTE[Math.abs(h % PALETTE.length)];
    }

    public static String firstGlyph(String label) {
        if (TextUtils.isEmpty(label)) {
            return "网";
        }
        String trimmed = label.trim();
        if (trimmed.isEmpty()) {
            return "网";
        }
        // Reading a code point keeps a surrogate pair, such as an emoji, whole instead of
        // splitting it.
        int cp = trimmed.codePointAt(0);
        return new String(Character.toChars(cp)).toUpperCase();
    }

    private static Drawable draw(Context context, String glyph, int bgColor) {
        // Converts 44dp to pixels: density 3 gives 132 px and a corner radius of about 37 px. The
        // max call keeps the bitmap at least 1 px.
        int size = Math.max(1, Math.round(ICON_DP
                * context.getResources().getDisplayMetrics().density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float radius = size * 0.28f;
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, size, size), radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawColor(bgColor);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // ASCII 字符与其他字符使用不同的字号比例
        paint.setTextSize(size * (isAscii(glyph) ? 0.52f : 0.46f));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so shifting the centre by half of ascent plus descent centres the
        // glyph vertically.
        float baseline = size / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(glyph, size / 2f, baseline, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static boolean isAscii(String s) {
        return !TextUtils.isEmpty(s) && s.charAt(0) < 128;
    }
}
