/*
 * Shows a bottom-anchored dialog that lists a parent category's children as tappable chips, with
 * an extra "全部" chip at id 0 placed first. Tapping a chip reports its id and label to the listener
 * and then dismisses. The done button only dismisses and reports nothing. Chip colors come from
 * color resources and the theme manager; the selected chip instead uses tints of the accent color.
 */
package cn.calsavia.android.ui.note;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;

import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

/**
 * 选择子分类的底部弹窗。
 */
public final class HomeSubCateSheet {

    public interface OnPickListener {
        void onPick(int id, String name);
    }

    private HomeSubCateSheet() {}

    public static void show(Fragment fragment, String parentName, List<NoteType2> children,
                            int selectedId, OnPickListener listener) {
        // With no host activity or no children, it returns without building a dialog, and the
        // listener is never called.
        if (fragment == null || fragment.getActivity() == null) return;
        if (children == null || children.isEmpty()) return;

        // Inflating with a null parent drops the root view's layout params, so the window's
        // setLayout call below decides the sheet's width.
        View sheet = fragment.getLayoutInflater().inflate(R.layout.dialog_home_sub_cate, null);
        AlertDialog dialog = new AlertDialog.Builder(fragment.requireActivity())
                .setView(sheet)
                .setCancelable(true)
                .create();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Full width plus bottom gravity makes the sheet span the bottom edge of the screen.
            window.setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.AnimUiShelfSheet);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.dimAmount = 0.38f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            AdaptiveUtils.applyBottomSheetWindow(dialog.getContext(), window);
        }

        int accent = AppThemeManager.getAccentColor();
        boolean darkMode = AppThemeManager.isDarkMode();
        int chipBg = ContextCompat.getColor(fragment.requireContext(), R.color.ui_home_chip_bg);
        int chipLine = ContextCompat.getColor(fragment.requireContext(), R.color.ui_home_line);
        int chipText = ContextCompat.getColor(fragment.requireContext(), R.color.ui_home_chip_text);

        TextView tvTitle = sheet.findViewById(R.id.sheet_cate_name);
        if (tvTitle != null) tvTitle.setText(parentName == null ? "" : parentName);

        TextView tvDone = sheet.findViewById(R.id.sheet_done);
        if (tvDone != null) {
            tvDone.setTextColor(accent);
            tvDone.setOnClickListener(v -> dialog.dismiss());
        }

        FlexboxLayout flex = sheet.findViewById(R.id.cate_flex);
        // Without the chip container it returns before dialog.show(), so nothing appears.
        if (flex == null) return;
        flex.removeAllViews();

        float density = fragment.getResources().getDisplayMetrics().density;
        // The "all" chip reports id 0 and is highlighted whenever selectedId is zero or negative.
        flex.addView(buildChip(fragment, "全部", 0, selectedId <= 0, accent, darkMode,
                chipBg, chipLine, chipText, density, dialog, listener));

        for (NoteType2 item : children) {
            // A child is highlighted only when its id exactly matches selectedId.
            flex.addView(buildChip(fragment, item.getName(), item.getId(),
                    item.getId() == selectedId, accent, darkMode,
                    chipBg, chipLine, chipText, density, dialog, listener));
        }

        dialog.show();
    }

    private static TextView buildChip(Fragment fragment, String text, int id, boolean selected,
                                        int accent, boolean darkMode,
                                        int chipBg, int chipLine, int chipText,
                                        float density, AlertDialog dialog, OnPickListener listener) {
        TextView chip = new TextView(fragment.requireContext());
        chip.setText(text);
        chip.setTextSize(13);
        chip.setSingleLine(true);
        chip.setGravity(Gravity.CENTER);
        chip.setIncludeFontPadding(false);
        chip.setMinWidth(0);
        chip.setMinHeight(0);

        // Sizes are dp values converted to pixels; at density 2.0 this gives 28 px side padding, a
        // 64 px height, 16 px margins and a 32 px corner radius.
        int ph = Math.round(14 * density);
        int chipHeight = Math.round(32 * density);
        chip.setPadding(ph, 0, ph, 0);
        FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT, chipHeight);
        lp.rightMargin = Math.round(8 * density);
        lp.bottomMargin = Math.round(8 * density);
        chip.setLayoutParams(lp);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(16 * density);
        if (selected) {
            chip.setTextColor(accent);
            chip.setTypeface(Typeface.DEFAULT_BOLD);
            bg.setColor(withAlpha(accent, darkMode ? 0.22f : 0.10f));
            // The stroke width is clamped to at least 1 px, so it stays visible when density
            // rounds to 0. The fill and stroke are stronger in dark mode (22% and 60%) than in
            // light mode (10% and 34%).
            bg.setStroke(Math.max(1, Math.round(density)), withAlpha(accent, darkMode ? 0.60f : 0.34f));
        } else {
            chip.setTextColor(chipText);
            bg.setColor(chipBg);
            bg.setStroke(Math.max(1, Math.round(density)), chipLine);
        }
        chip.setBackground(bg);
        // The listener runs before dismiss, and it receives the chip's label text, so the "all"
        // chip reports the literal "全部".
        chip.setOnClickListener(v -> {
            if (listener != null) listener.onPick(id, text);
            dialog.dismiss();
        });
        return chip;
    }

    // Replaces the color's alpha channel with the given fraction of full opacity.
    private static int withAlpha(int color, float alpha) {
        // For example, 0.22 gives round(56.1) = 56, or 0x38, so 0xFF3366CC becomes 0x383366CC.
        int a = Math.round(alpha * 255.0f);
        return (a << 24) | (color & 0x00FFFFFF);
    }
}
