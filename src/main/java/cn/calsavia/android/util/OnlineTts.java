/*
 * Reads text segments aloud by asking a remote synthesis service for an audio URL and playing that
 * URL with MediaPlayer. speak cuts off the current segment, uses a prefetched URL when one matches
 * the text, and otherwise sends a synthesis request; the URL goes to playUrl, whose completion and
 * error listeners end in done or fail. done and fail each hand the current SpeakListener out once
 * and then clear it, and fail also reports to the OnFailListener. prefetch runs at most one
 * synthesis request at a time and keeps at most two text-to-URL entries; a rate or voice change,
 * or stop, discards them. Request results are observed on the Android main thread.
 */
package cn.calsavia.android.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.TtsSynthesizeBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 在线朗读。
 * <p>
 * 接口与 {@link ReaderTts} 相近：提供 init/speak/stop/shutdown、
 * InitListener / SpeakListener、setSpeechRate/setVoiceName/isInitialized。
 * 区别：不使用设备 TTS 引擎，而是每段调云端合成接口拿音频 URL，
 * 用 {@link MediaPlayer} 播放。
 */
public final class OnlineTts {

    private static final String TAG = "OnlineTts";

    public interface InitListener {
        void onReady();

        void onFailed(String reason);
    }

    /** 单段朗读结果回调。 */
    public interface SpeakListener {
        void onDone();

        void onFail(String reason);
    }

    /** 错误回调。 */
    public interface OnFailListener {
        void onFail(String reason);
    }

    private final Context context;
    /**
     * Sent with every synthesis request; an actual change discards prefetched URLs.
     */
    private float speechRate = 1.0f;
    /**
     * Null until set; while null or blank, speak fails at once and prefetch does nothing.
     */
    private String voiceName;

    /**
     * MediaPlayer of the segment now playing, or null when idle; releasePlayer stops, releases and
     * nulls it.
     */
    private MediaPlayer player;
    /**
     * Both disposables are assigned in onSubscribe and disposed to cancel the matching request.
     */
    private Disposable requestDisposable;
    private Disposable prefetchDisposable;
    /** 已预缓存的 url，key=文本，value=url；speak 时命中直接复用，跳过合成接口。 */
    private final Map<String, String> prefetchedUrls = new LinkedHashMap<>();
    /** 错误回调，与 speakListener 无关，每次失败都会通知。 */
    private OnFailListener failListener;
    /** 当前 speak 的控制（done/fail 互斥，总会被消费一次）。 */
    private SpeakListener speakListener;

