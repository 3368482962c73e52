/*
 * Keeps the listening position of one audio item in step between this device and a server,
 * separately for each logged-in user and audio key. bindAndSync resets the shared static state for
 * a new item and registers player listeners. It then fetches the remote list and a sync snapshot,
 * and may seek the player to the newest remote position. While playing, a main-looper Handler
 * reports every five seconds, but only after both fetches have ended. Each report is stored in
 * preferences as pending and local JSON, then sent both to a report endpoint and as an "add"
 * change to the sync endpoint. A pending report is removed only when the server accepts that exact
 * stored text, so flushPending and flushAllPending can resend it later.
 */
package cn.calsavia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.calsavia.android.bean.AudioReadItemBean;
import cn.calsavia.android.bean.AudioReadSyncDataBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.ui.note.model.InfoBean;
import cn.calsavia.android.util.SPUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.xw.musicplayer.MusicPlayer;
import com.xw.musicplayer.listener.OnProgressListener;
import com.xw.musicplayer.listener.OnStatusChangeListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static-only holder, so all state belongs to the one item bound last, and the player listeners
 * and report schedule act on that item.
 */
public final class AudioReadSyncManager {

    private static final String TAG = "AudioReadSyncManager";
    /**
     * Preference keys are built as prefix + userId + "_" + audioKey, e.g. user "u1" and audio
     * "abc" give "pending_audio_read_report_u1_abc"; flushAllPending depends on this layout to
     * recover the audio key by stripping the prefix.
     */
    private static final String SP_KEY_PENDING_AUDIO_READ_REPORT_PREFIX = "pending_audio_read_report_";
    private static final String SP_KEY_LOCAL_AUDIO_READ_PREFIX = "local_audio_read_";
    private static final String SP_KEY_AUDIO_READ_SYNC_TIME_PREFIX = "audioread_sync_time_";
    /**
     * US symbols force a dot as decimal separator whatever the device locale, so the strings parse
     * back with Double.parseDouble; "0.00" always gives two fraction digits, e.g. 100/3 becomes
     * "33.33".
     */
    private static final DecimalFormat AUDIO_PROGRESS_FORMAT = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat AUDIO_SECONDS_FORMAT = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Bound to the main looper, so the periodic runnable runs on the main thread, as the Rx
     * callbacks do through AndroidSchedulers.mainThread().
     */
    private static final Handler REPORT_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Holds "userId|audioKey" for each report request in flight; every access synchronizes on the
     * set itself.
     */
    private static final Set<String> REPORTING_KEYS = new HashSet<>();
    /**
     * The schedule interval is in milliseconds while the throttle below compares wall-clock
     * seconds, because report times are kept in seconds.
     */
    private static final long REPORT_INTERVAL_MS = 5000L;
    private static final long REPORT_MIN_INTERVAL_SECONDS = 5L;

    /**
     * Set only by a bindAndSync that passes its checks; the status listener and periodic runnable
     * always report for this item.
     */
    private static InfoBean currentInfoBean;
    private static String currentAudioKey;
    /**
     * Epoch seconds of the last stored report; reset to 0 on bind so the first report of a new
     * item is never throttled.
     */
    private static long lastReportAt;
    private static String lastReportSignature;
    /**
     * Only ever set to true, so the listeners are registered at most once per process once the
     * player exists.
     */
    private static boolean listenerRegistered;
    /**
     * A value of -1 means no target is held. A remote position waits here until the player reports
     * a positive duration. Only one of this field and pendingRemoteProgress is set at a time.
     */
    private static long pendingRemoteSeekMs = -1L;
    private static double pendingRemoteProgress = -1.0;
    /**
     * False from bind until the remote fetches end. The periodic runnable skips reports meanwhile,
     * so the local position, e.g. 0 s at start, does not replace the server's before that position
     * is fetched and applied.
     */
    private static boolean initialSyncFinished;
    /**
     * Highest update_time applied so far; remote items with a smaller time are refused, an equal
     * time is accepted again.
     */
    private static long lastAppliedAudioReadUpdateTime;
    /**
     * Set when the list fetch finds no item for this audio; the sync reply's items are then not
     * applied.
     */
    private static boolean audioReadListEmpty;

