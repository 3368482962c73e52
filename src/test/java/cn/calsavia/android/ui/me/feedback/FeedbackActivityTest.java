/*
 * Runs the feedback flow from the me tab. The user submits a suggestion and the backend records a
 * staff reply. The feedback screen then shows one unread message, the list clears it and shows the
 * thread's message count and status, and the detail screen lists the conversation and sends an
 * answer. Each screen is built from the intent the previous one started, and SettingsRoutes is
 * inspected directly for what the server stored.
 */
package cn.calsavia.android.ui.me.feedback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.AccountRoutes;
import stubserver.SettingsRoutes;
import stubserver.StubServerRule;

/** Feedback, from the me tab: send it, see the staff's reply counted as unread, read it and answer. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * The RecyclerView is measured and laid out at a fixed 1080 by 1920 so that it creates its
     * rows before position 0 is looked up. The result is null if that row still has no view.
     */
    private static View firstRow(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(0);
    }

    @Test
    public void sendReadTheReplyAndAnswer() throws Exception {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        SettingsRoutes server = backend.area(SettingsRoutes.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "me")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.rl_advice).performClick();
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Picking the suggestion option is what makes the stored thread's type 2.
        form.findViewById(R.id.rb_suggest).performClick();
        ((EditText) form.findViewById(R.id.et_content)).setText("希望书架能按作者排序");
        ((EditText) form.findViewById(R.id.et_contact)).setText("qq 10001");
        form.findViewById(R.id.btn_submit).performClick();
        backend.await(form::isFinishing);
        // The new thread is read from the threads map under key 1.
        SettingsRoutes.Feedback thread = server.threads.get(1);
        assertEquals(user.id, thread.userId);
        assertEquals(2, thread.type);
        assertEquals("qq 10001", thread.contact);

        // Adds a staff reply on the server, which the next feedback screen must count as one
        // unread message.
        server.staffReply(thread.id, "客服小林", "已记录，下个版本支持");
        main.findViewById(R.id.rl_advice).performClick();
        ActivityController<FeedbackActivity> again = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        TextView badge = again.get().findViewById(R.id.advice_unread_count);
        backend.await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        again.get().findViewById(R.id.tv_my_feedback).performClick();
        FeedbackListActivity list = Robolectric.buildActivity(FeedbackListActivity.class,
                shadowOf(again.get()).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_list);
        // Loading the list also clears the thread's unread count on the server, so both conditions
        // are awaited together.
        backend.await(() -> rows.getAdapter().getItemCount() == 1 && thread.unread == 0);
        View row = firstRow(rows);
        // The two messages are the user's original feedback and the staff reply.
        assertEquals("共2条消息", ((TextView) row.findViewById(R.id.tv_msg_count)).getText().toString());
        assertEquals("已回复", ((TextView) row.findViewById(R.id.tv_status)).getText().toString());
        // Pausing and resuming the feedback screen makes it read the unread count again. The count
        // is now zero, so the badge must hide.
        again.pause().resume();
        backend.await(() -> badge.getVisibility() == View.GONE);

        row.performClick();
        FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        LinearLayout chat = detail.findViewById(R.id.ll_chat_container);
        // The chat shows the user's message first and the staff reply second; the second entry
        // carries the staff name.
        backend.await(() -> chat.getChildCount() == 2);
        assertEquals("客服小林", ((TextView) chat.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        ((EditText) detail.findViewById(R.id.et_message)).setText("谢谢");
        detail.findViewById(R.id.btn_send).performClick();
        backend.await(() -> chat.getChildCount() == 3);
        assertEquals("谢谢", ((TextView) chat.getChildAt(2).findViewById(R.id.tv_content)).getText().toString());
        // After the user answers, the thread's status on the server must be 0.
        assertEquals(0, thread.status);
    }
}
