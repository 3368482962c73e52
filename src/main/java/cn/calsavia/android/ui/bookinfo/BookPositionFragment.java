/*
 * Lists the saved position labels of one book, read from the local database by the "bookId" intent
 * extra, and returns a chosen label's position to the host activity. A tap sets the "position"
 * result extra with RESULT_OK and finishes the activity. A long press asks for confirmation, tells
 * BookNoteSyncManager, removes the label and reloads the list. Database work goes through
 * DbTasks.run, and results are applied on the UI thread only while the fragment is still added.
 */
package cn.calsavia.android.ui.bookinfo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.BookNoteSyncManager;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.adapter.BaseListAdapter;
import cn.calsavia.android.adapter.BookPositionAdapter;
import cn.calsavia.android.core.mvp.base.BaseFragment;
import cn.calsavia.android.roomdb.dao.BookLabelDao;
import cn.calsavia.android.roomdb.entity.BookLabelEntity;
import cn.calsavia.android.util.DbTasks;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;

import java.util.List;

public class BookPositionFragment extends BaseFragment implements BaseListAdapter.OnItemClickListener, BaseListAdapter.OnItemLongClickListener {
    private RecyclerView recyclerView;
    private BookPositionAdapter adapter;
    private BookLabelDao labelDao;
    private String bookId;
    @Override
    public void initView() {
        recyclerView=findViewById(R.id.rv);
        adapter=new BookPositionAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initData() {
        // No null check here: a missing extra passes a null book id straight to the label query.
        bookId = requireActivity().getIntent().getStringExtra("bookId");
        labelDao= MyApplication.getAppDatabase().bookLabelDao();
        DbTasks.run(() -> {
            List<BookLabelEntity> list = labelDao.getBookLabelByBookId(bookId);
            // The activity can be gone by the time the query returns; without this check
            // getActivity() would be null on the next line.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                // The fragment can be detached between posting and running, so the adapter is only
                // touched while it is still added.
                if (!isAdded()) {
                    return;
                }
                adapter.refreshItems(list);
                // Listeners are set only after the first load, so taps made before the list
                // arrives have no handler.
                adapter.setOnItemClickListener(this);
                adapter.setOnItemLongClickListener(this);
            });
        });
    }

    @Override
    public void onItemClick(View itemView, int pos) {
        // pos indexes the adapter's current list, and the label's stored position string is
        // returned unchanged.
        BookLabelEntity item = adapter.getItem(pos);
        Intent intent=new Intent();
        intent.putExtra("position",item.getPosition());
        requireActivity().setResult(Activity.RESULT_OK,intent);
        requireActivity().finish();
    }

    @Override
    public boolean onItemLongClick(View itemView, int pos) {
        MessageDialog.show("提示", "是否要删除此书签?", "确定", "取消")
                .setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog baseDialog, View v) {
                        // The item is read by pos when the user confirms, not when the long press
                        // happened.
                        BookLabelEntity item = adapter.getItem(pos);
                        // The sync manager is told about the deletion before the local removal is
                        // queued.
                        BookNoteSyncManager.onBookLabelDeleted(item);
                        DbTasks.run(() -> {
                            // The removal and the re-query run in one task, so the refreshed list
                            // already lacks the deleted label.
                            labelDao.remove(item);
                            List<BookLabelEntity> list = labelDao.getBookLabelByBookId(bookId);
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
}