    public OnlineTts(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setOnFailListener(OnFailListener listener) {
        this.failListener = listener;
    }

    /** 在线引擎无需本地初始化，直接回调就绪。 */
    public void init(InitListener listener) {
        if (listener != null) {
            listener.onReady();
        }
    }

    public void setSpeechRate(float speechRate) {
        // Floats are compared exactly, so any new value, even a tiny one, drops cached URLs made
        // at the old rate.
        if (this.speechRate != speechRate) {
            clearPrefetch();
        }
        this.speechRate = speechRate;
    }

    public float getSpeechRate() {
        return speechRate;
    }

    public void setVoiceName(String voiceName) {
        // Null-safe check: the cache is cleared only when the name really changes, including a
        // change from or to null.
        if (voiceName == null ? this.voiceName != null : !voiceName.equals(this.voiceName)) {
            clearPrefetch();
        }
        this.voiceName = voiceName;
    }

    /** 音色或语速变化后，丢弃按旧参数合成的预缓存。 */
    private void clearPrefetch() {
        if (prefetchDisposable != null && !prefetchDisposable.isDisposed()) {
            // Disposing first keeps an in-flight prefetch made with the old parameters from
            // putting its URL into the freshly cleared map.
            prefetchDisposable.dispose();
        }
        prefetchedUrls.clear();
    }

    /** 在线引擎恒为可用，由 speak 失败兜底。 */
    public boolean isInitialized() {
        // Always true; problems surface only when speak fails.
        return true;
    }

    public void speak(String text, SpeakListener listener) {
        // Stored before any early return, so even the missing-voice failure reaches this listener.
        // The previous listener is overwritten without being called, so an interrupted segment
        // gets neither onDone nor onFail.
        this.speakListener = listener;
        // 打断上一段（播放 + 合成中的请求）
        releasePlayer();
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        if (voiceName == null || voiceName.trim().length() == 0) {
            fail("在线音色未选择");
            return;
        }

        // 预缓存命中：直接用预合成的 url 播放，跳过合成接口
        String cached = prefetchedUrls.remove(text);
        if (cached != null) {
            playUrl(cached);
            return;
        }

        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .ttsSynthesize(text, voiceName, speechRate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<TtsSynthesizeBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so the next speak or stop can cancel this request.
                        requestDisposable = d;
                    }

                    @Override
                    public void onNext(DataBean<TtsSynthesizeBean> value) {
                        // A null body, a nonzero code, a missing data object or a null or blank
                        // URL all count as failure.
                        if (value == null || value.code != 0 || value.data == null
                                || value.data.getUrl() == null || value.data.getUrl().trim().length() == 0) {
                            // Example: msg "x" gives "在线朗读失败：x"; a null or blank msg gives the
                            // plain "在线朗读失败".
                            String msg = value == null || value.msg == null ? "" : value.msg;
                            fail(msg.trim().length() > 0 ? "在线朗读失败：" + msg : "在线朗读失败");
                            return;
                        }
                        playUrl(value.data.getUrl());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "synthesize error", e);
                        fail("在线朗读网络异常");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 预缓存一段：提前调合成接口，把 url 缓存起来，失败静默忽略。
     */
    public void prefetch(String text) {
        // A blank voice or blank text makes prefetching pointless, so it returns without a
        // request.
        if (voiceName == null || voiceName.trim().length() == 0 || text == null || text.trim().length() == 0) {
            return;
        }
        if (prefetchedUrls.containsKey(text)) {
            return;
        }
        // Only one prefetch is in flight at a time; a call made during one is dropped, not queued.
        if (prefetchDisposable != null && !prefetchDisposable.isDisposed()) {
            // 已有预取在进行中，直接忽略
            return;
        }
        // Exceptions raised while building or subscribing the request are swallowed, keeping
        // prefetch silent.
        try {
            HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit()
                    .create(Api.class)
                    .ttsSynthesize(text, voiceName, speechRate)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<DataBean<TtsSynthesizeBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            prefetchDisposable = d;
                        }

                        @Override
                        public void onNext(DataBean<TtsSynthesizeBean> value) {
                            if (value == null || value.code != 0 || value.data == null
                                    || value.data.getUrl() == null || value.data.getUrl().trim().length() <= 0) {
                                return;
                            }
                            prefetchedUrls.put(text, value.data.getUrl());
                            // 仅保留最近 2 段，避免无限胀大
                            while (prefetchedUrls.size() > 2) {
                                Iterator<Map.Entry<String, String>> it = prefetchedUrls.entrySet().iterator();
                                it.next();
                                it.remove();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.w(TAG, "prefetch error", e);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * Preparation is asynchronous: onPrepared starts playback, completion releases and calls done,
     * an error releases and calls fail. Returning true marks the error handled, so MediaPlayer
     * does not also call the completion listener.
     */
    private void playUrl(String url) {
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(url);
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> {
                releasePlayer();
                done();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                releasePlayer();
                fail("在线音频播放失败");
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "playUrl error", e);
            releasePlayer();
            fail("在线朗读启动失败");
        }
    }

    /**
     * Cancels playback and both requests and empties the cache, but the pending SpeakListener is
     * neither called nor cleared.
     */
    public void stop() {
        releasePlayer();
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        if (prefetchDisposable != null && !prefetchDisposable.isDisposed()) {
            prefetchDisposable.dispose();
        }
        prefetchedUrls.clear();
    }

    public void shutdown() {
        stop();
        // After this, failures reach only the SpeakListener.
        failListener = null;
    }

    /** 朗读完成：统一回调，speakListener 只消费一次（done/fail 互斥）。 */
    private void done() {
        SpeakListener l = speakListener;
        // Cleared before calling, so a listener that starts the next segment from onDone sets a
        // fresh listener that is not wiped afterwards.
        speakListener = null;
        if (l != null) {
            l.onDone();
        }
    }

    /** 朗读失败：同时通过 SpeakListener 与 OnFailListener 上报。 */
    private void fail(String reason) {
        // Same one-shot hand-off as done; the OnFailListener, by contrast, stays set and hears
        // every failure.
        SpeakListener l = speakListener;
        speakListener = null;
        if (l != null) {
            l.onFail(reason);
        }
        OnFailListener f = failListener;
        if (f != null) {
            f.onFail(reason);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // stop and release sit in separate try blocks so that stop throwing, as it can in some
            // player states, still lets release run.
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }
}
