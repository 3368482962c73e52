package cn.calsavia.android.core.mvp.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.calsavia.android.core.mvp.view.IFragment;

/**
 * The layout half of {@link BaseFragment}, kept in a class without type parameters so that
 * fragments extending the raw BaseFragment still get the generic findViewById.
 */
abstract class LayoutFragment extends Fragment implements IFragment {

    private View rootView;

    /**
     * Inflates bandLayout, then runs initView and initData before the view is handed to the
     * fragment manager, so getView() is still null inside them; findViewById looks in the
     * inflated root.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(bandLayout(), container, false);
        initView();
        initData();
        return rootView;
    }

    @Override
    public <V extends View> V findViewById(@IdRes int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }
}
