/*
 * Opens the reader on a three-chapter book, lets it pull a highlight another device left on the
 * server, then makes two notes from text selections and waits until the server holds both. It then
 * deletes the other device's note on the server and starts the notes list, so a pull removes that
 * note locally. Finally it taps the first new highlight to delete it. shelfBook prepares the book,
 * pump and select drive the widget through the main looper, and serverNotes and highlights read
 * the server and local sides.
 */
package cn.calsavia.android.ui.me.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.PopupWindow;

import cn.calsavia.android.BookActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.TextWidgetExt;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.roomdb.entity.BookmarkEntity;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AccountRoutes;
import stubserver.ReadingRoutes;
import stubserver.StubServerRule;

/** Notes made in the reader and on another device meet through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotesSyncTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes three chapters of a heading and 25 paragraphs each, 78 lines in all, which is enough
     * for several pages. The row is read back by path so the returned BookInfo carries the key the
     * database assigned; the reader intent and highlights both use that key.
     */
    private BookInfo shelfBook(String userId) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            text.append("第").append(i).append("章 开始\n");
            for (int j = 0; j < 25; j++) {
                text.append("　　这是第").append(i).append("章的第").append(j).append("段，用来排出足够多的页面，以便翻页和跳转。\n");
            }
        }
        File file = new File(context.getFilesDir(), "xinghe.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        BookInfo info = new BookInfo();
        info.setTitle("星河");
        info.setPath(file.getPath());
        info.setUserId(userId);
        info.setRemoteBookKey("bk1");
        MyApplication.getAppDatabase().bookInfoDao().insert(info);
        return MyApplication.getAppDatabase().bookInfoDao().getBookInfoByPath(file.getPath());
    }

    /**
     * Polls for up to 10 s of wall time. Each round runs due main-looper tasks and draws the
     * laid-out widget into a throwaway bitmap. Once the condition holds it sleeps 100 ms and idles
     * again, so finished background work can post. Otherwise it moves the looper clock 20 ms on
     * and sleeps 10 ms.
     */
    private static void pump(TextWidgetExt widget, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Bitmap.createBitmap throws for a zero width or height, so nothing is drawn before
            // layout.
            if (widget.getWidth() > 0) {
                widget.draw(new Canvas(Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            if (condition.getAsBoolean()) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
        throw new AssertionError("the reader did not get there in 10 s");
    }

    /**
     * Holds the finger down past the long-press timeout, with 100 ms to spare on the looper clock,
     * then drags and lifts. All three events share the down time t, so they form one gesture. It
     * then requires the selection popup to be showing and returns its content view for the caller
     * to press a panel button.
     */
    private static View select(TextWidgetExt widget, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        long u = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_MOVE, toX, toY, 0));
        widget.dispatchTouchEvent(MotionEvent.obtain(t, u + 50, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        return panel.getContentView();
    }

    /**
     * Copies each stored note's fields while holding the ReadingRoutes object's monitor; each call
     * inside waitFor takes a new snapshot.
     */
    private List<JsonObject> serverNotes(ReadingRoutes reading) {
        synchronized (reading) {
            List<JsonObject> notes = new ArrayList<>();
            for (ReadingRoutes.Note note : reading.notes.values()) {
                notes.add(note.fields);
            }
            return notes;
        }
    }

    private List<BookmarkEntity> highlights(BookInfo info) {
        return MyApplication.getAppDatabase().bookmarkDao().getBookmarkByBookId(String.valueOf(info.getKey()));
    }

    @Test
    public void readerNotesReachTheServerAndOtherDevicesNotesComeBack() throws Exception {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        ReadingRoutes reading = backend.area(ReadingRoutes.class);
        reading.describe(1, "bk1", "星河", user.id, 0);
        // The other device's note, other1, is moved from the default paragraph 2 to 60.
        JsonObject other = ReadingNotesTest.serverNote(ReadingRoutes.BOOK, "bk1", "other1", 0, "这是第3章的第5段", "另一台设备的想法");
        other.addProperty("start_para", 60);
        other.addProperty("end_para", 60);
        reading.put(user.id, ReadingRoutes.BOOK, other);
        BookInfo info = shelfBook(String.valueOf(user.id));

        BookActivity activity = Robolectric.buildActivity(BookActivity.class, new Intent(context, BookActivity.class)
                .putExtra("book", info.getPath()).putExtra("key", info.getKey()).putExtra("addbook", false)).setup().get();
        TextWidgetExt widget = activity.findViewById(R.id.text_widget);
        pump(widget, () -> widget.book() != null && widget.pageInText() != null);
        // The pulled server note must show up as the single bookmark in the reader and as the
        // single local highlight.
        pump(widget, () -> activity.bookmarks().size() == 1);
        assertEquals(1, highlights(info).size());

        // Selections are placed as fractions of the widget size. The first spans 30% to 40% of the
        // height and goes to the notebook button, whose dialog is dismissed. The second spans 60%
        // to 70% and opens the note editor.
        float w = widget.getWidth();
        float h = widget.getHeight();
        select(widget, w * 0.3f, h * 0.3f, w * 0.7f, h * 0.4f).findViewById(R.id.selection_panel_button_notebook).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        select(widget, w * 0.3f, h * 0.6f, w * 0.7f, h * 0.7f).findViewById(R.id.selection_panel_button_write_note).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.et_note)).setText("我的想法");
        editor.findViewById(R.id.btn_save).performClick();
        // Three server notes are expected: other1, one of type 1 for bk1, and one with the typed
        // text.
        ReadingNotesTest.waitFor(() -> serverNotes(reading).size() == 3
                && serverNotes(reading).stream().anyMatch(n -> n.get("type").getAsInt() == 1 && n.get("book_key").getAsString().equals("bk1"))
                && serverNotes(reading).stream().anyMatch(n -> "我的想法".equals(n.get("content").getAsString())));

        // With other1 gone from the server, starting the notes list makes the app pull. After
        // that, its local row is gone and the two new highlights remain.
        reading.delete(user.id, "other1");
        Robolectric.buildActivity(ReaderNoteListActivity.class).setup();
        ReadingNotesTest.waitFor(() -> MyApplication.getAppDatabase().bookNoteDao().getByNoteKey("other1") == null
                && highlights(info).size() == 2);

        // A plain tap at 35% of the height falls inside the first selection's 30% to 40% band, so
        // a new dialog, not the editor, must appear; deleting there leaves only the written note
        // on the server.
        long t = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.5f, h * 0.35f, 0));
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w * 0.5f, h * 0.35f, 0));
        Dialog before = editor;
        ReadingNotesTest.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        ReadingNotesTest.waitFor(() -> serverNotes(reading).size() == 1
                && "我的想法".equals(serverNotes(reading).get(0).get("content").getAsString()));
    }
}
