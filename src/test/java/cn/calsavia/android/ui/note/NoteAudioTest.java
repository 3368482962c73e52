/*
 * Plays a note's audio through the detail screen and the bundled music player library under
 * Robolectric, with a stub backend serving the uploaded file and the reading-progress records.
 * audioNote seeds the users and a note whose audio is uploaded the way the publish screen does it.
 * It also gives the media shadow a one-minute duration, grants the overlay permission and starts
 * the player service. open then launches the detail and waits until playback has begun. The
 * player, the floating window and the sync manager keep static state, so newProcess clears it
 * before each test, and closePlayer tears down screen, player and service and clears it again
 * afterwards.
 */
package cn.calsavia.android.ui.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.calsavia.android.AudioReadSyncManager;
import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.util.SPUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xw.musicplayer.MusicPlayer;
import com.xw.musicplayer.MusicServer;
import com.xw.musicplayer.floatView.FloatWindowManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.ReadingRoutes;
import stubserver.StubServerRule;

/** A note's audio from its detail screen: playing with the notification and focus, the floating player, the kept position. */
@RunWith(RobolectricTestRunner.class)
public class NoteAudioTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private AccountRoutes.User me;
    private NotesRoutes.Note note;
    private ServiceController<MusicServer> serviceController;
    private MusicServer service;
    private ActivityController<NoteDetailActivity> screen;

    /** A one-minute note with audio uploaded as the publish screen does; the system binds the player's service. */
    private void audioNote() throws Exception {
        AccountRoutes.User author = backend.area(AccountRoutes.class).addUser("13800000001", "secret1");
        me = backend.area(AccountRoutes.class).addUser("13800000002", "secret2");
        backend.signIn(me);
        note = backend.area(NotesRoutes.class).addNote(author.id, 1, 0, "晨读", "一段朗读");
        note.pictures.add("https://server.app-backend.example/files/cover.png");
        note.noteFile = upload("reading.wav", "audio/wav", wav());
        // The media info gives exactly the uploaded path a 60,000 ms duration and no preparation
        // delay, so the player prepares at once and reports a minute.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.noteFile), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // the user has allowed the app to draw over other apps
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_SYSTEM_ALERT_WINDOW,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The service is running before any screen opens, so the app's bind is answered with it.
        startService();
    }

    private void startService() {
        serviceController = Robolectric.buildService(MusicServer.class).create();
        service = serviceController.get();
        // Robolectric answers any bindService for this component with the binder the service
        // returned from onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicServer.class), service.onBind(null));
    }

    /** Opens the note as the feed does (extras noteId and userId) and waits until it plays. */
    private NoteDetailActivity open() throws Exception {
        Intent intent = new Intent(app, NoteDetailActivity.class)
                .putExtra("noteId", String.valueOf(note.id)).putExtra("userId", String.valueOf(note.userId));
        screen = Robolectric.buildActivity(NoteDetailActivity.class, intent).setup();
        // All three conditions must hold, so a test goes on only once the seeded minute of audio
        // is loaded and playing.
        backend.await(() -> MusicPlayer.isInitialize() && MusicPlayer.getInstance().isPlaying()
                && MusicPlayer.getInstance().getDuration() == 60_000);
        return screen.get();
    }

    /** Leaves the screen and stops the player. */
    @After
    public void closePlayer() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (MusicPlayer.isInitialize()) {
            MusicPlayer.getInstance().closePlayService();
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
        // Idling the main looper runs the work posted by these teardown calls before the statics
        // are reset.
        shadowOf(Looper.getMainLooper()).idle();
        newProcess();
    }

    /** The player's singletons as a new process has them. */
    @Before
    public void newProcess() throws Exception {
        // Writing null and false straight into the statics through reflection puts the singletons
        // back to their empty state, so one test's player, window or listener never carries into
        // the next.
        staticField(MusicPlayer.class, "instance").set(null, null);
        staticField(FloatWindowManager.class, "mWindowManager").set(null, null);
        staticField(FloatWindowManager.class, "mFloatLayout").set(null, null);
        staticField(AudioReadSyncManager.class, "listenerRegistered").set(null, false);
        // a report still in flight when the test ended never gets its answer
        ((Set<?>) staticField(AudioReadSyncManager.class, "REPORTING_KEYS").get(null)).clear();
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // getDeclaredField also finds non-public fields, and setAccessible lets the test read and
        // write them.
        field.setAccessible(true);
        return field;
    }

    @Test
    public void playPauseSeekNotificationAndFocus() throws Exception {
        audioNote();
        NoteDetailActivity detail = open();
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("晨读", playing.extras.getString(Notification.EXTRA_TITLE));
        // The content intent carries more than one saved intent, and the one at index 1 is the
        // intent that opens the note.
        Intent opens = shadowOf(playing.contentIntent).getSavedIntents()[1];
        assertEquals(NoteDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(String.valueOf(note.id), opens.getStringExtra("noteId"));
        assertTrue(isShowingPause(service));

        View menu = detail.findViewById(R.id.llPlayContainer);
        long before = MusicPlayer.getInstance().getCurrentPosition();
        menu.findViewById(R.id.image_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int shown = ((SeekBar) menu.findViewById(R.id.search_bar)).getProgress();
        // The bar may have moved on by up to a second of playback after the 10-second jump.
        assertTrue(shown >= before + 10_000 && shown <= before + 11_000);
        // For a progress of 10,600 ms, 10,600 / 1000 - 10 gives 0 and the expected label 00:10;
        // 11,000 ms gives 00:11.
        assertEquals("00:1" + (shown / 1000 - 10), ((TextView) menu.findViewById(R.id.tvCurrent)).getText().toString());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The focus request is read before pausing so the abandoned request can be matched against
        // the very one playback made.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        menu.findViewById(R.id.image_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MusicPlayer.getInstance().isPlaying());
        assertEquals(focus.audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertFalse(isShowingPause(service));

        menu.findViewById(R.id.image_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MusicPlayer.getInstance().isPlaying());
        // another app takes the focus: playback stops
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MusicPlayer.getInstance().isPlaying());
        assertFalse(isShowingPause(service));
    }

    @Test
    public void aNotePlayedToItsEndPlaysAgainFromTheNotification() throws Exception {
        audioNote();
        open();
        screen.pause().stop().destroy();
        screen = null;
        // Sixty-one idle seconds run past the minute's end, so playback has stopped on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(MusicPlayer.getInstance().isPlaying());
        notificationButton(service, com.xw.musicplayer.R.id.player_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(MusicPlayer.getInstance().isPlaying());
        assertTrue(MusicPlayer.getInstance().getCurrentPosition() > 0);
    }

    @Test
    public void floatingPlayerShowsCoverAndProgressOpensTheNoteAndCloses() throws Exception {
        audioNote();
        // The cover is replaced with an uploaded one-colour image, so the floating ball's drawable
        // can be checked by its centre pixel.
        note.pictures.set(0, upload("cover.png", "image/png", png(0xFF2E7D32)));
        // The main screen is set up and then stopped, so it sits behind the note ready to come
        // back to the front.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        open();
        View window = FloatWindowManager.getFloatLayout();
        // While the note's own screen is in front, the floating window exists but stays hidden.
        assertEquals(View.GONE, window.getVisibility());
        // back from the note to the main screen: the window shows over it
        screen.pause();
        // The order follows a real return: the note pauses, the main screen restarts and resumes,
        // and only then is the note stopped and destroyed.
        main.restart().resume();
        screen.stop().destroy();
        screen = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, window.getVisibility());
        assertTrue(window.isAttachedToWindow());
        ImageView ball = window.findViewById(com.xw.musicplayer.R.id.iv_show_control_view);
        // The ball loads its image asynchronously, so the test polls until the drawable is a
        // bitmap whose centre has the cover's colour.
        backend.await(() -> ball.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ball.getDrawable()).getBitmap()
                .getPixel(ball.getDrawable().getIntrinsicWidth() / 2, ball.getDrawable().getIntrinsicHeight() / 2) == 0xFF2E7D32);

        // Each forward jump is idled through before the next, so the three jumps add up.
        for (int i = 0; i < 3; i++) {
            window.findViewById(com.xw.musicplayer.R.id.image_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // past half of the minute: the ring is drawn on its right side, not yet on its left
        View ring = window.findViewById(com.xw.musicplayer.R.id.float_seekbar);
        // The ring is drawn into an offscreen bitmap of its own size so single pixels can be read.
        Bitmap bitmap = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(bitmap));
        // The pixel two in from the right edge and the one at the left edge, both at half height,
        // tell the drawn part of the ring from the undrawn part.
        assertEquals(0xFF8E6CC0, bitmap.getPixel(ring.getWidth() - 2, ring.getHeight() / 2));
        assertEquals(0xFFD0D5DD, bitmap.getPixel(1, ring.getHeight() / 2));

        ImageView start = window.findViewById(com.xw.musicplayer.R.id.image_start);
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MusicPlayer.getInstance().isPlaying());
        // After the pause, the button's image must come from the start-icon resource, checked by
        // the resource it was created from.
        assertEquals(com.xw.musicplayer.R.mipmap.float_image_start, shadowOf(start.getDrawable()).getCreatedFromResId());

        ball.performClick();
        // The ball's tap starts the note from the activity in front, which here is the main
        // screen.
        Intent opens = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NoteDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(String.valueOf(note.id), opens.getStringExtra("noteId"));

        window.findViewById(com.xw.musicplayer.R.id.image_cancle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FloatWindowManager.getFloatLayout());
        assertFalse(window.isAttachedToWindow());
        // Closing the window also stops the player service, which shows up as the next stopped
        // service.
        assertEquals(MusicServer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void closingFromTheNotificationRemovesTheWindowAndStopsThePlayer() throws Exception {
        audioNote();
        open();
        View window = FloatWindowManager.getFloatLayout();
        notificationButton(service, com.xw.musicplayer.R.id.player_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Close from the notification detaches the floating layout, clears its static reference
        // and stops the service.
        assertNull(FloatWindowManager.getFloatLayout());
        assertFalse(window.isAttachedToWindow());
        assertEquals(MusicServer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void thePositionResumesFromAnotherDeviceAndIsReportedWhilePlayingAndAfterLeaving() throws Exception {
        audioNote();
        String audioKey = "audio" + note.id;
        // A record is keyed by the hex MD5 of the viewer's id, a colon and the audio key ("audio"
        // plus the note id); the test computes the same key to read the record back.
        String readKey = md5(me.id + ":" + audioKey);
        JsonObject otherDevice = new JsonObject();
        otherDevice.addProperty("read_key", readKey);
        otherDevice.addProperty("audio_key", audioKey);
        otherDevice.addProperty("progress", "50.00");
        otherDevice.addProperty("current_sec", "30.00");
        otherDevice.addProperty("total_sec", "60.00");
        otherDevice.addProperty("update_time", 1);
        ReadingRoutes reading = backend.area(ReadingRoutes.class);
        reading.keepRead(me.id, 3, "audio_key", otherDevice);
        // a newer record of another note at 20 s, which the sync's answer lists with this note's
        String otherKey = "audio" + backend.area(NotesRoutes.class).addNote(note.userId, 1, 0, "夜读", "另一段").id;
        JsonObject otherNote = otherDevice.deepCopy();
        otherNote.addProperty("read_key", md5(me.id + ":" + otherKey));
        otherNote.addProperty("audio_key", otherKey);
        otherNote.addProperty("current_sec", "20.00");
        otherNote.addProperty("update_time", 2);
        reading.keepRead(me.id, 3, "audio_key", otherNote);

        open();
        // once the sync has answered, the note stands at its own record's 30 s
        backend.await(() -> SPUtils.getInstance().getLong("audioread_sync_time_" + me.id + "_" + audioKey, 0) > 0);
        // Integer division lets any position from 30,000 to 30,999 ms pass.
        assertEquals(30, MusicPlayer.getInstance().getCurrentPosition() / 1000);
        // while it plays, a report every 5 s
        backend.await(() -> {
            // Each poll moves the main looper on by 100 ms, so playback and its periodic reports
            // advance between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return reading.read(me.id, readKey).get("current_sec").getAsDouble() > 30;
        });
        assertEquals(60.0, reading.read(me.id, readKey).get("total_sec").getAsDouble(), 0.01);
        double whilePlaying = reading.read(me.id, readKey).get("current_sec").getAsDouble();

        // after leaving the note it plays on until paused from the notification
        screen.pause().stop().destroy();
        screen = null;
        // Ten idle seconds of playback after leaving put the paused position at least ten seconds
        // past the last report seen while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // reports carry whole seconds: the pause's report is a second newer than any before it
        Thread.sleep(1100);
        notificationButton(service, com.xw.musicplayer.R.id.player_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MusicPlayer.getInstance().isPlaying());
        double paused = MusicPlayer.getInstance().getCurrentPosition() / 1000.0;
        assertTrue(paused >= whilePlaying + 10);
        // The stored value must match the pause within 0.01 s, so an earlier report keeps the wait
        // going.
        backend.await(() -> Math.abs(reading.read(me.id, readKey).get("current_sec").getAsDouble() - paused) < 0.01);

        // closing the player with the floating window's ✕ keeps that position on the server
        FloatWindowManager.getFloatLayout().findViewById(com.xw.musicplayer.R.id.image_cancle).performClick();
        String pending = "pending_audio_read_report_" + me.id + "_" + audioKey;
        // The pending key empties once the report has been delivered; with an empty default, a
        // missing key counts as delivered too.
        backend.await(() -> SPUtils.getInstance().getString(pending, "").isEmpty());
        assertEquals(paused, reading.read(me.id, readKey).get("current_sec").getAsDouble(), 0.01);
        // opened again with nothing kept locally, it resumes there
        closePlayer();
        // Every local value whose key ends in the underscore and this note's audio key is removed,
        // so the reopened note can take its position only from the server.
        for (String key : new ArrayList<>(SPUtils.getInstance().getAll().keySet())) {
            if (key.endsWith("_" + audioKey)) {
                SPUtils.getInstance().remove(key);
            }
        }
        // closePlayer destroyed the first service, so a fresh one is started and bound before the
        // note opens again.
        startService();
        open();
        // the first session's sync can still answer and store its time, so wait for the position itself
        backend.await(() -> MusicPlayer.getInstance().getCurrentPosition() / 1000 == (long) paused);
    }

    private static View notificationButton(MusicServer service, int id) {
        // Fetches the notification posted under id 11 and inflates its custom content view against
        // the service, so its buttons exist as real views that can be read and clicked.
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
        return n.contentView.apply(service, null).findViewById(id);
    }

    private static boolean isShowingPause(MusicServer service) {
        // The pause button being visible means the notification shows the player as playing.
        return notificationButton(service, com.xw.musicplayer.R.id.player_pause).getVisibility() == View.VISIBLE;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // %032x pads to 32 hex digits because BigInteger drops leading zeros; a digest starting
        // with byte 0x0a prints as 0a rather than a.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** A minute of 8 kHz 8-bit mono silence as a WAV file. */
    private static byte[] wav() {
        int samples = 60 * 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header follows the RIFF/WAVE layout: chunk size 36 plus the data bytes, a
        // 16-byte PCM fmt block with format 1, one channel, 8000 Hz, 8000 bytes a second and
        // 1-byte frames of 8 bits, then the data size of 480,000 bytes.
        head.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        out.write(head.array(), 0, 44);
        for (int i = 0; i < samples; i++) {
            // 8-bit WAV samples are unsigned, so 128 is the zero level and the whole minute is
            // silent.
            out.write(128);
        }
        return out.toByteArray();
    }

    /** A small PNG of one colour. */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel with the colour, so any pixel read back from the decoded
        // image has that colour.
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String upload(String name, String type, byte[] file) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(file, MediaType.get(type))).build();
        Request request = new Request.Builder().url("https://server.app-backend.example/api/note/uploadAudioFile")
                .header("token", SPUtils.getInstance().getString("token", "")).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
            // The path returned under data.path is what the test stores on the note as its audio
            // or cover.
            return answer.getAsJsonObject("data").get("path").getAsString();
        }
    }
}
