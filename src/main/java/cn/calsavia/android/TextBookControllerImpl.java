/*
 * Connects the reading widget's text book controller to local storage. The reading position lives
 * in a per-book string option. Bookmarks live in an in-memory map from bookmark Uid to serialized
 * text, which the constructor fills from the bookmark DAO. Save and delete change the map at once,
 * pass the database write to DbTasks.run, then reload the widget's bookmarks and notify
 * BookNoteSyncManager. Query methods deserialize map values on every call, and
 * reloadBookmarksFromDatabase merges rows the map lacks before restoring the reading position on
 * the widget's queue.
 */
package cn.calsavia.android;

import android.app.Activity;
import android.content.Context;

import cn.calsavia.android.roomdb.dao.BookmarkDao;
import cn.calsavia.android.roomdb.entity.BookmarkEntity;
import cn.calsavia.android.util.DbTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.book.SerializerUtil;
import org.zenvovel.config.ConfigInterface;
import org.zenvovel.config.StringOption;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;
import org.zenvovel.text.widget.TextBookController;

public class TextBookControllerImpl extends TextBookController {
    private final TextWidgetExt widget;

    private final BookmarkDao bookmarkDao;
    /**
     * Keys are bookmark Uids, which are also the entity ids, and values are serialized bookmarks.
     * Every query method reads only this map. The database is read only here in the constructor
     * and in reloadBookmarksFromDatabase.
     */
    private final Map<String, String> bookmarks;
    /**
     * Held only in memory for the life of this controller and never written to storage.
     */
    private final HashSet<String> visitedHyperlinks = new HashSet<>();

    public TextBookControllerImpl(TextWidgetExt widget, Book book) {
        super(widget.getContext(), book);
        this.widget = widget;
        this.bookmarkDao = MyApplication.getAppDatabase().bookmarkDao();
        bookmarks = new HashMap<>();

        // Runs synchronously in the constructor. Rows that are null, or whose serialized bookmark
        // is null, are skipped.
        final List<BookmarkEntity> list = bookmarkDao.getBookmarkByBookId(String.valueOf(book.getId()));
        for (BookmarkEntity bookmark : list) {
            if (bookmark != null && bookmark.getBookmark() != null) {
                bookmarks.put(bookmark.getId(), bookmark.getBookmark());
            }
        }

    }

    /**
     * Option keyed by the group "book-position" and the book id, with an empty string as default.
     */
    private StringOption positionOption() {
        return ConfigInterface.instance(applicationContext).stringOption("book-position", String.valueOf(book.getId()), "");
    }

