/*
 * Reads a list of sentences aloud from a foreground service, so playback keeps going after the
 * activity that prepared the text is gone. Callers stage the sentences, positions, book data and
 * voice choice in static pending fields, then send ACTION_START. onStartCommand copies that data
 * into the live instance on the main thread. Each sentence is spoken by one of three sources: the
 * online engine, a sherpa wav played through MediaPlayer, or ReaderTts. Each source's completion
 * callback posts advanceRunnable after sentencePauseMs, and that step moves currentIndex forward
 * until the end sets finished. The flags sessionActive, playing, finished, stopped and
 * advancePending are checked in those callbacks so that late completions are dropped. Static
 * getters read the running instance for the UI, and progress and voice choice are stored in
 * SharedPreferences for later sessions.
 */
package cn.calsavia.android.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.Voice;
import android.util.Log;

import cn.calsavia.android.R;
import cn.calsavia.android.util.OnlineTts;
import cn.calsavia.android.util.ReaderTts;
import cn.calsavia.android.util.SherpaTts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音朗读独立于章节生命周期的后台服务：
 *  - 独立持有 ReaderTts 引擎与播放循环；
 *  - 前台通知承载通知栏媒体控制（上一章/播放暂停/下一章/关闭）；
 *  - 用户点通知"关闭"或显式 STOP 命令时彻底结束。
 */
public class TtsPlaybackService extends Service {

    private static final String TAG = "TtsPlaybackService";

    // 与 Activity 通信的 Intent Action
    public static final String ACTION_START = "cn.calsavia.android.tts.START";
    public static final String ACTION_PLAY = "cn.calsavia.android.tts.PLAY";
    public static final String ACTION_PAUSE = "cn.calsavia.android.tts.PAUSE";
    public static final String ACTION_TOGGLE = "cn.calsavia.android.tts.TOGGLE";
    public static final String ACTION_NEXT = "cn.calsavia.android.tts.NEXT";
    public static final String ACTION_PREV = "cn.calsavia.android.tts.PREV";
    public static final String ACTION_STOP = "cn.calsavia.android.tts.STOP";
    /**
     * The notification's previous and next buttons send these chapter actions. ACTION_PREV and
     * ACTION_NEXT move only one sentence and are also reached from MediaSession skip callbacks.
     */
    public static final String ACTION_PREV_CHAPTER = "cn.calsavia.android.tts.PREV_CHAPTER";
    public static final String ACTION_NEXT_CHAPTER = "cn.calsavia.android.tts.NEXT_CHAPTER";
    /**
     * Carries EXTRA_CHAPTER_INDEX. onStartCommand reads it with a default of -1, which
     * jumpToChapter rejects, so an intent without the extra does nothing.
     */
    public static final String ACTION_JUMP_CHAPTER = "cn.calsavia.android.tts.JUMP_CHAPTER";
    public static final String EXTRA_CHAPTER_INDEX = "chapter_index";

    /**
     * The same id is used by startForeground and by nm.notify, so every refresh replaces the one
     * foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * The channel is created in onCreate before ensureForeground can post the first notification
     * on it.
     */
    private static final String CHANNEL_ID = "tts_playback";

    // 会话结束监听
    public interface SessionEndListener {
        /**
         * Called from both finishPlayback (natural end) and stopSession (explicit close). Any
         * exception it throws is swallowed by notifySessionEnd.
         */
        void onSessionEnded();
    }

    /**
     * Set in onCreate and cleared in onDestroy. Each static getter copies it into a local first,
     * so a concurrent onDestroy cannot null it between the null check and the field reads.
     */
    private static TtsPlaybackService instance;
    /**
     * A weak reference, so registering a listener does not keep it reachable from this static.
     * Passing null clears the registration.
     */
    private static WeakReference<SessionEndListener> sessionEndListenerRef;

    public static void setSessionEndListener(SessionEndListener listener) {
        sessionEndListenerRef = listener == null ? null : new WeakReference<>(listener);
    }

    /** Service 正在运行且会话未结束（包含暂停，不含已读完）。 */
    public static boolean isActive() {
        TtsPlaybackService inst = instance;
        // A session read to the end reports false here even though sessionActive stays true,
        // because finished is excluded.
        return inst != null && inst.sessionActive && !inst.finished && !inst.stopped;
    }

    /** 是否正在播放。 */
    public static boolean isPlayingNow() {
        TtsPlaybackService inst = instance;
        // playing alone is not enough: after an explicit stop the flags are cleared, but the
        // instance can still exist until onDestroy runs.
        return inst != null && inst.sessionActive && inst.playing && !inst.finished && !inst.stopped;
    }

    /** 当前后台是否持有会话。 */
    public static boolean hasSession() {
        TtsPlaybackService inst = instance;
        // sessionActive is set only by handleStart and is never reset except in onCreate. This can
        // therefore stay true after a natural finish, and after stopSession until the service is
        // destroyed.
        return inst != null && inst.sessionActive;
    }

    /** 当前后台会话封面路径；无封面则为 null。 */
    public static String getSessionCoverPath() { return sessionCoverPath; }

    /** 引擎是否已就绪。 */
    public static boolean isEngineReady() {
        TtsPlaybackService inst = instance;
        // Asks ReaderTts directly, whereas isInitialized reads the engineReady flag set by the
        // init callback. The two can differ while initialization is in flight.
        return inst != null && inst.readerTts != null && inst.readerTts.isInitialized();
    }

    /** 当前进度文案；无会话返回空。 */
    public static String getProgressText() {
        TtsPlaybackService inst = instance;
        if (inst == null || !inst.sessionActive || inst.sentences.isEmpty()) return "";
        // The min caps the shown count once currentIndex has moved past the end. For example, with
        // 10 sentences at index 4 this gives "第 5 / 10 句", and after finishing (index 10) it gives
        // "第 10 / 10 句".
        return "第 " + Math.min(inst.currentIndex + 1, inst.sentences.size()) + " / " + inst.sentences.size() + " 句";
    }

    /** 当前要朗读的句子文本；无会话时返回空字符串。 */
    public static String getCurrentSentence() {
        TtsPlaybackService inst = instance;
        if (inst == null || !inst.sessionActive || inst.sentences.isEmpty()) return "";
        // The clamp keeps get() in range when currentIndex equals sentences.size() after the last
        // sentence is done.
        int idx = Math.max(0, Math.min(inst.currentIndex, inst.sentences.size() - 1));
        return inst.sentences.get(idx);
    }

    /** 当前句的 pos 坐标（至少 2 个元素）；无会话返回 null。 */
    public static int[] getLastSentencePos() {
        TtsPlaybackService inst = instance;
        // sentencePositions is clamped to its own size, because it can be shorter than sentences
        // or empty when no positions were passed to start.
        if (inst == null || !inst.sessionActive || inst.sentencePositions.isEmpty()) return null;
        int idx = Math.max(0, Math.min(inst.currentIndex, inst.sentencePositions.size() - 1));
        int[] pos = inst.sentencePositions.get(idx);
        if (pos == null || pos.length < 2) return null;
        return pos;
    }

    /** 当前正在朗读的句（索引=currentIndex）的 pos 坐标（至少 3 个元素）；无会话返回 null。 */
    public static int[] getCurrentSentencePos() {
        TtsPlaybackService inst = instance;
        if (inst == null || !inst.sessionActive || inst.sentencePositions.isEmpty()) return null;
        int idx = Math.max(0, Math.min(inst.currentIndex, inst.sentencePositions.size() - 1));
        int[] pos = inst.sentencePositions.get(idx);
        // Same lookup as getLastSentencePos, but this one requires a third element. A position
        // array of length 2 is therefore returned there and rejected here.
        if (pos == null || pos.length < 3) return null;
        return pos;
    }

