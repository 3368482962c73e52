/*
 * Builds one bookshelf row, either from a local BookInfo alone or from a server bookshelf entry. A
 * server entry is merged with optional book details and an optional matching local copy. Both
 * factories resolve titles, covers, timestamps and keys from several fallbacks, so the adapter
 * reads a single flat object. After construction only progress and the sync badge can change.
 */
package cn.calsavia.android.ui.home.model;

import android.text.TextUtils;

import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.roomdb.entity.BookInfo;

import java.io.File;

public class BookshelfDisplayItem {
    /**
     * Values for syncBadge. An item starts at SYNC_BADGE_NONE and changes only through
     * setSyncBadge.
     */
    public static final int SYNC_BADGE_NONE = 0;
    public static final int SYNC_BADGE_LOCK = 1;
    public static final int SYNC_BADGE_CLOUD = 2;
    public static final int SYNC_BADGE_SYNCING = 3;

    /**
     * local records which factory built the item. localAvailable is also set for a remote item
     * built with a matching BookInfo.
     */
    private boolean local;
    private boolean localAvailable;
    private int localKey;
    private String localPath;
    private String localImagePath;
    private String title;
    private String coverPath;
    private String bookshelfKey;
    private int resType;
    private String resKey;
    private int remoteNoteId;
    private double progress;
    /**
     * Local items hold seconds, from resolveLocalUpdateTime. Remote items copy the server value
     * unchanged.
     */
    private long updateTime;
    private String userNickname;
    private int syncState;
    private int syncBadge = SYNC_BADGE_NONE;
    private int remoteUserId;

    private String remoteBookKey;
    private String remoteFileHash;
    private String remoteFilePath;
    private String remoteFileName;
    private long remoteFileSize;
    private int syncPolicy;
    private int syncStatus;

    /**
     * resType is fixed at 1. The remote key, sync state and file hash are carried over from the
     * local record. remoteFilePath stays null, so canDownload returns false.
     */
    public static BookshelfDisplayItem fromLocal(BookInfo bookInfo) {
        BookshelfDisplayItem item = new BookshelfDisplayItem();
        item.local = true;
        item.localAvailable = true;
        item.localKey = bookInfo.getKey();
        item.localPath = bookInfo.getPath();
        item.localImagePath = bookInfo.getImagePath();
        item.title = bookInfo.getTitle();
        item.updateTime = resolveLocalUpdateTime(bookInfo);
        item.resType = 1;
        item.remoteBookKey = bookInfo.getRemoteBookKey();
        item.syncState = bookInfo.getSyncState();
        item.remoteFileHash = bookInfo.getRemoteFileHash();
        return item;
    }

