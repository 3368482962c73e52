package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.BookSyncDataBean;
import cn.calsavia.android.bean.BookshelfSyncDataBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.databinding.FragmentHomeBinding;
import cn.calsavia.android.databinding.ItemBookListBinding;
import cn.calsavia.android.databinding.ItemBookListModeBinding;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.BookshelfDisplayPrefs;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.SPUtils;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bookshelf screen. Selection is tracked by string keys rather than item objects, so a selection
 * survives a rebuild of the display list as long as each item still produces the same key.
 */
public class HomeFragment extends Fragment {


    private FragmentHomeBinding binding;
    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    /**
     * Holds keys made by buildBookItemKey. Items that are filtered out of displayBookInfoList
     * still keep their keys here, but they are ignored by every action, because actions only match
     * against the displayed list.
     */
    private final Set<String> selectedBookKeys = new HashSet<>();

    /**
     * Set by the filter chips in this order: 0 all, 1 local, 2 online, 3 audio.
     */
    private int shelfFilter = 0;

    private final List<BookshelfDisplayItem> displayBookInfoList = new ArrayList<>();

    private String currentQuery = "";

    private Activity activity;
    private View selectionBar;
    private TextView selectionCountText;
    private boolean selectionMode;
    int i = 0;

    /**
     * Does nothing for an empty user or an empty key set. Preferences are written back only when
     * removeAll actually dropped a key.
     */
    private void removePendingBookshelfAddKeys(String userId, Set<String> remoteBookKeys) {
        if (TextUtils.isEmpty(userId) || remoteBookKeys == null || remoteBookKeys.isEmpty()) {
            return;
        }
        Set<String> pendingKeys = getPendingBookshelfAddKeys(userId);
        if (pendingKeys.removeAll(remoteBookKeys)) {
            savePendingBookshelfAddKeys(userId, pendingKeys);
        }
    }

