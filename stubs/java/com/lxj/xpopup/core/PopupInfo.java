// Stand-in for the XPopup library (com.lxj.xpopup): only the members this app calls.
package com.lxj.xpopup.core;

import android.view.View;

/** The options that XPopup.Builder hands to a popup. */
public class PopupInfo {
    public View atView;
    public int popupWidth;
    public boolean hasShadowBg = true;
    public boolean autoOpenSoftInput;
    public boolean moveUpToKeyboard = true;
}
