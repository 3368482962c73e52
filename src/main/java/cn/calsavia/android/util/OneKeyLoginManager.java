// Stand-in for the carrier one-key sign-in SDK (a sign-in service, not rebuilt): it reports the SDK as unsupported.
package cn.calsavia.android.util;

import android.app.Activity;
import android.content.Context;

/**
 * 一键登录：SDK 不可用，调用方走验证码/密码登录
 */
public class OneKeyLoginManager {

    public interface Callback {
        void onSuccess(String token);

        void onFail(String msg);
    }

    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    public static boolean isSdkSupported() {
        return false;
    }

    public void init(Context context) {
    }

    public void login(Activity activity, Callback callback) {
        callback.onFail("当前设备不支持一键登录");
    }

    public void release() {
    }
}
