/*
 * Tests the note editor opened from the detail screen's "编辑" menu item, and also opened empty.
 * Screens started for a result (album, category picker, document picker) are answered by hand with
 * receiveResult. The category picker is built as its own activity and its result is forwarded
 * back. After publishing, the test checks the backend's note: title, type, picture order, and the
 * kept upload sizes. The shorter tests check that removing the only picture blocks publishing and
 * that one failed upload leaves the other picture placed.
 */
package cn.calsavia.android.ui.note;

import static cn.calsavia.android.ui.note.NoteFeedsTest.withText;
import static cn.calsavia.android.ui.note.NoteFollowTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.StubServerRule;

/** The owner edits a note from its detail: the saved note loads, pictures are added, a category and audio chosen, sent. */
@RunWith(RobolectricTestRunner.class)
public class PublishNoteTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Writes size bytes, each set to the name's length, into the activity's cache dir; the sizes
     * 300, 400 and 500 later identify which kept upload is which.
     */
    private File file(Activity activity, String name, int size) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) name.length());
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void editLoadsTheNoteAndSavesPicturesCategoryAndAudio() throws Exception {
        AccountRoutes.User author = backend.area(AccountRoutes.class).addUser("13800000001", "secret1");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        NotesRoutes.Type history = notes.addType(1, "历史", 0);
        NotesRoutes.Type ancient = notes.addType(1, "古代", history.id);
        NotesRoutes.Type modern = notes.addType(1, "近代", history.id);
        NotesRoutes.Note note = notes.addNote(author.id, 1, ancient.id, "旧标题", "旧正文");
        note.pictures.add("https://server.app-backend.example/files/old.png");
        backend.signIn(author);

        Activity detail = NoteDetailTest.openFromFeed(backend, NoteDetailActivity.class);
        detail.findViewById(R.id.ivMore).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "编辑").performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        // The edit intent carries the note id as a string extra named "noteId".
        assertEquals(String.valueOf(note.id), edit.getStringExtra("noteId"));
        Activity publish = Robolectric.buildActivity(PublishNoteActivity.class, edit).setup().get();
        EditText title = publish.findViewById(R.id.etTitle);
        backend.await(() -> "旧标题".equals(title.getText().toString()));
        assertEquals("古代", ((TextView) publish.findViewById(R.id.tvCate)).getText().toString());
        title.setText("新标题");

        // two pictures picked from the album are uploaded and placed in their picked order before the saved one
        RecyclerView images = publish.findViewById(R.id.imgRecyclerView);
        // Row 0 is the saved picture and row 1 the add tile after it, which opens the album for a
        // result.
        row(images, 1).performClick();
        ShadowActivity.IntentForResult album = shadowOf(publish).getNextStartedActivityForResult();
        // A ClipData with two items is the multi-pick answer; the second item is added after the
        // first.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(file(publish, "a.jpg", 300)));
        picked.addItem(new ClipData.Item(Uri.fromFile(file(publish, "bb.jpg", 400))));
        Intent chosen = new Intent();
        chosen.setClipData(picked);
        shadowOf(publish).receiveResult(album.intent, Activity.RESULT_OK, chosen);
        // Four items: the two new pictures, the saved one and the add tile.
        backend.await(() -> images.getAdapter().getItemCount() == 4);
        // Row 2 is now the saved picture; tapping it starts a preview that carries its URL as
        // "img", and tapping that preview's image finishes it.
        row(images, 2).performClick();
        Intent preview = shadowOf(publish).getNextStartedActivity();
        assertEquals("https://server.app-backend.example/files/old.png", preview.getStringExtra("img"));
        Activity shown = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        shown.findViewById(R.id.iv).performClick();
        assertTrue(shown.isFinishing());

        publish.findViewById(R.id.rlCate).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
        Activity cates = Robolectric.buildActivity(SelectCateActivity.class, pick.intent).setup().get();
        RecyclerView cateList = cates.findViewById(R.id.recyclerView);
        // Row 0 opens 历史, which then lists its two sub-types 古代 and 近代; row 1 picks 近代 and
        // finishes with a result.
        row(cateList, 0).performClick();
        backend.await(() -> cateList.getAdapter().getItemCount() == 2);
        row(cateList, 1).performClick();
        assertTrue(cates.isFinishing());
        // The picker's result code and intent are handed back to the editor by hand, and the label
        // becomes "历史/近代".
        shadowOf(publish).receiveResult(pick.intent, shadowOf(cates).getResultCode(), shadowOf(cates).getResultIntent());
        assertEquals("历史/近代", ((TextView) publish.findViewById(R.id.tvCate)).getText().toString());

        publish.findViewById(R.id.rlFile).performClick();
        ShadowActivity.IntentForResult audio = shadowOf(publish).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, audio.intent.getAction());
        shadowOf(publish).receiveResult(audio.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file(publish, "voice.mp3", 500))));
        TextView attached = publish.findViewById(R.id.tvFile);
        // The audio row's tag is set once the file is attached, so publishing waits for it.
        backend.await(() -> attached.getTag() != null);

        publish.findViewById(R.id.tvPublish).performClick();
        backend.await(publish::isFinishing);
        assertEquals("新标题", note.title);
        assertEquals(modern.id, note.typeId);
        assertEquals(3, note.pictures.size());
        // Kept lengths 300 and 400 show the pictures stored in picked order, ahead of the saved
        // URL.
        assertEquals(300, backend.server().kept(note.pictures.get(0)).length);
        assertEquals(400, backend.server().kept(note.pictures.get(1)).length);
        assertEquals("https://server.app-backend.example/files/old.png", note.pictures.get(2));
        assertEquals(500, backend.server().kept(note.noteFile).length);
    }

    @Test
    public void aNoteWhoseOnlyPictureIsRemovedIsNotSent() throws Exception {
        AccountRoutes.User author = backend.area(AccountRoutes.class).addUser("13800000001", "secret1");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        NotesRoutes.Type history = notes.addType(1, "历史", 0);
        NotesRoutes.Note note = notes.addNote(author.id, 1, notes.addType(1, "古代", history.id).id, "旧标题", "旧正文");
        note.pictures.add("https://server.app-backend.example/files/old.png");
        backend.signIn(author);

        Activity detail = NoteDetailTest.openFromFeed(backend, NoteDetailActivity.class);
        detail.findViewById(R.id.ivMore).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "编辑").performClick();
        Activity publish = Robolectric.buildActivity(PublishNoteActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        EditText title = publish.findViewById(R.id.etTitle);
        backend.await(() -> "旧标题".equals(title.getText().toString()));
        title.setText("新标题");

        RecyclerView images = publish.findViewById(R.id.imgRecyclerView);
        // Two items: the saved picture plus the add tile.
        backend.await(() -> images.getAdapter().getItemCount() == 2);
        row(images, 0).findViewById(R.id.ivClose).performClick();
        // Closing the only picture leaves just the add tile, so publishing shows "请添加图片", the
        // screen stays open and the backend keeps the old title.
        assertEquals(1, images.getAdapter().getItemCount());
        publish.findViewById(R.id.tvPublish).performClick();
        assertEquals("请添加图片", ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
        assertEquals("旧标题", note.title);
    }

    @Test
    public void aPictureThatFailsToUploadLeavesTheOthersPlaced() throws Exception {
        backend.signIn(backend.area(AccountRoutes.class).addUser("13800000001", "secret1"));
        // Built with no intent extras, the editor starts empty, so row 0 is the add tile.
        Activity publish = Robolectric.buildActivity(PublishNoteActivity.class).setup().get();
        RecyclerView images = publish.findViewById(R.id.imgRecyclerView);
        row(images, 0).performClick();
        ShadowActivity.IntentForResult album = shadowOf(publish).getNextStartedActivityForResult();
        // the second picture is gone from the device by the time it is sent
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(file(publish, "a.jpg", 300)));
        // gone.jpg is never written, so only a.jpg can upload.
        picked.addItem(new ClipData.Item(Uri.fromFile(new File(publish.getCacheDir(), "gone.jpg"))));
        Intent chosen = new Intent();
        chosen.setClipData(picked);
        shadowOf(publish).receiveResult(album.intent, Activity.RESULT_OK, chosen);
        // Two items are the one uploaded picture plus the add tile.
        backend.await(() -> images.getAdapter().getItemCount() == 2);
    }
}
