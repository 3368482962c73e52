/*
 * Keeps reading positions recorded while no user is signed in and later turns them into per-user
 * read reports. saveSnapshot writes one JSON snapshot per article or local book into preferences.
 * adoptAndSync runs on a single background thread and converts each snapshot into a pending report
 * keyed by user and remote key. It then removes the snapshot and asks
 * PendingReadReportRetryManager to send every pending report of that user.
 */
package cn.calsavia.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.util.SPUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenvovel.text.Position;
import org.json.JSONException;
import org.json.JSONObject;

public final class GuestReadingSyncManager {
	private static final String TAG = "GuestReadingSync";
	/**
	 * Snapshot keys end in a hash of the item identity, so each identity has one snapshot,
	 * replaced on every save.
	 */
	private static final String SNAPSHOT_PREFIX = "guest_read_snapshot_";
	/**
	 * Must match the prefix in PendingReadReportRetryManager, whose flushAll only sends keys of
	 * the form prefix + userId + "_" + key, as built here.
	 */
	private static final String PENDING_PREFIX = "pending_read_report_";
	/**
	 * One worker thread, so overlapping adoptAndSync calls run one after another instead of
	 * processing the same snapshots at once.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	private GuestReadingSyncManager() {
	}

	public static void saveSnapshot(BookInfo bookInfo, String localPath, String articleKey,
							 Position position, String bookProgress, String anchorText) {
		// Without a position there is nothing to restore. A book also needs a positive local key
		// or a path, or its snapshot could not be matched to a book later.
		if (position == null) {
			return;
		}
		boolean isArticle = !TextUtils.isEmpty(articleKey);
		int localBookKey = bookInfo == null ? 0 : bookInfo.getKey();
		// The stored book's path wins over the caller's path.
		String bookPath = firstNonEmpty(bookInfo == null ? null : bookInfo.getPath(), localPath);
		if (!isArticle && localBookKey <= 0 && TextUtils.isEmpty(bookPath)) {
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("article", isArticle);
			json.put("article_key", isArticle ? articleKey : "");
			json.put("local_book_key", localBookKey);
			json.put("local_path", bookPath);
			json.put("para_idx", position.getParagraphIndex());
			json.put("elem_idx", position.getElementIndex());
			json.put("char_idx", position.getCharIndex());
			json.put("progress", TextUtils.isEmpty(bookProgress) ? "0.00" : bookProgress);
			json.put("anchor_text", TextUtils.isEmpty(anchorText) ? "" : anchorText);
			// Seconds, compared later against a pending report so that the newer one is kept.
			json.put("update_time", System.currentTimeMillis() / 1000);
			// Identity string hashed into the key; for example, no BookInfo and path
			// /sdcard/a.epub gives book:0:/sdcard/a.epub.
			String raw = isArticle ? "article:" + articleKey : "book:" + localBookKey + ":" + bookPath;
			SPUtils.getInstance().putString(SNAPSHOT_PREFIX + stableKey(raw), json.toString());
		} catch (JSONException e) {
			Log.e(TAG, "save guest read snapshot failed", e);
		}
	}

	public static void adoptAndSync(Context context) {
		if (context == null) {
			return;
		}
		Context appContext = context.getApplicationContext();
		// Only the application context reaches the background task.
		EXECUTOR.execute(() -> adoptAndSyncInternal(appContext));
	}

	private static void adoptAndSyncInternal(Context context) {
		String userId = SPUtils.getInstance().getString("userid", "");
		// Without a signed-in user, snapshots stay in place for a later call.
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		Map<String, ?> all = SPUtils.getInstance().getAll();
		for (String key : all.keySet()) {
			if (TextUtils.isEmpty(key) || !key.startsWith(SNAPSHOT_PREFIX)) {
				continue;
			}
			String raw = SPUtils.getInstance().getString(key, "");
			if (TextUtils.isEmpty(raw)) {
				continue;
			}
			try {
				JSONObject snapshot = new JSONObject(raw);
				boolean isArticle = snapshot.optBoolean("article", false);
				String bookKey;
				if (isArticle) {
					bookKey = snapshot.optString("article_key");
				} else {
					bookKey = resolveRemoteBookKey(snapshot);
				}
				// A book with no remote key yet is skipped without removing its snapshot, so a
				// later run can still adopt it.
				if (TextUtils.isEmpty(bookKey)) {
					continue;
				}
				JSONObject report = new JSONObject();
				// Deterministic per user and item, so repeated reports for the same book carry the
				// same read_key.
				report.put("read_key", stableKey(userId + ":" + bookKey));
				// The field name decides the endpoint later: the retry manager posts to the
				// article endpoint when article_key is present.
				report.put(isArticle ? "article_key" : "book_key", bookKey);
				report.put("para_idx", snapshot.optInt("para_idx", 0));
				report.put("elem_idx", snapshot.optInt("elem_idx", 0));
				report.put("char_idx", snapshot.optInt("char_idx", 0));
				report.put("progress", snapshot.optString("progress", "0.00"));
				report.put("anchor_text", snapshot.optString("anchor_text", ""));
				report.put("update_time", snapshot.optLong("update_time", System.currentTimeMillis() / 1000));

				String pendingKey = PENDING_PREFIX + userId + "_" + bookKey;
				String existing = SPUtils.getInstance().getString(pendingKey, "");
				// Keeps the newer report. An existing report at 200 and a snapshot at 150 leaves
				// the existing one, while a tie is overwritten. Unparsable existing data reads as
				// 0, so it is replaced.
				if (TextUtils.isEmpty(existing) || report.optLong("update_time") >= readUpdateTime(existing)) {
					SPUtils.getInstance().putString(pendingKey, report.toString());
				}
				// The snapshot is dropped once handled, whether or not it replaced the pending
				// report. On an exception it is kept and only logged.
				SPUtils.getInstance().remove(key);
			} catch (Throwable th) {
				Log.e(TAG, "adopt guest read snapshot failed", th);
			}
		}
		// Sends every pending report for this user, including ones not created in this run.
		PendingReadReportRetryManager.flushAll(context);
	}

	/**
	 * Looks up the book by local key first, then by path, and returns an empty string when neither
	 * finds one.
	 */
	private static String resolveRemoteBookKey(JSONObject snapshot) {
		AppDatabase database = MyApplication.getAppDatabase();
		int localBookKey = snapshot.optInt("local_book_key", 0);
		BookInfo book = localBookKey > 0
			? database.bookInfoDao().getBookInfoByKey(String.valueOf(localBookKey))
			: null;
		if (book == null) {
			String localPath = snapshot.optString("local_path");
			if (!TextUtils.isEmpty(localPath)) {
				book = database.bookInfoDao().getBookInfoByPath(localPath);
			}
		}
		return book == null ? "" : book.getRemoteBookKey();
	}

	private static long readUpdateTime(String raw) {
		try {
			return new JSONObject(raw).optLong("update_time", 0);
		} catch (Throwable ignored) {
			return 0;
		}
	}

	/**
	 * Name-based UUID of the UTF-8 bytes with dashes removed: 32 hex characters, equal for equal
	 * input across runs.
	 */
	private static String stableKey(String value) {
		return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8))
			.toString()
			.replace("-", "");
	}

	/**
	 * Returns the first non-empty argument, or an empty string if there is none.
	 */
	private static String firstNonEmpty(String... values) {
		if (values == null) {
			return "";
		}
		for (String value : values) {
			if (!TextUtils.isEmpty(value)) {
				return value;
			}
		}
		return "";
	}
}
