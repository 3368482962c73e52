/*
 * Follows the comment-notification flow for a signed-in user. The user's note, article and own
 * comment receive three comments from others, the me tab shows them as an unread count of 3, and
 * the bell opens the message list. The test then likes one comment and replies to it through the
 * popup. It opens each row and checks that the note screens choose their menu by the note's
 * author, not by the id passed along. Each check against the server goes through backend.await,
 * and view lookups reuse the note tests' helpers.
 */
package cn.calsavia.android.ui.me;

import static cn.calsavia.android.ui.note.NoteFeedsTest.withText;
import static cn.calsavia.android.ui.note.NoteFollowTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.ui.note.LNoteDetailActivity;
import cn.calsavia.android.ui.note.NoteDetailActivity;
import cn.calsavia.android.ui.note.model.NoteComment;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.StubServerRule;

/** The comments on my notes and the replies to my comments: counted as unread, listed, liked, replied to, their note opened. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    @Test
    public void likeReplyAndOpenTheNote() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        AccountRoutes.User me = accounts.addUser("13800000001", "secret1");
        AccountRoutes.User reader = accounts.addUser("13800000002", "secret2");
        AccountRoutes.User writer = accounts.addUser("13800000003", "secret3");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        // Two notes of type 1 and one of type 2 are created. The type-2 one is the article that
        // later opens LNoteDetailActivity.
        NotesRoutes.Note note = notes.addNote(me.id, 1, 0, "春日", "草长莺飞");
        NotesRoutes.Note theirs = notes.addNote(writer.id, 1, 0, "秋夜", "月明星稀");
        NotesRoutes.Note article = notes.addNote(me.id, 2, 0, "三国", "名著选段");
        // Three comments by others concern me: the praise on my note, the reply to my comment
        // mine, and the comment on my article. mine itself is written by me and is not counted,
        // which gives an unread count of 3.
        NotesRoutes.Comment praise = notes.addComment(note.id, reader.id, "好文", 0, 0);
        NotesRoutes.Comment mine = notes.addComment(theirs.id, me.id, "谢谢", 0, 0);
        // The two trailing arguments point this comment at mine, which makes it a reply to my
        // comment rather than a top-level comment.
        notes.addComment(theirs.id, reader.id, "不客气", mine.id, mine.id);
        notes.addComment(article.id, reader.id, "经典", 0, 0);
        backend.signIn(me);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "me")).setup().get();
        TextView unread = main.findViewById(R.id.tv_unread_count);
        // Visibility and the text 3 are awaited together, so the check cannot pass on a visible
        // badge that still shows another count.
        backend.await(() -> unread.getVisibility() == View.VISIBLE && "3".equals(unread.getText().toString()));
        main.findViewById(R.id.fl_bell).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageNotificationActivity.class.getName(), intent.getComponent().getClassName());
        Activity messages = Robolectric.buildActivity(MessageNotificationActivity.class, intent).setup().get();
        RecyclerView list = messages.findViewById(R.id.rv_message);
        backend.await(() -> ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size() == 3);
        // Rows are expected in data order: the praise first, the reply second and the article
        // comment third.
        assertEquals("好文", ((NoteComment) ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().get(0)).getContent());
        assertNotNull(withText(row(list, 0), "评论了你的笔记"));
        View reply = row(list, 1);
        assertNotNull(withText(reply, "回复了你的评论"));
        // Besides its own label, the reply row shows the text of my comment that it answers.
        assertNotNull(withText(reply, "谢谢"));

        row(list, 0).findViewById(R.id.ll_like).performClick();
        backend.await(() -> praise.likes.contains(me.id));

        row(list, 0).findViewById(R.id.tv_reply).performClick();
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        cn.calsavia.android.ui.note.NoteDetailTest.ofType(popup, EditText.class).setText("欢迎常来");
        withText(popup, "确定").performClick();
        // The reply must be stored under the praise comment and addressed to that comment's
        // author, the reader.
        backend.await(() -> notes.comments.values().stream().anyMatch(c -> c.text.equals("欢迎常来")
                && c.primarys == praise.id && c.replyUserId == reader.id));

        row(list, 0).performClick();
        Intent opened = shadowOf(messages).getNextStartedActivity();
        assertEquals(NoteDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(String.valueOf(note.id), opened.getStringExtra("noteId"));
        // By the time a row is opened, no comment from another user may still be unseen on the
        // server.
        assertEquals(0, notes.comments.values().stream().filter(c -> c.userId != me.id && !c.seen).count());
        // opened with the commenter's id, the screen goes by the note's author: my note shows the owner's menu
        Activity mineShown = Robolectric.buildActivity(NoteDetailActivity.class, opened).setup().get();
        // The title is loaded from the server, so it is awaited before the menu visibility is
        // read.
        backend.await(() -> "春日".equals(((TextView) mineShown.findViewById(R.id.tvNoteTitle)).getText().toString()));
        assertEquals(View.VISIBLE, mineShown.findViewById(R.id.ivMore).getVisibility());
        assertEquals(View.GONE, mineShown.findViewById(R.id.tvFriendships).getVisibility());

        // another's note, opened with the replier's id: 关注 follows its author
        row(list, 1).performClick();
        Activity theirsShown = Robolectric.buildActivity(NoteDetailActivity.class, shadowOf(messages).getNextStartedActivity()).setup().get();
        backend.await(() -> "秋夜".equals(((TextView) theirsShown.findViewById(R.id.tvNoteTitle)).getText().toString()));
        // On another user's note the owner's menu is hidden. Tapping follow must follow the note's
        // author, the writer, and not the reader whose comment was opened.
        assertEquals(View.GONE, theirsShown.findViewById(R.id.ivMore).getVisibility());
        theirsShown.findViewById(R.id.tvFriendships).performClick();
        backend.await(() -> notes.follows(me.id, writer.id));
        assertFalse(notes.follows(me.id, reader.id));

        // my article (comment type 2) opens its own screen, with the owner's menu too
        row(list, 2).performClick();
        Activity articleShown = Robolectric.buildActivity(LNoteDetailActivity.class, shadowOf(messages).getNextStartedActivity()).setup().get();
        backend.await(() -> "三国".equals(((TextView) articleShown.findViewById(R.id.tvNoteTitle)).getText().toString()));
        assertEquals(View.VISIBLE, articleShown.findViewById(R.id.ivMore).getVisibility());
    }
}
