/*
 * Builds the reader's note and highlight dialogs from inflated layouts, wires their buttons to
 * callbacks supplied by the caller, and styles their windows. Each public entry point first checks
 * with canShow that the activity is alive and that a callback exists. It then inflates the layout,
 * fills it, binds listeners, calls show() and only then adjusts the window: transparent
 * background, width, and for the picker bottom gravity. The panel and the picker turn a color
 * index plus a mark style into one style id through BookmarkStyleHelper.styleIdOf. They report
 * every change right away instead of waiting for the dialog to close.
 */
package cn.calsavia.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;

/**
 * Holds only static members; the private constructor prevents instances.
 */
final class ReaderNoteDialogHelper {
    /**
     * Style changes arrive while the panel stays open; edit and delete are fired only after the
     * panel has been dismissed.
     */
    interface PanelCallback {
        void onStyleSelected(int styleId);

        void onEditRequested();

        void onDelete();
    }

    /**
     * onSave is called while the editor is still showing, just before it is dismissed.
     */
    interface EditorCallback {
        void onStyleSelected(int styleId);

        void onSave(String noteText);
    }

    /**
     * onStylePicked can fire many times per dialog, once per tap. onPickerClosed has an empty
     * default, so implementing it is optional.
     */
    interface StylePickerCallback {
        void onStylePicked(int styleId);

        default void onPickerClosed() {
        }
    }

    private ReaderNoteDialogHelper() {
    }

    /**
     * Shows the note text, or the selection when the note is blank, with color chips and
     * write/edit, copy and delete buttons. Returns silently if the activity is gone or the
     * callback is null.
     */
    static void showPanel(
            Activity activity,
            String initialSelectedText,
            String initialNoteText,
            int initialStyleId,
            PanelCallback callback
    ) {
        if (!canShow(activity) || callback == null) {
            return;
        }
        View contentView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_reader_note_panel, null, false);
        TextView tvPanelContent = contentView.findViewById(R.id.tv_panel_content);
        TextView btnWriteNote = contentView.findViewById(R.id.btn_write_note);
        TextView btnCopy = contentView.findViewById(R.id.btn_copy);
        TextView btnDelete = contentView.findViewById(R.id.btn_delete);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(contentView)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        // A null, empty or whitespace-only note falls back to the selection; for example, note "
        // " and selection "abc" gives "abc".
        final String textForPanel = firstNonEmpty(initialNoteText, initialSelectedText);
        // If both inputs are blank, textForPanel is the selection as given (possibly whitespace or
        // ""), and this second call reduces it to "" for display.
        tvPanelContent.setText(firstNonEmpty(textForPanel, ""));
        // The label depends only on whether the existing note has non-whitespace text.
        if (isBlank(initialNoteText)) {
            btnWriteNote.setText("写想法");
        } else {
            btnWriteNote.setText("编辑想法");
        }

        // Chip taps pass the new style id straight to the callback without closing the panel.
        bindStyleChips(contentView, initialStyleId, callback::onStyleSelected);

        // The dismiss comes before the callback, so the panel is already closing when the caller
        // opens the next dialog.
        btnWriteNote.setOnClickListener(v -> {
            dialog.dismiss();
            callback.onEditRequested();
        });
        btnCopy.setOnClickListener(v -> {
            // Copying is skipped for whitespace-only text, but the dialog closes either way.
            if (!isBlank(textForPanel)) {
                copyText(activity, textForPanel);
            }
            dialog.dismiss();
        });
        btnDelete.setOnClickListener(v -> {
            dialog.dismiss();
            callback.onDelete();
        });

