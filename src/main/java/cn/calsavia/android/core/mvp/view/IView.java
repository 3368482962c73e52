/*
 * View callbacks for loading indicators, an optional loading message, toast messages, and a
 * full-screen error state.
 */
package cn.calsavia.android.core.mvp.view;

public interface IView {

    /*显示加载*/
    void showLoading();

    void showLoading(String message);

    /*隐藏加载*/
    void hideLoading();

    /*显示Toast*/
    void showToast(String message);

    /*显示全屏异常*/
    void showFullScreenError();

    /*隐藏全屏异常*/
    void hideFullScreenError();
}
