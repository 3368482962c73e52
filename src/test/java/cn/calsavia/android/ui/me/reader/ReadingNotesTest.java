/*
 * Tests the notes list, note detail and browse history screens. Each test seeds the server through
 * ReadingRoutes and the Room database, opens the screen from the intent the me tab produces, and
 * checks list rows, server records and the intents the screens start. Two further tests open the
 * notes list directly: one checks that a pending local edit reaches the server before the pull,
 * the other that synced notes still show with the server stopped. serverNote and waitFor are
 * package-visible because NotesSyncTest uses them too.
 */
package cn.calsavia.android.ui.me.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.BookActivity;
import cn.calsavia.android.MainActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.ReaderHistoryManager;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.roomdb.entity.BookNoteEntity;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.zenvovel.text.FixedPosition;

import stubserver.AccountRoutes;
import stubserver.ReadingRoutes;
import stubserver.StubServerRule;

/** The reading notes and history screens, opened from the me tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReadingNotesTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Adds an account and signs it in; its id keys the server records and, as a string, the local
     * rows.
     */
    private AccountRoutes.User signIn() {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        return user;
    }

    /** Clicks the me tab's entry and answers the screen it starts. */
    private static Intent fromMeTab(int entry) {
        // The me tab is chosen through MainActivity's own extra, and the looper is idled so the
        // tab exists before the click. Robolectric records the started intent instead of launching
        // it. Tests build the target screen from that intent, so the tab's route is checked as
        // well.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "me")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(entry).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /**
     * Builds a note in the server's field layout; kind is the name of the field holding the key,
     * such as ReadingRoutes.BOOK or ARTICLE. The defaults anchor the note at paragraph 2, elements
     * 0 to 3, with progress as the string 10.00. Callers override fields such as start_para
     * afterwards.
     */
    static JsonObject serverNote(String kind, String key, String noteKey, int type, String text, String content) {
        JsonObject note = new JsonObject();
        note.addProperty("note_key", noteKey);
        note.addProperty(kind, key);
        note.addProperty("type", type);
        note.addProperty("text", text);
        note.addProperty("content", content);
        note.addProperty("progress", "10.00");
        note.addProperty("chap_idx", 0);
        note.addProperty("chapter_title", "第一章");
        note.addProperty("anchor_text", text);
        note.addProperty("start_para", 2);
        note.addProperty("start_elmt", 0);
        note.addProperty("start_char", 0);
        note.addProperty("end_para", 2);
        note.addProperty("end_elmt", 3);
        note.addProperty("end_char", 0);
        return note;
    }

    /**
     * Writes a one-chapter file and inserts its row; a null remoteKey leaves the book unlinked to
     * any server book. The row is read back by path to get the generated key.
     */
    static BookInfo localBook(String name, String title, String remoteKey, String userId) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第一章\n　　星光落在河面上。\n".getBytes(StandardCharsets.UTF_8));
        }
        BookInfo book = new BookInfo();
        book.setTitle(title);
        book.setPath(file.getAbsolutePath());
        book.setUserId(userId);
        book.setRemoteBookKey(remoteKey);
        MyApplication.getAppDatabase().bookInfoDao().insert(book);
        return MyApplication.getAppDatabase().bookInfoDao().getBookInfoByPath(file.getAbsolutePath());
    }

    /**
     * Inserts a type 0 note for the book, with its update time in seconds, and returns the entity
     * as built. The caller supplies syncAction: the pending-edit test passes 2 for an edit still
     * to be sent, and the offline test passes 0 for a synced note.
     */
    static BookNoteEntity localNote(BookInfo book, String noteKey, String userId, int syncAction) {
        BookNoteEntity note = new BookNoteEntity();
        note.setNoteKey(noteKey);
        note.setLocalBookKey(book.getKey());
        note.setLocalFbBookId(String.valueOf(book.getKey()));
        note.setRemoteBookKey(book.getRemoteBookKey());
        note.setType(0);
        note.setContent("本地的想法");
        note.setSelectedText("星光落在河面上");
        note.setProgress("5.00");
        note.setStartPara(1);
        note.setEndPara(1);
        note.setEndElmt(2);
        note.setSyncAction(syncAction);
        note.setUpdateTime(System.currentTimeMillis() / 1000);
        note.setUserId(userId);
        MyApplication.getAppDatabase().bookNoteDao().insert(note);
        return note;
    }

    /** Runs the main looper, moving its clock on, until the condition holds; fails after 30 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any idling, so one that already holds returns at once.
        // Each round sleeps 10 ms of real time so background threads progress, then moves the
        // looper clock 50 ms so delayed posts run.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not get there in 30 s");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, and the forced 1080 by 4000 layout makes the
     * RecyclerView bind the rows that fit; only those children are read.
     */
    private static List<String> titles(RecyclerView list, int titleId) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first laid-out row holding a visible TextView that contains the text, and fails
     * the test if there is none.
     */
    private static View row(RecyclerView list, String text) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Depth-first search. The VISIBLE check applies to each TextView itself, not to its parents,
     * so a visible TextView inside a hidden group still matches.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Long-presses the row and picks the entry of its menu. */
    private static void rowMenu(RecyclerView list, String text, String entry) {
        // Every item whose title equals entry has its click listener invoked directly through the
        // shadow; if no title matches, nothing is clicked.
        row(list, text).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (entry.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
    }

    /**
     * Depth-first; returns the first EditText found, or null.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void notesListShowsServerAndLocalSources() throws Exception {
        AccountRoutes.User user = signIn();
        ReadingRoutes reading = backend.area(ReadingRoutes.class);
        reading.describe(1, "bk1", "星河", user.id, 0);
        // Four notes are seeded: n1 and n2 on book bk1, n3 on article ak1, and n4 on a local book
        // with no remote key. The summary expects three notes in three sources. The detail test
        // counts type 2 separately as a bookmark, which matches n2 being left out of the count
        // here.
        reading.put(user.id, ReadingRoutes.BOOK, serverNote(ReadingRoutes.BOOK, "bk1", "n1", 1, "星光", ""));
        reading.put(user.id, ReadingRoutes.BOOK, serverNote(ReadingRoutes.BOOK, "bk1", "n2", 2, "书签处", ""));
        reading.describe(2, "ak1", "一篇论文", user.id, 7);
        reading.put(user.id, ReadingRoutes.ARTICLE, serverNote(ReadingRoutes.ARTICLE, "ak1", "n3", 0, "摘要", "写得好"));
        localNote(localBook("local.txt", "本地书", null, String.valueOf(user.id)), "n4", String.valueOf(user.id), 1);

        ReaderNoteListActivity activity = Robolectric.buildActivity(ReaderNoteListActivity.class,
                fromMeTab(R.id.rl_reader_note)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_note_books);
        // Waits until the three sources are listed and the pull has saved n3 locally.
        backend.await(() -> list.getAdapter().getItemCount() == 3
                && MyApplication.getAppDatabase().bookNoteDao().getByNoteKey("n3") != null);
        assertTrue(titles(list, R.id.tv_title).containsAll(List.of("星河", "一篇论文", "本地书")));
        assertEquals("3条笔记 · 3本内容", ((TextView) activity.findViewById(R.id.tv_summary)).getText().toString());
        // The pulled note keeps the server book's key in its local row.
        assertEquals("bk1", MyApplication.getAppDatabase().bookNoteDao().getByNoteKey("n1").getRemoteBookKey());
    }

    @Test
    public void noteDetailSearchesEditsDeletesSharesAndJumps() throws Exception {
        AccountRoutes.User user = signIn();
        ReadingRoutes reading = backend.area(ReadingRoutes.class);
        BookInfo book = localBook("xinghe.txt", "星河", "bk1", String.valueOf(user.id));
        reading.describe(1, "bk1", "星河", user.id, 0);
        reading.put(user.id, ReadingRoutes.BOOK, serverNote(ReadingRoutes.BOOK, "bk1", "n1", 0, "星光", "原来的想法"));
        reading.put(user.id, ReadingRoutes.BOOK, serverNote(ReadingRoutes.BOOK, "bk1", "n2", 1, "河面", ""));
        // The bookmark n3 is placed at paragraph 5, which the jump at the end expects as
        // FixedPosition(5, 0, 0).
        JsonObject bookmark = serverNote(ReadingRoutes.BOOK, "bk1", "n3", 2, "第二段", "");
        bookmark.addProperty("start_para", 5);
        reading.put(user.id, ReadingRoutes.BOOK, bookmark);

        ReaderNoteListActivity list = Robolectric.buildActivity(ReaderNoteListActivity.class,
                fromMeTab(R.id.rl_reader_note)).setup().get();
        RecyclerView sources = list.findViewById(R.id.rv_note_books);
        // All three notes belong to bk1, so the list shows one source.
        backend.await(() -> sources.getAdapter().getItemCount() == 1);
        row(sources, "星河").performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ReaderNoteDetailActivity.class.getName(), opened.getComponent().getClassName());

        ReaderNoteDetailActivity detail = Robolectric.buildActivity(ReaderNoteDetailActivity.class, opened).setup().get();
        TextView count = detail.findViewById(R.id.tv_book_count);
        RecyclerView notes = detail.findViewById(R.id.rv_notes);
        // The header counts types 0 and 1 as notes and type 2 as a bookmark, while the notes tab
        // lists the two notes.
        backend.await(() -> count.getText().toString().equals("共 2 条笔记   1 个书签"));
        assertEquals(2, notes.getAdapter().getItemCount());

        // The search icon toggles the search field. A query matching n2's text leaves one row, and
        // toggling the field off restores both.
        detail.findViewById(R.id.iv_search).performClick();
        ((EditText) detail.findViewById(R.id.et_search)).setText("河面");
        assertEquals(1, notes.getAdapter().getItemCount());
        detail.findViewById(R.id.iv_search).performClick();
        assertEquals(2, notes.getAdapter().getItemCount());

        // The edit dialog's input is found by walking its decor view; confirming must change n1's
        // content on the server.
        rowMenu(notes, "原来的想法", "修改");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(edit.getWindow().getDecorView()).setText("新的想法");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "新的想法".equals(reading.note(user.id, "n1").fields.get("content").getAsString()));

        // Deleting n2 must remove it from both the server and the local database and drop the
        // header to one note.
        rowMenu(notes, "河面", "删除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> reading.note(user.id, "n2") == null
                && MyApplication.getAppDatabase().bookNoteDao().getByNoteKey("n2") == null);
        assertEquals("共 1 条笔记   1 个书签", count.getText().toString());

        // Export starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT; its text must
        // carry the edited content.
        detail.findViewById(R.id.tv_export).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("新的想法"));

        // On the bookmarks tab, tapping n3 opens BookActivity on the linked local file at the
        // bookmark's paragraph. The intent is awaited because it is not started at once.
        detail.findViewById(R.id.tv_tab_bookmarks).performClick();
        row(notes, "第二段").performClick();
        backend.await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(book.getPath(), reader.getStringExtra("book"));
        assertEquals(new FixedPosition(5, 0, 0).toString(), reader.getStringExtra("position"));
    }

    /**
     * Builds a read record in the server's layout; keyField names the field holding the content
     * key, and update_time is in seconds.
     */
    static JsonObject readReport(String keyField, String key, String readKey, int para, double progress, long updateTime) {
        JsonObject report = new JsonObject();
        report.addProperty("read_key", readKey);
        report.addProperty(keyField, key);
        report.addProperty("para_idx", para);
        report.addProperty("elem_idx", 0);
        report.addProperty("char_idx", 0);
        report.addProperty("progress", progress);
        report.addProperty("anchor_text", "星光");
        report.addProperty("update_time", updateTime);
        return report;
    }

    @Test
    public void historyMergesServerRecordsDeletesAndReopensAtThePosition() throws Exception {
        AccountRoutes.User user = signIn();
        ReadingRoutes reading = backend.area(ReadingRoutes.class);
        long now = System.currentTimeMillis() / 1000;
        BookInfo book = localBook("xinghe.txt", "星河", "bk1", String.valueOf(user.id));
        reading.describe(1, "bk1", "星河", user.id, 0);
        // Three server records, for a book, an article and an audio item, are 30, 20 and 10
        // seconds old. A fourth entry comes from a local-only book recorded through
        // ReaderHistoryManager.
        reading.keepRead(user.id, 1, ReadingRoutes.BOOK, readReport(ReadingRoutes.BOOK, "bk1", "rk1", 3, 42.5, now - 30));
        reading.describe(2, "ak1", "一篇论文", user.id, 7);
        reading.keepRead(user.id, 2, ReadingRoutes.ARTICLE, readReport(ReadingRoutes.ARTICLE, "ak1", "rk2", 1, 10, now - 20));
        reading.describe(3, "au1", "一段音频", user.id, 9);
        reading.keepRead(user.id, 3, "audio_key", readReport("audio_key", "au1", "rk3", 0, 25, now - 10));
        ReaderHistoryManager.recordBook(localBook("local.txt", "本地书", null, String.valueOf(user.id)), "本地书", "");

        BrowseHistoryActivity history = Robolectric.buildActivity(BrowseHistoryActivity.class,
                fromMeTab(R.id.rl_browse_history)).setup().get();
        RecyclerView list = history.findViewById(R.id.rv_history);
        backend.await(() -> list.getAdapter().getItemCount() == 4);
        assertTrue(titles(list, R.id.tv_title).containsAll(List.of("星河", "一篇论文", "一段音频", "本地书")));
        // The audio tab keeps only the audio record, and the all tab brings back the four entries.
        history.findViewById(R.id.tv_tab_audio).performClick();
        backend.await(() -> list.getAdapter().getItemCount() == 1);
        history.findViewById(R.id.tv_tab_all).performClick();
        backend.await(() -> list.getAdapter().getItemCount() == 4);

        // Tapping tv_select enters selection mode, and the two row taps mark entries. Tapping it
        // again deletes them: two rows remain, and the server loses rk2 and rk3 but keeps rk1.
        history.findViewById(R.id.tv_select).performClick();
        row(list, "一篇论文").performClick();
        row(list, "一段音频").performClick();
        history.findViewById(R.id.tv_select).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        backend.await(() -> reading.read(user.id, "rk2") == null && reading.read(user.id, "rk3") == null);
        assertNotNull(reading.read(user.id, "rk1"));

        // Reopening the book takes its values from the server record: paragraph 3 as the position,
        // progress 42.5 passed as a string, and the record's read key.
        row(list, "星河").performClick();
        backend.await(() -> shadowOf(history).peekNextStartedActivity() != null);
        Intent reader = shadowOf(history).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(book.getPath(), reader.getStringExtra("book"));
        assertEquals(new FixedPosition(3, 0, 0).toString(), reader.getStringExtra("position"));
        assertEquals("42.5", reader.getStringExtra("remoteReadProgress"));
        assertEquals("rk1", reader.getStringExtra("remoteReadKey"));
    }

    @Test
    public void openingTheNotesListSendsAPendingEditBeforeItPulls() throws Exception {
        AccountRoutes.User user = signIn();
        ReadingRoutes reading = backend.area(ReadingRoutes.class);
        // The server copy is 100 seconds old, while the local copy with syncAction 2 holds
        // different content. Opening the list must leave the local content on both sides, which
        // shows the push ran before the pull.
        JsonObject note = serverNote(ReadingRoutes.BOOK, "bk1", "n1", 0, "星光", "服务器上的");
        note.addProperty("update_time", System.currentTimeMillis() / 1000 - 100);
        reading.put(user.id, ReadingRoutes.BOOK, note);
        localNote(localBook("xinghe.txt", "星河", "bk1", String.valueOf(user.id)), "n1", String.valueOf(user.id), 2);

        Robolectric.buildActivity(ReaderNoteListActivity.class).setup();
        waitFor(() -> "本地的想法".equals(reading.note(user.id, "n1").fields.get("content").getAsString()));
        assertEquals("本地的想法", MyApplication.getAppDatabase().bookNoteDao().getByNoteKey("n1").getContent());
    }

    @Test
    public void offlineTheNotesListStillShowsSyncedNotes() throws Exception {
        AccountRoutes.User user = signIn();
        localNote(localBook("xinghe.txt", "星河", "bk1", String.valueOf(user.id)), "n1", String.valueOf(user.id), 0);
        // The server is stopped before the screen opens, so the one listed source can only come
        // from the local database.
        backend.server().stop();

        ReaderNoteListActivity activity = Robolectric.buildActivity(ReaderNoteListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_note_books);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("星河"), titles(list, R.id.tv_title));
    }
}
