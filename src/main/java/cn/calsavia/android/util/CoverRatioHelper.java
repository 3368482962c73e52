/*
 * Sizes book cover views from their layout params. One method sets a thumbnail container's width
 * from its fixed height. The other gives a ConstraintLayout ImageView a height-from-width ratio,
 * clamped between 0.66 and 1.5.
 */
package cn.calsavia.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * 书封面比例处理：高宽比超出安全区间时裁回边界。
 */
public final class CoverRatioHelper {
    private static final float MIN_HEIGHT_RATIO = 0.66f;
    private static final float MAX_HEIGHT_RATIO = 1.5f;

    private CoverRatioHelper() {
    }

    /**
     * 竖图列表：按系数重算父容器宽度（2 为 3:4，其余为正方形），父容器须已有固定高。
     */
    public static void applyThumbCover(View coverContainer, int ratio) {
        if (coverContainer == null) {
            return;
        }
        ViewGroup.LayoutParams lp = coverContainer.getLayoutParams();
        // A zero height, or a negative constant such as MATCH_PARENT or WRAP_CONTENT, leaves the
        // view untouched.
        if (lp == null || lp.height <= 0) {
            return;
        }
        int targetWidth = lp.height;
        if (ratio == 2) {
            // For a 120 px height, ratio 2 gives a width of 90; any other ratio gives 120.
            targetWidth = Math.round(lp.height * 3f / 4f);
        }
        if (lp.width != targetWidth) {
            lp.width = targetWidth;
            coverContainer.setLayoutParams(lp);
        }
    }

    /**
     * 网格封面：ImageView 自身按源图宽高比约束高度，宽高无效时按 1:1 处理。
     */
    public static void applyGridAspect(ImageView cover, int bookWidth, int bookHeight) {
        if (cover == null) {
            return;
        }
        if (!(cover.getLayoutParams() instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        int bw = bookWidth;
        int bh = bookHeight;
        if (bw <= 0 || bh <= 0) {
            bw = 1;
            bh = 1;
        }
        float ratio = (float) bh / (float) bw;
        if (ratio > MAX_HEIGHT_RATIO) {
            // A 600x1200 source (ratio 2.0) becomes 600:900; a 1000x500 source (0.5) becomes
            // 1000:660.
            bh = Math.round(bw * MAX_HEIGHT_RATIO);
        } else if (ratio < MIN_HEIGHT_RATIO) {
            bh = Math.round(bw * MIN_HEIGHT_RATIO);
        }
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) cover.getLayoutParams();
        lp.width = 0;
        lp.height = 0;
        // Width and height of 0 mean match-constraints, and the "H," prefix makes the height
        // follow the constrained width.
        lp.dimensionRatio = "H," + bw + ":" + bh;
        cover.setLayoutParams(lp);
    }
}
