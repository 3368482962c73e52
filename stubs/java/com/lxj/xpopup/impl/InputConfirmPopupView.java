// Stand-in for the XPopup library (com.lxj.xpopup): only the members this app calls.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.lxj.xpopup.interfaces.OnInputConfirmListener;

/** A confirm popup with a text field; confirm hands its text to the listener. */
public class InputConfirmPopupView extends ConfirmPopupView {
    private final OnInputConfirmListener inputListener;
    private EditText input;

    public InputConfirmPopupView(@NonNull Context context, OnInputConfirmListener listener) {
        super(context, 0);
        inputListener = listener;
    }

    @Override
    void addBody(LinearLayout box) {
        input = new EditText(getContext());
        input.setHint(hint);
        box.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    void onConfirmClick() {
        if (inputListener != null) inputListener.onConfirm(input.getText().toString());
    }
}
