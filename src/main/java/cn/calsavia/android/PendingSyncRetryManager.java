/*
 * Starts the app's offline-compensation retry passes when a validated network appears or a user
 * logs in. init runs its setup once: it registers a default-network callback and schedules a first
 * pass. Every trigger goes through scheduleRetry, which merges bursts into one pass on the main
 * thread 800 ms later. That pass runs each sync manager and then posts a second round of the three
 * flush calls 3000 ms after it.
 */
package cn.calsavia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.calsavia.android.util.SPUtils;

/**
 * 负责在网络恢复时重试离线补偿的云同步动作。
 */
public final class PendingSyncRetryManager {

    private static final String TAG = "PendingSyncRetry";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Set by the first successful init; later calls return early, so only one network callback is
     * ever registered.
     */
    private static boolean initialized = false;
    /**
     * True while a pass is posted but has not started yet. It is read and written only under the
     * class lock, so concurrent triggers schedule a single pass.
     */
    private static boolean retryScheduled = false;

    private PendingSyncRetryManager() {
    }

    public static synchronized void init(Context context) {
        if (initialized || context == null) {
            return;
        }
        initialized = true;
        // The callback and the posted tasks keep only the application context, never the context
        // that was passed in.
        Context appContext = context.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        // Only a network that reports both internet and validated capabilities
                        // triggers a retry. A network that validates after it becomes available is
                        // caught by onCapabilitiesChanged.
                        if (isValidated(capabilities)) {
                            scheduleRetry(appContext);
                        }
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                        if (isValidated(capabilities)) {
                            scheduleRetry(appContext);
                        }
                    }
                });
            } catch (Throwable throwable) {
                Log.e(TAG, "register network callback failed", throwable);
            }
        }
        scheduleRetry(appContext);
    }

    public static void onUserLoggedIn(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Guest notes are handed to the stored user id before the reading sync and the delayed
        // retry pass run.
        BookNoteSyncManager.adoptGuestNotesForUser(SPUtils.getInstance().getString("userid", ""));
        GuestReadingSyncManager.adoptAndSync(appContext);
        scheduleRetry(appContext);
    }

    private static synchronized void scheduleRetry(Context context) {
        if (retryScheduled) {
            return;
        }
        retryScheduled = true;
        // The flag is cleared before the work starts, so a network event that arrives during the
        // pass schedules a new pass instead of being dropped.
        MAIN_HANDLER.postDelayed(() -> {
            synchronized (PendingSyncRetryManager.class) {
                retryScheduled = false;
            }
            GuestReadingSyncManager.adoptAndSync(context);
            PendingReadReportRetryManager.flushAll(context);
            AudioReadSyncManager.flushAllPending(context);
            BookNoteSyncManager.retryPendingSync();
            PendingRemoteDeleteManager.flushAll(context);
            MAIN_HANDLER.postDelayed(() -> {
                PendingReadReportRetryManager.flushAll(context);
                AudioReadSyncManager.flushAllPending(context);
                PendingRemoteDeleteManager.flushAll(context);
            }, 3000L);
        }, 800L);
    }

    private static boolean isValidated(NetworkCapabilities capabilities) {
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
