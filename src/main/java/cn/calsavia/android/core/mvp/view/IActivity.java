/*
 * Screen setup contract: a layout resource id plus view and data initialization hooks.
 */
package cn.calsavia.android.core.mvp.view;

public interface IActivity {

    /*获取layout*/
    int bandLayout();

    /*初始化布局*/
    void initView();

    /*初始化数据*/
    void initData();
}
