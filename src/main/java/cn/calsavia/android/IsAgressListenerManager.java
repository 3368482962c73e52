/*
 * Holds one IsAgressListener and forwards onAgree and onDisAgree calls to it. A shared instance is
 * reached through getInstance, so code that registers a listener and code that reports the choice
 * meet at the same object.
 */
package cn.calsavia.android;

import android.content.Context;

public class IsAgressListenerManager {
    private IsAgressListener isAgressListener;

    private static IsAgressListenerManager manager;
    /**
     * The first call creates the instance; later calls return it and ignore their context
     * argument.
     */
    public static IsAgressListenerManager getInstance(Context context) {
        if (manager == null) {
            IsAgressListenerManager.manager = new IsAgressListenerManager(context);
            return manager;
        } else {
            return manager;
        }
    }

    private Context mContext;

    public IsAgressListenerManager(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * Replaces any earlier listener. After a null is set, onAgree and onDisAgree do nothing.
     */
    public void setInformUpdateListener(IsAgressListener isAgressListener) {
        this.isAgressListener = isAgressListener;
    }

    public void onAgree(){
    if (isAgressListener!=null)
        isAgressListener.onAgree();
    }
    public void onDisAgree(){
        if (isAgressListener!=null)
            isAgressListener.onDisAgree();
    }
}
