/*
 * Exercises the note detail screen under Robolectric against the backend held by a JUnit rule.
 * Each test seeds users, notes and comments through the rule's route areas, then opens the notes
 * tab and taps the first note of the "-1" feed. It builds the detail activity from the intent that
 * tap started, clicks through the screen, and uses the rule's await to poll until the backend's
 * own records show the change. openFromFeed, tapFirstFeedNote and ofType are reused by
 * PublishNoteTest, while shown, withText and row come from the sibling test classes.
 */
package cn.calsavia.android.ui.note;

import static cn.calsavia.android.ui.note.NoteFeedsTest.shown;
import static cn.calsavia.android.ui.note.NoteFeedsTest.withText;
import static cn.calsavia.android.ui.note.NoteFollowTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.StubServerRule;

/** A note opened from the feed: pictures and text, like, collect, follow, comments and replies; the owner deletes it. */
@RunWith(RobolectricTestRunner.class)
public class NoteDetailTest {

    /**
     * JUnit builds a new test object for every test method, so each test gets its own rule
     * instance.
     */
    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Depth-first search that checks the view itself before its children, left to right, and
     * returns the first instance of type, or null when nothing matches; the reply dialog's text
     * field is found this way without knowing its id.
     */
    public static <T extends View> T ofType(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = ofType(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the 解读 feed and taps its first note; the detail screen starts with the feed's extras. */
    static Activity openFromFeed(StubServerRule backend, Class<? extends Activity> screen) throws Exception {
        // setup() drives the activity through create, start and resume, but the screen may still
        // be loading, so callers await its content before asserting.
        return Robolectric.buildActivity(screen, tapFirstFeedNote(backend, screen)).setup().get();
    }

    /** Opens the 解读 feed, taps its first note and returns the intent that starts the detail screen. */
    static Intent tapFirstFeedNote(StubServerRule backend, Class<? extends Activity> screen) throws Exception {
        MainActivity main = NoteFeedsTest.openNotesTab();
        ViewPager pager = shown(main.getSupportFragmentManager(), NoteMainFragment.class, null).getView().findViewById(R.id.viewpager);
        // Pager index 2 holds the NoteFragment whose noteTypeId argument is "-1"; the await needs
        // at least one title, or row(list, 0) would have no holder to click.
        pager.setCurrentItem(2);
        backend.await(() -> shown(main.getSupportFragmentManager(), NoteFragment.class, "-1") != null
                && !NoteFeedsTest.titles(shown(main.getSupportFragmentManager(), NoteFragment.class, "-1")).isEmpty());
        RecyclerView list = shown(main.getSupportFragmentManager(), NoteFragment.class, "-1").getView().findViewById(R.id.recyclerView);
        row(list, 0).performClick();
        // getNextStartedActivity only returns the recorded intent and launches nothing, so the
        // caller must build the detail activity from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void readLikeCollectFollowAndComment() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        AccountRoutes.User author = accounts.addUser("13800000001", "secret1");
        AccountRoutes.User me = accounts.addUser("13800000002", "secret2");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        // Two picture URLs are added so the picture pager's page count can be checked against 2.
        NotesRoutes.Note note = notes.addNote(author.id, 1, 0, "春日", "草长莺飞");
        note.pictures.add("https://server.app-backend.example/files/a.png");
        note.pictures.add("https://server.app-backend.example/files/b.png");
        NotesRoutes.Comment first = notes.addComment(note.id, author.id, "欢迎评论", 0, 0);
        // Both replies name first.id in both parent fields, which gives the top comment the
        // "查看全部2条回复 >" link and a reply list of 2.
        notes.addComment(note.id, author.id, "回复一", first.id, first.id);
        notes.addComment(note.id, author.id, "回复二", first.id, first.id);
        // Signing in as the reader, not the author, keeps the follow button shown and the owner's
        // menu out of the way.
        backend.signIn(me);

        Activity detail = openFromFeed(backend, NoteDetailActivity.class);
        TextView title = detail.findViewById(R.id.tvNoteTitle);
        backend.await(() -> "春日".equals(title.getText().toString()));
        // the screen draws its own header (back, author, follow): the theme puts no action bar over it
        assertNull(((AppCompatActivity) detail).getSupportActionBar());
        assertEquals("草长莺飞", ((TextView) detail.findViewById(R.id.tvNoteContent)).getText().toString());
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.picViewPager)).getAdapter().getCount());

