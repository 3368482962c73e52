package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.ReaderHistoryManager;
import cn.calsavia.android.adapter.BindingItemListen;
import cn.calsavia.android.adapter.BookShelfFlexibleAdapter;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.databinding.FragmentHomeBinding;
import cn.calsavia.android.databinding.ItemBookListBinding;
import cn.calsavia.android.databinding.ItemBookListModeBinding;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.FileHashUtils;
import cn.calsavia.android.util.FilePickerUtils;
import cn.calsavia.android.util.SPUtils;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HomeFragment extends Fragment {

    private Activity activity;

    private AppDatabase appDatabase = MyApplication.getAppDatabase();

    private FragmentHomeBinding binding;
    private final List<BookInfo> localBookInfoList = new ArrayList<>();
    private final List<BookshelfItemBean> remoteBookshelfList = new ArrayList<>();
    private final List<BookListItemBean> remoteBookList = new ArrayList<>();
    private final List<BookshelfDisplayItem> displayBookInfoList = new ArrayList<>();
    /**
     * Trailing zeros are dropped: 12.5 formats as "12.5" and 12.0 as "12".
     */
    private final DecimalFormat progressFormat = new DecimalFormat("0.##");
    private BookShelfFlexibleAdapter shelfAdapter;
    private View selectionBar;
    private TextView selectionCountText;
    private String currentQuery = "";
    private int lastFilteredCount = 0;
    int i = 0;
    private void openLocalLiteratureBookshelfItem(BookshelfDisplayItem bookInfo, BookInfo localBookInfo){
        if (!isAdded() || bookInfo == null || !isLocalBookAvailable(localBookInfo)) {
            return;
        }
        // The first non-empty key wins: the item's resKey, then its remote book key, then the
        // remote key stored on the local row.
        String articleKey = firstNonEmpty(
                bookInfo.getResKey(),
                bookInfo.getRemoteBookKey(),
                localBookInfo.getRemoteBookKey()
        );
        // Without any article key this is an ordinary book open. No reading history is written,
        // and the article id is not passed to the reader.
        if (TextUtils.isEmpty(articleKey)) {
            openBook(localBookInfo);
            return;
        }
        // Encrypted files skip ensureBookInfoReadable; only a plain file must pass it, and if it
        // fails nothing is recorded or opened.
        boolean encrypted = ArticleFileProtection.isEncryptedFile(localBookInfo.getPath());
        if (!encrypted && !ensureBookInfoReadable(localBookInfo, bookInfo.getTitle())) {
            return;
        }
        ReaderHistoryManager.HistoryItem historyItem = ReaderHistoryManager.findArticleItem(articleKey);
        String subtitle = firstNonEmpty(historyItem == null ? null : historyItem.subtitle, bookInfo.getUserNickname());
        // A positive remote user id on the item takes priority over the owner saved in history.
        // With neither, the owner stays null.
        String ownerUserId = bookInfo.getRemoteUserId() > 0
                ? String.valueOf(bookInfo.getRemoteUserId())
                : (historyItem == null ? null : historyItem.ownerUserId);
        String coverPath = firstNonEmpty(bookInfo.getCoverPath(), historyItem == null ? null : historyItem.coverPath);
        // noteId falls back from the item to history to 0, but articleNoteId only ever comes from
        // history.
        int noteId = bookInfo.getRemoteNoteId() > 0 ? bookInfo.getRemoteNoteId() : (historyItem == null ? 0 : historyItem.noteId);
        int articleNoteId = historyItem == null ? 0 : historyItem.articleNoteId;
        ReaderHistoryManager.recordArticle(
                articleKey,
                noteId,
                articleNoteId,
                ownerUserId,
                bookInfo.getTitle(),
                subtitle,
                coverPath,
                localBookInfo.getPath(),
                localBookInfo.getKey()
        );
        markBookAsRecentlyOpened(localBookInfo);
        // The id is overwritten with the current time in milliseconds, as a string, before the row
        // update is queued on DbTasks.
        localBookInfo.setId(String.valueOf(System.currentTimeMillis()));
        DbTasks.run(() -> appDatabase.bookInfoDao().update(localBookInfo));
        String finalArticleKey = articleKey;
        // Encryption is checked again on the current path. An encrypted file opens through the
        // decrypted path given to the callback, and a plain file opens from its stored path.
        if (ArticleFileProtection.isEncryptedFile(localBookInfo.getPath())) {
            openEncryptedArticleFile(localBookInfo, readablePath ->
                    startBookActivity(localBookInfo, readablePath, true, true, finalArticleKey, articleNoteId));
            return;
        }
        startBookActivity(localBookInfo, localBookInfo.getPath(), true, true, finalArticleKey, articleNoteId);
    }
    private void openArticleBook(BookInfo localBookInfo, LNoteSecBean noteDetail){
        if (!isAdded() || localBookInfo == null || !isLocalBookAvailable(localBookInfo)) {
            return;
        }
        boolean encrypted = ArticleFileProtection.isEncryptedFile(localBookInfo.getPath());
        String suggestedTitle = noteDetail == null ? null : noteDetail.title;
        if (!encrypted && !ensureBookInfoReadable(localBookInfo, suggestedTitle)) {
            return;
        }
        String articleKey = noteDetail == null ? null : noteDetail.articleKey;
        int noteId = 0;
        int articleNoteId = noteDetail != null && noteDetail.fileSec != null ? noteDetail.fileSec.getNoteId() : 0;
        String coverPath = null;
        // History is recorded only when the note carries a non-empty article key; otherwise noteId
        // and coverPath stay at 0 and null.
        if (noteDetail != null && !TextUtils.isEmpty(noteDetail.articleKey)) {
            String subtitle = "";
            String ownerUserId = null;
            if (noteDetail.user != null) {
                // The nickname is preferred, and the username is used when the nickname is empty.
                subtitle = TextUtils.isEmpty(noteDetail.user.getNickname())
                        ? noteDetail.user.getUsername()
                        : noteDetail.user.getNickname();
                ownerUserId = String.valueOf(noteDetail.user.getId());
            }
            if (noteDetail.pictures != null && !noteDetail.pictures.isEmpty()) {
                coverPath = noteDetail.pictures.get(0).getPath();
            }
            noteId = noteDetail.id == null ? 0 : noteDetail.id.intValue();
            ReaderHistoryManager.recordArticle(
                    articleKey,
                    noteId,
                    articleNoteId,
                    ownerUserId,
                    noteDetail.title,
                    subtitle,
                    coverPath,
                    localBookInfo.getPath(),
                    localBookInfo.getKey()
            );
        }
        markBookAsRecentlyOpened(localBookInfo);
        localBookInfo.setId(String.valueOf(System.currentTimeMillis()));
        DbTasks.run(() -> appDatabase.bookInfoDao().update(localBookInfo));
        String finalArticleKey = articleKey;
        int finalArticleNoteId = articleNoteId;
        if (ArticleFileProtection.isEncryptedFile(localBookInfo.getPath())) {
            openEncryptedArticleFile(localBookInfo, readablePath ->
                    startBookActivity(localBookInfo, readablePath, true, true, finalArticleKey, finalArticleNoteId));
            return;
        }
        startBookActivity(localBookInfo, localBookInfo.getPath(), true, true, finalArticleKey, finalArticleNoteId);
    }
    /**
     * Three sources are checked in turn: the audio info, the general info, then the file section.
     * The first one that looks like audio decides the result.
     */
    private boolean isRemoteAudioNote(Note remoteNote) {
        if (remoteNote == null) {
            return false;
        }
        if (remoteNote.getAudioInfo() != null
                && (!TextUtils.isEmpty(remoteNote.getAudioInfo().audioKey)
                || isAudioFilePath(remoteNote.getAudioInfo().filePath)
                || isAudioFileType(remoteNote.getAudioInfo().fileType))) {
            return true;
        }
        if (remoteNote.getInfo() != null
                && (!TextUtils.isEmpty(remoteNote.getInfo().getAudioKey())
                || isAudioFilePath(remoteNote.getInfo().getFilePath())
                || isAudioFileType(remoteNote.getInfo().getFileType())
                || isAudioFilePath(remoteNote.getInfo().getFileName()))) {
            return true;
        }
        if (remoteNote.getFileSec() != null) {
            return isAudioFilePath(remoteNote.getFileSec().getPath())
                    || isAudioFilePath(remoteNote.getFileSec().getName())
                    || isAudioFilePath(remoteNote.getFileSec().getSuffix());
        }
        return false;
    }

    /**
     * This is a substring match after lower-casing, so "audio/mpeg" and "MP3" both count.
     */
    private boolean isAudioFileType(String fileType) {
        if (TextUtils.isEmpty(fileType)) {
            return false;
        }
        String value = fileType.toLowerCase();
        return value.contains("audio")
                || value.contains("mp3")
                || value.contains("wav")
                || value.contains("m4a")
                || value.contains("aac");
    }

    /**
     * Only the ending is checked, ignoring case, so "Song.MP3" matches.
     */
    private boolean isAudioFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String value = path.toLowerCase();
        return value.endsWith(".mp3")
                || value.endsWith(".wav")
                || value.endsWith(".m4a")
                || value.endsWith(".aac")
                || value.endsWith(".flac")
                || value.endsWith(".ogg");
    }

    /**
     * A full http or https URL is returned unchanged. A leading slash is dropped so the joined URL
     * has one slash: "/books/a.epub" becomes the base plus "books/a.epub".
     */
    private String buildRemoteDownloadUrl(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
            return filePath;
        }
        if (filePath.startsWith("/")) {
            return "https://server.reader.example/" + filePath.substring(1);
        }
        return "https://server.reader.example/" + filePath;
    }

    private String formatProgress(double progress) {
        return progressFormat.format(progress);
    }

    /**
     * Tablets show a whole percent and phones show up to two decimals. For 42.857, a tablet shows
     * "43" and a phone shows "42.86".
     */
    private String shelfGridProgressText(double progress) {
        if (AdaptiveUtils.isTablet(getContext())) {
            return "已读 " + Math.round(progress) + "%";
        }
        return "已读 " + formatProgress(progress) + "%";
    }

    /**
     * The same open time is saved under four identities so a shelf entry matched by any one of
     * them can later find it. It is stored in seconds, not milliseconds.
     */
    private void markBookAsRecentlyOpened(BookInfo localBookInfo) {
        if (localBookInfo == null) {
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        saveBookLastOpenTime("remoteBookKey", localBookInfo.getRemoteBookKey(), now);
        saveBookLastOpenTime("remoteFileHash", localBookInfo.getRemoteFileHash(), now);
        saveBookLastOpenTime("localPath", localBookInfo.getPath(), now);
        saveBookLastOpenTime("localKey", String.valueOf(localBookInfo.getKey()), now);
    }

    /**
     * Returns the newest time across all identities the item has, or 0 when none was ever
     * recorded.
     */
    private long getBookshelfItemLastOpenTime(BookshelfDisplayItem item) {
        if (item == null) {
            return 0L;
        }
        long lastOpenTime = 0L;
        lastOpenTime = Math.max(lastOpenTime, getBookLastOpenTime("remoteBookKey", item.getRemoteBookKey()));
        lastOpenTime = Math.max(lastOpenTime, getBookLastOpenTime("resKey", item.getResKey()));
        lastOpenTime = Math.max(lastOpenTime, getBookLastOpenTime("remoteFileHash", item.getRemoteFileHash()));
        lastOpenTime = Math.max(lastOpenTime, getBookLastOpenTime("localPath", item.getLocalPath()));
        // A local key of 0 or less is not looked up.
        if (item.getLocalKey() > 0) {
            lastOpenTime = Math.max(lastOpenTime, getBookLastOpenTime("localKey", String.valueOf(item.getLocalKey())));
        }
        return lastOpenTime;
    }

    private void saveBookLastOpenTime(String keyType, String keyValue, long timestampSeconds) {
        // Empty identities and non-positive timestamps are never written.
        if (TextUtils.isEmpty(keyValue) || timestampSeconds <= 0) {
            return;
        }
        SPUtils.getInstance().putLong(buildBookLastOpenSpKey(keyType, keyValue), timestampSeconds);
    }

    private long getBookLastOpenTime(String keyType, String keyValue) {
        if (TextUtils.isEmpty(keyValue)) {
            return 0L;
        }
        return SPUtils.getInstance().getLong(buildBookLastOpenSpKey(keyType, keyValue), 0L);
    }

    /**
     * Keys are scoped per user, with "guest" when no user id is stored. For example, user "42" and
     * localPath "/b/a.epub" give "book_last_open_42_localPath_/b/a.epub".
     */
    private String buildBookLastOpenSpKey(String keyType, String keyValue) {
        String userId = SPUtils.getInstance().getString("userid", "");
        String scopedUserId = TextUtils.isEmpty(userId) ? "guest" : userId;
        return "book_last_open_" + scopedUserId + "_" + keyType + "_" + keyValue;
    }

    private void logBookshelfStats(String step) {
        // Logs the size of every source list and the current filter in one line, so merge and
        // filter results can be compared.
        Log.i("HomeFragment", "bookshelfStats: source=" + step
                + ", userId=" + SPUtils.getInstance().getString("userid", "")
                + ", local=" + localBookInfoList.size()
                + ", bookshelfApi=" + remoteBookshelfList.size()
                + ", bookApi=" + remoteBookList.size()
                + ", merged=" + displayBookInfoList.size()
                + ", filtered=" + lastFilteredCount
                + ", query=" + currentQuery);
    }
    public void requestFileSelector() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The result returns with request code 15, separate from the 1002 used by openFile.
        startActivityForResult(intent, 15);
    }
    private void initView(){
        binding.addBook.setOnClickListener(view -> showBookshelfAddMenu());
        // This is the SearchView's internal plate; the null check keeps layouts without it from
        // failing.
        View searchPlate = binding.searchView.findViewById(com.lihang.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
        binding.searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterData(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                filterData(newText);
                return true;
            }
        });
        binding.bookshelfRv.setLayoutManager(new GridLayoutManager(requireActivity(), AdaptiveUtils.shelfSpanCount(requireActivity())));
        binding.bookshelfRv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
