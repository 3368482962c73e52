/*
 * Nothing here assigns mPresenter, so a subclass must set it. Each loading or toast call does
 * nothing once the fragment has no activity or context, for example when a request ends after the
 * user has left.
 */
package cn.calsavia.android.core.mvp.base;

import android.text.TextUtils;
import android.widget.Toast;

import com.kongzue.dialogx.dialogs.WaitDialog;

import cn.calsavia.android.core.mvp.presenter.IPresenter;
import cn.calsavia.android.core.mvp.view.IView;

/**
 * MVP fragment base: the layout from {@link LayoutFragment}, loading and toasts for the presenter,
 * and the presenter destroyed with the fragment.
 */
public abstract class BaseFragment<P extends IPresenter> extends LayoutFragment implements IView {

    /**
     * Uses the runtime subclass name, because getClass() returns the actual type.
     */
    protected final String TAG = getClass().getSimpleName();

    protected P mPresenter;

    @Override
    public void showLoading() {
        showLoading("加载中...");
    }

    @Override
    public void showLoading(String message) {
        if (getActivity() != null) {
            // An empty or null message falls back to the default loading text.
            WaitDialog.show(getActivity(), TextUtils.isEmpty(message) ? "加载中..." : message);
        }
    }

    @Override
    public void hideLoading() {
        if (getActivity() != null) {
            WaitDialog.dismiss(getActivity());
        }
    }

    @Override
    public void showToast(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showFullScreenError() {
    }

    @Override
    public void hideFullScreenError() {
    }

    @Override
    public void onDestroy() {
        // A fragment that never set a presenter skips the destroy call.
        if (mPresenter != null) {
            mPresenter.destroy();
            // Cleared so that destroy runs only once and the fragment drops the presenter.
            mPresenter = null;
        }
        super.onDestroy();
    }
}
