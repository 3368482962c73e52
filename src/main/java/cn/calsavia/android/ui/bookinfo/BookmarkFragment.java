/*
 * Shows either a book's local bookmarks or, when an "articleKey" extra is present, that article's
 * notes fetched from the server. A pick returns a reading position to the caller as the "position"
 * extra with RESULT_OK. initView creates both adapters and initData chooses which one the list
 * shows; articleKey also decides how clicks and long presses behave. Database work goes through
 * DbTasks.run with UI updates guarded by isAdded, and the network subscription is disposed
 * together with the view.
 */
package cn.calsavia.android.ui.bookinfo;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.Api;
import cn.calsavia.android.BookNoteSyncManager;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.adapter.ArticleNoteAdapter;
import cn.calsavia.android.adapter.BaseListAdapter;
import cn.calsavia.android.adapter.BookmarkAdapter;
import cn.calsavia.android.bean.ArticleNoteItemBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseFragment;
import cn.calsavia.android.roomdb.dao.BookNoteDao;
import cn.calsavia.android.roomdb.dao.BookmarkDao;
import cn.calsavia.android.roomdb.entity.BookNoteEntity;
import cn.calsavia.android.roomdb.entity.BookmarkEntity;
import cn.calsavia.android.util.DbTasks;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.zenvovel.book.Bookmark;
import org.zenvovel.book.SerializerUtil;
import org.zenvovel.text.FixedPosition;

public class BookmarkFragment extends BaseFragment implements BaseListAdapter.OnItemClickListener, BaseListAdapter.OnItemLongClickListener {
    private RecyclerView recyclerView;
    private BookmarkAdapter adapter;
    private ArticleNoteAdapter articleNoteAdapter;
    private BookmarkDao bookmarkDao;
    private BookNoteDao bookNoteDao;
    private String bookId;
    private String articleKey;
    /**
     * Saved in onSubscribe so onDestroyView can cancel the request; otherwise a late reply could
     * refresh an adapter whose view is gone.
     */
    private Disposable articleNoteDisposable;

    @Override
    public void onDestroyView() {
        // Reset to null after dispose so a later call does not dispose it a second time.
        if (articleNoteDisposable != null) {
            articleNoteDisposable.dispose();
            articleNoteDisposable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void initView() {
        recyclerView = findViewById(R.id.rv);
        adapter = new BookmarkAdapter();
        // Created in both modes; initData swaps it into the list only in article mode.
        articleNoteAdapter = new ArticleNoteAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initData() {
        bookId = requireActivity().getIntent().getStringExtra("bookId");
        articleKey = requireActivity().getIntent().getStringExtra("articleKey");
        // Needed in both modes, because clicking an article note without its own coordinates falls
        // back to a local note lookup.
        bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
        // Article mode returns early: bookmarkDao stays null and no long-press listener is set,
        // which is why onItemLongClick bails out first in that mode.
        if (!TextUtils.isEmpty(articleKey)) {
            recyclerView.setAdapter(articleNoteAdapter);
            loadArticleNotes(articleKey);
            articleNoteAdapter.setOnItemClickListener(this);
            return;
        }
        bookmarkDao = MyApplication.getAppDatabase().bookmarkDao();
        DbTasks.run(() -> {
            List<BookmarkEntity> list = bookmarkDao.getBookmarkByBookId(bookId);
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                adapter.refreshItems(list);
                adapter.setOnItemClickListener(this);
                adapter.setOnItemLongClickListener(this);
            });
        });
    }

    @Override
    public void onItemClick(View itemView, int pos) {
        if (!TextUtils.isEmpty(articleKey)) {
            ArticleNoteItemBean item = articleNoteAdapter.getItem(pos);
            // A note that carries its own start coordinates is answered at once, without any
            // database lookup.
            String positionString = resolveArticleJumpPosition(item);
            if (!TextUtils.isEmpty(positionString)) {
                Intent intent = new Intent();
                intent.putExtra("position", positionString);
                requireActivity().setResult(Activity.RESULT_OK, intent);
                requireActivity().finish();
                return;
            }
            // Otherwise the local note is looked up by note_key; a null item, an empty key or no
            // match ends the task without a result, so the activity stays open.
            String noteKey = item == null ? null : item.getNote_key();
            DbTasks.run(() -> {
                BookNoteEntity noteEntity = null;
                if (bookNoteDao != null && !TextUtils.isEmpty(noteKey)) {
                    noteEntity = bookNoteDao.getByNoteKey(noteKey);
                }
                if (noteEntity == null || getActivity() == null) {
                    return;
                }
                // The reader receives a FixedPosition.toString string built from the note's start
                // paragraph, element and character.
                String position = new FixedPosition(
                        noteEntity.getStartPara(),
                        noteEntity.getStartElmt(),
                        noteEntity.getStartChar()
                ).toString();
                getActivity().runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("position", position);
                    requireActivity().setResult(Activity.RESULT_OK, intent);
                    requireActivity().finish();
                });
            });
            return;
        }
        // In bookmark mode the position may resolve to null, and the null is still put in the
        // result intent.
        BookmarkEntity item = adapter.getItem(pos);
        Intent intent = new Intent();
        intent.putExtra("position", resolveBookmarkJumpPosition(item));
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

