/*
 * Drives the literature-article detail screen in Robolectric against a stub backend, and checks
 * most results on the server side rather than on screen. Each test seeds users and an article
 * through the stub's route areas and signs in the viewer. It then opens the detail by tapping the
 * first row of the literature feed, so the intent under test is the one the feed builds. The first
 * test sends a comment, like, collect, follow and shelve together, waits for all five to land,
 * then checks the reader launch and the files it gets. The second breaks the detail request and
 * shows that the bottom-bar taps still reach the server.
 */
package cn.calsavia.android.ui.note;

import static cn.calsavia.android.ui.note.NoteFeedsTest.shown;
import static cn.calsavia.android.ui.note.NoteFollowTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.BookActivity;
import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.StubServer;
import stubserver.StubServerRule;

/** An article from the literature feed: comment, like, collect (also before it has loaded), follow, add to the shelf, and read it in the reader. */
@RunWith(RobolectricTestRunner.class)
public class LNoteDetailTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    @Test
    public void commentCollectFollowShelveAndRead() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        AccountRoutes.User author = accounts.addUser("13800000001", "secret1");
        AccountRoutes.User me = accounts.addUser("13800000002", "secret2");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        // The chapter is kept as raw UTF-8 bytes so the reader's file can be compared with it byte
        // for byte at the end.
        byte[] text = "第一章\n天下大势，分久必合，合久必分。\n".getBytes(StandardCharsets.UTF_8);
        NotesRoutes.Note article = notes.addNote(author.id, 2, 0, "三国", "名著选段");
        // Attaching an uploaded file gives the read button something to download.
        article.noteFile = notes.addFile("sanguo.txt", text);
        backend.signIn(me);

        Activity detail = openFromFeed();
        // Waiting on the title means the detail request has answered before any button is used, so
        // the taps below act on loaded states.
        backend.await(() -> "三国".equals(((TextView) detail.findViewById(R.id.tvNoteTitle)).getText().toString()));

        EditText input = detail.findViewById(R.id.etComment);
        input.setText("经典");
        // The comment goes out through the keyboard's send action, not a button, so this exercises
        // the editor listener.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        View bar = detail.findViewById(R.id.bottom);
        bar.findViewById(R.id.tvLike).performClick();
        bar.findViewById(R.id.tvCollect).performClick();
        detail.findViewById(R.id.tvFriendships).performClick();
        bar.findViewById(R.id.layout_add).performClick();
        // One await covers all five writes because they run asynchronously and may finish in any
        // order; shelf entries are keyed as viewer id, a slash, then article id.
        backend.await(() -> article.likes.contains(me.id) && article.collects.contains(me.id) && notes.follows(me.id, author.id)
                && notes.shelf.contains(me.id + "/" + article.id)
                && notes.comments.values().stream().anyMatch(c -> c.noteId == article.id && c.text.equals("经典")));

        // reading downloads the article, keeps it encrypted and opens a readable copy in the reader
        bar.findViewById(R.id.layout_read).performClick();
        // The reader starts only after the download, so the test polls with peek, which leaves the
        // intent in place for the next line to take.
        backend.await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("article" + article.id, reader.getStringExtra("articleKey"));
        // The book path holds exactly the uploaded bytes, while the local path below holds a
        // non-empty copy that must differ from them.
        assertArrayEquals(text, Files.readAllBytes(new File(reader.getStringExtra("book")).toPath()));
        byte[] stored = Files.readAllBytes(new File(reader.getStringExtra("articleLocalPath")).toPath());
        assertTrue(stored.length > 0);
        assertFalse(Arrays.equals(text, stored));
    }

    @Test
    public void likeAndCollectTappedBeforeTheArticleHasLoadedAreSent() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        AccountRoutes.User me = accounts.addUser("13800000002", "secret2");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        NotesRoutes.Note article = notes.addNote(accounts.addUser("13800000001", "secret1").id, 2, 0, "三国", "名著选段");
        backend.signIn(me);
        // the article's own details never arrive, so its like and collect states stay unknown
        backend.server().get("/api/note/info2", r -> {
            throw new StubServer.Fail("笔记加载失败");
        });

        View bar = openFromFeed().findViewById(R.id.bottom);
        bar.findViewById(R.id.tvLike).performClick();
        bar.findViewById(R.id.tvCollect).performClick();
        // Both sets fill even though the article's like and collect states were never loaded,
        // which shows the taps are not dropped while the state is unknown.
        backend.await(() -> article.likes.contains(me.id) && article.collects.contains(me.id));
    }

    /** Taps the first article of the literature feed and opens the detail screen it starts. */
    private Activity openFromFeed() throws InterruptedException {
        MainActivity main = NoteFeedsTest.openNotesTab();
        // The feed is polled until its fragment exists and shows at least one title; tapping
        // earlier would find no row.
        backend.await(() -> shown(main.getSupportFragmentManager(), LNoteFragment.class, "-1") != null
                && !NoteFeedsTest.titles(shown(main.getSupportFragmentManager(), LNoteFragment.class, "-1")).isEmpty());
        RecyclerView feed = shown(main.getSupportFragmentManager(), LNoteFragment.class, "-1").getView().findViewById(R.id.recyclerView);
        row(feed, 0).performClick();
        // getNextStartedActivity consumes the intent, so this call sees the launch made by this
        // tap.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(LNoteDetailActivity.class.getName(), opened.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the feed's intent, as the
        // system would.
        return Robolectric.buildActivity(LNoteDetailActivity.class, opened).setup().get();
    }
}