    @Override
    public Position position() {
        try {
            // Stored as "paragraph;element;char", so "12;3;40" gives FixedPosition(12, 3, 40). The
            // empty default splits to one empty part, Integer.valueOf throws, and null is
            // returned. Fewer than three parts also end in null.
            final String[] parts = positionOption().getValue().split(";");
            return new FixedPosition(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void storePosition(Position position) {
        // A null position is ignored and the stored value is kept.
        if (position != null) {
            positionOption().setValue(position.getParagraphIndex() + ";" + position.getElementIndex() + ";" + position.getCharIndex());
        }
    }

    @Override
    public List<HighlightingStyle> highlightingStyles() {
        return BookmarkStyleHelper.highlightingStyles();
    }

    @Override
    public int defaultHighlightingStyleId() {
        return 5;
    }

    @Override
    public void saveBookmark(Bookmark bookmark) {
        if (bookmark == null) {
            return;
        }

        // Captured before the reload below so the widget can stay on the current page.
        Position position = widget.currentReadingPosition();
        // The map is updated for hidden bookmarks too, but only visible ones are written to the
        // database, reloaded and synced.
        bookmarks.put(bookmark.Uid, SerializerUtil.serialize(bookmark));
        if (bookmark.isVisible) {
            DbTasks.run(() -> {
                BookmarkEntity entity = bookmarkDao.getBookmarkById(bookmark.Uid);
                // Upsert by Uid: an existing row is updated, otherwise a new one is inserted.
                boolean isNew = entity == null;
                if (isNew) {
                    entity = new BookmarkEntity();
                }
                entity.setId(bookmark.Uid);
                entity.setBookId(String.valueOf(bookmark.BookId));
                entity.setBookmark(SerializerUtil.serialize(bookmark));
                entity.setPosition(buildBookmarkPosition(bookmark));
                if (isNew) {
                    bookmarkDao.insert(entity);
                } else {
                    bookmarkDao.update(entity);
                }
            });
            // Reload and sync run right after the write is handed to DbTasks, without waiting for
            // it to finish.
            widget.reloadBookmarksKeepingCurrentPage(position);
            BookNoteSyncManager.onBookmarkSaved(widget, bookmark);
        }
    }

    @Override
    public void deleteBookmark(Bookmark bookmark) {
        // Removed from the map at once. The database delete is given a new entity holding only the
        // id. Delete and sync happen whatever the visibility; only the reload is limited to
        // visible bookmarks.
        bookmarks.remove(bookmark.Uid);
        String id = bookmark.Uid;
        DbTasks.run(() -> {
            BookmarkEntity entity = new BookmarkEntity();
            entity.setId(id);
            bookmarkDao.remove(entity);
        });
        BookNoteSyncManager.onBookmarkDeleted(widget, bookmark);
        if (bookmark.isVisible) {
            widget.reloadBookmarks();
        }
    }

    @Override
    public void iterateVisibleBookmarks(BookmarksConsumer consumer) {
        final ArrayList<Bookmark> buffer = new ArrayList<>();
        for (String serialized : bookmarks.values()) {
            final Bookmark bookmark = SerializerUtil.deserializeBookmark(serialized);
            if (bookmark.isVisible) {
                buffer.add(bookmark);
            }
            // Sends batches of ten, so 23 visible bookmarks arrive as 10, 10 and 3. The same list
            // is cleared and reused after each accept, so a consumer that keeps a batch must copy
            // it.
            if (buffer.size() == 10) {
                consumer.accept(buffer);
                buffer.clear();
            }
        }
        if (!buffer.isEmpty()) {
            consumer.accept(buffer);
        }
    }

    @Override
    public List<Bookmark> hiddenBookmarks() {
        // Same scan with the opposite filter, returned as one unbatched list.
        final ArrayList<Bookmark> buffer = new ArrayList<>();
        for (String serialized : bookmarks.values()) {
            final Bookmark bookmark = SerializerUtil.deserializeBookmark(serialized);
            if (!bookmark.isVisible) {
                buffer.add(bookmark);
            }
        }
        return buffer;
    }

    @Override
    public void markHyperlinkAsVisited(String hyperlinkId) {
        visitedHyperlinks.add(hyperlinkId);
    }

    @Override
    public boolean isHyperlinkVisited(String hyperlinkId) {
        return visitedHyperlinks.contains(hyperlinkId);
    }

    /**
     * 获取当前所有书签的列表（已反序列化）
     * 
     * @return 书签列表
     */
    public List<Bookmark> getBookmarks() {
        final ArrayList<Bookmark> buffer = new ArrayList<>();
        for (String serialized : bookmarks.values()) {
            final Bookmark bookmark = SerializerUtil.deserializeBookmark(serialized);
            buffer.add(bookmark);
        }
        return buffer;
    }

    /**
     * 更新缓存中已存在书签的序列化内容。
     *
     * @param bookmark 要更新的书签
     */
    public void updateBookmarkSerialized(Bookmark bookmark) {
        // Only replaces entries already cached, so an unknown Uid adds nothing. No database write
        // happens here.
        if (bookmark == null || !bookmarks.containsKey(bookmark.Uid)) {
            return;
        }
        bookmarks.put(bookmark.Uid, SerializerUtil.serialize(bookmark));
    }

    /**
     * 从数据库读取该书的笔记，把缓存中缺少的合并进来并重载视图。
     * 数据库查询在后台线程执行，合并与重载在 UI 线程执行。
     */
    public void reloadBookmarksFromDatabase() {
        Position currentPosition = widget.currentReadingPosition();
        // 捕获 context 用于检查 Activity 是否仍然有效
        Context context = widget.getContext();
        // Read on the calling thread before the task is queued. It is checked again inside the
        // posted block.
        boolean isActivityValid = !(context instanceof Activity) || !((Activity) context).isFinishing();

        DbTasks.run(() -> {
            final List<BookmarkEntity> list = bookmarkDao.getBookmarkByBookId(String.valueOf(book.getId()));

            final Map<String, String> updatedMap = new HashMap<>();
            for (BookmarkEntity bookmark : list) {
                if (bookmark != null && bookmark.getBookmark() != null) {
                    updatedMap.put(bookmark.getId(), bookmark.getBookmark());
                }
            }

            widget.post(() -> {
                if (!isActivityValid) {
                    return;
                }
                // 再次检查 Activity 状态，防止在 post 延迟期间 Activity 被销毁
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }

                for (Map.Entry<String, String> entry : updatedMap.entrySet()) {
                    // Only keys missing from the map are added, so cached copies win over database
                    // copies. Rows gone from the database stay in the map.
                    if (!bookmarks.containsKey(entry.getKey())) {
                        bookmarks.put(entry.getKey(), entry.getValue());
                    }
                }
                if (widget.controller() != null) {
                    widget.reloadBookmarks();
                }
                Position position = currentPosition;
                // Falls back to the position read at run time when none was captured at the start.
                if (position == null) {
                    position = widget.currentReadingPosition();
                } 
                if (position != null && widget.controller() != null) {
                    // Stores the position, clears the text caches, then jumps, so the widget
                    // redraws at that position with fresh layout.
                    widget.controller().storePosition(position);
                    widget.clearTextCaches();
                    widget.jumpTo(position);
                    widget.postInvalidateOnAnimation();
                } else {
                    // Reached when no position is available or the controller is null. With a
                    // controller present, bookmarks were already reloaded above.
                    widget.reloadBookmarks();
                }
            });
        });
    }

    // 构建位置信息
    private String buildBookmarkPosition(Bookmark envelope) {
        if (envelope == null) {
            return "";
        }
        // Builds the string from the bookmark's paragraph, element and char indexes. A null
        // bookmark gives an empty string.
        final Position position = new FixedPosition(envelope.getParagraphIndex(), envelope.getElementIndex(), envelope.getCharIndex());
        return position.toString();
    }
}
