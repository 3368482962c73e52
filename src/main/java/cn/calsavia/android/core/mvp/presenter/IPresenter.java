package cn.calsavia.android.core.mvp.presenter;

/**
 * Called when the page exits; implementations cancel requests and free resources there.
 */
public interface IPresenter {

    /*页面退出 取消请求 销毁资源*/
    void destroy();
}
