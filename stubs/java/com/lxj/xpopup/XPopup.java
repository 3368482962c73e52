// Stand-in for the XPopup library (com.lxj.xpopup): only the members this app calls.
package com.lxj.xpopup;

import android.content.Context;
import android.view.View;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.PopupInfo;
import com.lxj.xpopup.impl.CenterListPopupView;
import com.lxj.xpopup.impl.InputConfirmPopupView;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

/**
 * hasStatusBarShadow ignores its argument in this stub, while XPopup stores it in the popup's
 * options.
 */
public final class XPopup {
    private XPopup() {}

    public static class Builder {
        private final Context context;
        private final PopupInfo info = new PopupInfo();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder popupWidth(int width) {
            info.popupWidth = width;
            return this;
        }

        public Builder atView(View view) {
            info.atView = view;
            return this;
        }

        /** The dialog's dim already covers the status bar, so there is nothing more to do. */
        public Builder hasStatusBarShadow(boolean has) {
            return this;
        }

        public Builder hasShadowBg(boolean has) {
            info.hasShadowBg = has;
            return this;
        }

        public Builder autoOpenSoftInput(boolean open) {
            info.autoOpenSoftInput = open;
            return this;
        }

        public Builder moveUpToKeyboard(boolean move) {
            info.moveUpToKeyboard = move;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popup) {
            popup.popupInfo = info;
            return popup;
        }

        public BasePopupView asInputConfirm(CharSequence title, CharSequence hint, OnInputConfirmListener listener) {
            InputConfirmPopupView popup = new InputConfirmPopupView(context, listener);
            popup.setTitleContent(title, null, hint);
            return asCustom(popup);
        }

        public BasePopupView asCenterList(CharSequence title, String[] data, OnSelectListener listener) {
            return asCustom(new CenterListPopupView(context, title, data, listener));
        }
    }
}
