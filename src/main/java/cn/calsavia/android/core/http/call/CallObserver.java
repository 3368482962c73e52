/*
 * Turns the RxJava stream of {code, msg, data} envelopes into success or fail callbacks, one for
 * each envelope or error. Subscription and completion events are ignored.
 */
package cn.calsavia.android.core.http.call;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * code 为 0 时回调 success(data)，否则回调 fail(msg)；请求异常也回调 fail
 */
public abstract class CallObserver<T> implements Observer<DataBean<T>> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(DataBean<T> dataBean) {
        if (dataBean.code == 0) {
            success(dataBean.data);
        } else {
            fail(dataBean.msg);
        }
    }

    @Override
    public void onError(Throwable e) {
        // Some exceptions have no message, and toString still gives at least the class name.
        fail(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    @Override
    public void onComplete() {
    }

    public abstract void success(T data);

    public abstract void fail(String msg);
}