    public static boolean isInitialized() {
        TtsPlaybackService inst = instance;
        // True only after ReaderTts reported ready. It says nothing about whether the online or
        // sherpa sources can speak.
        return inst != null && inst.engineReady;
    }

    public static int getCurrentIndex() {
        TtsPlaybackService inst = instance;
        // Returns 0 when no service is running, which callers cannot tell apart from the first
        // sentence.
        return inst == null ? 0 : inst.currentIndex;
    }

    public static boolean isFinishedNaturally() {
        TtsPlaybackService inst = instance;
        return inst != null && inst.finished;
    }

    // ==================== 静态控制入口 ====================

    public static void setRate(float rate) {
        TtsPlaybackService inst = instance;
        // These static setters do nothing while the service isn't running. Voice choices meant for
        // the next session go through the setPending* methods instead.
        if (inst != null) inst.applyRate(rate);
    }

    public static void setVoice(Voice voice) {
        TtsPlaybackService inst = instance;
        if (inst != null) inst.applyVoice(voice);
    }

    /** 切换为在线 TTS 音色（name 为空时回退到本地 TTS）。 */
    public static void setOnlineVoice(String name) {
        TtsPlaybackService inst = instance;
        if (inst != null) inst.applyOnlineVoice(name);
    }

    /** 切换为离线本地音色（sherpa-onnx MatchaTTS）。 */
    public static void setSherpaVoice(int sid) {
        TtsPlaybackService inst = instance;
        if (inst != null) inst.applySherpaVoice(sid);
    }

    /** 记住要用的离线音色；在 handleStart 消化。 */
    public static void setPendingSherpaSid(int sid) {
        // The three pending-voice setters are mutually exclusive: each one clears the other two,
        // so handleStart applies whichever was set last.
        pendingSherpaSid = sid;
        pendingOnlineVoice = null;
        pendingLocalVoice = null;
    }

    /** 记住要用的在线音色；在 handleStart 消化。 */
    public static void setPendingOnlineVoice(String name) {
        pendingOnlineVoice = name;
        pendingSherpaSid = null;
        pendingLocalVoice = null;
    }

    /** 记住要用的本地系统 Voice；在 handleStart 消化。 */
    public static void setPendingLocalVoice(Voice voice) {
        pendingLocalVoice = voice;
        pendingSherpaSid = null;
        pendingOnlineVoice = null;
    }

    /** 当前是否正在用 sherpa 离线音色。 */
    public static boolean isUsingSherpaVoice() {
        TtsPlaybackService inst = instance;
        return inst != null && inst.useSherpaVoice;
    }

    /** sherpa 模型文件是否已准备好。 */
    public static boolean isSherpaModelReady() {
        TtsPlaybackService inst = instance;
        // Checks the model under the instance's sherpaWavDir, so it reports false whenever no
        // service instance exists, even if the files are on disk.
        return inst != null && SherpaTts.modelExists(inst.sherpaWavDir);
    }

    /** 当前是否正在用在线音色。 */
    public static boolean isUsingOnlineVoice() {
        TtsPlaybackService inst = instance;
        return inst != null && inst.useOnlineVoice;
    }

    public static List<Voice> getVoices() {
        TtsPlaybackService inst = instance;
        if (inst != null && inst.readerTts != null) {
            return inst.readerTts.getVoices();
        }
        // A fresh empty list when there is no engine, so callers can iterate without a null check.
        return new ArrayList<>();
    }

    /** 更新服务内部的句间停顿毫秒数。 */
    public static void setPauseMs(int pauseMs) {
        TtsPlaybackService inst = instance;
        // Lasts only for the current session: handleStart reloads sentence_pause_ms from the
        // tts_settings preferences, defaulting to 300.
        if (inst != null) inst.sentencePauseMs = pauseMs;
    }

    /** 启动或切换会话。把 Activity 当前准备好的句子/位置/书籍信息交给服务接管。 */
    public static void start(Context context, List<String> sentences, List<int[]> positions, int startIndex,
                             String bookTitle, String bookPath, int bookKey, boolean addBook, List<String[]> chapters,
                             String coverPath, String articleKey, int articleNoteId,
                             boolean articleAlreadyInBookshelf) {
        // Only the list references are stored here. handleStart later copies them into the
        // instance's own lists with addAll. A second start before the first is handled overwrites
        // these values, so only the latest session is taken.
        pendingSentences = sentences;
        pendingPositions = positions;
        pendingStartIndex = startIndex;
        pendingBookTitle = bookTitle;
        pendingBookPath = bookPath;
        pendingBookKey = bookKey;
        pendingAddBook = addBook;
        pendingChapters = chapters;
        pendingCoverPath = coverPath;
        pendingArticleKey = articleKey;
        pendingArticleNoteId = articleNoteId;
        pendingArticleAlreadyInBookshelf = articleAlreadyInBookshelf;
        Intent intent = new Intent(context, TtsPlaybackService.class);
        intent.setAction(ACTION_START);
        // startForegroundService obliges the service to call startForeground promptly;
        // onStartCommand does this through ensureForeground before inspecting the action.
        context.startForegroundService(intent);
    }

    /** 发送控制指令（通知栏按钮使用 PendingIntent，外部也可直接调用）。 */
    public static void command(Context context, String action) {
        Intent intent = new Intent(context, TtsPlaybackService.class);
        intent.setAction(action);
        // Every command uses startForegroundService. When no session exists, the service is
        // created just to go foreground and then stops itself in onStartCommand.
        context.startForegroundService(intent);
    }

    /** 带章节索引的命令，用于跳转到指定章节。 */
    public static void command(Context context, String action, int chapterIndex) {
        Intent intent = new Intent(context, TtsPlaybackService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_CHAPTER_INDEX, chapterIndex);
        context.startForegroundService(intent);
    }

    // ==================== 启动会话前的待消化数据 ====================
    private static List<String> pendingSentences;
    private static List<int[]> pendingPositions;
    private static int pendingStartIndex;
    private static String pendingBookTitle;
    private static String pendingBookPath;
    private static int pendingBookKey;
    private static boolean pendingAddBook;
    private static List<String[]> pendingChapters;
    private static String pendingCoverPath;
    // 键=前缀+书路径；值="pos[0],pos[1],保存时间ms"
    private static final String SP_NAME = "tts_session";
    /**
     * Written only by persistLastPosition, on stop or natural finish, and only when bookPath is
     * non-null.
     */
    private static final String SP_KEY_LAST_POS_PREFIX = "last_pos_";
    // 朗读尚未读完时持久化"书路径|书名|书籍 key|句索引|时间戳"。
    private static final String SP_KEY_UNFINISHED = "unfinished_last";
    /**
     * Copied to instance fields in handleStart and then put into the notification's content intent
     * so the reader page can be reopened.
     */
    private static String pendingArticleKey;
    private static int pendingArticleNoteId;
    private static boolean pendingArticleAlreadyInBookshelf;
    private static Voice pendingLocalVoice;

    /** 待应用的 SherpaTts sid（null 表示未指定）；启动时消化。 */
    private static Integer pendingSherpaSid;
    /** 待应用的在线音色名（null 表示未指定）；启动时消化。 */
    private static String pendingOnlineVoice;


    // ==================== 实例状态 ====================
    private final List<String> sentences = new ArrayList<>();
    /**
     * Indexed in parallel with sentences but can be shorter or empty. Every reader clamps the
     * index against this list's own size.
     */
    private final List<int[]> sentencePositions = new ArrayList<>();
    private int sentencePauseMs = 300;
    /**
     * Also part of the sherpa cache file name, so changing it makes previously synthesized wav
     * files unreachable.
     */
    private float speechRate = 1.0f;

