package cn.calsavia.android.core.mvp.presenter;

import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BasePresenter<M extends IModel, V extends IView> implements IPresenter {

    protected M mModel;
    protected V mView;
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();

    public BasePresenter(M Model, V View) {
        this.mModel = Model;
        this.mView = View;
    }

    /**
     * Everything added here is disposed together when destroy runs.
     */
    public void addDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    @Override
    public void destroy() {
        // Disposes the container only when it holds something. A disposed container stays in
        // place: it then reports size 0 and disposes anything added later at once.
        if (compositeDisposable.size() > 0) {
            compositeDisposable.dispose();
        }
        if (mModel != null) {
            mModel.destroy();
            this.mModel = null;
        }
        if (mView != null) {
            this.mView = null;
        }
    }
}
