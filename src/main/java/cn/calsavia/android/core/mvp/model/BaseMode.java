/*
 * No-op IModel implementation for models with nothing to release.
 */
package cn.calsavia.android.core.mvp.model;

public class BaseMode implements IModel {
    @Override
    public void destroy() {

    }
}