// Offsets are in pixels. Tablets get 8 on each side and 16 below, and phones get 20 on all three.
int margin = AdaptiveUtils.isTablet(requireActivity()) ? 8 : 20;
                outRect.set(margin, 0, margin, AdaptiveUtils.isTablet(requireActivity()) ? 16 : 20);
            }
        });
        // This callback is where each row is bound: it fills the card and attaches click and
        // long-press handlers for both the list layout and the grid layout.
        shelfAdapter = new BookShelfFlexibleAdapter(requireActivity(), new BindingItemListen<BookshelfDisplayItem, ViewDataBinding>() {
            @Override
            public void onItemClick(ViewDataBinding binding, BookshelfDisplayItem bookInfo, int position) {
                if (binding instanceof ItemBookListModeBinding) {
                    ItemBookListModeBinding listBinding = (ItemBookListModeBinding) binding;
                    bindBookshelfListCard(listBinding, bookInfo);
                    listBinding.getRoot().setOnClickListener(view -> handleBookItemAction(bookInfo));
                    listBinding.getRoot().setOnLongClickListener(view -> {
                        handleBookItemLongPress(bookInfo);
                        return true;
                    });
                    listBinding.bookItemImg.setOnClickListener(view -> handleBookItemAction(bookInfo));
                    listBinding.bookItemImg.setOnLongClickListener(view -> handleBookCoverLongPress(bookInfo));
                } else if (binding instanceof ItemBookListBinding) {
                    ItemBookListBinding cardBinding = (ItemBookListBinding) binding;
                bindBookshelfCard(cardBinding, bookInfo);
                cardBinding.getRoot().setOnClickListener(view -> handleBookItemAction(bookInfo));
                cardBinding.getRoot().setOnLongClickListener(view -> {
                    handleBookItemLongPress(bookInfo);
                    return true;
                });
                cardBinding.bookItemImg.setOnClickListener(view -> handleBookItemAction(bookInfo));
                cardBinding.bookItemImg.setOnLongClickListener(view -> handleBookCoverLongPress(bookInfo));
            }
        }});
        binding.bookshelfRv.setAdapter(shelfAdapter);
        selectionBar = binding.selectionBar;
        selectionCountText = binding.selectionCount;
        binding.selectionSync.setOnClickListener(v -> syncSelectedBooks());
        binding.selectionDelete.setOnClickListener(v -> deleteSelectedBooks());
        binding.selectionUpload.setOnClickListener(v -> uploadSelectedBooks());
        binding.selectionCancel.setOnClickListener(v -> exitSelectionMode());
        initShelfFilter();
        binding.ivStyleSwitch.setOnClickListener(v -> toggleStylePanel());
        if (binding.btnShelfImport != null) binding.btnShelfImport.setOnClickListener(v -> openFile());
        if (binding.btnShelfOnline != null) binding.btnShelfOnline.setOnClickListener(v -> openHomeTab());
        applyThemeAccent();
        //下拉刷新
        binding.bookshelfRv.setLoadingMoreEnabled(true);
        binding.bookshelfRv.setLoadingMoreProgressStyle(4);
        binding.bookshelfRv.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // The adapter is cleared before the reload, and the refresh indicators are stopped
                // as soon as initData returns.
                shelfAdapter.cleanData();
                initData();
                binding.bookshelfRv.refreshComplete();
                binding.bookshelfRv.loadMoreComplete();
            }

            @Override
            public void onLoadMore() {
                binding.bookshelfRv.refreshComplete();
                binding.bookshelfRv.loadMoreComplete();
            }
        });
        applyBookshelfDisplayMode();
    }

    private void openFile(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        
        String[] mimeTypes = {
            "application/epub+zip",
            "application/x-mobipocket-ebook",
            "application/vnd.amazon.ebook",
            "application/octet-stream",
        };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // With multiple selection the chosen files come back in ClipData rather than in getData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, 1002);
    }
    private void handleSelectedBookFiles(Intent resultData) {
        ArrayList<Uri> uris = new ArrayList<>();
        // ClipData is read first for multi-select, and getData is the fallback for a single file.
        ClipData clipData = resultData.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else {
            Uri uri = resultData.getData();
            if (uri != null) {
                uris.add(uri);
            }
        }
        if (uris.isEmpty()) {
            Toast.makeText(activity, "未选择文件", Toast.LENGTH_SHORT).show();
            return;
        }
        importBooks(uris);
    }
    private static class ImportResult {
        int successCount;
        int skipCount;
        List<String> importedPaths;

        ImportResult(int successCount, int skipCount, List<String> importedPaths) {
            this.successCount = successCount;
            this.skipCount = skipCount;
            this.importedPaths = importedPaths;
        }
    }

    /**
     * The import runs off the main thread behind a progress dialog that cannot be cancelled, so
     * the user waits for the whole batch.
     */
    private void importBooks(ArrayList<Uri> uris) {
        new AsyncTask<ArrayList<Uri>, Void, ImportResult>() {
            private ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(requireContext());
                progressDialog.setMessage("正在导入 " + uris.size() + " 本书籍...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            @Override
            protected ImportResult doInBackground(ArrayList<Uri>... params) {
                int successCount = 0;
                int skipCount = 0;
                List<String> importedPaths = new ArrayList<>();
                String userId = BookScope.normalize(SPUtils.getInstance().getString("userid", ""));
                // The shelf for this user scope is read once before the loop. Books inserted
                // during this batch are not added to the list.
                List<BookInfo> localBooks = appDatabase.bookInfoDao().getBookInfosByScope(userId);
                for (Uri uri : params[0]) {
                    try {
                        // Each file is first copied into the app's book folder. A null path means
                        // the copy gave nothing, and that file counts as neither imported nor
                        // skipped.
                        String newPath = FilePickerUtils.copyUriToAppDir(
                            requireContext(),
                            uri,
                            requireContext().getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH
                        );
                        if (newPath != null) {
                            String hash = "";
                            // If hashing fails, the hash stays empty. The duplicate check then
                            // falls back to the path only, and the remote shelf check is skipped.
                            try {
                                hash = FileHashUtils.md5(new File(newPath));
                            } catch (Exception ignored) {
                            }
                            boolean exists = false;
                            for (BookInfo book : localBooks) {
                                // A file is a duplicate when its copied path matches a shelf row,
                                // or when its MD5 equals a row's remote file hash.
                                if (book.getPath().equals(newPath) || (!TextUtils.isEmpty(hash) && TextUtils.equals(hash, book.getRemoteFileHash()))) {
                                    exists = true;
                                    break;
                                }
                            }
                            // The remote shelf is consulted only when no local row already
                            // matched.
                            if (!exists && !TextUtils.isEmpty(hash)
                                    && isRemoteBookAlreadyOnShelf(hash)) {
                                exists = true;
                            }
                            if (exists) {
                                skipCount++;
                                continue;
                            }
                            BookInfo bookInfo = BookUtils.getBookInfoFromFile(requireContext(), newPath);
                            // A file that yields no book info is dropped without being counted.
                            if (bookInfo != null) {
                                prepareBookInfoForSync(bookInfo);
                                bookInfo.setUserId(userId);
                                appDatabase.bookInfoDao().insert(bookInfo);
                                successCount++;
                                importedPaths.add(newPath);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("HomeFragment", "导入失败", e);
                    }
                }
                return new ImportResult(successCount, skipCount, importedPaths);
            }
            @Override
            protected void onPostExecute(ImportResult result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only imports and duplicates are reported; files that failed or were dropped do
                // not appear in the message.
                String message = "成功导入 " + result.successCount + " 本书籍";
                if (result.skipCount > 0) {
                    message += "，跳过 " + result.skipCount + " 本重复书籍";
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                // Only rows inserted in this batch are queued for sync, before the shelf is
                // reloaded.
                queueLocalBookPathsForAutoSync(result.importedPaths);
                initData();
            }
        }.execute(uris);
    }

}
