/*
 * Placeholder fragment that inflates fragment_book and leaves view, data and loading setup empty.
 */
package cn.calsavia.android.ui.book;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.base.BaseFragment;

public class BookFragment extends BaseFragment {
    @Override
    public void showLoading(String title) {

    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }

    @Override
    public int bandLayout() {
        return R.layout.fragment_book;
    }
}
