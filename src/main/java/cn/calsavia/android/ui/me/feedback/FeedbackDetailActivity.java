/*
 * Shows one feedback thread as a chat: the user's original message first, then each reply as a
 * user or admin bubble, scrolled to the bottom. The thread is chosen by a non-zero "feedback_id"
 * int extra. Sending a message posts it and then reloads the whole thread from the server. The
 * input bar is hidden when the detail's status is 2.
 */
package cn.calsavia.android.ui.me.feedback;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.calsavia.android.Api;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.FeedbackDetailBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.base.BaseActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class FeedbackDetailActivity extends BaseActivity {

    private LinearLayout llChatContainer;
    private ScrollView scrollView;
    private View inputBar;
    private EditText etMessage;
    private Button btnSend;

    /**
     * Comes from the "feedback_id" extra; 0 stands for a missing or invalid id.
     */
    private int feedbackId;

    @Override
    public int bandLayout() {
        return R.layout.activity_feedback_detail;
    }

    @Override
    public void initView() {
        setTitle("反馈详情");
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        llChatContainer = findViewById(R.id.ll_chat_container);
        scrollView = findViewById(R.id.scroll_view);
        inputBar = findViewById(R.id.input_bar);
        etMessage = findViewById(R.id.et_message);
        btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(v -> sendMessage());
    }

    @Override
    public void initData() {
        // getIntExtra returns 0 when the extra is absent. The activity then closes, and the early
        // return keeps loadDetail from running.
        feedbackId = getIntent().getIntExtra("feedback_id", 0);
        if (feedbackId == 0) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loadDetail();
    }

    private void loadDetail() {
        showLoading();
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.feedbackDetail(feedbackId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<FeedbackDetailBean>() {
            @Override
            public void success(FeedbackDetailBean data) {
                hideLoading();
                // With a null detail the chat is left as it was, and the input bar stays visible.
                if (data != null) {
                    renderChat(data);
                }
                if (inputBar != null) {
                    // Hidden only when the status is 2; any other status, or a null detail, keeps
                    // the bar visible.
                    inputBar.setVisibility(data != null && data.status == 2 ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void fail(String reason) {
                hideLoading();
                Toast.makeText(FeedbackDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void renderChat(FeedbackDetailBean data) {
        // Needed because loadDetail runs again after every send; without it each reload would
        // append a second copy of the thread.
        llChatContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        // 渲染用户原始反馈
        addUserMessage(inflater, data.content, data.create_time);

        // 渲染对话流
        if (data.replies != null) {
            for (FeedbackDetailBean.ReplyItem item : data.replies) {
                // sender_type 1 is drawn as a user bubble; any other value is drawn as an admin
                // reply with the admin name.
                if (item.sender_type == 1) {
                    addUserMessage(inflater, item.content, item.create_time);
                } else {
                    addAdminReply(inflater, item.content, item.admin_name, item.create_time);
                }
            }
        }

        // 滚动到底部
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    private void sendMessage() {
        String content = etMessage.getText().toString().trim();
        // Trimmed input that is empty is rejected before any request is sent.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
            return;
        }

        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.feedbackReply(feedbackId, content)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<Object>() {
            @Override
            public void success(Object data) {
                // The input is cleared only on success, so a failed send keeps the text for a
                // retry.
                etMessage.setText("");
                Toast.makeText(FeedbackDetailActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                // The thread is reloaded rather than appending the message locally, so the screen
                // shows the server's copy with its time.
                loadDetail();
            }

            @Override
            public void fail(String reason) {
                Toast.makeText(FeedbackDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void addUserMessage(LayoutInflater inflater, String content, String time) {
        // Inflated with attachToRoot false so the container supplies the layout params; addView
        // then attaches the bubble once, after its fields are set.
        View item = inflater.inflate(R.layout.item_chat_user, llChatContainer, false);
        TextView tvContent = item.findViewById(R.id.tv_content);
        TextView tvTime = item.findViewById(R.id.tv_time);
        tvContent.setText(content);
        tvTime.setText(time);
        llChatContainer.addView(item);
    }

    private void addAdminReply(LayoutInflater inflater, String content, String adminName, String time) {
        View item = inflater.inflate(R.layout.item_chat_admin, llChatContainer, false);
        TextView tvContent = item.findViewById(R.id.tv_content);
        TextView tvName = item.findViewById(R.id.tv_name);
        TextView tvTime = item.findViewById(R.id.tv_time);
        tvContent.setText(content);
        tvName.setText(adminName);
        tvTime.setText(time);
        llChatContainer.addView(item);
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }
}