    /**
     * overrideProgress replaces the server progress unless it is NaN, so a caller passes
     * Double.NaN to keep the server value. When book is null, only remoteBookKey is filled from
     * res_key, and the file, policy and status fields keep their defaults.
     */
    public static BookshelfDisplayItem fromRemote(BookshelfItemBean bookshelf, BookListItemBean book,
                                                  BookInfo localBookInfo, double overrideProgress) {
        BookshelfDisplayItem item = new BookshelfDisplayItem();
        item.local = false;
        item.bookshelfKey = bookshelf.getBookshelf_key();
        item.resType = bookshelf.getRes_type();
        item.resKey = bookshelf.getRes_key();
        item.remoteNoteId = bookshelf.getNoteId();
        item.updateTime = bookshelf.getUpdate_time();
        if (book != null) {
            // The book key falls back to res_key. If both are empty the key becomes an empty
            // string, not null.
            item.remoteBookKey = firstNonEmpty(book.getBook_key(), bookshelf.getRes_key());
            item.remoteFileHash = book.getFile_hash();
            item.remoteFilePath = book.getFile_path();
            item.remoteFileName = book.getFile_name();
            item.remoteFileSize = book.getFile_size();
            item.syncPolicy = book.getSync_policy();
            item.syncStatus = book.getSync_status();
        } else {
            item.remoteBookKey = bookshelf.getRes_key();
        }
        String title = null;
        String coverPath = null;
        BookshelfItemBean.ResBean res = bookshelf.getRes();
        if (res != null) {
            item.progress = res.getProgress();
            title = res.getTitle();
            coverPath = res.getCover_path();
            BookshelfItemBean.UserBean user = res.getUser();
            if (user != null) {
                item.remoteUserId = user.getId();
                item.userNickname = user.getNickname();
                // A missing resource cover falls back to the owner's head picture. The book's own
                // cover is therefore used only when both of these are empty.
                if (TextUtils.isEmpty(coverPath)) {
                    coverPath = user.getHead_pic();
                }
            }
        }
        if (!Double.isNaN(overrideProgress)) {
            item.progress = overrideProgress;
        }
        String localTitle = localBookInfo == null ? null : localBookInfo.getTitle();
        // Title priority runs: resource title, book title, local title, file name, owner nickname,
        // then a fixed placeholder, so the title is never empty. For example, with an empty
        // resource title, book null and local title "A", the result is "A".
        item.title = firstNonEmpty(title,
                book == null ? null : book.getTitle(),
                localTitle,
                book == null ? null : book.getFile_name(),
                item.userNickname,
                "未命名书架条目");
        // Ends as an empty string when no source has a cover.
        item.coverPath = firstNonEmpty(coverPath, book == null ? null : book.getCover_path());
        if (localBookInfo != null) {
            item.localAvailable = true;
            item.localKey = localBookInfo.getKey();
            item.localPath = localBookInfo.getPath();
            item.localImagePath = localBookInfo.getImagePath();
            // For res_type 2, the resolved server cover (resource cover or owner head picture)
            // replaces the local image path, and a non-empty resource title is kept as the title.
            if (bookshelf.getRes_type() == 2) {
                if (!TextUtils.isEmpty(title)) {
                    item.title = title;
                }
                if (!TextUtils.isEmpty(coverPath)) {
                    item.localImagePath = coverPath;
                }
            }
        }
        return item;
    }

    /**
     * Returns the first argument that is neither null nor empty, otherwise an empty string, so the
     * result is never null.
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

    /**
     * Derives an update time in seconds. A numeric id is read as a timestamp; if the id is empty
     * or not a number, the file's last-modified time is used; with no usable file the result is 0.
     */
    private static long resolveLocalUpdateTime(BookInfo bookInfo) {
        if (bookInfo == null) {
            return 0L;
        }
        String id = bookInfo.getId();
        if (!TextUtils.isEmpty(id)) {
            try {
                // Example: id 1500000000000 is above the threshold and becomes 1500000000. A
                // non-numeric id throws, and the check falls through to the file.
                long value = Long.parseLong(id);
                // values above this threshold are treated as milliseconds
                return value > 100000000000L ? value / 1000L : value;
            } catch (NumberFormatException ignored) {
            }
        }
        if (!TextUtils.isEmpty(bookInfo.getPath())) {
            File file = new File(bookInfo.getPath());
            if (file.exists()) {
                // lastModified is in milliseconds and is divided to match the seconds from the id
                // branch.
                return file.lastModified() / 1000L;
            }
        }
        return 0L;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * True for every local item and for remote items built with a matching BookInfo.
     */
    public boolean hasLocalCopy() {
        return localAvailable;
    }

    /**
     * Only remote items with a server file path qualify. This can be true even when a local copy
     * also exists.
     */
    public boolean canDownload() {
        return !local && !TextUtils.isEmpty(remoteFilePath);
    }

    public int getLocalKey() {
        return localKey;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getLocalImagePath() {
        return localImagePath;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getBookshelfKey() {
        return bookshelfKey;
    }

    public int getResType() {
        return resType;
    }

    public String getResKey() {
        return resKey;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getSyncState() {
        return syncState;
    }

    public int getSyncBadge() {
        return syncBadge;
    }

    /**
     * No check is made that the value is one of the SYNC_BADGE_ constants.
     */
    public void setSyncBadge(int syncBadge) {
        this.syncBadge = syncBadge;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public int getRemoteUserId() {
        return remoteUserId;
    }

    public int getRemoteNoteId() {
        return remoteNoteId;
    }

    public String getRemoteBookKey() {
        return remoteBookKey;
    }

    public String getRemoteFileHash() {
        return remoteFileHash;
    }

    public String getRemoteFilePath() {
        return remoteFilePath;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public long getRemoteFileSize() {
        return remoteFileSize;
    }

    public int getSyncPolicy() {
        return syncPolicy;
    }

    public int getSyncStatus() {
        return syncStatus;
    }
}