        dialog.show();
        // Styling runs after show(); the 0.90f ratio is handed to AdaptiveUtils.dialogWidthByRatio
        // to get the window width.
        applyWindowStyle(activity, dialog, 0.90f);
    }

    /**
     * Shows the quoted text above a note field prefilled with the current note. Save reports the
     * text; cancel, an outside tap or back only dismiss without calling back.
     */
    static void showEditor(
            Activity activity,
            String quotedText,
            String initialNoteText,
            int initialStyleId,
            EditorCallback callback
    ) {
        if (!canShow(activity) || callback == null) {
            return;
        }
        View contentView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_reader_note_editor, null, false);
        TextView tvOriginal = contentView.findViewById(R.id.tv_original);
        EditText etNote = contentView.findViewById(R.id.et_note);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(contentView)
                .create();
        dialog.setCanceledOnTouchOutside(true);

        tvOriginal.setText(firstNonEmpty(quotedText, ""));
        etNote.setText(firstNonEmpty(initialNoteText, ""));
        // Moves the cursor to the end of the prefilled note so that typing appends; a 5-character
        // note gets selection 5.
        if (etNote.getText() != null) {
            etNote.setSelection(etNote.getText().length());
        }

        View btnCancel = contentView.findViewById(R.id.btn_cancel);
        View btnSave = contentView.findViewById(R.id.btn_save);
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnSave.setOnClickListener(v -> {
            // A null Editable is read as "", so onSave always receives a non-null string, which
            // may be empty or whitespace.
            String noteText = etNote.getText() == null ? "" : etNote.getText().toString();
            callback.onSave(noteText);
            dialog.dismiss();
        });

        dialog.show();
        applyWindowStyle(activity, dialog, 0.90f);
    }

    /**
     * Bottom-anchored picker with five color swatches and three mark-style chips. Each tap reports
     * the combined style id at once.
     */
    static void showHighlightColorPicker(
            Activity activity,
            int initialStyleId,
            StylePickerCallback callback
    ) {
        if (!canShow(activity) || callback == null) {
            return;
        }
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_highlight_color_picker, null, false);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(contentView)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        // Set before show so that every way of closing (done button, outside tap, back) reaches
        // onPickerClosed.
        dialog.setOnDismissListener(d -> callback.onPickerClosed());

        // Mutable state shared by render and the click lambdas: [0] is the color index and [1] is
        // the mark style, both taken from the sanitized initial id. An array is used because
        // lambdas can only capture effectively final locals.
        final int[] state = new int[] {
                BookmarkStyleHelper.colorIndexOf(BookmarkStyleHelper.sanitizeStyleId(initialStyleId)),
                BookmarkStyleHelper.markStyleOf(BookmarkStyleHelper.sanitizeStyleId(initialStyleId))
        };

        // Swatch position i is color index i; render and the swatch listeners rely on this order.
        final int[] swatchIds = new int[] {
                R.id.swatch_1, R.id.swatch_2, R.id.swatch_3, R.id.swatch_4, R.id.swatch_5
        };
        final View[] swatchViews = new View[swatchIds.length];
        for (int i = 0; i < swatchIds.length; i++) {
            swatchViews[i] = contentView.findViewById(swatchIds[i]);
        }

        // Chip position i is mark style i.
        final int[] chipIds = new int[] {R.id.chip_style_0, R.id.chip_style_1, R.id.chip_style_2};
        final TextView[] chipViews = new TextView[chipIds.length];
        for (int i = 0; i < chipIds.length; i++) {
            chipViews[i] = contentView.findViewById(chipIds[i]);
        }
        TextView tvSummary = contentView.findViewById(R.id.tv_style_summary);
        TextView tvDesc = contentView.findViewById(R.id.tv_style_desc);
        TextView btnDone = contentView.findViewById(R.id.btn_style_done);

        // Redraws everything from state. The selected swatch becomes a ring with an inner disk,
        // chips are tinted with the current color, and the summary and description are recomputed.
        // Those two text views are skipped when the layout lacks them.
        final Runnable render = () -> {
            for (int i = 0; i < swatchViews.length; i++) {
                swatchViews[i].setBackground(buildSwatchBackground(activity, i, i == state[0]));
            }
            for (int i = 0; i < chipViews.length; i++) {
                styleChip(chipViews[i], activity, i == state[1], BookmarkStyleHelper.colorOf(state[0]));
            }
            if (tvSummary != null) {
                String colorName = BookmarkStyleHelper.colorName(state[0]);
                String styleName = BookmarkStyleHelper.markStyleLabel(state[1]);
                tvSummary.setText(colorName + " · " + styleName);
            }
            if (tvDesc != null) {
                tvDesc.setText(BookmarkStyleHelper.markStyleDesc(state[1]));
            }
        };

        // Paints once before listeners are bound, so the dialog opens showing the initial style.
        render.run();

        if (btnDone != null) {
            btnDone.setBackground(accentPill(activity));
            btnDone.setOnClickListener(v -> dialog.dismiss());
        }

        // Each iteration copies i into a final local, so every lambda captures its own index. A
        // tap updates the color, repaints, then reports styleIdOf(color, style).
        for (int i = 0; i < swatchViews.length; i++) {
            final int colorIndex = i;
            swatchViews[i].setOnClickListener(v -> {
                state[0] = colorIndex;
                render.run();
                callback.onStylePicked(BookmarkStyleHelper.styleIdOf(state[0], state[1]));
            });
        }
        // Changing the mark style keeps the current color; with color 2, tapping chip 1 reports
        // styleIdOf(2, 1).
        for (int i = 0; i < chipViews.length; i++) {
            final int markStyle = i;
            chipViews[i].setOnClickListener(v -> {
                state[1] = markStyle;
                render.run();
                callback.onStylePicked(BookmarkStyleHelper.styleIdOf(state[0], state[1]));
            });
        }

        dialog.show();
        // Uses width ratio 0.86, then moves the window to the bottom edge with a 16dp offset.
        applyBottomWindowStyle(activity, dialog, 0.86f);
    }

    private interface OnChipSelectedListener {
        void onSelected(int styleId);
    }

    /**
     * Unselected swatches get a solid oval in the swatch color. A selected one gets a transparent
     * oval with a white stroke and the colored disk inset 5dp inside it; at density 3 that is a
     * 6px ring and a 15px inset.
     */
    private static Drawable buildSwatchBackground(Context context, int index, boolean selected) {
        int swatchColor = BookmarkStyleHelper.colorOf(index);
        GradientDrawable outer = new GradientDrawable();
        outer.setShape(GradientDrawable.OVAL);
        if (!selected) {
            outer.setColor(swatchColor);
            return outer;
        }

        // Selected swatch gets a slightly larger white ring + colored inner disk.
        outer.setColor(Color.TRANSPARENT);
        // Math.max keeps the ring from truncating to 0px on very low densities.
        outer.setStroke(Math.max(1, (int) dp(context, 2.0f)), 0xFFFFFFFF);
        GradientDrawable inner = new GradientDrawable();
        inner.setShape(GradientDrawable.OVAL);
        inner.setColor(swatchColor);
        LayerDrawable ld = new LayerDrawable(new Drawable[] {outer, inner});
        int inset = (int) dp(context, 5.0f);
        // Layer 1 is the inner disk; insetting it on all sides leaves the outer stroke visible
        // around it.
        ld.setLayerInset(1, inset, inset, inset, inset);
        return ld;
    }

    /**
     * Null chips are skipped. Checked chips are filled and stroked with the current swatch color
     * and get dark text; unchecked chips get a translucent white fill and stroke with light text.
     */
    private static void styleChip(TextView chip, Context context, boolean checked, int swatchColor) {
        if (chip == null) {
            return;
        }
        // Compact pill chips: bg + ring tone derived from current color family.
        int bg = checked ? swatchColor : 0x14FFFFFF;
        int stroke = checked ? swatchColor : 0x26FFFFFF;
        int textColor = checked ? 0xFF171B20 : 0xFFC9CDD4;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(context, 10.0f));
        drawable.setColor(bg);
        drawable.setStroke(Math.max(1, (int) dp(context, 1.0f)), stroke);
        chip.setBackground(drawable);
        chip.setTextColor(textColor);
    }

    /**
     * Rounded rectangle with 19dp corners in the accent color that AppThemeManager returns at call
     * time.
     */
    private static Drawable accentPill(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(context, 19.0f));
        drawable.setColor(AppThemeManager.getAccentColor());
        return drawable;
    }

    /**
     * Converts dp to pixels by display density; 10dp at density 2.75 is 27.5px, and callers
     * truncate by casting.
     */
    private static float dp(Context context, float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Binds the panel's five color chips. Only the color changes on tap: the mark style is read
     * once from initialStyleId, so each tap reports styleIdOf(tappedIndex, initial mark style).
     * Chips beyond the length of styleIds get no listener.
     */
    private static void bindStyleChips(View contentView, int initialStyleId, OnChipSelectedListener listener) {
        final int[] styleIds = BookmarkStyleHelper.styleIds();
        final int[] chipIds = new int[] {R.id.tv_chip_1, R.id.tv_chip_2, R.id.tv_chip_3, R.id.tv_chip_4, R.id.tv_chip_5};
        final TextView[] chipViews = new TextView[chipIds.length];
        for (int i = 0; i < chipIds.length; i++) {
            chipViews[i] = contentView.findViewById(chipIds[i]);
        }

        int selectedColorIndex = BookmarkStyleHelper.colorIndexOf(initialStyleId);
        int selectedMarkStyle = BookmarkStyleHelper.markStyleOf(initialStyleId);
        // Chip i is drawn with styleIds[i] and marked selected when i equals the initial color
        // index.
        applyChipSelection(chipViews, styleIds, selectedColorIndex);
        for (int i = 0; i < chipViews.length && i < styleIds.length; i++) {
            final int colorIndex = i;
            chipViews[i].setOnClickListener(v -> {
                applyChipSelection(chipViews, styleIds, colorIndex);
                if (listener != null) {
                    int selectedStyle = BookmarkStyleHelper.styleIdOf(colorIndex, selectedMarkStyle);
                    listener.onSelected(selectedStyle);
                }
            });
        }
    }

    /**
     * Repaints every chip, so only the chip at selectedIndex shows the selected ring; an
     * out-of-range index leaves none selected.
     */
    private static void applyChipSelection(TextView[] chipViews, int[] styleIds, int selectedIndex) {
        for (int i = 0; i < chipViews.length && i < styleIds.length; i++) {
            boolean selected = (i == selectedIndex);
            chipViews[i].setBackground(buildChipBackground(styleIds[i], selected));
            chipViews[i].setTextColor(selected ? 0xFFFFFFFF : 0xFFEAECEF);
        }
    }

    private static GradientDrawable buildChipBackground(int styleId, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(BookmarkStyleHelper.chipColor(styleId));
        // Stroke widths 3 and 2 are raw pixels, not dp.
        drawable.setStroke(selected ? 3 : 2, selected ? 0xFFECECEC : 0x66FFFFFF);
        return drawable;
    }

    /**
     * Linear search that returns the first matching position, or -1 when there is none.
     */
    private static int indexOfStyle(int[] styles, int target) {
        for (int i = 0; i < styles.length; i++) {
            if (styles[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies the common style, then anchors the window to the bottom. With bottom gravity,
     * params.y lifts it 16dp above the edge, which is 48px at density 3.
     */
    private static void applyBottomWindowStyle(Activity activity, AlertDialog dialog, float widthRatio) {
        applyWindowStyle(activity, dialog, widthRatio);
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.y = (int) (16 * activity.getResources().getDisplayMetrics().density);
        window.setAttributes(params);
    }

    /**
     * A transparent window background removes the default dialog frame, so only the inflated
     * layout is drawn. ADJUST_RESIZE lets the window shrink when the keyboard appears over the
     * editor's field. Returns without changes if the dialog has no window.
     */
    private static void applyWindowStyle(Activity activity, AlertDialog dialog, float widthRatio) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = AdaptiveUtils.dialogWidthByRatio(activity, widthRatio);
        window.setAttributes(params);
    }

    /**
     * Puts the text on the clipboard as plain text labeled "reader-note" and shows a short toast.
     * Without a clipboard service it does neither.
     */
    private static void copyText(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return;
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("reader-note", text));
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
    }

    /**
     * Prevents showing a dialog on a null, finishing or destroyed activity.
     */
    private static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    private static boolean isBlank(String text) {
        return TextUtils.isEmpty(text) || TextUtils.getTrimmedLength(text) == 0;
    }

    /**
     * Returns primary unless it is blank; otherwise returns fallback, or "" when fallback is null.
     * The fallback itself is not checked for blankness.
     */
    private static String firstNonEmpty(String primary, String fallback) {
        if (!isBlank(primary)) {
            return primary;
        }
        return fallback == null ? "" : fallback;
    }
}