    private ReaderTts readerTts;
    /**
     * Both engine flags stay false until ReaderTts calls back. engineFailed decides whether a
     * session with no online or sherpa voice is stopped.
     */
    private boolean engineReady = false;
    private boolean engineFailed = false;
    /**
     * Every action except START sees false here and tears the service down instead of acting.
     */
    private boolean sessionActive = false;
    private boolean stopped = false;     // 用户已彻底关闭会话
    private boolean finished = false;    // 自然读完，等待播放按钮重读
    private boolean playing;             // 是否正在播放（非暂停）
    /**
     * Ranges from 0 to sentences.size(). The value size means the end was passed, and speakCurrent
     * turns it into finishPlayback.
     */
    private int currentIndex = 0;
    /**
     * Set when a completion callback has posted advanceRunnable. It blocks a second schedule for
     * the same sentence, and playSherpaWav refuses to start while it is set. It is cleared by the
     * runnable, pause, restarts and stopSession.
     */
    private boolean advancePending = false;
    /**
     * Holds index + 1 of the sentence that just finished, captured when its callback fired, rather
     * than derived from currentIndex at run time.
     */
    private int pendingAdvanceIndex;
    /**
     * Guards the one-time startForeground in ensureForeground. handleStart and resumeFromFinished
     * set it again after calling startForeground themselves.
     */
    private boolean foregroundStarted = false;

    /** 书名 / 书籍文件路径 / 书籍 key（用于通知内容和恢复阅读页） */
    private String bookTitle = "";
    private String bookPath;
    private int bookKey;
    private boolean addBook;
    private String articleKey;
    private int articleNoteId;
    private boolean articleAlreadyInBookshelf;
    private final List<String[]> chapters = new ArrayList<>();
    /**
     * The downsampled cover from loadCover, used as the notification's large icon and the
     * MediaSession album art. It is null when there is no cover.
     */
    private Bitmap coverBitmap;
    /** 当前会话的封面路径。 */
    private static String sessionCoverPath;

    private MediaSession mediaSession;
    /**
     * Engine, player and thread callbacks all post onto this main-looper handler, so the session
     * flags and lists are changed only on the main thread. Background sherpa threads just read
     * stopped and playing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AudioManager audioManager;
    /**
     * Only a full loss pauses and only a full gain resumes. Any other focus change, such as a
     * transient loss, is ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            resume();
        }
    };

    // 在线 TTS
    private OnlineTts onlineTts;
    // sherpa-onnx 离线音色：合成 wav 后用普通 MediaPlayer 播放
    private SherpaTts sherpaTts;
    /**
     * speakCurrent tests the online flag before the sherpa flag. The apply methods and handleStart
     * keep the two flags exclusive, so only one of them routes a sentence.
     */
    private boolean useOnlineVoice = false;
    /** 当前是否正在用离线「本机高清」音色（sherpa）。 */
    private boolean useSherpaVoice = false;
    /** sherpa 离线音色说话人 id。 */
    private int sherpaSid = 0;
    /** sherpa 合成产物存放目录：<filesDir>/sherpa_models/matcha。 */
    private java.io.File sherpaWavDir;
    /** 当前选中的在线音色名（null=未选，走本地 TTS）。 */
    private String onlineVoiceName;
    /** sherpa 音频播放器（结束后 advance）；本地 TTS 朗读完毕仍由 ReaderTts 的 done 回调 advance。 */
    private android.media.MediaPlayer sherpaPlayer;

    // sherpa-onnx 离线预取：接下来 2 句后台合成，避免句间卡顿
    private final java.util.concurrent.ConcurrentLinkedQueue<Integer> sherpaPrefetchQueue = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Lets at most one prefetch thread run at a time. Callers that lose the compareAndSet only
     * enqueue and leave the work to the running thread's loop.
     */
    private final java.util.concurrent.atomic.AtomicBoolean sherpaPrefetchBusy = new java.util.concurrent.atomic.AtomicBoolean(false);
    /** 会话或离线音色变化时递增；后台预取发现变化即停止，并删除刚合成的文件。 */
    private volatile int sherpaPrefetchGen = 0;


