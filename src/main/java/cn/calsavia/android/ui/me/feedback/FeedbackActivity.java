/*
 * Shows a feedback form with a type choice, required content and an optional contact field, and
 * submits it to the server. A badge shows the unread feedback count and is reloaded every time the
 * screen resumes. A link opens FeedbackListActivity, which marks all feedback read, so returning
 * from it refreshes the badge.
 */
package cn.calsavia.android.ui.me.feedback;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.calsavia.android.Api;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.UnreadCountBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.util.AdaptiveUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class FeedbackActivity extends BaseActivity {

    private RadioGroup rgType;
    private EditText etContent;
    private EditText etContact;
    private Button btnSubmit;
    private TextView adviceUnread;

    @Override
    public int bandLayout() {
        return R.layout.activity_feedback;
    }

    @Override
    public void initView() {
        setTitle("意见反馈");
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        rgType = findViewById(R.id.rg_type);
        etContent = findViewById(R.id.et_content);
        etContact = findViewById(R.id.et_contact);
        btnSubmit = findViewById(R.id.btn_submit);
        // Badge for the unread count; visible only while the count is positive.
        adviceUnread = findViewById(R.id.advice_unread_count);
        TextView tvMyFeedback = findViewById(R.id.tv_my_feedback);

        btnSubmit.setOnClickListener(v -> submitFeedback());
        tvMyFeedback.setOnClickListener(v ->
                startActivity(new Intent(this, FeedbackListActivity.class)));
    }

    @Override
    public void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so the badge picks up reads made on the list
        // screen.
        loadFeedbackUnread();
    }

    private void loadFeedbackUnread() {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.feedbackUnreadCount()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<UnreadCountBean>() {
            @Override
            public void success(UnreadCountBean data) {
                // Guards against the badge view being absent from the layout.
                if (adviceUnread == null) return;
                // A null response counts as 0, which hides the badge. For example, a count of 7
                // shows "7", and 150 shows "99+".
                int count = data != null ? data.getCount() : 0;
                if (count > 0) {
                    adviceUnread.setText(count > 99 ? "99+" : String.valueOf(count));
                    adviceUnread.setVisibility(View.VISIBLE);
                } else {
                    adviceUnread.setVisibility(View.GONE);
                }
            }

            @Override
            public void fail(String reason) {
            }
        });
    }

    private void submitFeedback() {
        int checkedId = rgType.getCheckedRadioButtonId();
        // Defaults to 1, so no checked button (-1) or any button other than rb_suggest (2) and
        // rb_other (3) is sent as type 1.
        int type = 1;
        if (checkedId == R.id.rb_suggest) {
            type = 2;
        } else if (checkedId == R.id.rb_other) {
            type = 3;
        }

        String content = etContent.getText().toString().trim();
        // The content is trimmed first, so input made only of spaces is rejected before any
        // request is sent.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // Contact is optional and may be sent as an empty string.
        String contact = etContact.getText().toString().trim();

        // Both callbacks call hideLoading, so the indicator is dismissed on success and on
        // failure.
        showLoading();
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.feedbackSubmit(type, content, contact)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<Object>() {
            @Override
            public void success(Object data) {
                hideLoading();
                Toast.makeText(FeedbackActivity.this, "提交成功，我们会尽快处理", Toast.LENGTH_SHORT).show();
                // The form closes only on success; on failure the user's input stays for a retry.
                finish();
            }

            @Override
            public void fail(String reason) {
                hideLoading();
                Toast.makeText(FeedbackActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onAdaptiveConfigurationChanged(Configuration newConfig) {
        // Reapplies the content column limit after a configuration change, but only while the
        // width limit is enabled.
        if (limitContentWidthOnLargeScreen()) {
            AdaptiveUtils.applyContentColumnLimit(this);
        }
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }
}