        View bar = detail.findViewById(R.id.bottom);
        bar.findViewById(R.id.tvLike).performClick();
        bar.findViewById(R.id.tvCollect).performClick();
        detail.findViewById(R.id.tvFriendships).performClick();
        // The three taps are sent back to back; one await covers all three because each lands in a
        // different record on the backend.
        backend.await(() -> note.likes.contains(me.id) && note.collects.contains(me.id) && notes.follows(me.id, author.id));

        EditText input = detail.findViewById(R.id.etComment);
        input.setText("写得真好");
        // Sending through onEditorAction with IME_ACTION_SEND is the keyboard's send key, the only
        // way this test posts the comment.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        RecyclerView comments = detail.findViewById(R.id.commentRecyclerView);
        // The count of 2 is the seeded top comment plus the new one; the two seeded replies do not
        // take rows of their own in this list.
        backend.await(() -> ((BaseQuickAdapter<?, ?>) comments.getAdapter()).getData().size() == 2);
        assertTrue(notes.comments.values().stream().anyMatch(c -> c.userId == me.id && c.text.equals("写得真好")));

        // the first comment shows its first reply and opens the list of all replies
        View top = row(comments, 0);
        withText(top, "查看全部2条回复 >").performClick();
        // The reply list lives in the most recent dialog, so its decor view is searched rather
        // than the activity's.
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView replies = popup.findViewById(R.id.recyclerView);
        backend.await(() -> ((BaseQuickAdapter<?, ?>) replies.getAdapter()).getData().size() == 2);

        top.findViewById(R.id.tvReply).performClick();
        AlertDialog reply = (AlertDialog) ShadowDialog.getLatestDialog();
        ofType(reply.getWindow().getDecorView(), EditText.class).setText("同感");
        // The await checks that the stored reply hangs under the first comment (primarys) and
        // addresses that comment's author (replyUserId).
        reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        backend.await(() -> notes.comments.values().stream()
                .anyMatch(c -> c.text.equals("同感") && c.primarys == first.id && c.replyUserId == author.id));
    }

    @Test
    public void theOwnerDeletesTheNote() throws Exception {
        AccountRoutes.User author = backend.area(AccountRoutes.class).addUser("13800000001", "secret1");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        NotesRoutes.Note note = notes.addNote(author.id, 1, 0, "春日", "草长莺飞");
        backend.signIn(author);

        Activity detail = openFromFeed(backend, NoteDetailActivity.class);
        View more = detail.findViewById(R.id.ivMore);
        // With the author signed in, the more button shows and the follow button is gone.
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tvFriendships).getVisibility());
        more.performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        // The screen finishes once the delete answers; afterwards the note must be missing on the
        // backend and RESULT_OK set for the caller.
        backend.await(detail::isFinishing);
        assertFalse(notes.notes.containsKey(note.id));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void aReaderWhoSignsInCanThenLikeTheNote() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        AccountRoutes.User author = accounts.addUser("13800000001", "secret1");
        AccountRoutes.User me = accounts.addUser("13800000002", "secret2");
        NotesRoutes.Note note = backend.area(NotesRoutes.class).addNote(author.id, 1, 0, "春日", "草长莺飞");

        // The controller is kept, not only the activity, so the test can drive pause, stop,
        // restart and resume by hand.
        ActivityController<NoteDetailActivity> screen = Robolectric.buildActivity(NoteDetailActivity.class,
                tapFirstFeedNote(backend, NoteDetailActivity.class)).setup();
        NoteDetailActivity detail = screen.get();
        TextView title = detail.findViewById(R.id.tvNoteTitle);
        backend.await(() -> "春日".equals(title.getText().toString()));

        // signed out, the like asks to sign in; after signing in elsewhere and coming back it is sent
        detail.findViewById(R.id.bottom).findViewById(R.id.tvLike).performClick();
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        // Signing in happens while the screen is stopped; the like after restart and resume
        // reaching the backend shows the screen picked up the new session on return.
        screen.pause().stop();
        backend.signIn(me);
        screen.restart().resume();
        detail.findViewById(R.id.bottom).findViewById(R.id.tvLike).performClick();
        backend.await(() -> note.likes.contains(me.id));
    }
}