    /**
     * Moves every local row whose remote key is in remoteBookKeys to userId. Rows already owned by
     * userId are not rewritten. With empty input, the callback gets false at once on the caller's
     * thread.
     */
    private void claimSyncedLocalBooks(String userId, Set<String> remoteBookKeys, final java.util.function.Consumer<Boolean> onResult) {
        if (TextUtils.isEmpty(userId) || remoteBookKeys == null || remoteBookKeys.isEmpty()) {
            if (onResult != null) {
                onResult.accept(false);
            }
            return;
        }
        DbTasks.run(() -> {
            boolean changed = false;
            List<BookInfo> allBooks = appDatabase.bookInfoDao().getAllBookInfo();
            for (BookInfo bookInfo : allBooks) {
                if (bookInfo == null || TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
                    continue;
                }
                if (!remoteBookKeys.contains(bookInfo.getRemoteBookKey())) {
                    continue;
                }
                if (!TextUtils.equals(userId, bookInfo.getUserId())) {
                    bookInfo.setUserId(userId);
                    appDatabase.bookInfoDao().update(bookInfo);
                    changed = true;
                }
            }
            // The loop variable is reassigned, so a final copy is needed for the lambda capture.
            final boolean updated = changed;
            if (onResult == null) {
                return;
            }
            // If the fragment is detached, the result is still delivered, but on the DbTasks
            // thread. When attached, it is posted to the UI thread and dropped if the fragment was
            // removed in the meantime.
            if (getActivity() == null) {
                onResult.accept(updated);
                return;
            }
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    onResult.accept(updated);
                }
            });
        });
    }

    /**
     * True only for a non-null bean whose update list or delete list has at least one entry. Null
     * lists count as empty.
     */
    private boolean hasServerBookChanges(BookSyncDataBean bookSyncDataBean) {
        return bookSyncDataBean != null
                && ((bookSyncDataBean.getUpdate_data() != null && !bookSyncDataBean.getUpdate_data().isEmpty())
                || (bookSyncDataBean.getDelete_data() != null && !bookSyncDataBean.getDelete_data().isEmpty()));
    }

    /**
     * Same rule as hasServerBookChanges, applied to bookshelf sync data.
     */
    private boolean hasServerBookshelfChanges(BookshelfSyncDataBean bookshelfSyncDataBean) {
        return bookshelfSyncDataBean != null
                && ((bookshelfSyncDataBean.getUpdate_data() != null && !bookshelfSyncDataBean.getUpdate_data().isEmpty())
                || (bookshelfSyncDataBean.getDelete_data() != null && !bookshelfSyncDataBean.getDelete_data().isEmpty()));
    }

    /**
     * A random UUID with dashes stripped, so the result is always 32 hex characters (36 minus 4
     * dashes).
     */
    private String generateRemoteBookKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Returns 0 for null, empty, non-numeric or out-of-range text. For example, "2147483648"
     * overflows int, throws, and yields 0.
     */
    private int parseIntSafely(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the first non-null, non-empty argument. Returns null if there is none or the array
     * itself is null.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }



    private void bindBookshelfCard(ItemBookListBinding binding, BookshelfDisplayItem item) {
        binding.bookItemTitle.setText(item.getTitle());
        boolean hasDownload = item.hasLocalCopy();
        // resType 3 items never show the download hint. The same value turns on the audio badge
        // below.
        binding.bookItemDownloadHint.setVisibility(item.isLocal() || hasDownload || item.getResType() == 3 ? View.GONE : View.VISIBLE);
        // Covers without a local file are dimmed to 72% opacity.
        binding.bookItemImg.setAlpha(item.isLocal() || hasDownload ? 1f : 0.72f);
        // Badge values 1, 2 and 3 each show exactly one indicator. Any other value hides all
        // three.
        binding.ivSyncLock.setVisibility(item.getSyncBadge() == 1 ? View.VISIBLE : View.GONE);
        binding.ivSyncCloud.setVisibility(item.getSyncBadge() == 2 ? View.VISIBLE : View.GONE);
        binding.syncProgress.setVisibility(item.getSyncBadge() == 3 ? View.VISIBLE : View.GONE);
        binding.ivAudioBadge.setVisibility(item.getResType() == 3 ? View.VISIBLE : View.GONE);
        // A local book with no progress shows a fixed label instead of a progress text.
        if (item.isLocal() && item.getProgress() <= 0) {
            binding.bookItemProgress.setText("本地书籍");
        } else {
            binding.bookItemProgress.setText(shelfGridProgressText(item.getProgress()));
        }
        applyBookCoverRatio(binding.bookCoverContainer, binding.bookItemImg);
        loadBookCover(binding.bookItemImg, item);
        applySelectionIndicator(binding.ivSelect, item);
        applyShelfProgress(binding.shelfProgress, item, false);
    }

    /**
     * Same bindings as the grid card. The only difference is that shelf progress is drawn in list
     * style (true).
     */
    private void bindBookshelfListCard(ItemBookListModeBinding binding, BookshelfDisplayItem item) {
        binding.bookItemTitle.setText(item.getTitle());
        boolean hasDownload = item.hasLocalCopy();
        binding.bookItemDownloadHint.setVisibility(item.isLocal() || hasDownload || item.getResType() == 3 ? View.GONE : View.VISIBLE);
        binding.bookItemImg.setAlpha(item.isLocal() || hasDownload ? 1f : 0.72f);
        if (item.isLocal() && item.getProgress() <= 0) {
            binding.bookItemProgress.setText("本地书籍");
        } else {
            binding.bookItemProgress.setText(shelfGridProgressText(item.getProgress()));
        }
        binding.ivSyncLock.setVisibility(item.getSyncBadge() == 1 ? View.VISIBLE : View.GONE);
        binding.ivSyncCloud.setVisibility(item.getSyncBadge() == 2 ? View.VISIBLE : View.GONE);
        binding.syncProgress.setVisibility(item.getSyncBadge() == 3 ? View.VISIBLE : View.GONE);
        binding.ivAudioBadge.setVisibility(item.getResType() == 3 ? View.VISIBLE : View.GONE);
        applyBookCoverRatio(binding.bookCoverContainer, binding.bookItemImg);
        loadBookCover(binding.bookItemImg, item);
        applySelectionIndicator(binding.ivSelect, item);
        applyShelfProgress(binding.shelfProgress, item, true);
    }

    /**
     * A local image path wins when it is an http(s) URL or an existing file. A missing file falls
     * through to the server coverPath. Both paths decode at 540x540.
     */
    private void loadBookCover(ImageView imageView, BookshelfDisplayItem item) {
        if (imageView == null || item == null) {
            return;
        }
        String localImagePath = item.getLocalImagePath();
        Object localCover = null;
        if (!TextUtils.isEmpty(localImagePath)) {
            if (localImagePath.startsWith("http://") || localImagePath.startsWith("https://")) {
                localCover = localImagePath;
            } else {
                File coverFile = new File(localImagePath);
                if (coverFile.exists()) {
                    localCover = coverFile;
                }
            }
            if (localCover != null) {
                Glide.with(this.requireActivity())
                        .load(localCover)
                        .override(540)
                        .error(R.drawable.no_cover)
                        .fallback(R.drawable.no_cover)
                        .into(imageView);
                return;
            }
        }
        if (!TextUtils.isEmpty(item.getCoverPath())) {
            String coverUrl = Constans.getImageUrl(item.getCoverPath());
            Log.i("BookCover", "title=" + item.getTitle() + " url=" + coverUrl);

            com.bumptech.glide.Glide.with(this.requireActivity())
                    .load(coverUrl)
                    .override(540)
                    .error(R.drawable.no_cover)
                    .fallback(R.drawable.no_cover)
                    .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                        @Override public boolean onLoadFailed(@androidx.annotation.Nullable com.bumptech.glide.load.engine.GlideException e,
                                                              Object model,
                                                              com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target,
                                                              boolean isFirstResource) {
                            android.util.Log.e("BookCover", "load FAILED url=" + coverUrl + " model=" + model, e);
                            // Returning false lets Glide still apply the error drawable after
                            // logging.
                            return false;
                        }
                        @Override public boolean onResourceReady(android.graphics.drawable.Drawable resource,
                                                                 Object model,
                                                                 com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target,
                                                                 com.bumptech.glide.load.DataSource dataSource,
                                                                 boolean isFirstResource) {
                            android.util.Log.i("BookCover", "load OK url=" + coverUrl + " source=" + dataSource);
                            return false;
                        }
                    })
                    .into(imageView);



        } else {
            imageView.setImageResource(R.drawable.no_cover);
        }
    }

    /**
     * Cover ratio 2 means 3:4 (width:height). Any other value gives a square.
     */
    private void applyBookCoverRatio(android.view.View coverContainer, ImageView imageView) {
        int ratio = BookshelfDisplayPrefs.getCoverRatio();
        if (coverContainer != null && coverContainer.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) coverContainer.getLayoutParams();
            if (params.width > 0 && params.height > 0) {
                // For a fixed size, the width is derived from the height with integer division. A
                // height of 160 gives 120, and a height of 150 gives 112. The ratio string is
                // cleared so it does not compete with the explicit width.
                params.width = ratio == 2 ? params.height * 3 / 4 : params.height;
                params.dimensionRatio = null;
            } else {
                // Width or height is 0 or negative here (match-constraint or a special size), so
                // the ratio is left to ConstraintLayout.
                params.dimensionRatio = ratio == 2 ? "3:4" : "1:1";
            }
            coverContainer.setLayoutParams(params);
        }
        if (imageView != null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    private void applySelectionIndicator(ImageView selectMark, BookshelfDisplayItem item) {
        if (selectMark == null) {
            return;
        }
        if (!selectionMode) {
            selectMark.setVisibility(View.GONE);
            return;
        }
        selectMark.setVisibility(View.VISIBLE);
        selectMark.setImageResource(isBookSelected(item)
                ? R.drawable.ic_checked
                : R.drawable.ic_uncheck);
    }

    private boolean isBookSelected(BookshelfDisplayItem item) {
        return item != null && selectedBookKeys.contains(buildBookItemKey(item));
    }

    /**
     * Priority order is local key, then res key, then remote book key, then shelf key, then path.
     * The prefixes keep the id spaces apart, so local 5 and res "5" never collide. A null item
     * yields "".
     */
    private String buildBookItemKey(BookshelfDisplayItem item) {
        if (item == null) {
            return "";
        }
        if (item.getLocalKey() > 0) {
            return "local_" + item.getLocalKey();
        }
        if (!TextUtils.isEmpty(item.getResKey())) {
            return "res_" + item.getResKey();
        }
        if (!TextUtils.isEmpty(item.getRemoteBookKey())) {
            return "book_" + item.getRemoteBookKey();
        }
        if (!TextUtils.isEmpty(item.getBookshelfKey())) {
            return "shelf_" + item.getBookshelfKey();
        }
        // firstNonEmpty never returns null here, because String.valueOf of an int is never empty.
        // Without a local path, the key depends on hashCode, which is per-instance unless
        // BookshelfDisplayItem overrides it.
        return "path_" + firstNonEmpty(item.getLocalPath(), String.valueOf(item.hashCode()));
    }

    private void toggleBookSelection(BookshelfDisplayItem item) {
        String key = buildBookItemKey(item);
        if (selectedBookKeys.contains(key)) {
            selectedBookKeys.remove(key);
        } else {
            selectedBookKeys.add(key);
        }
        updateSelectionCount();
    }

    /**
     * Starting selection always clears any previous keys before the list is redrawn with check
     * marks.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        selectedBookKeys.clear();
        if (selectionBar != null) {
            selectionBar.setVisibility(View.VISIBLE);
        }
        updateSelectionCount();
        refreshActiveBookshelfAdapter();
    }

    private void exitSelectionMode() {
        selectionMode = false;
        selectedBookKeys.clear();
        if (selectionBar != null) {
            selectionBar.setVisibility(View.GONE);
        }
        updateSelectionCount();
        refreshActiveBookshelfAdapter();
    }

    /**
     * Sync is offered only if some selected local-capable item is not in sync state 1 and has no
     * remote key. Upload is offered for any selected local-capable item.
     */
    private void updateSelectionCount() {
        if (selectionCountText != null) {
            selectionCountText.setText("已选 " + selectedBookKeys.size() + " 项");
        }
        if (binding != null && binding.selectionSync != null && binding.selectionUpload != null) {
            boolean showSync = false;
            boolean showUpload = false;
            for (BookshelfDisplayItem item : this.displayBookInfoList) {
                if (item == null || !selectedBookKeys.contains(buildBookItemKey(item))) {
                    continue;
                }
                if (item.getResType() == 1 || item.isLocal()) {
                    if (item.getSyncState() != 1 && TextUtils.isEmpty(item.getRemoteBookKey())) {
                        showSync = true;
                    }
                    showUpload = true;
                }
            }
            binding.selectionSync.setVisibility(showSync ? View.VISIBLE : View.GONE);
            binding.selectionUpload.setVisibility(showUpload ? View.VISIBLE : View.GONE);
        }
    }

    // ──────────── 书架筛选：全部 / 本机 / 网络 / 有声 ────────────

    private void initShelfFilter() {
        if (binding == null) return;
        binding.filterAll.setOnClickListener(v -> {
            shelfFilter = 0;
            refreshFilterChips();
            filterData(currentQuery);
        });
        binding.filterLocal.setOnClickListener(v -> {
            shelfFilter = 1;
            refreshFilterChips();
            filterData(currentQuery);
        });
        binding.filterOnline.setOnClickListener(v -> {
            shelfFilter = 2;
            refreshFilterChips();
            filterData(currentQuery);
        });
        binding.filterAudio.setOnClickListener(v -> {
            shelfFilter = 3;
            refreshFilterChips();
            filterData(currentQuery);
        });
        refreshFilterChips();
    }

    /**
     * Any failure, including a detached fragment in requireActivity, is logged and swallowed.
     */
    private void openHomeTab() {
        try {
            NavigationBarView navigationBarView =
                    requireActivity().findViewById(R.id.nav_view);
            if (navigationBarView != null) {
                navigationBarView.setSelectedItemId(R.id.navigation_notifications);
            }
        } catch (Throwable throwable) {
            android.util.Log.w("HomeFragment", "openHomeTab failed", throwable);
        }
    }

    private void refreshFilterChips() {
        if (binding == null) return;
        setFilterChipStyle(binding.filterAll, shelfFilter == 0);
        setFilterChipStyle(binding.filterLocal, shelfFilter == 1);
        setFilterChipStyle(binding.filterOnline, shelfFilter == 2);
        setFilterChipStyle(binding.filterAudio, shelfFilter == 3);
    }

    private void setFilterChipStyle(TextView chipView, boolean active) {
        if (chipView == null) return;
        chipView.setSelected(active);
        float density = getResources().getDisplayMetrics().density;
        if (active) {
            int accent = AppThemeManager.getAccentColor();
            GradientDrawable activeDrawable = new GradientDrawable();
            activeDrawable.setShape(GradientDrawable.RECTANGLE);
            // 13dp corner radius. The stroke is at least 1px: density 0.75 rounds to 1, and
            // density 2.625 rounds to 3.
            activeDrawable.setCornerRadius(13f * density);
            activeDrawable.setColor(withAlpha(accent, washAlpha()));
            activeDrawable.setStroke(Math.max(1, Math.round(density)), withAlpha(accent, lineAlpha()));
            chipView.setBackground(activeDrawable);
            chipView.setTextColor(accent);
        } else {
            chipView.setBackgroundResource(R.drawable.ui_shelf_chip_off);
            chipView.setTextColor(ContextCompat.getColor(requireContext(), R.color.ui_shelf_ink2));
        }
    }

    private void deleteSelectedBooks() {
        if (selectedBookKeys.isEmpty()) {
            Toast.makeText(requireContext(), "请先选择书籍", Toast.LENGTH_SHORT).show();
            return;
        }
        // Items must be collected before exitSelectionMode, which clears selectedBookKeys.
        List<BookshelfDisplayItem> selectedItems = new ArrayList<>();
        for (BookshelfDisplayItem item : this.displayBookInfoList) {
            if (item != null && selectedBookKeys.contains(buildBookItemKey(item))) {
                selectedItems.add(item);
            }
        }
        exitSelectionMode();
        List<String> bookshelfKeys = new ArrayList<>();
        List<BookshelfDisplayItem> deferredItems = new ArrayList<>();
        for (BookshelfDisplayItem item : selectedItems) {
            if (item == null) {
                continue;
            }
            // Items with a remote note id, or with no bookshelf key, are resolved one by one.
            // Plain bookshelf entries are deleted remotely in a single batch.
            if (item.getRemoteNoteId() > 0) {
                deferredItems.add(item);
            } else if (!TextUtils.isEmpty(item.getBookshelfKey())) {
                bookshelfKeys.add(item.getBookshelfKey());
            } else {
                deferredItems.add(item);
            }
        }
        if (!bookshelfKeys.isEmpty()) {
            deleteRemoteBookshelfItems(bookshelfKeys);
        }
        for (BookshelfDisplayItem item : deferredItems) {
            // The local lookup runs off the UI thread. The delete itself runs on the UI thread
            // only while the fragment is still added. A local copy takes precedence over a remote
            // delete.
            DbTasks.run(() -> {
                BookInfo localBookInfo = resolveAvailableLocalBookshelfBook(item);
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    if (localBookInfo != null) {
                        deleteLocalBook(localBookInfo);
                        return;
                    }
                    if (!TextUtils.isEmpty(item.getBookshelfKey())
                            || item.getRemoteNoteId() > 0
                            || !TextUtils.isEmpty(item.getResKey())
                            || !TextUtils.isEmpty(item.getRemoteBookKey())) {
                        deleteRemoteBookshelfItem(item);
                        return;
                    }
                    // Reached only when the item has no local book and none of the four remote
                    // identifiers.
                    Toast.makeText(requireContext(), "该条目缺少删除信息，已跳过", Toast.LENGTH_SHORT).show();
                });
            });
        }
    }

    private void uploadSelectedBooks() {
        if (selectedBookKeys.isEmpty()) {
            Toast.makeText(requireContext(), "请先选择书籍", Toast.LENGTH_SHORT).show();
            return;
        }
        List<BookshelfDisplayItem> selectedItems = new ArrayList<>();
        for (BookshelfDisplayItem item : this.displayBookInfoList) {
            if (item != null && selectedBookKeys.contains(buildBookItemKey(item))) {
                selectedItems.add(item);
            }
        }
        // 仅处理含本地书籍的条目；在线来的可播放作品不参与网盘上传。
        List<BookshelfDisplayItem> uploadItems = new ArrayList<>();
        int skippedOnline = 0;
        int skippedMissing = 0;
        for (BookshelfDisplayItem item : selectedItems) {
            // Eligibility also requires the local file to exist at the moment of the click.
            boolean localCapable = item.isLocal() || item.getResType() == 1;
            if (!localCapable) {
                skippedOnline++;
                continue;
            }
            String localPath = item.getLocalPath();
            if (TextUtils.isEmpty(localPath) || !new File(localPath).exists()) {
                skippedMissing++;
                continue;
            }
            uploadItems.add(item);
        }
        if (uploadItems.isEmpty()) {
            // The online message wins whenever any online item was skipped, even if some other
            // items were skipped for missing files.
            if (skippedOnline > 0) {
                Toast.makeText(requireContext(), "在线作品不支持上传网盘", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(), "没有可上传的本地书", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // For example, 5 selected with 1 online and 1 missing file shows "将上传 3 本本地书，已跳过 2 本".
        int skippedCount = skippedOnline + skippedMissing;
        Toast.makeText(requireContext(),
                "将上传 " + uploadItems.size() + " 本本地书"
                        + (skippedCount > 0 ? "，已跳过 " + skippedCount + " 本" : ""),
                Toast.LENGTH_SHORT).show();
        exitSelectionMode();
        uploadLocalBooksToNetdisk(uploadItems);
    }

    private void syncSelectedBooks() {
        if (selectedBookKeys.isEmpty()) {
            Toast.makeText(requireContext(), "请先选择书籍", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty stored userid is treated as not logged in.
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        List<Integer> localBookIds = new ArrayList<>();
        int skippedFromCloud = 0;
        for (BookshelfDisplayItem item : this.displayBookInfoList) {
            if (item != null && selectedBookKeys.contains(buildBookItemKey(item))) {
                BookInfo localBookInfo = resolveAvailableLocalBookshelfBook(item);
                if (localBookInfo != null && isManualSyncCandidate(localBookInfo, userId)) {
                    localBookIds.add(localBookInfo.getKey());
                } else {
                    // Counts both items with no local book and local books that fail
                    // isManualSyncCandidate.
                    skippedFromCloud++;
                }
            }
        }
        if (localBookIds.isEmpty()) {
            Toast.makeText(requireContext(), "没有可同步的本地书", Toast.LENGTH_SHORT).show();
            return;
        }
        // IDs are queued before the list refresh and before the cloud sync is started.
        BookshelfSyncState.addPendingSyncIds(userId, localBookIds);
        exitSelectionMode();
        refreshLocalAndDisplay();
        Toast.makeText(requireContext(),
                "已开始同步 " + localBookIds.size() + " 本书"
                        + (skippedFromCloud > 0 ? "，跳过 " + skippedFromCloud + " 本" : ""),
                Toast.LENGTH_SHORT).show();
        maybeStartCloudSync();
    }

    /**
     * Re-running the current filter rebuilds the visible list, which also redraws selection marks.
     */
    private void refreshActiveBookshelfAdapter() {
        filterData(currentQuery);
    }

    
}
