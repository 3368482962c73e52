// Stand-in for the XPopup library (com.lxj.xpopup): only the members this app calls.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/** Shown just below the atView, its right edge on the anchor's right edge when the width is known. */
public class AttachPopupView extends BasePopupView {
    public AttachPopupView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void placeWindow(WindowManager.LayoutParams lp) {
        int width = popupInfo.popupWidth;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.width = width > 0 ? width : WindowManager.LayoutParams.WRAP_CONTENT;
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        View anchor = popupInfo.atView;
        if (anchor != null) {
            int[] loc = new int[2];
            anchor.getLocationOnScreen(loc);
            lp.x = width > 0 ? Math.max(0, loc[0] + anchor.getWidth() - width) : loc[0];
            lp.y = loc[1] + anchor.getHeight();
        }
    }
}
