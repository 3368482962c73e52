/*
 * Lists the user's feedback entries, requesting page 1 with 20 items and replacing the shown list
 * on each successful load. It shows an empty hint when the list is empty and then tells the server
 * to mark all feedback read. Tapping an entry opens FeedbackDetailActivity with its id. The list
 * reloads on every resume while page is 1.
 */
package cn.calsavia.android.ui.me.feedback;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.Api;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.FeedbackListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.base.BaseActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class FeedbackListActivity extends BaseActivity {

    private RecyclerView rvList;
    private TextView tvEmpty;

    /**
     * Final and shared with the adapter, so it is changed in place, and every change must be
     * followed by a notify call.
     */
    private final List<FeedbackListBean.FeedbackItemBean> list = new ArrayList<>();
    private FeedbackListAdapter adapter;
    /**
     * The page sent to the server; onResume reloads only while it is 1.
     */
    private int page = 1;

    @Override
    public int bandLayout() {
        return R.layout.activity_feedback_list;
    }

    @Override
    public void initView() {
        setTitle("我的反馈");
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        rvList = findViewById(R.id.rv_list);
        tvEmpty = findViewById(R.id.tv_empty);

        rvList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FeedbackListAdapter(list);
        rvList.setAdapter(adapter);

        adapter.setOnItemClickListener(position -> {
            // The position indexes the same list the adapter displays, so it matches the tapped
            // row.
            FeedbackListBean.FeedbackItemBean item = list.get(position);
            Intent intent = new Intent(this, FeedbackDetailActivity.class);
            // Sent as an int to match FeedbackDetailActivity's getIntExtra("feedback_id").
            intent.putExtra("feedback_id", item.id);
            startActivity(intent);
        });
    }

    @Override
    public void initData() {
        loadData();
    }

    private void loadData() {
        showLoading();
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.feedbackMyList(page, 20)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<FeedbackListBean>() {
            @Override
            public void success(FeedbackListBean data) {
                hideLoading();
                // A null response or a null list leaves the old rows in place and skips marking
                // them read.
                if (data != null && data.list != null) {
                    // Clearing before addAll replaces the rows instead of adding duplicates on
                    // each reload.
                    list.clear();
                    list.addAll(data.list);
                    adapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                    // 进入页面后标记所有反馈为已读
                    markAllRead();
                }
            }

            @Override
            public void fail(String reason) {
                hideLoading();
                Toast.makeText(FeedbackListActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads when coming back from a detail screen, so new replies and read states show up.
        if (page == 1) {
            loadData();
        }
    }

    private void markAllRead() {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // Fire-and-forget: both callbacks are empty, so the outcome never affects this screen.
        api.feedbackReadAll()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<Object>() {
            @Override
            public void success(Object data) {
            }

            @Override
            public void fail(String reason) {
            }
        });
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }
}
