/*
 * Holds read-progress reports in preferences until the server accepts them. Each report is stored
 * under pending_read_report_<userId>_<remoteKey>, one per user and item. flushAll walks the
 * current user's keys, and sendPending posts each report to the book or article read endpoint. On
 * success the entry is removed only if it has not been overwritten in the meantime.
 * IN_FLIGHT_KEYS, guarded by its own lock, keeps a key from being sent twice at the same time, and
 * finish releases it.
 */
package cn.calsavia.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.util.SPUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class PendingReadReportRetryManager {
	private static final String TAG = "PendingReadRetry";
	private static final String PENDING_PREFIX = "pending_read_report_";
	/**
	 * Preference keys that have a request running; they are added and removed only under a lock on
	 * this set.
	 */
	private static final Set<String> IN_FLIGHT_KEYS = new HashSet<>();

	private PendingReadReportRetryManager() {
	}

	public static void enqueueReadReport(String userId, String remoteBookKey, String reportData) {
		// Any empty argument stores nothing. A new report for the same user and key replaces the
		// stored one.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(remoteBookKey) || TextUtils.isEmpty(reportData)) {
			return;
		}
		String key = PENDING_PREFIX + userId + "_" + remoteBookKey;
		SPUtils.getInstance().putString(key, reportData);
	}

	public static void flushAll(Context context) {
		String userId = SPUtils.getInstance().getString("userid", "");
		if (context == null || TextUtils.isEmpty(userId)) {
			return;
		}
		// Only the signed-in user's reports are sent; entries of other users stay stored.
		String prefix = PENDING_PREFIX + userId + "_";
		Map<String, ?> all = SPUtils.getInstance().getAll();
		for (String key : all.keySet()) {
			if (TextUtils.isEmpty(key) || !key.startsWith(prefix)) {
				continue;
			}
			String reportData = SPUtils.getInstance().getString(key, "");
			if (TextUtils.isEmpty(reportData)) {
				continue;
			}
			sendPending(key, reportData);
		}
	}

	private static void sendPending(String preferenceKey, String reportData) {
		// The check and the add happen in one synchronized block, so two flushes cannot both start
		// a send for the same key.
		synchronized (IN_FLIGHT_KEYS) {
			if (IN_FLIGHT_KEYS.contains(preferenceKey)) {
				return;
			}
			IN_FLIGHT_KEYS.add(preferenceKey);
		}
		boolean articleReport;
		try {
			JSONObject report = new JSONObject(reportData);
			articleReport = !TextUtils.isEmpty(report.optString("article_key"));
		} catch (Throwable th) {
			finish(preferenceKey);
			return;
		}
		Observable<DataBean<Object>> call = articleReport
			? HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class).reportArticleRead(reportData)
			: HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class).reportBookRead(reportData);
		// Network work runs on the io scheduler. The callbacks, including the preference removal,
		// run on the main thread.
		call.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Observer<DataBean<Object>>() {
				@Override
				public void onSubscribe(Disposable d) {
				}

				@Override
				public void onNext(DataBean<Object> result) {
					// Code 0 counts as accepted. Comparing with the current value keeps a report
					// written after this send started; for example, if adoption stored a newer
					// report in the meantime, it stays for the next flush.
					if (result != null && result.code == 0) {
						String current = SPUtils.getInstance().getString(preferenceKey, "");
						if (TextUtils.equals(reportData, current)) {
							SPUtils.getInstance().remove(preferenceKey);
						}
					}
				}

				@Override
				public void onError(Throwable e) {
					// A failed send keeps its entry for the next flushAll.
					Log.e(TAG, "retry read report failed", e);
					finish(preferenceKey);
				}

				@Override
				public void onComplete() {
					// The key is released on completion, not in onNext.
					finish(preferenceKey);
				}
			});
	}

	private static void finish(String preferenceKey) {
		synchronized (IN_FLIGHT_KEYS) {
			IN_FLIGHT_KEYS.remove(preferenceKey);
		}
	}
}
