// Stand-in for the XPopup library (com.lxj.xpopup): only the members this app calls.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

/** A title over a list of entries; tapping one reports its position and text, then closes. */
public class CenterListPopupView extends CenterPopupView {
    private final CharSequence title;
    private final String[] data;
    private final OnSelectListener listener;

    public CenterListPopupView(@NonNull Context context, CharSequence title, String[] data, OnSelectListener listener) {
        super(context);
        this.title = title;
        this.data = data;
        this.listener = listener;
    }

    /**
     * Rows are built in code as plain text views, unlike XPopup, which inflates a list layout and
     * can mark a checked entry.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        float d = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * d);
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, pad / 2, 0, pad / 2);
        box.setMinimumWidth((int) (260 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(10 * d);
        box.setBackground(bg);
        if (!TextUtils.isEmpty(title)) {
            TextView tv = row(title, pad);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            box.addView(tv);
        }
        for (int i = 0; i < data.length; i++) {
            final int position = i;
            TextView tv = row(data[i], pad);
            tv.setOnClickListener(v -> {
                if (listener != null) listener.onSelect(position, data[position]);
                // A tap always closes the list here, while XPopup closes it only when auto-dismiss
                // is on.
                dismiss();
            });
            box.addView(tv);
        }
        addView(box);
    }

    private TextView row(CharSequence s, int pad) {
        TextView tv = new TextView(getContext());
        tv.setText(s);
        tv.setTextSize(16);
        tv.setTextColor(0xFF222222);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }
}
