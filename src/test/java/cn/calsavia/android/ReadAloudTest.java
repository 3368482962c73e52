/*
 * Drives read-aloud end to end from a book opened as the shelf opens it. The tests cover the
 * system voice, chapter moves from the notification and mini bar, the server's online voice and
 * its fallback, and downloading an offline model. pump is the loop every wait goes through: it
 * hands recorded service starts to Robolectric service controllers, advances the looper's clock
 * 250 ms per round, and repaints the widget so paging keeps moving. paragraph and order map spoken
 * text back to places in the book, so the tests can assert that reading goes forward one sentence
 * at a time.
 */
package cn.calsavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.calsavia.android.server.TtsPlaybackService;
import cn.calsavia.android.util.SherpaDownloadService;
import cn.calsavia.android.util.SherpaTts;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.view.TextBuildTraverser;

import stubserver.StubServerRule;
import stubserver.TtsRoutes;

/**
 * Read-aloud from the reader opened as the shelf opens it. The services the screen starts are run by the
 * test as the system would (Robolectric only records the start), the system engine is Robolectric's
 * TextToSpeech, and every audio file plays for half a second of the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadAloudTest {
    /**
     * The stub server answers the voice list, synthesis and model download requests that the
     * online and offline voices make.
     */
    @Rule
    public final StubServerRule backend = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so a repeated start reaches the same running instance, as
     * it would on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each start command, so every delivered start gets a distinct id, starting
     * at 1.
     */
    private int startId;
    /**
     * Filled once on first use: trimmed paragraph text mapped to its paragraph index, while
     * sentences keeps the non-blank paragraphs in book order.
     */
    private final Map<String, Integer> paragraphs = new HashMap<>();
    private final List<String> sentences = new ArrayList<>();
    private BookActivity activity;
    private TextWidgetExt widget;

    @Before
    public void openBook() throws Exception {
        // The reader's settings (and so the book's position) live in a process-wide singleton.
        BookActivityTest.clearReaderSettings(context);
        // Installed before the activity is built, so any player created while the book opens
        // already gets this media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        activity = Robolectric.buildActivity(BookActivity.class,
                BookActivityTest.shelfIntent(context, BookActivityTest.shelfBook(context, 22))).setup().get();
        widget = activity.findViewById(R.id.text_widget);
        // The book and its first page load asynchronously; the tests need both before tapping the
        // page or reading cursors.
        pump(() -> widget.book() != null && widget.pageInText() != null);
    }

    @After
    public void endServices() {
        // Services still running when a test ends, for example mid-reading, are destroyed so they
        // do not outlive it.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /** Runs posted work and paints the page until the condition holds. */
    private void pump(BooleanSupplier condition) {
        // A 20 second wall-clock limit, checked each round, turns a condition that never holds
        // into a "not reached" failure instead of a hang.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("not reached", System.currentTimeMillis() < end);
            runServices();
            // With 500 ms audio files, one sentence takes about two of these 250 ms rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Painting waits until layout has given the widget a size, since a bitmap of zero
            // width cannot be created.
            if (widget.getWidth() > 0) {
                widget.draw(new Canvas(Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            try {
                // A short real sleep lets network and file work on other threads progress between
                // rounds.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final pass so that starts queued during the last round reach their service before the
        // caller asserts.
        runServices();
    }

    /** Hands the services' start requests to them; a service that stopped itself is destroyed. */
    private void runServices() {
        Intent intent;
        // Drains every start the application recorded, including ones queued by PendingIntents or
        // by the services themselves.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            // Only these two service classes are run; starts of any other class are dropped.
            final Class<? extends Service> type = name.equals(TtsPlaybackService.class.getName()) ? TtsPlaybackService.class
                    : name.equals(SherpaDownloadService.class.getName()) ? SherpaDownloadService.class : null;
            if (type == null) {
                continue;
            }
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                // Created on the first start only, with that start's intent.
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
                if (type == TtsPlaybackService.class) {
                    // Robolectric's engine does not initialise itself; success is reported on the
                    // engine created during the service's create, so it can speak.
                    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                }
            }
            // Every start, the first included, goes through onStartCommand with its own intent and
            // a new id.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // After idling, a service that called stopSelf is destroyed and removed, so a later start
        // builds a fresh one and an empty map means every service has stopped.
        shadowOf(Looper.getMainLooper()).idle();
        services.values().removeIf(controller -> {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                return true;
            }
            return false;
        });
    }

    private List<String> spoken() {
        // The list belongs to the most recently created engine only.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private String lastSpoken() {
        final List<String> spoken = spoken();
        // Throws if nothing has been spoken yet, so callers use it only after reading has begun.
        return spoken.get(spoken.size() - 1);
    }

    /** The bottom bar's 听书 entry. */
    private void startReadAloud() {
        // A tap at the centre, down and up 50 ms apart, brings up the bottom bar; the looper is
        // idled so the bar exists before its entry is clicked.
        final long t = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, widget.getWidth() / 2f, widget.getHeight() / 2f, 0));
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, widget.getWidth() / 2f, widget.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(cn.calsavia.text.extras.R.id.read_tv_tts).performClick();
        // Returns only once the playback service reports that it is playing.
        pump(TtsPlaybackService::isPlayingNow);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Starts caused by the click are handed to their services straight away.
        runServices();
    }

    /** The book's paragraph that is the sentence (each paragraph of the first three chapters is one sentence). */
    private int paragraph(String sentence) {
        if (paragraphs.isEmpty()) {
            for (int p = 0; p < widget.bookTextView.getModel().size; p++) {
                final TextBuildTraverser traverser = new TextBuildTraverser(widget.bookTextView);
                // Traverses from the paragraph's first element to Integer.MAX_VALUE, which takes
                // the whole paragraph; blank paragraphs are skipped so they get no place in
                // sentences.
                traverser.traverse(new FixedPosition(p, 0, 0), new FixedPosition(p, Integer.MAX_VALUE, 0));
                if (!traverser.getText().trim().isEmpty()) {
                    paragraphs.put(traverser.getText().trim(), p);
                    sentences.add(traverser.getText().trim());
                }
            }
        }
        // Text that is not a paragraph of the book gives -1.
        return paragraphs.getOrDefault(sentence, -1);
    }

    /** The sentence's place in the book's text. */
    private int order(String sentence) {
        paragraph(sentence);
        // Counts only non-blank paragraphs, so two consecutively read sentences differ by exactly
        // 1 even with blank paragraphs between them; for example, indexes 4 and 5.
        return sentences.indexOf(sentence);
    }

    private Notification notification(int id) {
        // Null when no notification with that id is posted.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void systemVoiceReadsOnFollowedByThePagePausesStopsAndResumes() {
        startReadAloud();
        assertEquals("第1章 开始", spoken().get(0));
        // The page's last paragraph is captured before reading can turn the page, and the pump
        // then waits until the page has moved past paragraph 0.
        final int pageEnd = widget.bookTextView.getEndCursor().getParagraphIndex();
        pump(() -> widget.bookTextView.getStartCursor().getParagraphIndex() > 0);
        for (int i = 1; i < spoken().size(); i++) {
            // Each adjacent pair of spoken texts must be adjacent in the book, so no sentence was
            // skipped or repeated.
            assertEquals(order(spoken().get(i - 1)) + 1, order(spoken().get(i)));
        }
        final int reading = order(lastSpoken());
        final int top = widget.bookTextView.getStartCursor().getParagraphIndex();
        // The sentence being read lies beyond the first page, and the turned page starts at or
        // before it, so the page followed the voice.
        assertTrue(paragraph(lastSpoken()) > pageEnd && top > pageEnd && top <= paragraph(lastSpoken()));

        // The first click on tts_play pauses playback.
        click(R.id.tts_play);
        assertFalse(TtsPlaybackService.isPlayingNow());
        final int count = spoken().size();
        // Three seconds of looper time with no new speech show that the pause holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(count, spoken().size());
        assertEquals("播放", ((TextView) activity.findViewById(R.id.tts_play)).getText().toString());
        // Resuming repeats the interrupted sentence, then reading continues two sentences further.
        click(R.id.tts_play);
        assertEquals(reading, order(lastSpoken()));
        pump(() -> order(lastSpoken()) == reading + 2);
        final String stoppedAt = lastSpoken();

        click(R.id.tts_close);
        final SharedPreferences session = context.getSharedPreferences("tts_session", Context.MODE_PRIVATE);
        // Closing saves the position as the stopped sentence's paragraph followed by ",0,", clears
        // the unfinished marker, hides the mini bar, and lets every service stop itself.
        assertTrue(session.getString("last_pos_" + activity.getIntent().getStringExtra("book"), "").startsWith(paragraph(stoppedAt) + ",0,"));
        assertNull(session.getString("unfinished_last", null));
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.tts_close).getParent()).getVisibility());
        assertTrue(services.isEmpty());

        startReadAloud();
        // Starting again resumes at the sentence where reading was closed.
        assertEquals(stoppedAt, lastSpoken());
    }

    @Test
    public void chaptersMoveFromTheNotificationAndTheMiniBar() throws Exception {
        startReadAloud();
        // The playback notification's title follows the chapter being read. In these tests its
        // actions are used as 1 to pause, 2 for the next chapter and 3 to stop.
        Notification shown = notification(1001);
        assertEquals("第1章 开始", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("book · 正在朗读", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(4, shown.actions.length);

        // Sending the PendingIntent records a service start, which the next pump hands to the
        // service.
        shown.actions[2].actionIntent.send();
        pump(() -> widget.bookTextView.getStartCursor().getParagraphIndex() == paragraph("第2章 开始"));
        assertEquals("第2章 开始", notification(1001).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // tts_right moves to the next chapter and tts_left to the previous one, each starting at
        // the chapter title.
        click(R.id.tts_right);
        pump(() -> lastSpoken().equals("第3章 开始"));
        click(R.id.tts_left);
        pump(() -> lastSpoken().equals("第2章 开始"));

        // in the last chapter's one paragraph, longer than a page, the page shows the sentence being read
        click(R.id.tts_right);
        pump(() -> lastSpoken().equals("第3章 开始"));
        click(R.id.tts_right);
        pump(() -> lastSpoken().equals("第4章 开始"));
        // Sentence numbers 16 through 22 lie deep enough in the long paragraph that the page must
        // have scrolled within it, and the page text has to contain the sentence.
        pump(() -> lastSpoken().matches("长段的第(1[6-9]|2[0-2])句.*") && BookActivityTest.pageText(widget).contains(lastSpoken()));

        notification(1001).actions[1].actionIntent.send();
        runServices();
        assertFalse(TtsPlaybackService.isPlayingNow());
        assertEquals("book · 已暂停", notification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification(1001).actions[3].actionIntent.send();
        runServices();
        assertTrue(services.isEmpty());
        assertNull(notification(1001));
    }

    /**
     * Opens the voice dialog and picks an item by position; the tests use 1 for the server's voice
     * and 3 for the offline model.
     */
    private void chooseVoice(int item) {
        click(R.id.menu_tts);
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        runServices();
    }

    @Test
    public void onlineVoicePlaysTheServersAudioForEachSentence() {
        startReadAloud();
        final TtsRoutes tts = backend.area(TtsRoutes.class);
        chooseVoice(1);
        // Taken after the switch, so the later equality shows the system engine spoke nothing once
        // the online voice took over.
        final int systemSpoken = spoken().size();
        // A sentence's audio may be asked for twice: when it is due before its prefetch came back.
        // A sentence's request and the next one's prefetch can reach the server in either order,
        // so the set is read until no request is missing; a skipped sentence never fills its gap.
        final TreeSet<Integer> read = new TreeSet<>();
        pump(() -> {
            new ArrayList<>(tts.synthesized).forEach(text -> read.add(order(text)));
            // At least four distinct sentences with no gap: for {4,5,6,7}, last minus first is 3,
            // which equals size minus 1.
            return read.size() >= 4 && read.last() - read.first() == read.size() - 1;
        });
        assertEquals(read.size() - 1, read.last() - read.first());
        assertEquals(systemSpoken, spoken().size());
        assertTrue(TtsPlaybackService.isUsingOnlineVoice());
        // The first voice the server lists is saved as the chosen online voice.
        assertEquals(tts.voices.get(0), context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).getString("online_voice", null));
    }

    @Test
    public void aFailingOnlineVoiceFallsBackToTheSystemVoice() {
        startReadAloud();
        final TtsRoutes tts = backend.area(TtsRoutes.class);
        chooseVoice(1);
        pump(() -> tts.synthesized.size() >= 2);
        // The list is cleared while holding the server object's lock, so the change does not race
        // a request being served.
        synchronized (backend.server()) {
            tts.voices.clear();
        }
        final int systemSpoken = spoken().size();
        // Waits for at least two new system utterances; they must be consecutive sentences of the
        // book.
        pump(() -> spoken().size() > systemSpoken + 1);
        assertFalse(TtsPlaybackService.isUsingOnlineVoice());
        assertEquals("在线朗读失败：音色不存在，已切回本地朗读", ShadowToast.getTextOfLatestToast());
        assertEquals(order(spoken().get(systemSpoken)) + 1, order(lastSpoken()));
    }

    @Test
    public void aVoiceChosenAfterTheBookIsReadIsKeptForTheNextSession() {
        startReadAloud();
        // Three next-chapter moves reach the last chapter, and reading then runs to the end of the
        // book.
        for (int i = 0; i < 3; i++) {
            click(R.id.tts_right);
        }
        pump(TtsPlaybackService::isFinishedNaturally);
        chooseVoice(1);
        assertEquals(backend.area(TtsRoutes.class).voices.get(0),
                context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).getString("online_voice", null));
    }

    @Test
    public void offlineVoiceIsDownloadedThenReads() {
        startReadAloud();
        chooseVoice(3);
        // Notification 1002 is shown while the model downloads and is gone once it is installed.
        assertNotNull(notification(1002));
        pump(() -> SherpaTts.isInstalled(context));
        pump(TtsPlaybackService::isUsingSherpaVoice);
        final File models = new File(context.getFilesDir(), "sherpa_models/matcha");
        // Waits until the model directory holds at least two files with this prefix, produced once
        // the offline voice is reading.
        pump(() -> {
            final String[] wavs = models.list((dir, name) -> name.startsWith("tmp_0_"));
            return wavs != null && wavs.length >= 2;
        });
        final int systemSpoken = spoken().size();
        final int index = TtsPlaybackService.getCurrentIndex();
        // Two more sentences are read without the system engine speaking, after exactly one model
        // download and with speaker id 0 saved.
        pump(() -> TtsPlaybackService.getCurrentIndex() >= index + 2);
        assertEquals(systemSpoken, spoken().size());
        assertEquals(1, backend.area(TtsRoutes.class).modelDownloads);
        assertEquals(0, context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).getInt("sherpa_sid", -1));
        assertNull(notification(1002));
    }
}