    @Override
    public boolean onItemLongClick(View itemView, int pos) {
        // Article notes come from the server, so a long press there offers no delete.
        if (!TextUtils.isEmpty(articleKey)) {
            return false;
        }
        MessageDialog.show("提示", "是否要删除此标注?", "确定", "取消")
                .setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog baseDialog, View v) {
                        // As in the label list, the item is read by pos when the user confirms,
                        // and the sync manager is told before the local removal and re-query run.
                        BookmarkEntity item = adapter.getItem(pos);
                        BookNoteSyncManager.onLegacyBookmarkDeleted(item);
                        DbTasks.run(() -> {
                            bookmarkDao.remove(item);
                            List<BookmarkEntity> list = bookmarkDao.getBookmarkByBookId(bookId);
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(() -> {
                                if (!isAdded()) {
                                    return;
                                }
                                adapter.refreshItems(list);
                            });
                        });
                        return false;
                    }
                });
        return false;
    }

    @Override
    public int bandLayout() {
        return R.layout.fragment_book_position;
    }

    @Override
    public void showLoading(String title) {

    }

    /**
     * Resolution order: a non-empty stored position wins; else the serialized bookmark is
     * deserialized and its paragraph, element and character indices become a FixedPosition string;
     * any Throwable there is swallowed. The last return hands back the stored position, which at
     * that point is null or empty; for example an empty position with a blank bookmark field
     * returns that empty position.
     */
    private String resolveBookmarkJumpPosition(BookmarkEntity item) {
        if (item == null) {
            return null;
        }
        if (!TextUtils.isEmpty(item.getPosition())) {
            return item.getPosition();
        }
        if (!TextUtils.isEmpty(item.getBookmark())) {
            try {
                Bookmark bookmark = SerializerUtil.deserializeBookmark(item.getBookmark());
                if (bookmark != null) {
                    return new FixedPosition(
                            bookmark.getParagraphIndex(),
                            bookmark.getElementIndex(),
                            bookmark.getCharIndex()
                    ).toString();
                }
            } catch (Throwable ignored) {
            }
        }
        return item.getPosition();
    }

    /**
     * Returns null unless the note reports its own position, which sends the click to the note_key
     * lookup.
     */
    private String resolveArticleJumpPosition(ArticleNoteItemBean item) {
        if (item == null) {
            return null;
        }
        if (item.hasPosition()) {
            return new FixedPosition(item.getStart_para(), item.getStart_elmt(), item.getStart_char()).toString();
        }
        return null;
    }

    private void loadArticleNotes(String articleKey) {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .getArticleNoteList(articleKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<List<ArticleNoteItemBean>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        articleNoteDisposable = d;
                    }

                    @Override
                    public void onNext(DataBean<List<ArticleNoteItemBean>> dataBean) {
                        // Only code 0 with non-null data counts as success; any other code, a null
                        // body or an error replaces the list with an empty one, so notes from an
                        // earlier load are not left on screen.
                        if (dataBean != null && dataBean.code == 0 && dataBean.data != null) {
                            articleNoteAdapter.refreshItems(dataBean.data);
                        } else {
                            articleNoteAdapter.refreshItems(new ArrayList<>());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        articleNoteAdapter.refreshItems(new ArrayList<>());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