    // 推进下一句的延迟任务
    private final Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared first so the next sentence's completion can schedule again.
            // Example: with 10 sentences, finishing index 9 stored 10 here, which equals size and
            // ends playback.
            advancePending = false;
            if (!playing || stopped || finished) return;
            currentIndex = pendingAdvanceIndex;
            if (currentIndex >= sentences.size()) {
                finishPlayback();
            } else {
                speakCurrent();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. Control happens through the static methods and the command
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so static getters see this instance while the engines are still
        // starting.
        instance = this;
        stopped = false;
        finished = false;
        sessionActive = false;
        foregroundStarted = false;
        createChannel();
        // The media session must exist before the first notification, because buildNotification
        // reads its session token for MediaStyle.
        setupMediaSession();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        onlineTts = new OnlineTts(this);
        // The same directory holds the sherpa model, which modelExists checks, and the tmp_ wav
        // cache files.
        sherpaWavDir = new java.io.File(getFilesDir(), "sherpa_models/matcha");
        sherpaTts = new SherpaTts(sherpaWavDir);
        // On online failure the current sentence is re-spoken with the system engine if it is
        // ready, or the session is stopped if that engine failed. If the engine is still starting,
        // onReady picks the sentence up later because playing stays true.
        onlineTts.setOnFailListener(msg -> {
            // 在线源失败：提示并改用本地朗读重读本句
            Log.w(TAG, "online tts fail: " + msg);
            useOnlineVoice = false;
            onlineVoiceName = null;
            try { android.widget.Toast.makeText(this, msg + "，已切回本地朗读",
                android.widget.Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
            if (playing && !stopped && !finished && engineReady) speakCurrent();
            else if (playing && !stopped && !finished && engineFailed) stopSession();
        });

        readerTts = new ReaderTts(this);
        // Initialization completes asynchronously, before or after handleStart. If the session is
        // already playing, onReady starts the current sentence. Otherwise handleStart speaks
        // directly when it sees engineReady.
        readerTts.init(new ReaderTts.InitListener() {
            @Override
            public void onReady() {
                engineReady = true;
                engineFailed = false;
                if (sessionActive && playing) {
                    speakCurrent();
                }
            }

            @Override
            public void onFailed(String message) {
                Log.e(TAG, "TTS init failed: " + message);
                engineReady = false;
                engineFailed = true;
                try {
                    android.widget.Toast.makeText(TtsPlaybackService.this,
                        message + "，请在系统设置中安装语音合成引擎",
                        android.widget.Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {}
                // 引擎初始化失败且没有可用音色源时停止会话，避免永远卡在 PLAY
                if (sessionActive && !(useOnlineVoice || useSherpaVoice)) {
                    stopSession();
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the action check because the system expects startForeground for every
        // startForegroundService call, including ones whose action is then ignored.
        ensureForeground();
        if (intent == null || intent.getAction() == null) {
            // 没有 action 时不响应任何控制指令
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        Log.i(TAG, "onStartCommand: " + action);
        switch (action) {
            case ACTION_START:
                handleStart();
                break;
            case ACTION_PLAY:
                // No session means the service was created only for this command, so it leaves the
                // foreground and stops instead of acting.
                if (!sessionActive) { stopForegroundAndSelf(); return START_NOT_STICKY; }
                resume();
                break;
            case ACTION_PAUSE:
                if (!sessionActive) { stopForegroundAndSelf(); return START_NOT_STICKY; }
                pause();
                break;
            case ACTION_TOGGLE:
                if (!sessionActive) { stopForegroundAndSelf(); return START_NOT_STICKY; }
                togglePlay();
                break;
            case ACTION_NEXT:
                if (!sessionActive) { stopForegroundAndSelf(); return START_NOT_STICKY; }
                next();
                break;
            case ACTION_PREV:
                if (!sessionActive) { stopForegroundAndSelf(); return START_NOT_STICKY; }
                prev();
                break;
            case ACTION_PREV_CHAPTER:
                if (!sessionActive) { stopForegroundAndSelf(); return START_NOT_STICKY; }
                prevChapter();
                break;
            case ACTION_NEXT_CHAPTER:
                if (!sessionActive) { stopForegroundAndSelf(); return START_NOT_STICKY; }
                nextChapter();
                break;
            case ACTION_JUMP_CHAPTER:
                if (!sessionActive) { stopForegroundAndSelf(); return START_NOT_STICKY; }
                jumpToChapter(intent.getIntExtra(EXTRA_CHAPTER_INDEX, -1));
                break;
            case ACTION_STOP:
                if (!sessionActive) { stopForegroundAndSelf(); return START_NOT_STICKY; }
                stopSession();
                break;
        }
        // The service is not restarted after the process is killed. The static pending data would
        // not survive that anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A sentence that an engine finishes after this (its callback posts the next one) finds the
        // session stopped.
        stopped = true;
        // Removing the queued advance means no next sentence is started after teardown begins.
        handler.removeCallbacks(advanceRunnable);
        if (audioManager != null) {
            try { audioManager.abandonAudioFocus(audioFocusListener); } catch (Exception ignored) {}
        }
        if (readerTts != null) {
            try {
                readerTts.stop();
                readerTts.shutdown();
            } catch (Exception ignored) {}
            readerTts = null;
        }
        if (onlineTts != null) {
            try { onlineTts.shutdown(); } catch (Exception ignored) {}
            onlineTts = null;
        }
        // The player is released before sherpaTts, so nothing is left playing from a wav produced
        // by the released synthesizer.
        stopSherpaPlayer();
        if (sherpaTts != null) {
            try { sherpaTts.release(); } catch (Exception ignored) {}
            sherpaTts = null;
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        // Cleared only if the static still points at this object, so a later instance is never
        // unset by an earlier one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void ensureForeground() {
        if (!foregroundStarted) {
            // 前台服务必须在 startForegroundService 后尽快调用 startForeground，
            // 否则系统会结束进程。
            foregroundStarted = true;
            // Before a session exists, the notification has no book data and shows the paused
            // state, because playing is still false.
            startForeground(NOTIFICATION_ID, buildNotification(playing));
        }
    }

    private void handleStart() {
        // An empty start stops the service. The empty pending list is left in place until the next
        // start replaces it.
        if (pendingSentences == null || pendingSentences.isEmpty()) {
            Log.w(TAG, "handleStart: empty sentences, ignored");
            stopForegroundAndSelf();
            return;
        }
        // Bumping the generation makes a running prefetch thread stop and delete what it just
        // wrote. The cache is wiped because its file names refer to the previous session's
        // sentence indices.
        sherpaPrefetchGen++;
        sherpaPrefetchQueue.clear();
        clearSherpaCache();
        sentences.clear();
        sentences.addAll(pendingSentences);
        sentencePositions.clear();
        if (pendingPositions != null) {
            sentencePositions.addAll(pendingPositions);
        }
        // Out-of-range start indices are clamped. Example: with 20 sentences, 50 becomes 19 and -3
        // becomes 0.
        currentIndex = Math.max(0, Math.min(pendingStartIndex, sentences.size() - 1));
        bookTitle = pendingBookTitle != null ? pendingBookTitle : "";
        bookPath = pendingBookPath;
        bookKey = pendingBookKey;
        addBook = pendingAddBook;
        articleKey = pendingArticleKey;
        articleNoteId = pendingArticleNoteId;
        articleAlreadyInBookshelf = pendingArticleAlreadyInBookshelf;
        chapters.clear();
        if (pendingChapters != null) chapters.addAll(pendingChapters);
        // Chapters and cover are cleared after use, like the sentences and positions at the end.
        // The other pending book fields stay until the next start overwrites them.
        pendingChapters = null;
        loadCover(pendingCoverPath);
        sessionCoverPath = pendingCoverPath;
        pendingCoverPath = null;

        // 未显式选过音色时，从偏好读上次选中的离线 sid / 在线音色，沿用上次选择
        if (pendingSherpaSid == null && pendingOnlineVoice == null && pendingLocalVoice == null) {
            try {
                android.content.SharedPreferences sp =
                    getSharedPreferences("tts_settings", MODE_PRIVATE);
                int savedSid = sp.getInt("sherpa_sid", -1);
                if (savedSid >= 0) {
                    pendingSherpaSid = savedSid;
                } else {
                    String savedOnline = sp.getString("online_voice", null);
                    if (savedOnline != null && !savedOnline.trim().isEmpty()) {
                        pendingOnlineVoice = savedOnline;
                    }
                }
            } catch (Throwable ignored) {}
        }
        // 应用待启动的音色（离线 sherpa / 在线 / 本地系统 TTS）
        if (pendingSherpaSid != null) {
            useSherpaVoice = true;
            sherpaSid = pendingSherpaSid;
            useOnlineVoice = false; onlineVoiceName = null;
            pendingSherpaSid = null;
        } else if (pendingOnlineVoice != null) {
            useOnlineVoice = true;
            onlineVoiceName = pendingOnlineVoice;
            useSherpaVoice = false;
            if (onlineTts != null) onlineTts.setVoiceName(pendingOnlineVoice);
            pendingOnlineVoice = null;
        } else if (pendingLocalVoice != null) {
            useSherpaVoice = false; useOnlineVoice = false; onlineVoiceName = null;
            if (readerTts != null) readerTts.setVoice(pendingLocalVoice);
            pendingLocalVoice = null;
        }

        // 系统 TTS 引擎不可用且未选任何离线/在线音色时，直接停止会话，避免永远卡在 PLAY
        if (engineFailed && !useOnlineVoice && !useSherpaVoice) {
            Log.w(TAG, "handleStart: tts engine unavailable and no voice selected, stopping");
            pendingSentences = null;
            pendingPositions = null;
            stopForegroundAndSelf();
            return;
        }
        try {
            android.content.SharedPreferences sp = getSharedPreferences("tts_settings", MODE_PRIVATE);
            sentencePauseMs = sp.getInt("sentence_pause_ms", 300);
        } catch (Exception ignored) {}

        // All session flags are reset together. Removing the callback keeps an advance queued by
        // the previous session from firing on the new sentences.
        stopped = false;
        finished = false;
        playing = true;
        sessionActive = true;
        advancePending = false;
        handler.removeCallbacks(advanceRunnable);
        requestAudioFocus();
        // Called again even if already foreground. With the same id this replaces the placeholder
        // notification with the playing one.
        startForeground(NOTIFICATION_ID, buildNotification(true));
        foregroundStarted = true;
        // With only the system engine selected and not ready yet, nothing is spoken here. onReady
        // calls speakCurrent once it sees sessionActive and playing.
        if (!engineReady && !useOnlineVoice && !useSherpaVoice) {
            // 引擎就绪前至少先把控制面板亮起来，引擎就绪后由 onReady 回调触发后续 speakCurrent
            updateNotification();
        } else {
            speakCurrent();
        }
        // Cleared only at the end, so the early-stop branch above also drops them but the
        // empty-list branch does not.
        pendingSentences = null;
        pendingPositions = null;
    }

    /** 朗读当前索引对应的句子；播放完成后按停顿间隔推进下一句。 */
    private void speakCurrent() {
        // Every entry into speaking goes through this guard, so callbacks that fire after pause,
        // stop or finish do nothing.
        if (!playing || stopped || finished) return;
        if (currentIndex >= sentences.size()) {
            finishPlayback();
            return;
        }
        // Rewritten for each sentence, so the unfinished record always holds the index about to be
        // read.
        persistUnfinished();
        updateNotification();
        // Captured so that each completion callback advances from the sentence it belongs to, even
        // if currentIndex changes before it fires.
        final int index = currentIndex;
        // 在线TTS：走自定义接口合成+播放（不走系统引擎）；之后预取下一句到缓存
        if (useOnlineVoice && onlineTts != null) {
            onlineTts.setSpeechRate(speechRate);
            onlineTts.speak(sentences.get(index), new OnlineTts.SpeakListener() {
                @Override public void onDone() {
                    handler.post(() -> {
                        // The online path also checks advancePending before scheduling, matching
                        // the system-engine and sherpa callbacks.
                        if (playing && !stopped && !finished && !advancePending) {
                            advancePending = true;
                            pendingAdvanceIndex = index + 1;
                            handler.postDelayed(advanceRunnable, sentencePauseMs);
                        }
                    });
                }
                @Override public void onFail(String reason) { /* 已由 onFailListener 处理 */ }
            });
            // 预取下一句到本地缓存（朗读当前句的同时合成下一句）
            if (index + 1 < sentences.size()) {
                // Only the single next sentence is prefetched for online voices, compared with two
                // for sherpa.
                onlineTts.prefetch(sentences.get(index + 1));
            }
            return;
        }
        // sherpa-onnx 离线「本机高清」：合成→播放→advance
        if (useSherpaVoice && sherpaTts != null) {
            speakSherpa(index);
            return;
        }
        // System engine path, reached when neither the online nor the sherpa voice is selected.
        readerTts.speak(sentences.get(index), () -> handler.post(() -> {
            if (!playing || stopped || finished) return;
            if (!advancePending) {
                advancePending = true;
                pendingAdvanceIndex = index + 1;
                handler.postDelayed(advanceRunnable, sentencePauseMs);
            }
        }));
    }

    /** 以 sherpa-onnx 离线合成当前句并用 MediaPlayer 播放；结束后按 sentencePauseMs 推进。 */
    private void speakSherpa(final int index) {
        final String txt = sentences.get(index);
        final int sid = sherpaSid;
        final float rate = speechRate;
        // The cache name includes sid, index and rate, so a file hit means it was synthesized with
        // the current voice settings.
        final java.io.File wav = new java.io.File(sherpaWavDir, sherpaCacheName(sid, index));

        // 缓存命中：直接播放
        if (wav.exists() && wav.length() > 44L) {
            handler.post(() -> playSherpaWav(index, wav));
            return;
        }

        // 首次合成：起后台线程，避免 ANR
        Thread synthThread = new Thread(() -> {
            // Read off the main thread, so this is only an early exit. playSherpaWav re-checks
            // everything on the main thread.
            if (stopped || !playing) return;
            final java.io.File target = new java.io.File(sherpaWavDir, sherpaCacheName(sid, index));
            // A null result is the failure signal. Anything else means target was written and can
            // be played.
            if (sherpaTts.synthesize(txt, sid, rate, target) == null) {
                // sherpa 合成失败 → 回退系统 TTS，保证朗读不中断
                handler.post(() -> {
                    Log.w(TAG, "sherpa synthesize failed, fallback to system tts");
                    // A failure that arrives after the user paused, stopped or already advanced
                    // changes nothing.
                    if (!playing || stopped || finished || advancePending) return;
                    useSherpaVoice = false;
                    try { android.widget.Toast.makeText(TtsPlaybackService.this,
                        "本地离线音色合成失败，已切换系统朗读",
                        android.widget.Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
                    if (engineFailed) { stopSession(); return; }
                    // useSherpaVoice is already off, so when onReady fires it reads this sentence
                    // with the system engine.
                    if (!engineReady) return;   // 引擎就绪后由 onReady 回调接着朗读
                    speakCurrent();
                });
                return;
            }
            // playSherpaWav drops this result if currentIndex moved meanwhile. The file stays in
            // the cache.
            handler.post(() -> playSherpaWav(index, target));
        });
        synthThread.setName("sherpa-synth");
        synthThread.setDaemon(true);
        synthThread.start();
    }

    /** 后台预取 sherpa 句音频到缓存，避免句间阻塞。 */
    private void prefetchSherpa(final int sentIdx) {
        // Out-of-range indices are ignored here, so callers can pass index + 1 and index + 2 near
        // the end without checks.
        if (sentIdx < 0 || sentIdx >= sentences.size() || stopped || !playing) return;
        final float rate = speechRate;
        final java.io.File wav = new java.io.File(sherpaWavDir, sherpaCacheName(sherpaSid, sentIdx));
        // Already cached with the current sid and rate, so no work is queued.
        if (wav.exists() && wav.length() > 44L) return;
        // 去重：队列中已有则跳过
        if (sherpaPrefetchQueue.contains(sentIdx)) return;
        sherpaPrefetchQueue.offer(sentIdx);
        // If another worker is busy, the index just queued is left for its loop to pick up.
        if (!sherpaPrefetchBusy.compareAndSet(false, true)) return;
        final int sid = sherpaSid;
        // Copied so the worker never reads the instance list that handleStart clears. sid and gen
        // are fixed at the time the worker starts.
        final List<String> texts = new ArrayList<>(sentences);
        final int gen = sherpaPrefetchGen;
        Thread t = new Thread(() -> {
            try {
                // The loop ends as soon as playback pauses or stops, or the session or voice
                // generation changes. Entries still queued stay for the next worker.
                while (!sherpaPrefetchQueue.isEmpty() && !stopped && playing && gen == sherpaPrefetchGen) {
                    Integer nextIdxObj = sherpaPrefetchQueue.poll();
                    if (nextIdxObj == null) break;
                    int idx = nextIdxObj;
                    try {
                        java.io.File target = new java.io.File(sherpaWavDir, sherpaCacheName(sid, idx));
                        if (target.exists() && target.length() > 44L) continue;
                        sherpaTts.synthesize(texts.get(idx), sid, rate, target);
                        // A file finished after the generation changed belongs to an old session
                        // or voice, so it is removed instead of being left to match a new index.
                        if (gen != sherpaPrefetchGen) target.delete();
                    } catch (Throwable ignored) {}
                }
            } finally {
                // Released in finally so that a throw cannot leave the busy flag set and block all
                // later prefetches.
                sherpaPrefetchBusy.set(false);
            }
        });
        t.setName("sherpa-prefetch");
        t.setDaemon(true);
        t.start();
    }

    /** 构造 sherpa 缓存文件名（sid + 句号 + 语速，语速变更自动失效）。 */
    private String sherpaCacheName(int sid, int idx) {
        // Uses the current speechRate field, not a caller's snapshot. Example: sid 3, index 12,
        // rate 1.0 gives "tmp_3_12_1.0.wav". Locale.US keeps the decimal point a dot.
        return "tmp_" + sid + "_" + idx + "_" + String.format(java.util.Locale.US, "%.1f", speechRate) + ".wav";
    }

    /** 清理所有 sherpa 合成缓存文件。 */
    private void clearSherpaCache() {
        // listFiles returns null if the directory is missing, so the null check covers a fresh
        // install.
        java.io.File[] files = sherpaWavDir.listFiles((dir, name) -> name != null && name.startsWith("tmp_"));
        if (files != null) for (java.io.File f : files) {
            try { f.delete(); } catch (Throwable ignored) {}
        }
    }

    /** 清理当前句 + 接下来两句之外的 sherpa 合成缓存，限制缓存增长。只清 tmp_ 开头的文件。 */
    private void cleanSherpaCache(final int currentSent) {
        final int sid = sherpaSid;
        // Example: currentSent 7 keeps the files for indices 7, 8 and 9 under the current sid and
        // rate. Every other tmp_ file is deleted, including ones for other sids or rates.
        final String keepExact = sherpaCacheName(sid, currentSent) + ";"
            + sherpaCacheName(sid, currentSent + 1) + ";"
            + sherpaCacheName(sid, currentSent + 2);
        java.io.File[] files = sherpaWavDir.listFiles((dir, name) -> {
            if (name == null || !name.startsWith("tmp_")) return false;
            String[] keep = keepExact.split(";");
            for (String k : keep) if (name.equals(k)) return false;   // 保留当前句 + 接下来两句
            return true;
        });
        if (files != null) for (java.io.File f : files) {
            try { f.delete(); } catch (Throwable ignored) {}
        }
    }

    /** 用 MediaPlayer 播放 sherpa 合成的 wav，结束后推进下一句。 */
    private void playSherpaWav(final int index, final java.io.File wav) {
        // Drops stale requests: a synthesis result or cache hit for a sentence the user has moved
        // past, or one arriving after pause or an advance, is not played.
        if (stopped || !playing || advancePending || index != currentIndex) return;
        // Only one MediaPlayer exists at a time. The previous one is stopped and released before
        // the field is replaced.
        stopSherpaPlayer();
        try {
            android.media.MediaPlayer mp = new android.media.MediaPlayer();
            sherpaPlayer = mp;
            mp.setDataSource(wav.getAbsolutePath());
            mp.setOnCompletionListener(p -> handler.post(() -> {
                if (!playing || stopped || finished) return;
                if (!advancePending) {
                    advancePending = true;
                    pendingAdvanceIndex = index + 1;
                    handler.postDelayed(advanceRunnable, sentencePauseMs);
                }
            }));
            // Returning true consumes the error, and the sentence is skipped through the same
            // pause-then-advance path as a normal completion.
            mp.setOnErrorListener((p, what, extra) -> {
                Log.e(TAG, "sherpa player error: " + what + "/" + extra);
                handler.post(() -> {
                    if (!playing || stopped || finished) return;
                    if (!advancePending) {
                        advancePending = true;
                        pendingAdvanceIndex = index + 1;
                        handler.postDelayed(advanceRunnable, sentencePauseMs);
                    }
                });
                return true;   // true=消费错误，避免 OnCompletionListener 额外触发
            });
            // prepare() is synchronous on the main thread. The wav is a local file that has
            // already been fully written.
            mp.prepare();
            mp.start();
            // MediaPlayer 已开始后安全清理旧缓存（不删当前/预取中的 wav）
            cleanSherpaCache(index);
            // 预取接下来两句到缓存；上方 cleanSherpaCache 保留了 index+1/+2，不会误删
            prefetchSherpa(index + 1);
            // Two sentences ahead are prefetched. Both indices are in cleanSherpaCache's keep set,
            // so the call above does not remove them.
            prefetchSherpa(index + 2);
        } catch (Throwable t) {
            // Any failure to set up or start the player skips to the next sentence after the usual
            // pause, rather than stalling.
            Log.e(TAG, "play sherpa wav failed", t);
            stopSherpaPlayer();
            handler.post(() -> {
                if (!playing || stopped || finished) return;
                if (!advancePending) {
                    advancePending = true;
                    pendingAdvanceIndex = index + 1;
                    handler.postDelayed(advanceRunnable, sentencePauseMs);
                }
            });
        }
    }

    private void stopSherpaPlayer() {
        if (sherpaPlayer != null) {
            // stop and release are wrapped separately, so a player in a bad state is still
            // released and the field cleared.
            try { sherpaPlayer.stop(); } catch (Throwable ignored) {}
            try { sherpaPlayer.release(); } catch (Throwable ignored) {}
            sherpaPlayer = null;
        }
    }

    private void togglePlay() {
        if (!sessionActive || stopped) return;
        // Once the end is reached, play restarts the book from its first sentence rather than from
        // the last one.
        if (finished) {
            // 自然读完后点播放：从第一句重读
            restartFromFinished();
            return;
        }
        if (playing) {
            pause();
        } else {
            resume();
        }
    }

    private void pause() {
        // playing is cleared before the engines are stopped, so any completion callback that still
        // arrives sees the guard and does not advance.
        if (!playing) return;
        playing = false;
        // advancePending is cleared along with the removed runnable. Otherwise the next resume's
        // completion could never schedule an advance.
        advancePending = false;
        handler.removeCallbacks(advanceRunnable);
        stopSherpaPlayer();
        if (readerTts != null) readerTts.stop();
        if (onlineTts != null) onlineTts.stop();
        updateNotification();
    }

    private void resume() {
        // Resume is ignored while playing, before a session exists, or after stop. A finished
        // session goes through restartFromFinished instead.
        if (playing || !sessionActive || stopped) return;
        if (finished) {
            restartFromFinished();
            return;
        }
        playing = true;
        // If the index sits past the end without finished being set, playback wraps to the first
        // sentence.
        if (currentIndex >= sentences.size()) currentIndex = 0;
        speakCurrent();
    }

    /** 自然读完后的恢复：从第一句开始。 */
    private void restartFromFinished() {
        // Sets index 0, then does the shared restart work in resumeFromFinished.
        finished = false;
        playing = true;
        currentIndex = 0;
        resumeFromFinished();
    }

    /**
     * Also reached from restartCurrentIfPlaying while finished, where it keeps the index chosen by
     * next, prev or a chapter jump instead of starting at 0.
     */
    private void resumeFromFinished() {
        finished = false;
        playing = true;
        advancePending = false;
        handler.removeCallbacks(advanceRunnable);
        requestAudioFocus();
        // The foreground state is restored if it was not started, so playback resumed from the end
        // runs as a foreground service again.
        if (!foregroundStarted) {
            startForeground(NOTIFICATION_ID, buildNotification(true));
            foregroundStarted = true;
        }
        speakCurrent();
    }

    private void next() {
        if (!sessionActive) return;
        // Clamped to the last sentence, so next at the final index re-reads it. sessionActive
        // implies a non-empty list because handleStart rejects empty input.
        currentIndex = Math.min(sentences.size() - 1, currentIndex + 1);
        restartCurrentIfPlaying();
    }

    private void prev() {
        if (!sessionActive) return;
        currentIndex = Math.max(0, currentIndex - 1);
        restartCurrentIfPlaying();
    }

    /** 当前句所属章节索引；无章节/无法定位时返回 -1。 */
    private int chapterIndexFor(int sentenceIndex) {
        // Each chapter entry is [title, first sentence index as text], assumed ascending. Example:
        // starts 0, 15, 40 and sentence 20 give 1. Entries that fail to parse are skipped. An
        // index before the first start gives -1.
        int result = -1;
        for (int i = 0; i < chapters.size(); i++) {
            try {
                int start = Integer.parseInt(chapters.get(i)[1]);
                if (start <= sentenceIndex) result = i;
                else break;
            } catch (Exception ignored) {}
        }
        return result;
    }

    /** 当前章节标题；无法定位章节时退回书名。 */
    private String currentChapterTitle() {
        int idx = chapterIndexFor(currentIndex);
        if (idx >= 0 && idx < chapters.size()) return chapters.get(idx)[0];
        return bookTitle;
    }

    private void prevChapter() {
        if (!sessionActive || chapters.isEmpty()) return;
        int ci = chapterIndexFor(currentIndex);
        // Goes to the previous chapter's start even from the middle of a chapter. Example: starts
        // 0, 15, 40 at sentence 20 go to 0, not 15. From chapter 0 or before any chapter it goes
        // to 0.
        int target = ci > 0 ? safeChapterStart(ci - 1) : 0;
        currentIndex = Math.max(0, target);
        restartCurrentIfPlaying();
    }

    private void nextChapter() {
        if (!sessionActive || chapters.isEmpty()) return;
        int ci = chapterIndexFor(currentIndex);
        // At the last chapter only a toast is shown. With ci of -1 the target is chapter 0's
        // start.
        if (ci >= chapters.size() - 1) {
            try { android.widget.Toast.makeText(this, "已是最后一章", android.widget.Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
            return;
        }
        // Example: starts 0, 15, 40 at sentence 20 go to 40, clamped to the last sentence if the
        // list is shorter.
        currentIndex = Math.min(sentences.size() - 1, safeChapterStart(ci + 1));
        restartCurrentIfPlaying();
    }

    private void jumpToChapter(int chapterIndex) {
        if (!sessionActive || chapters.isEmpty() || chapterIndex < 0 || chapterIndex >= chapters.size()) return;
        currentIndex = Math.max(0, Math.min(sentences.size() - 1, safeChapterStart(chapterIndex)));
        restartCurrentIfPlaying();
        try { android.widget.Toast.makeText(this, chapters.get(chapterIndex)[0], android.widget.Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
    }

    private int safeChapterStart(int chapterIndex) {
        // An unparseable or missing start falls back to 0, the first sentence.
        try { return Integer.parseInt(chapters.get(chapterIndex)[1]); } catch (Exception e) { return 0; }
    }

    private void loadCover(String coverPath) {
        coverBitmap = null;
        // The old cover is dropped first, so an empty path or a failed decode leaves the
        // notification without art.
        if (coverPath == null || coverPath.isEmpty()) return;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(coverPath, bounds);
            int scale = 1;
            int size = 512;
            while (bounds.outWidth / scale > size || bounds.outHeight / scale > size) scale *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            coverBitmap = BitmapFactory.decodeFile(coverPath, options);
        } catch (Exception ignored) {}
    }

    /**
     * Common tail of next, prev and the chapter moves: the engines are stopped and the new
     * currentIndex is spoken if playing.
     */
    private void restartCurrentIfPlaying() {
        if (finished) {
            resumeFromFinished();
            return;
        }
        if (playing) {
            advancePending = false;
            handler.removeCallbacks(advanceRunnable);
            stopSherpaPlayer();
            if (readerTts != null) readerTts.stop();
            if (onlineTts != null) onlineTts.stop();
            speakCurrent();
        } else {
            // While paused the new position is only shown. It is spoken when playback resumes.
            updateNotification();
        }
    }

    private void stopSession() {
        // Safe to call more than once. Only the first call persists, notifies and stops the
        // service.
        if (stopped) return;
        stopped = true;
        playing = false;
        advancePending = false;
        handler.removeCallbacks(advanceRunnable);
        stopSherpaPlayer();
        if (readerTts != null) readerTts.stop();
        if (onlineTts != null) onlineTts.stop();
        // The position is saved before clearing the unfinished record, so the last-position entry
        // reflects where reading stopped.
        persistLastPosition();
        // 用户主动停止朗读 → 清掉「未读完」记录
        clearUnfinished();
        notifySessionEnd();
        // The engines are released only later, in onDestroy, after stopSelf.
        stopForegroundAndSelf();
    }

    /** 朗读自然读完：保留状态，等待播放按钮重新朗读。 */
    private void finishPlayback() {
        // sessionActive and the foreground notification are kept, so the notification's play
        // button can start the book again.
        playing = false;
        finished = true;
        persistLastPosition();
        // 自然读完 → 清掉「未读完」记录
        clearUnfinished();
        notifySessionEnd();
        updateNotification();
    }

    /** 持久化当前句位置。 */
    private void persistLastPosition() {
        // When called after the last sentence, currentIndex equals the size, and the clamp stores
        // the last sentence's position.
        if (bookPath == null || sentencePositions.isEmpty()) return;
        int idx = Math.max(0, Math.min(currentIndex, sentencePositions.size() - 1));
        int[] p = sentencePositions.get(idx);
        if (p == null || p.length < 2) return;
        try {
            // Example: bookPath "/a/b.txt" and position [3, 120] store key "last_pos_/a/b.txt"
            // with value "3,120," followed by the current epoch milliseconds.
            getSharedPreferences(SP_NAME, MODE_PRIVATE).edit()
                .putString(SP_KEY_LAST_POS_PREFIX + bookPath, p[0] + "," + p[1] + "," + System.currentTimeMillis())
                .apply();
        } catch (Exception ignored) {}
    }

    /** 朗读中持久化「最近一本未读完的书」的位置。
     *  格式 "{bookPath}|{title}|{bookKey}|{sentIdx}|{ts}"。 */
    private void persistUnfinished() {
        if (bookPath == null || bookPath.isEmpty()) return;
        try {
            getSharedPreferences(SP_NAME, MODE_PRIVATE).edit()
                .putString(SP_KEY_UNFINISHED,
                    bookPath + "|" + (bookTitle == null ? "" : bookTitle) + "|" + bookKey + "|" + currentIndex + "|" + System.currentTimeMillis())
                .apply();
        } catch (Exception ignored) {}
    }

    /** 朗读自然读完 / 用户主动停止 → 清掉「未读完」记录。 */
    private void clearUnfinished() {
        try {
            getSharedPreferences(SP_NAME, MODE_PRIVATE).edit()
                .remove(SP_KEY_UNFINISHED).apply();
        } catch (Exception ignored) {}
    }

    /** 取最近一本未读完的朗读记录。
     *  返回 {bookPath, bookTitle, bookKey(str), sentIdx(str)} 或 null。 */
    public static String[] getUnfinishedSession(Context context) {
        if (context == null) return null;
        try {
            String v = context.getSharedPreferences(SP_NAME, MODE_PRIVATE).getString(SP_KEY_UNFINISHED, null);
            if (v == null) return null;
            // The timestamp is the fifth field and is not returned. Records with fewer than four
            // fields are treated as absent.
            String[] p = v.split("\\|");
            if (p.length < 4) return null;
            return new String[]{p[0], p[1], p[2], p[3]};
        } catch (Exception ignored) { return null; }
    }

    /**
     * A listener that has been garbage-collected is silently skipped.
     */
    private void notifySessionEnd() {
        WeakReference<SessionEndListener> ref = sessionEndListenerRef;
        SessionEndListener listener = ref == null ? null : ref.get();
        if (listener != null) {
            try { listener.onSessionEnded(); } catch (Exception ignored) {}
        }
    }

    private void stopForegroundAndSelf() {
        // The media session is deactivated but not released. onDestroy releases it.
        if (mediaSession != null) mediaSession.setActive(false);
        // Both branches take the foreground state away and remove the notification. The int-flag
        // form is used on newer releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * While finished, a rate change restarts from sentence 0. While playing, the current sentence
     * restarts at the new rate. While paused, the rate takes effect on resume.
     */
    private void applyRate(float rate) {
        this.speechRate = rate;
        if (readerTts != null) readerTts.setSpeechRate(rate);
        if (onlineTts != null) onlineTts.setSpeechRate(rate);
        // sherpa 缓存文件名含语速，语速变了旧缓存全部作废
        if (useSherpaVoice) clearSherpaCache();
        if (finished) {
            restartFromFinished();
            return;
        }
        if (playing && !stopped) {
            restartCurrentIfPlaying();
        }
    }

    private void applyVoice(Voice voice) {
        // A null Voice leaves ReaderTts unchanged, but the online and sherpa sources are still
        // switched off.
        if (readerTts != null && voice != null) readerTts.setVoice(voice);
        useOnlineVoice = false;
        onlineVoiceName = null;
        useSherpaVoice = false;   // 切到本地系统音色 → 取消离线高清
        if (finished) {
            // Saved before the restart, so the preference matches the voice actually used. The
            // playing path saves it after the restart.
            persistVoiceChoice();
            restartFromFinished();
            return;
        }
        if (playing && !stopped) {
            restartCurrentIfPlaying();
        }
        persistVoiceChoice();
    }

    private void applyOnlineVoice(String name) {
        // 切到在线音色会取消离线高清
        useSherpaVoice = false;
        // name 为空表示切回本地 TTS；非空则启用在线并指定在线音色
        if (name != null && !name.trim().isEmpty()) {
            useOnlineVoice = true;
            onlineVoiceName = name;
            if (onlineTts != null) onlineTts.setVoiceName(name);
        } else {
            // A blank name turns off the online voice, so speakCurrent falls through to the system
            // engine.
            useOnlineVoice = false;
            onlineVoiceName = null;
        }
        if (finished) {
            persistVoiceChoice();
            restartFromFinished();
            return;
        }
        if (playing && !stopped) {
            restartCurrentIfPlaying();
        }
        persistVoiceChoice();
    }

    /** 切到 sherpa 离线音色。 */
    private void applySherpaVoice(int sid) {
        // The cache is not cleared: file names include the sid, so files for the old sid no longer
        // match and are removed later by cleanSherpaCache.
        useSherpaVoice = true;
        sherpaSid = sid;
        useOnlineVoice = false;
        onlineVoiceName = null;
        // sid 变了预取队列里的旧句无意义
        sherpaPrefetchQueue.clear();
        sherpaPrefetchGen++;
        try {
            android.widget.Toast.makeText(this, "正在切换离线音色…",
                android.widget.Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {}
        if (finished) {
            persistVoiceChoice();
            restartFromFinished();
            return;
        }
        if (playing && !stopped) {
            restartCurrentIfPlaying();
        }
        persistVoiceChoice();
    }

    /** 把当前选择的音色持久化，供下次启动会话时沿用。 */
    private void persistVoiceChoice() {
        try {
            android.content.SharedPreferences.Editor ed = getSharedPreferences("tts_settings", MODE_PRIVATE).edit();
            // -1 means no sherpa voice, matching handleStart's savedSid >= 0 test. A local system
            // Voice is not stored, so after choosing one both keys are cleared.
            ed.putInt("sherpa_sid", useSherpaVoice ? sherpaSid : -1);
            // Putting null removes the key, so handleStart's getString then returns its null
            // default.
            ed.putString("online_voice", useOnlineVoice ? onlineVoiceName : null);
            ed.apply();
        } catch (Throwable ignored) {}
    }

    private void requestAudioFocus() {
        if (audioManager == null) return;
        try {
            // The result of the request is not checked. Playback starts whether or not focus was
            // granted.
            audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception ignored) {}
    }

    // ==================== MediaSession & Notification ====================

    private void setupMediaSession() {
        mediaSession = new MediaSession(this, "TtsPlayback");
        mediaSession.setCallback(new MediaSession.Callback() {
            // The MediaSession callbacks map to sentence-level skip, whereas the notification
            // buttons send chapter-level commands.
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onSkipToNext() { next(); }
            @Override public void onSkipToPrevious() { prev(); }
            @Override public void onStop() { stopSession(); }
        });
        mediaSession.setActive(true);
        updatePlaybackState();
    }

    private void updatePlaybackState() {
        if (mediaSession == null) return;
        // A finished session reports STOPPED, the same as a closed one, even though it can still
        // be replayed.
        int state = !sessionActive || stopped ? PlaybackState.STATE_STOPPED
            : finished ? PlaybackState.STATE_STOPPED
            : playing ? PlaybackState.STATE_PLAYING
            : PlaybackState.STATE_PAUSED;
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_STOP
            )
            .setState(state, SystemClock.elapsedRealtime(), playing ? 1.0f : 0.0f);
        try {
            mediaSession.setPlaybackState(stateBuilder.build());
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            String title = currentChapterTitle();
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE,
                title == null || title.isEmpty() ? "语音朗读" : title);
            // ARTIST 字段放书名
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST,
                bookTitle == null || bookTitle.isEmpty() ? "语音朗读" : bookTitle);
            if (coverBitmap != null) {
                metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverBitmap);
            }
            mediaSession.setMetadata(metadataBuilder.build());
        } catch (Exception ignored) {}
    }

    private void updateNotification() {
        // Nothing is posted before handleStart, so the placeholder notification stays until the
        // session starts.
        if (!sessionActive) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, buildNotification(playing));
        }
        updatePlaybackState();
    }

    private Notification buildNotification(boolean playingNow) {
        // 点击通知：打开阅读页（带书籍参数，以便从后台恢复 activity）
        Intent intent = new Intent(this, cn.calsavia.android.BookActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("book", bookPath);
        intent.putExtra("key", bookKey);
        intent.putExtra("addbook", addBook);
        intent.putExtra("articleKey", articleKey == null ? "" : articleKey);
        intent.putExtra("articleNoteId", articleNoteId);
        intent.putExtra("articleAlreadyInBookshelf", articleAlreadyInBookshelf);
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild replaces the extras in the
        // one content PendingIntent.
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int playIcon = playingNow ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String playLabel = playingNow ? "暂停" : "继续";

        int total = sentences.size();
        // Clamped so the progress bar never exceeds its maximum once the index is past the end.
        int cur = Math.max(0, Math.min(currentIndex + 1, total));

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(playingNow ? R.drawable.ic_notifications_reading : R.drawable.ic_outline_cloud_24)
            .setContentTitle(currentChapterTitle()) // 主标题 = 当前章节名
            .setContentText((bookTitle != null && !bookTitle.isEmpty() ? bookTitle + " · " : "") + (playingNow ? "正在朗读" : "已暂停")) // 副标题 = 书名 · 正在朗读/已暂停
            .setSubText(getProgressText()) // 进度：第 X / N 句
            .setProgress(total, cur, false) // 细进度条
            .setLargeIcon(coverBitmap) // 书籍封面
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setContentIntent(contentPi)
            // 通知内章节控制：使用 ACTION_*_CHAPTER 借助 Service 直接操作章节
            .addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_previous, "上一章",
                commandPendingIntent(ACTION_PREV_CHAPTER, 1)).build())
            .addAction(new Notification.Action.Builder(
                playIcon, playLabel,
                commandPendingIntent(ACTION_TOGGLE, 2)).build())
            .addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_next, "下一章",
                commandPendingIntent(ACTION_NEXT_CHAPTER, 3)).build())
            .addAction(new Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel, "关闭",
                commandPendingIntent(ACTION_STOP, 4)).build());

        Notification.MediaStyle style = new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken());
        // These indices refer to the order of the addAction calls above: previous chapter,
        // play/pause and next chapter. The close button appears only in the expanded view.
        style.setShowActionsInCompactView(0, 1, 2); // 紧凑态：上一章 / 播放暂停 / 下一章
        builder.setStyle(style);
        return builder.build();
    }

    private PendingIntent commandPendingIntent(String action, int requestCode) {
        Intent intent = new Intent(this, TtsPlaybackService.class);
        intent.setAction(action);
        // Each button gets its own request code, 1 to 4, together with a distinct action, so each
        // one keeps a separate PendingIntent.
        return PendingIntent.getService(this, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Low importance, so playback updates post without sound. Re-creating an existing channel
        // on a later onCreate leaves the user's settings for it unchanged.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "语音朗读", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("语音朗读播放控制");
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }
}