    private final static OnProgressListener PROGRESS_LISTENER = new OnProgressListener() {
        @Override
        public void onProgress(long current, long duration, int bufferedPercentage) {
            // Runs on each progress tick; it does nothing unless a remote seek target is held and
            // the duration is now known.
            applyPendingRemoteSeekIfNeeded(duration);
        }
    };

    private final static OnStatusChangeListener STATUS_CHANGE_LISTENER = new OnStatusChangeListener() {
        @Override
        public void onStatusChange(int status) {
            // Statuses 1 and 3 apply any held seek and restart the schedule. Statuses 2 and 4 stop
            // it and force a final report, which passes the throttle and ignores
            // initialSyncFinished, then resend the pending slot.
            if (status == 1 || status == 3) {
                applyPendingRemoteSeekIfNeeded(MusicPlayer.getInstance().getDuration());
                startPeriodicReport();
                return;
            }
            if (status == 2 || status == 4) {
                stopPeriodicReport();
                reportProgress(MyApplication.getContext(), currentInfoBean, true);
                flushPending(MyApplication.getContext(), currentInfoBean);
            }
        }
    };

    /**
     * Reschedules itself only while the player exists, an item is bound and it is playing;
     * otherwise the chain ends until the status listener or bindAndSync starts it again. Before
     * initial sync ends it keeps ticking without reporting, so reports begin once sync ends.
     */
    private final static Runnable PERIODIC_REPORT_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            if (!MusicPlayer.isInitialize() || currentInfoBean == null || !MusicPlayer.getInstance().isPlaying()) {
                return;
            }
            if (initialSyncFinished) {
                reportProgress(MyApplication.getContext(), currentInfoBean);
            }
            REPORT_HANDLER.postDelayed(this, REPORT_INTERVAL_MS);
        }
    };

    private AudioReadSyncManager() {
    }

    /**
     * Needs a non-empty "userid" preference and a resolvable audio key; otherwise it returns
     * before touching state, and the previously bound item stays current.
     */
    public static void bindAndSync(Context context, InfoBean infoBean) {
        String userId = SPUtils.getInstance().getString("userid", "");
        String audioKey = resolveAudioKey(infoBean);
        if (context == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(audioKey)) {
            return;
        }
        currentInfoBean = infoBean;
        currentAudioKey = audioKey;
        // Clears the held seek targets and the applied update time so the new item's first remote
        // position is accepted and no target from the old item is applied.
        pendingRemoteSeekMs = -1L;
        pendingRemoteProgress = -1.0;
        lastAppliedAudioReadUpdateTime = 0L;
        initialSyncFinished = false;
        audioReadListEmpty = false;
        lastReportSignature = null;
        lastReportAt = 0L;
        // Removes any schedule of the old item before possibly starting a fresh one, whose first
        // tick comes after a full five seconds.
        stopPeriodicReport();
        // Registration succeeds only when the player is already initialised; otherwise a later
        // bind tries again.
        ensureListenersRegistered();
        if (MusicPlayer.isInitialize() && MusicPlayer.getInstance().isPlaying()) {
            startPeriodicReport();
        }
        // The remote fetch and the pending resend start together, with no order between them.
        requestRemoteAudioRead(context, userId, audioKey);
        syncPendingAudioReadReport(context, userId, audioKey);
    }

    public static void reportProgress(Context context, InfoBean infoBean) {
        reportProgress(context, infoBean, false);
    }

    public static void reportProgress(Context context, InfoBean infoBean, boolean force) {
        String userId = SPUtils.getInstance().getString("userid", "");
        String audioKey = resolveAudioKey(infoBean);
        if (context == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(audioKey)) {
            return;
        }
        // Reads the player's duration and position in milliseconds for the item now loaded, not
        // for infoBean.
        long duration = MusicPlayer.getInstance().getDuration();
        long currentMs = MusicPlayer.getInstance().getCurrentPosition();
        // A closed player has no duration and reads 0 s: its report would replace the kept position.
        if (duration <= 0) {
            return;
        }
        // E.g. position 30000 ms of 120000 ms gives progress "25.00", currentSec "30.00", totalSec
        // "120.00".
        String progress = calculateAudioProgress(currentMs, duration);
        String currentSec = formatAudioSeconds(currentMs);
        String totalSec = formatAudioSeconds(duration);
        long nowSeconds = System.currentTimeMillis() / 1000L;
        String signature = audioKey + "|" + progress + "|" + currentSec + "|" + totalSec;
        // Throttle by whole seconds, e.g. with lastReportAt 100, a call at 104 returns here and
        // one at 105 goes on; force skips this check.
        if (!force && (nowSeconds - lastReportAt) < REPORT_MIN_INTERVAL_SECONDS) {
            return;
        }
        // The read key is the same for every report of this user and audio, since it is derived
        // only from the two.
        String reportJson = buildAudioReadReportJson(generateStableReadKey(audioKey, userId),
                audioKey, progress, currentSec, totalSec, nowSeconds);
        if (TextUtils.isEmpty(reportJson)) {
            return;
        }
        // The throttle time is taken only once the JSON exists, so a failed build does not delay
        // the next report.
        lastReportSignature = signature;
        lastReportAt = nowSeconds;
        // Stored before sending so a failed send leaves the report pending; this overwrites any
        // older unsent report, so only the newest survives.
        savePendingAudioReadReport(userId, audioKey, reportJson);
        saveLocalAudioReadReport(userId, audioKey, reportJson);
        ReaderHistoryManager.updateAudioProgress(audioKey, progress);
        // Both requests carry the same JSON. The report request is skipped while one for this key
        // is in flight, but the sync request always goes out.
        sendAudioReadReport(context, userId, audioKey, reportJson);
        syncAudioRead(context, userId, audioKey, reportJson);
    }

    /**
     * Resends the stored pending report of one item; nothing happens when the slot is empty.
     */
    public static void flushPending(Context context, InfoBean infoBean) {
        String userId = SPUtils.getInstance().getString("userid", "");
        String audioKey = resolveAudioKey(infoBean);
        if (context == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(audioKey)) {
            return;
        }
        syncPendingAudioReadReport(context, userId, audioKey);
    }

    /**
     * Resends every pending report of the current user. The prefix ends in "_", so user "1"
     * matches "pending_audio_read_report_1_x" but not "pending_audio_read_report_12_x".
     */
    public static void flushAllPending(Context context) {
        String userId = SPUtils.getInstance().getString("userid", "");
        if (context == null || TextUtils.isEmpty(userId)) {
            return;
        }
        String prefix = SP_KEY_PENDING_AUDIO_READ_REPORT_PREFIX + userId + "_";
        Map<String, ?> allKeys = SPUtils.getInstance().getAll();
        for (String key : allKeys.keySet()) {
            if (TextUtils.isEmpty(key) || !key.startsWith(prefix)) {
                continue;
            }
            String audioKey = key.substring(prefix.length());
            String reportData = SPUtils.getInstance().getString(key, "");
            if (TextUtils.isEmpty(audioKey) || TextUtils.isEmpty(reportData)) {
                continue;
            }
            // Nothing is removed here; a slot is cleared only when the report endpoint accepts its
            // text.
            sendAudioReadReport(context, userId, audioKey, reportData);
            syncAudioRead(context, userId, audioKey, reportData);
        }
    }

    /**
     * Fetches this audio's remote records and applies the newest. Every outcome then starts the
     * sync request, and each outcome of that request sets initialSyncFinished.
     */
    private static void requestRemoteAudioRead(final Context context, final String userId, final String audioKey) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .getAudioReadList(audioKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<List<AudioReadItemBean>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<List<AudioReadItemBean>> dataBean) {
                        if (dataBean == null || dataBean.code != 0) {
                            Log.w(TAG, "getAudioReadList failed: "
                                    + (dataBean == null ? "dataBean is null" : dataBean.msg)
                                    + ", audioKey=" + audioKey);
                            requestRemoteAudioReadSync(context, userId, audioKey);
                            return;
                        }
                        // Null data, an empty list or a list with no item for this key all yield
                        // null and mark the list as empty.
                        AudioReadItemBean latest = selectLatestAudioReadItem(dataBean.data, audioKey);
                        if (latest == null) {
                            audioReadListEmpty = true;
                        }
                        if (latest != null && shouldApplyRemoteAudioRead(latest)) {
                            applyRemoteAudioReadPosition(latest);
                        }
                        initialSyncFinished = true;
                        requestRemoteAudioReadSync(context, userId, audioKey);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "getAudioReadList error, audioKey=" + audioKey, e);
                        initialSyncFinished = true;
                        requestRemoteAudioReadSync(context, userId, audioKey);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Sends empty add, update and delete lists with the stored sync time, so only server-side
     * changes come back; a positive returned sync time is saved for the next call.
     */
    private static void requestRemoteAudioReadSync(final Context context, final String userId, final String audioKey) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .syncAudioRead(getSyncDeviceId(context), getAudioReadSyncTime(userId, audioKey), buildEmptySyncChanges())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<JsonElement>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<JsonElement> dataBean) {
                        if (dataBean == null || dataBean.code != 0) {
                            Log.w(TAG, "requestRemoteAudioReadSync failed: "
                                    + (dataBean == null ? "dataBean is null" : dataBean.msg)
                                    + ", audioKey=" + audioKey);
                            initialSyncFinished = true;
                            return;
                        }
                        AudioReadSyncDataBean syncData = parseAudioReadSyncData(dataBean.getData());
                        if (syncData != null && syncData.getSync_time() > 0) {
                            saveAudioReadSyncTime(userId, audioKey, syncData.getSync_time());
                        }
                        AudioReadItemBean latest = selectLatestAudioReadItem(syncData == null ? null : syncData.getUpdate_data(), audioKey);
                        // After an empty list fetch, the sync reply only ends initial sync and no
                        // position from it is applied.
                        if (audioReadListEmpty) {
                            initialSyncFinished = true;
                            return;
                        }
                        // Applied only if its update_time is at least the one already applied from
                        // the list fetch.
                        if (latest != null && shouldApplyRemoteAudioRead(latest)) {
                            applyRemoteAudioReadPosition(latest);
                        }
                        initialSyncFinished = true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "requestRemoteAudioReadSync error, audioKey=" + audioKey, e);
                        initialSyncFinished = true;
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Allows one report request per user and audio at a time. A call made while one is in flight
     * is dropped here, but its data already sits in the pending slot and is picked up by the
     * resend in onComplete.
     */
    private static void sendAudioReadReport(final Context context, final String userId, final String audioKey, final String reportData) {
        if (TextUtils.isEmpty(reportData)) {
            return;
        }
        final String reportingKey = userId + "|" + audioKey;
        synchronized (REPORTING_KEYS) {
            if (REPORTING_KEYS.contains(reportingKey)) {
                return;
            }
            REPORTING_KEYS.add(reportingKey);
        }
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .reportAudioRead(reportData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    // Marks a rejected reply so onComplete does not resend at once; the same text
                    // would still be pending, and without this a rejecting server would trigger
                    // endless resends.
                    private boolean failed;

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Object> dataBean) {
                        if (dataBean == null || dataBean.code != 0) {
                            Log.w(TAG, "reportAudioRead failed: "
                                    + (dataBean == null ? "dataBean is null" : dataBean.msg)
                                    + ", reportData=" + reportData);
                            failed = true;
                            return;
                        }
                        // The slot is cleared only if it still holds the text just sent, so a
                        // newer report saved during the request stays pending.
                        removePendingAudioReadReport(userId, audioKey, reportData);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a transport error the key is freed but nothing is resent; the report
                        // stays pending for a later flush.
                        synchronized (REPORTING_KEYS) {
                            REPORTING_KEYS.remove(reportingKey);
                        }
                        Log.e(TAG, "reportAudioRead error, reportData=" + reportData, e);
                    }

                    @Override
                    public void onComplete() {
                        synchronized (REPORTING_KEYS) {
                            REPORTING_KEYS.remove(reportingKey);
                        }
                        // After a successful reply, resends whatever is still pending once the key
                        // is free. If the sent report was removed and nothing newer arrived, this
                        // finds an empty slot and the chain stops.
                        if (!failed) {
                            syncPendingAudioReadReport(context, userId, audioKey);
                        }
                    }
                });
    }

    /**
     * Pushes one report as the only "add" entry, e.g.
     * {"add":[{...report}],"update":[],"delete":[]}, with the stored sync time. Only the returned
     * sync time is used; the reply's update data is ignored and nothing is removed from the
     * pending slot.
     */
    private static void syncAudioRead(final Context context, final String userId, final String audioKey, final String reportData) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(audioKey) || TextUtils.isEmpty(reportData)) {
            return;
        }
        long syncTime = getAudioReadSyncTime(userId, audioKey);
        JSONObject localChanges = new JSONObject();
        try {
            JSONArray addArray = new JSONArray();
            // Text that is not a JSON object throws JSONException here, and the sync is logged and
            // skipped.
            addArray.put(new JSONObject(reportData));
            localChanges.put("add", addArray);
            localChanges.put("update", new JSONArray());
            localChanges.put("delete", new JSONArray());
        } catch (JSONException e) {
            Log.e(TAG, "syncAudioRead build payload failed", e);
            return;
        }
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .syncAudioRead(getSyncDeviceId(context), syncTime, localChanges.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<JsonElement>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<JsonElement> dataBean) {
                        if (dataBean == null || dataBean.code != 0) {
                            Log.w(TAG, "syncAudioRead failed: "
                                    + (dataBean == null ? "dataBean is null" : dataBean.msg)
                                    + ", audioKey=" + audioKey
                                    + ", localChanges=" + localChanges);
                            return;
                        }
                        AudioReadSyncDataBean syncData = parseAudioReadSyncData(dataBean.getData());
                        if (syncData != null && syncData.getSync_time() > 0) {
                            saveAudioReadSyncTime(userId, audioKey, syncData.getSync_time());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "syncAudioRead error, audioKey=" + audioKey, e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Reads the pending slot and sends it by both routes; the resend chain in sendAudioReadReport
     * re-enters here.
     */
    private static void syncPendingAudioReadReport(Context context, String userId, String audioKey) {
        String pendingReport = getPendingAudioReadReport(userId, audioKey);
        if (TextUtils.isEmpty(pendingReport)) {
            return;
        }
        sendAudioReadReport(context, userId, audioKey, pendingReport);
        syncAudioRead(context, userId, audioKey, pendingReport);
    }

    /**
     * Newest by update_time among the items of the given audio. Null entries and other audios'
     * items are skipped and ties keep the earlier item. Returns null when no item is left.
     */
    private static AudioReadItemBean selectLatestAudioReadItem(List<AudioReadItemBean> items, String audioKey) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        AudioReadItemBean latest = null;
        for (AudioReadItemBean item : items) {
            if (item == null || !TextUtils.equals(audioKey, item.getAudio_key())) {
                continue;
            }
            if (latest == null || item.getUpdate_time() > latest.getUpdate_time()) {
                latest = item;
            }
        }
        return latest;
    }

    /**
     * E.g. with 1000 already applied, update_time 999 is refused, 1000 accepted, and 0 or less
     * always refused.
     */
    private static boolean shouldApplyRemoteAudioRead(AudioReadItemBean item) {
        if (item == null) {
            return false;
        }
        long updateTime = item.getUpdate_time();
        return updateTime > 0 && updateTime >= lastAppliedAudioReadUpdateTime;
    }

    /**
     * Prefers a position in seconds and falls back to a progress value. With no known duration it
     * holds the target for the progress and status listeners instead of seeking.
     */
    private static void applyRemoteAudioReadPosition(AudioReadItemBean item) {
        if (item == null) {
            return;
        }
        // Recorded before any seek, even when the item yields no usable position, so older items
        // are refused afterwards.
        lastAppliedAudioReadUpdateTime = Math.max(lastAppliedAudioReadUpdateTime, item.getUpdate_time());
        long duration = MusicPlayer.getInstance().getDuration();
        long remoteSeekMs = resolveRemoteAudioSeekMs(item);
        if (remoteSeekMs >= 0L) {
            if (duration <= 0) {
                pendingRemoteSeekMs = remoteSeekMs;
                pendingRemoteProgress = -1.0;
                return;
            }
            // Clamped to the player's range, e.g. a remote 130000 ms on a 120000 ms track seeks to
            // 120000.
            MusicPlayer.getInstance().seek((int) Math.max(0L, Math.min(duration, remoteSeekMs)));
            pendingRemoteSeekMs = -1L;
            pendingRemoteProgress = -1.0;
            return;
        }
        // Reached only when current_sec and total_sec are both missing, zero or unparsable.
        double remoteProgress = parseProgress(item.getProgress());
        if (remoteProgress <= 0) {
            return;
        }
        // Accepts either form, e.g. 0.25 and 25 both become 25 percent.
        double legacyProgressPercent = normalizeAudioProgressToPercent(remoteProgress);
        if (duration <= 0) {
            pendingRemoteSeekMs = -1L;
            pendingRemoteProgress = legacyProgressPercent;
            return;
        }
        // E.g. 25 percent of a 120000 ms duration seeks to 30000 ms.
        long legacySeekMs = resolveLegacyProgressSeekMs(legacyProgressPercent, duration);
        MusicPlayer.getInstance().seek((int) legacySeekMs);
        pendingRemoteSeekMs = -1L;
        pendingRemoteProgress = -1.0;
    }

    /**
     * Empty or unparsable text gives 0, which callers treat as no progress.
     */
    private static double parseProgress(String progress) {
        if (TextUtils.isEmpty(progress)) {
            return 0d;
        }
        try {
            return Double.parseDouble(progress);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * Percent of duration with two decimals, clamped to 0..100, e.g. 130000 ms of 120000 ms would
     * be 108.33 and becomes "100.00".
     */
    private static String calculateAudioProgress(long currentPosition, long duration) {
        if (duration <= 0) {
            return "0.00";
        }
        double progress = currentPosition * 100d / duration;
        progress = Math.max(0d, Math.min(100d, progress));
        return AUDIO_PROGRESS_FORMAT.format(progress);
    }

    /**
     * Empty fields are written as "0.00". A JSONException returns null, which makes reportProgress
     * return without storing or sending.
     */
    private static String buildAudioReadReportJson(String readKey, String audioKey, String progress, String currentSec,
                                                   String totalSec, long updateTimeSeconds) {
        JSONObject json = new JSONObject();
        try {
            json.put("read_key", readKey);
            json.put("audio_key", audioKey);
            json.put("progress", TextUtils.isEmpty(progress) ? "0.00" : progress);
            json.put("current_sec", TextUtils.isEmpty(currentSec) ? "0.00" : currentSec);
            json.put("total_sec", TextUtils.isEmpty(totalSec) ? "0.00" : totalSec);
            json.put("update_time", updateTimeSeconds);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "buildAudioReadReportJson failed", e);
            return null;
        }
    }

    /**
     * Tries the audio key, then md5, then a positive table id, then a positive id, then the file
     * path, e.g. no audio key, md5 "x" and table id 7 give "x". A null or empty path makes every
     * caller return early.
     */
    private static String resolveAudioKey(InfoBean infoBean) {
        if (infoBean == null) {
            return null;
        }
        if (!TextUtils.isEmpty(infoBean.getAudioKey())) {
            return infoBean.getAudioKey();
        }
        if (!TextUtils.isEmpty(infoBean.getMd5())) {
            return infoBean.getMd5();
        }
        if (infoBean.getTableId() != null && infoBean.getTableId() > 0) {
            return String.valueOf(infoBean.getTableId());
        }
        if (infoBean.getId() != null && infoBean.getId() > 0) {
            return String.valueOf(infoBean.getId());
        }
        return infoBean.getFilePath();
    }

    /**
     * Does nothing until the player is initialised and then registers the two listeners once.
     */
    private static void ensureListenersRegistered() {
        if (listenerRegistered || !MusicPlayer.isInitialize()) {
            return;
        }
        MusicPlayer.getInstance().registerProgressListener(PROGRESS_LISTENER);
        MusicPlayer.getInstance().registerStatusChangeListener(STATUS_CHANGE_LISTENER);
        listenerRegistered = true;
    }

    /**
     * Removing first keeps at most one scheduled copy of the runnable, and restarting pushes the
     * next tick a full five seconds out.
     */
    private static void startPeriodicReport() {
        REPORT_HANDLER.removeCallbacks(PERIODIC_REPORT_RUNNABLE);
        REPORT_HANDLER.postDelayed(PERIODIC_REPORT_RUNNABLE, REPORT_INTERVAL_MS);
    }

    private static void stopPeriodicReport() {
        REPORT_HANDLER.removeCallbacks(PERIODIC_REPORT_RUNNABLE);
    }

    /**
     * A seconds target takes precedence over a progress target. Both are cleared after seeking, so
     * a held target is applied once.
     */
    private static void applyPendingRemoteSeekIfNeeded(long duration) {
        if (pendingRemoteSeekMs >= 0 && duration > 0) {
            MusicPlayer.getInstance().seek((int) Math.max(0, Math.min(duration, pendingRemoteSeekMs)));
            pendingRemoteSeekMs = -1L;
            pendingRemoteProgress = -1.0;
            return;
        }
        if (pendingRemoteProgress < 0 || duration <= 0) {
            return;
        }
        long legacySeekMs = resolveLegacyProgressSeekMs(pendingRemoteProgress, duration);
        MusicPlayer.getInstance().seek((int) legacySeekMs);
        pendingRemoteSeekMs = -1L;
        pendingRemoteProgress = -1.0;
    }

    /**
     * Zero or negative positions give "0.00", e.g. 1234 ms gives "1.23".
     */
    private static String formatAudioSeconds(long positionMs) {
        if (positionMs <= 0L) {
            return "0.00";
        }
        double seconds = positionMs / 1000d;
        seconds = Math.max(0d, seconds);
        return AUDIO_SECONDS_FORMAT.format(seconds);
    }

    /**
     * Uses current_sec, clamped to total_sec when that is positive; otherwise progress times
     * total_sec; otherwise -1. E.g. current "0", total "200", progress "25.00" gives 0.25 × 200 s
     * = 50000 ms, and a progress of 0 there gives 0, a seek to the start.
     */
    private static long resolveRemoteAudioSeekMs(AudioReadItemBean item) {
        if (item == null) {
            return -1L;
        }
        double totalSec = parseAudioSeconds(item.getTotal_sec());
        double currentSec = parseAudioSeconds(item.getCurrent_sec());
        if (currentSec > 0) {
            if (totalSec > 0) {
                currentSec = Math.max(0d, Math.min(currentSec, totalSec));
            } else {
                currentSec = Math.max(0d, currentSec);
            }
            return Math.round(currentSec * 1000d);
        }
        if (totalSec > 0) {
            double progressRatio = normalizeAudioProgressToRatio(parseProgress(item.getProgress()));
            return Math.round(progressRatio * totalSec * 1000d);
        }
        return -1L;
    }

    /**
     * Clamps the percent to 0..100 and the result to 0..duration, e.g. 150 percent of 60000 ms
     * gives 60000.
     */
    private static long resolveLegacyProgressSeekMs(double progressPercent, long duration) {
        double clamped = Math.max(0d, Math.min(100d, progressPercent));
        return Math.max(0L, Math.min(duration, Math.round(duration * (clamped / 100d))));
    }

    /**
     * Values above 1 are taken as percent, e.g. 25 becomes 0.25, while 0.5 and 1 stay as ratios.
     */
    private static double normalizeAudioProgressToRatio(double progress) {
        if (progress <= 0) {
            return 0d;
        }
        if (progress > 1d) {
            progress = progress / 100d;
        }
        return Math.max(0d, Math.min(1d, progress));
    }

    /**
     * Values up to 1 are taken as ratios, e.g. 0.5 becomes 50; 50 stays 50 and 150 is clamped to
     * 100.
     */
    private static double normalizeAudioProgressToPercent(double progress) {
        if (progress <= 0) {
            return 0d;
        }
        if (progress <= 1d) {
            progress *= 100d;
        }
        return Math.max(0d, Math.min(100d, progress));
    }

    /**
     * Empty or unparsable text gives 0, which resolveRemoteAudioSeekMs treats as absent.
     */
    private static double parseAudioSeconds(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0d;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * Overwrites the slot, so each user and audio pair holds at most one pending report.
     */
    private static void savePendingAudioReadReport(String userId, String audioKey, String reportData) {
        String key = buildPendingAudioReadReportKey(userId, audioKey);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(reportData)) {
            return;
        }
        SPUtils.getInstance().putString(key, reportData);
    }

    /**
     * Kept under its own key, so this copy remains after the pending slot is cleared on
     * acceptance.
     */
    private static void saveLocalAudioReadReport(String userId, String audioKey, String reportData) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(audioKey) || TextUtils.isEmpty(reportData)) {
            return;
        }
        SPUtils.getInstance().putString(SP_KEY_LOCAL_AUDIO_READ_PREFIX + userId + "_" + audioKey, reportData);
    }

    /**
     * Rebuilds an item from the stored local JSON and passes it straight to
     * applyRemoteAudioReadPosition, without the update-time check that remote items go through.
     */
    private static void applyLocalAudioReadPosition(String userId, String audioKey) {
        String local = SPUtils.getInstance().getString(SP_KEY_LOCAL_AUDIO_READ_PREFIX + userId + "_" + audioKey, "");
        if (TextUtils.isEmpty(local)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(local);
            AudioReadItemBean item = new AudioReadItemBean();
            item.setRead_key(json.optString("read_key"));
            item.setAudio_key(audioKey);
            item.setProgress(json.optString("progress", "0.00"));
            item.setCurrent_sec(json.optString("current_sec", "0.00"));
            item.setTotal_sec(json.optString("total_sec", "0.00"));
            item.setUpdate_time(json.optLong("update_time", 0));
            applyRemoteAudioReadPosition(item);
        } catch (JSONException e) {
            Log.e(TAG, "applyLocalAudioReadPosition failed", e);
        }
    }

    /**
     * Returns "" when the key cannot be built or nothing is stored.
     */
    private static String getPendingAudioReadReport(String userId, String audioKey) {
        String key = buildPendingAudioReadReportKey(userId, audioKey);
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return SPUtils.getInstance().getString(key, "");
    }

    /**
     * A compare-and-remove, so only the exact text that was sent is dropped.
     */
    private static void removePendingAudioReadReport(String userId, String audioKey, String reportData) {
        String key = buildPendingAudioReadReportKey(userId, audioKey);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        String current = SPUtils.getInstance().getString(key, "");
        if (TextUtils.equals(current, reportData)) {
            SPUtils.getInstance().remove(key);
        }
    }

    /**
     * Null when either part is empty, which makes the save, read and remove helpers skip.
     */
    private static String buildPendingAudioReadReportKey(String userId, String audioKey) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(audioKey)) {
            return null;
        }
        return SP_KEY_PENDING_AUDIO_READ_REPORT_PREFIX + userId + "_" + audioKey;
    }

    /**
     * Any Gson failure is logged and gives null, which callers treat as a reply without data.
     */
    private static AudioReadSyncDataBean parseAudioReadSyncData(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        try {
            return new Gson().fromJson(element, AudioReadSyncDataBean.class);
        } catch (Exception e) {
            Log.e(TAG, "parseAudioReadSyncData failed", e);
            return null;
        }
    }

    /**
     * 0 when no sync time has been saved for this pair.
     */
    private static long getAudioReadSyncTime(String userId, String audioKey) {
        return SPUtils.getInstance().getLong(audioReadSyncTimeKey(userId, audioKey), 0L);
    }

    /**
     * Non-positive times are ignored, so a stored value is never replaced by 0.
     */
    private static void saveAudioReadSyncTime(String userId, String audioKey, long syncTime) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(audioKey) || syncTime <= 0) {
            return;
        }
        SPUtils.getInstance().putLong(audioReadSyncTimeKey(userId, audioKey), syncTime);
    }

    /**
     * Unlike the pending key, no emptiness check is made here.
     */
    private static String audioReadSyncTimeKey(String userId, String audioKey) {
        return SP_KEY_AUDIO_READ_SYNC_TIME_PREFIX + userId + "_" + audioKey;
    }

    /**
     * A JSONException is only logged and the object is returned with whatever keys were already
     * put.
     */
    private static String buildEmptySyncChanges() {
        JSONObject empty = new JSONObject();
        try {
            empty.put("add", new JSONArray());
            empty.put("update", new JSONArray());
            empty.put("delete", new JSONArray());
        } catch (JSONException e) {
            Log.e(TAG, "buildEmptySyncChanges failed", e);
        }
        return empty.toString();
    }

    /**
     * Uses the device's ANDROID_ID; when that is empty, a fixed fallback is used, so every such
     * device sends the same id.
     */
    private static String getSyncDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? "android-debug-device" : androidId;
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text "userId:audioKey", always 32 characters, with "guest"
     * when the user id is empty. If MD5 is unavailable the raw text with ":" replaced by "_" is
     * returned.
     */
    private static String generateStableReadKey(String audioKey, String userId) {
        String raw = (TextUtils.isEmpty(userId) ? "guest" : userId) + ":" + audioKey;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking turns the signed byte into 0..255, e.g. -1 becomes 255 and "ff"; a
                // single digit such as "a" is zero-padded to "0a" below.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            return raw.replace(":", "_");
        }
    }
}
