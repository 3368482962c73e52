/*
 * Model contract whose destroy BasePresenter.destroy calls before dropping the model.
 */
package cn.calsavia.android.core.mvp.model;

public interface IModel {
    void destroy();
}
