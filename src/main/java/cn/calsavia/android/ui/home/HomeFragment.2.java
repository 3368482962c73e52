package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cn.calsavia.android.Api;
import cn.calsavia.android.BookNoteSyncManager;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.SPUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.zenvovel.config.ConfigInterface;
import org.zenvovel.config.StringOption;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    private AppDatabase appDatabase = MyApplication.getAppDatabase();

    private Activity activity;

    private final List<BookListItemBean> remoteBookList = new ArrayList<>();
    private final List<BookshelfItemBean> remoteBookshelfList = new ArrayList<>();
    private volatile boolean seedingBuiltinBooks = false;
    private boolean localOnlyMode = true;
    private String guestImportPromptHandledScope;
    private boolean guestImportPromptShown;
    private String guestBackfillHandledScope;
    private boolean readReportSyncing;
    private volatile boolean remoteBookshelfLoaded = false;
    private volatile boolean remoteBookListLoaded = false;
    private volatile boolean remoteBookshelfReady = false;
    private volatile boolean remoteBookListReady = false;
    int i = 0;
    private static final String PENDING_READ_REPORT_PREFIX = "pending_read_report_";

    private static class PendingReadReport {
        final String remoteBookKey;
        final String reportData;

        PendingReadReport(String remoteBookKey, String reportData) {
            this.remoteBookKey = remoteBookKey;
            this.reportData = reportData;
        }
    }

    /**
     * Sends the stored read reports one at a time, in list order: each request starts only after
     * the previous one finishes. The chain stops early if the fragment is detached. When it ends
     * it clears readReportSyncing. It reloads the shelf only if at least one report was accepted.
     */
    private void sendPendingReadReport(String userId, List<PendingReadReport> pendingReports,
                                       int index, boolean changed) {
        if (!isAdded() || index >= pendingReports.size()) {
            readReportSyncing = false;
            if (changed && isAdded()) {
                initData();
            }
            return;
        }

        PendingReadReport pendingReadReport = pendingReports.get(index);
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .reportBookRead(pendingReadReport.reportData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    private boolean success;

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Object> dataBean) {
                        // Only code 0 counts as accepted. A rejected report is logged and left in
                        // storage, so it is sent again on a later pass.
                        if (dataBean != null && dataBean.code == 0) {
                            success = true;
                            removePendingReadReport(userId,
                                    pendingReadReport.remoteBookKey,
                                    pendingReadReport.reportData);
                            updateBookshelfProgressFromReadReport(pendingReadReport.reportData);
                        } else {
                            Log.w("HomeFragment", "reportBookRead from bookshelf failed: "
                                    + (dataBean == null ? "dataBean is null" : dataBean.msg)
                                    + ", reportData=" + pendingReadReport.reportData);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("HomeFragment", "reportBookRead from bookshelf error, reportData="
                                + pendingReadReport.reportData, e);
                        // A failed request does not end the chain; the next report is still sent.
                        // The earlier `changed` value is kept because `success` cannot have been
                        // set here.
                        sendPendingReadReport(userId, pendingReports, index + 1, changed);
                    }

                    @Override
                    public void onComplete() {
                        // onNext may set `success`; it is folded into `changed` so the final step
                        // knows whether any report got through.
                        sendPendingReadReport(userId, pendingReports, index + 1, changed || success);
                    }
                });
    }

    private void updateBookshelfProgressFromReadReport(String reportData) {
        try {
            JSONObject jsonObject = new JSONObject(reportData);
            String bookKey = jsonObject.optString("book_key");
            // A missing progress value becomes -1, so it is skipped by the check below along with
            // any negative value.
            double progress = jsonObject.optDouble("progress", -1);
            if (TextUtils.isEmpty(bookKey) || progress < 0) {
                return;
            }
            // Every shelf entry with a matching res_key is updated, not just the first. The
            // display is then rebuilt once after the loop.
            for (BookshelfItemBean bookshelfItemBean : remoteBookshelfList) {
                if (bookshelfItemBean == null
                        || !TextUtils.equals(bookKey, bookshelfItemBean.getRes_key())
                        || bookshelfItemBean.getRes() == null) {
                    continue;
                }
                bookshelfItemBean.getRes().setProgress(progress);
            }
            rebuildDisplayBookshelf();
        } catch (JSONException e) {
            Log.e("HomeFragment", "updateBookshelfProgressFromReadReport failed", e);
        }
    }

    private String getPendingReadReport(String userId, String remoteBookKey) {
        String key = buildPendingReadReportKey(userId, remoteBookKey);
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return SPUtils.getInstance().getString(key, "");
    }

    private void removePendingReadReport(String userId, String remoteBookKey, String reportData) {
        String key = buildPendingReadReportKey(userId, remoteBookKey);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        String current = SPUtils.getInstance().getString(key, "");
        // Removes the entry only if it still holds the exact payload that was sent. If a newer
        // report for the same book was saved during the request, it stays queued.
        if (TextUtils.equals(current, reportData)) {
            SPUtils.getInstance().remove(key);
        }
    }

    /**
     * Returns null when either part is empty, and callers then treat the report as absent. For
     * example, userId "42" and remoteBookKey "abc" give "pending_read_report_42_abc".
     */
    private String buildPendingReadReportKey(String userId, String remoteBookKey) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(remoteBookKey)) {
            return null;
        }
        return PENDING_READ_REPORT_PREFIX + userId + "_" + remoteBookKey;
    }

    /**
     * Resets all four remote flags before any reload, so readiness from an earlier load or account
     * is not reused.
     */
    private void initData() {
        remoteBookshelfLoaded = false;
        remoteBookListLoaded = false;
        remoteBookshelfReady = false;
        remoteBookListReady = false;
        // "isFirst" defaults to true, so a fresh install seeds the built-in books before the first
        // refresh.
        if (SPUtils.getInstance().getBoolean("isFirst", true)) {
            seedBuiltinBooksThenRefresh();
        } else {
            refreshBookshelfData();
        }
    }

    /**
     * 首次进入时先把内置书籍拷贝并入库，完成后再刷新书架。
     */
    private void seedBuiltinBooksThenRefresh() {
        // 避免重复拷贝/重复入库
        if (seedingBuiltinBooks) {
            return;
        }
        seedingBuiltinBooks = true;

        final Activity hostActivity = activity;
        // Without an activity, seeding is skipped but the shelf still refreshes. "isFirst" is left
        // unchanged, so seeding is tried again on the next initData.
        if (hostActivity == null) {
            seedingBuiltinBooks = false;
            refreshBookshelfData();
            return;
        }

        new Thread(() -> {
            try {
                // Assets are copied first, because each book below is parsed from its copied path
                // and not from the asset.
                copyAssets(hostActivity, "book", hostActivity.getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH);

                String[] fileNames = new String[0];
                try {
                    // If listing fails, the array stays empty and nothing is inserted, though the
                    // copy above may have run.
                    fileNames = hostActivity.getAssets().list("book");
                } catch (IOException e) {
                    Log.e("HomeFragment", "list built-in book assets failed", e);
                }

                for (String fileName : fileNames) {
                    // Guide books are filtered twice: by asset name, and again after parsing.
                    if (isBuiltinGuideAsset(fileName)) {
                        continue;
                    }
                    String filePath = hostActivity.getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH + File.separator + fileName;
                    BookInfo bookInfo = BookUtils.getBookInfoFromFile(hostActivity, filePath);
                    if (bookInfo == null || isBuiltinGuideBook(bookInfo)) {
                        continue;
                    }
                    appDatabase.bookInfoDao().insert(bookInfo);
                }
            } catch (Throwable t) {
                Log.e("HomeFragment", "seed built-in books failed", t);
            } finally {
                // In finally, so seeding runs at most once per install even if copying or
                // inserting throws partway.
                SPUtils.getInstance().putBoolean("isFirst", false);
                seedingBuiltinBooks = false;
            }

            // The refresh is posted to the UI thread and dropped if the fragment has been detached
            // meanwhile.
            hostActivity.runOnUiThread(() -> {
                if (!isAdded()) return;
                refreshBookshelfData();
            });
        }).start();
    }

    /**
     * 书架的数据加载流程：游客态只展示本地数据；
     * 登录态先恢复远端缓存并展示本地数据，再请求远端书架与书单。
     */
    private void refreshBookshelfData() {
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            // 游客态：只展示本地数据，不请求远端列表接口。
            localOnlyMode = true;
            remoteBookshelfLoaded = true;
            remoteBookListLoaded = true;
            remoteBookshelfReady = false;
            remoteBookListReady = false;
            // Clearing the remote lists keeps a previous account's remote books off the guest
            // shelf.
            remoteBookshelfList.clear();
            remoteBookList.clear();
            refreshLocalAndDisplay();
            return;
        }

        localOnlyMode = false;

        // 1) 先恢复远端缓存（如果存在）。
        restoreRemoteBookshelfCache(userId);

        // 2) 展示本地已入库的书籍。
        refreshLocalAndDisplay();

        // 3) 再请求远端，把最新数据补齐。
        requestRemoteBookshelf();
        requestRemoteBookList();
        silentlyBackfillGuestImportedBooks(userId);
        maybePromptGuestBookImport(userId);
    }

    private void silentlyBackfillGuestImportedBooks(final String currentUserId) {
        // Runs at most once per user for this fragment instance. A different userId triggers it
        // again.
        if (TextUtils.isEmpty(currentUserId) || TextUtils.equals(guestBackfillHandledScope, currentUserId)) {
            return;
        }
        guestBackfillHandledScope = currentUserId;

        DbTasks.run(() -> {
            String accountScope = BookScope.normalize(currentUserId);
            List<BookInfo> guestBooks = appDatabase.bookInfoDao().getBookInfosByScope("guest");
            for (BookInfo guestBook : guestBooks) {
                if (guestBook == null || TextUtils.isEmpty(guestBook.getPath())) {
                    continue;
                }
                // Only guest books that already have an account copy at the same path are
                // backfilled. Nothing new is inserted here.
                BookInfo accountBook = appDatabase.bookInfoDao().getBookInfoByPathAndScope(guestBook.getPath(), accountScope);
                if (accountBook == null) {
                    continue;
                }
                backfillGuestBookData(guestBook, accountBook, currentUserId);
            }
        });
    }

    private void maybePromptGuestBookImport(final String currentUserId) {
        // A change of user resets the prompt state, so each account can get its own prompt.
        if (!TextUtils.equals(guestImportPromptHandledScope, currentUserId)) {
            guestImportPromptHandledScope = currentUserId;
            guestImportPromptShown = false;
        }
        // After the prompt has been handled for this user, later refreshes go straight to
        // unsynced-book detection.
        if (guestImportPromptShown) {
            autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
            return;
        }
        if (TextUtils.isEmpty(currentUserId) || !isAdded()) {
            return;
        }
        if (isGuestImportSuppressed(currentUserId)) {
            autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
            return;
        }
        DbTasks.run(() -> {
            List<BookInfo> guestBooks = new ArrayList<>();
            Set<Integer> promptedGuestBookKeys = getPromptedGuestBookKeys(currentUserId);
            for (BookInfo bookInfo : appDatabase.bookInfoDao()
                    .getBookInfosByScope("guest")) {
                if (bookInfo != null
                        && !isBuiltinGuideBook(bookInfo)
                        && !isLocalArticleBook(bookInfo)
                        && isLocalBookAvailable(bookInfo)
                        && !promptedGuestBookKeys.contains(bookInfo.getKey())) {
                    guestBooks.add(bookInfo);
                }
            }
            if (guestBooks.isEmpty()) {
                guestImportPromptShown = true;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (isAdded()) {
                            autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
                        }
                    });
                }
                return;
            }
            // The flag is still false here, so the prompt is retried on the next refresh.
            if (getActivity() == null) {
                return;
            }
            guestImportPromptShown = true;
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                new AlertDialog.Builder(requireActivity())
                        .setTitle("游客区本地书")
                        .setMessage("检测到 " + guestBooks.size() + " 本游客区书籍，导入后加入当前账号书架。")
                        .setPositiveButton("导入", (dialog, which) ->
                                importGuestBooksToAccount(guestBooks, currentUserId, true))
                        .setNegativeButton("暂不导入", (dialog, which) -> {
                            // "Not now" only records these books as prompted. Guest books added
                            // later can still raise a new prompt.
                            markGuestBooksPrompted(currentUserId, guestBooks);
                            autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
                        })
                        .setNeutralButton("屏蔽弹出", (dialog, which) -> {
                            // "Block" turns off the prompt for this user and also records the
                            // current books.
                            setGuestImportSuppressed(currentUserId, true);
                            markGuestBooksPrompted(currentUserId, guestBooks);
                            autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
                        })
                        .show();
            });
        });
    }

    private void autoDetectUnsyncedBooksForCurrentAccount(final String currentUserId) {
        if (TextUtils.isEmpty(currentUserId) || !isAdded()) {
            return;
        }
        if (!BookshelfSyncState.isAutoSyncEnabled(BookScope.normalize(currentUserId))) {
            return;
        }
        DbTasks.run(() -> {
            Set<Integer> pendingIds = new HashSet<>();
            List<BookInfo> books = appDatabase.bookInfoDao()
                    .getBookInfosByScope(BookScope.normalize(currentUserId));
            for (BookInfo bookInfo : books) {
                // Skips books that already have a remote key or sync state 1 or 2. The rest are
                // queued for cloud sync for this account.
                if (!isManualSyncCandidate(bookInfo, currentUserId)
                        || !TextUtils.isEmpty(bookInfo.getRemoteBookKey())
                        || bookInfo.getSyncState() == 1
                        || bookInfo.getSyncState() == 2) {
                    continue;
                }
                pendingIds.add(bookInfo.getKey());
            }
            if (pendingIds.isEmpty()) {
                return;
            }
            BookshelfSyncState.addPendingSyncIds(currentUserId, pendingIds);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    maybeStartCloudSync();
                });
            }
        });
    }

    private void importGuestBooksToAccount(final List<BookInfo> guestBooks, final String currentUserId, final boolean markPrompted) {
        if (guestBooks == null || guestBooks.isEmpty() || TextUtils.isEmpty(currentUserId)) {
            return;
        }
        // Aborts if the signed-in scope changed between the dialog opening and the tap, so books
        // never land under a stale account.
        if (!TextUtils.equals(currentUserId, BookScope.currentScope())) {
            return;
        }
        DbTasks.run(() -> {
            int imported = 0;
            long now = System.currentTimeMillis();
            for (int i = 0; i < guestBooks.size(); i++) {
                BookInfo guestBook = guestBooks.get(i);
                if (guestBook == null || TextUtils.isEmpty(guestBook.getPath())) {
                    continue;
                }
                BookInfo existing = appDatabase.bookInfoDao().getBookInfoByPathAndScope(guestBook.getPath(), currentUserId);
                // A match by path is tried first, then by remote file hash. A match gets
                // backfilled instead of being duplicated.
                if (existing == null && !TextUtils.isEmpty(guestBook.getRemoteFileHash())) {
                    existing = appDatabase.bookInfoDao().getBookInfoByRemoteFileHashAndScope(guestBook.getRemoteFileHash(), currentUserId);
                }
                if (existing != null) {
                    backfillGuestBookData(guestBook, existing, currentUserId);
                    continue;
                }
                BookInfo newBook = new BookInfo();
                // Adding the loop index keeps ids distinct within one batch; with now=1000, the
                // third book gets "1002".
                newBook.setId(String.valueOf(now + i));
                newBook.setTitle(guestBook.getTitle());
                newBook.setPath(guestBook.getPath());
                newBook.setImagePath(guestBook.getImagePath());
                newBook.setUserId(currentUserId);
                newBook.setRemoteFileHash(guestBook.getRemoteFileHash());
                newBook.setSyncState(0);
                appDatabase.bookInfoDao().insert(newBook);
                // The account key is read back from the stored row; newBook's own key is only the
                // fallback. Position, config and notes below are copied under that key.
                BookInfo copiedBook = appDatabase.bookInfoDao().getBookInfoByPathAndScope(newBook.getPath(), currentUserId);
                int accountBookKey = copiedBook != null ? copiedBook.getKey() : newBook.getKey();
                Log.i("HomeFragment", "importGuestBooksToAccount: guestKey=" + guestBook.getKey()
                        + ", id=" + newBook.getId() + ", copyKey=" + newBook.getKey() + ", accountBookKey=" + accountBookKey);
                copyGuestReadingPositionToAccount(guestBook.getPath(), currentUserId);
                copyGuestReadingPositionConfig(guestBook.getKey(), accountBookKey);
                BookNoteSyncManager.copyGuestNotesForImportedBook(guestBook.getKey(), accountBookKey, currentUserId);
                // Counts only newly inserted books. Backfilled matches are not included in the
                // toast total.
                imported++;
            }
            if (markPrompted) {
                markGuestBooksPrompted(currentUserId, guestBooks);
            }
            if (getActivity() != null) {
                int result = imported;
                getActivity().runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    refreshLocalAndDisplay();
                    Toast.makeText(requireContext(), "已导入 " + result + " 本本地书到当前账号", Toast.LENGTH_SHORT).show();
                    autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
                });
            }
        });
    }

    private void copyGuestReadingPositionToAccount(String bookPath, String accountScope) {
        if (TextUtils.isEmpty(bookPath)) {
            return;
        }
        try {
            File guestPosition = new File(BookScope.scopedPositionPath(bookPath, "guest"));
            if (!guestPosition.exists()) {
                // Falls back to the older unscoped "<book>.pos" file when no guest-scoped position
                // exists.
                File legacyPosition = new File(bookPath + ".pos");
                if (legacyPosition.exists()) {
                    guestPosition = legacyPosition;
                } else {
                    return;
                }
            }
            File accountPosition = new File(BookScope.scopedPositionPath(bookPath, accountScope));
            // An existing account position is never overwritten. Copy errors are only logged.
            if (!accountPosition.exists()) {
                Files.copy(guestPosition.toPath(), accountPosition.toPath());
            }
        } catch (Throwable t) {
            Log.w("HomeFragment", "copy guest reading position failed", t);
        }
    }

    private void copyGuestReadingPositionConfig(int guestBookKey, int accountBookKey) {
        // Keys of 0 or less mean there is no stored row, so there is no config entry to copy.
        if (guestBookKey <= 0 || accountBookKey <= 0 || getContext() == null) {
            return;
        }
        try {
            ConfigInterface config = ConfigInterface.instance(requireContext());
            String guestPosition = config.stringOption("book-position", String.valueOf(guestBookKey), "").getValue();
            StringOption accountOption = config.stringOption("book-position", String.valueOf(accountBookKey), "");
            String accountPosition = accountOption.getValue();
            // Copies only when the guest has a position and the account has none.
            if (!TextUtils.isEmpty(guestPosition) && TextUtils.isEmpty(accountPosition)) {
                accountOption.setValue(guestPosition);
                Log.i("HomeFragment", "copyGuestReadingPositionConfig: guestKey=" + guestBookKey
                        + " -> accountKey=" + accountBookKey + " value=" + guestPosition);
            }
        } catch (Throwable t) {
            Log.w("HomeFragment", "copy guest reading position config failed", t);
        }
    }

    private void backfillGuestBookData(final BookInfo guestBook, final BookInfo accountBook, final String currentUserId) {
        if (guestBook == null || accountBook == null || TextUtils.isEmpty(guestBook.getPath())) {
            return;
        }
        try {
            copyGuestReadingPositionToAccount(guestBook.getPath(), currentUserId);
            copyGuestReadingPositionConfig(guestBook.getKey(), accountBook.getKey());
            BookNoteSyncManager.copyGuestNotesForImportedBook(guestBook.getKey(), accountBook.getKey(), currentUserId);
            Log.i("HomeFragment", "backfillGuestBookData done: guestKey=" + guestBook.getKey()
                    + ", accountKey=" + accountBook.getKey());
        } catch (Throwable t) {
            Log.w("HomeFragment", "backfillGuestBookData failed", t);
        }
    }

    private Set<Integer> getPromptedGuestBookKeys(String userId) {
        Set<Integer> keys = new HashSet<>();
        if (TextUtils.isEmpty(userId)) {
            return keys;
        }
        // Stored as a JSON array of book keys per user. Unparsable data yields an empty set, which
        // means every guest book is offered again.
        String raw = SPUtils.getInstance().getString("guest_book_import_prompted_" + userId, "");
        if (TextUtils.isEmpty(raw)) {
            return keys;
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                int key = array.optInt(i);
                if (key > 0) {
                    keys.add(key);
                }
            }
        } catch (JSONException ignored) {
        }
        return keys;
    }

    private void markGuestBooksPrompted(String userId, List<BookInfo> guestBooks) {
        if (TextUtils.isEmpty(userId) || guestBooks == null || guestBooks.isEmpty()) {
            return;
        }
        // Merges with the keys already stored. The set drops duplicates, so repeated prompts do
        // not grow the list.
        Set<Integer> keys = getPromptedGuestBookKeys(userId);
        for (BookInfo guestBook : guestBooks) {
            if (guestBook != null && guestBook.getKey() > 0) {
                keys.add(guestBook.getKey());
            }
        }
        JSONArray array = new JSONArray();
        for (Integer key : keys) {
            if (key != null && key > 0) {
                array.put(key.intValue());
            }
        }
        SPUtils.getInstance().putString("guest_book_import_prompted_" + userId, array.toString());
    }

    private boolean isGuestImportSuppressed(String userId) {
        return !TextUtils.isEmpty(userId)
                && SPUtils.getInstance().getBoolean("guest_book_import_suppressed_" + userId, false);
    }

    private void setGuestImportSuppressed(String userId, boolean suppressed) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        SPUtils.getInstance().putBoolean("guest_book_import_suppressed_" + userId, suppressed);
    }

    private void addData() {
        rebuildDisplayBookshelf();
    }

}
