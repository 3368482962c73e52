/*
 * A bottom sheet that shows one note's title, content and creation time above its comment list,
 * and shows an empty-state view instead when there are no comments. onCreate builds the
 * CommentAdapter from the constructor's list and the note author's id. setComment later swaps the
 * data, and setText and setCommentAdapterListeners work on views or the adapter that exist only
 * after onCreate. Taps on the emoji, mention, comment and input views go to OnLookAllListener, and
 * the close view destroys the popup.
 */
package cn.calsavia.android.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.note.adapter.CommentAdapter;
import cn.calsavia.android.ui.note.model.FollowNoteBean;
import cn.calsavia.android.ui.note.model.NoteComment;

import com.lxj.xpopup.core.BottomPopupView;

import java.util.List;

public class LookAllPopup extends BottomPopupView implements View.OnClickListener
{
    private RecyclerView mRvList;
    private ConstraintLayout mClEmpty;

    /**
     * Initial comments for the adapter; null or empty shows the empty-state view instead of the
     * list.
     */
    private final List<NoteComment> comments;
    private TextView mTvInput;
    private TextView mTvTitle;
    private TextView mTvContent;
    private TextView mTvTime;

    /**
     * The note whose author id goes to the adapter and whose title, content and time fill the
     * header.
     */
    private final FollowNoteBean.ListDTO lookAllItem;
    private CommentAdapter commentAdapter;

    public LookAllPopup(@NonNull Context context, FollowNoteBean.ListDTO lookAllItem, List<NoteComment> comments)
    {
        super(context);
        this.lookAllItem=lookAllItem;
        this.comments=comments;
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        mTvTitle = findViewById(R.id.tv_title);
        mTvContent = findViewById(R.id.tv_content);
        mTvTime = findViewById(R.id.tv_time);
        mRvList = findViewById(R.id.rv_list);
        mClEmpty = findViewById(R.id.cl_empty);
        mTvInput = findViewById(R.id.tv_input);
        findViewById(R.id.iv_emoj).setOnClickListener(this);
        findViewById(R.id.iv_ait).setOnClickListener(this);
        findViewById(R.id.ll_comment).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
        mTvInput.setOnClickListener(this);

        mRvList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives the note author's id, so getUser must return non-null here.
        commentAdapter = new CommentAdapter(comments,lookAllItem.getUser().getId());
        mRvList.setAdapter(commentAdapter);
        // Only one of the list and the empty view is visible at a time.
        if (comments == null||comments.size() == 0){
            mRvList.setVisibility(GONE);
            mClEmpty.setVisibility(VISIBLE);
        }else {
            mClEmpty.setVisibility(GONE);
            mRvList.setVisibility(VISIBLE);
        }
        mTvTitle.setText(lookAllItem.getTitle());
        mTvContent.setText(lookAllItem.getContent());
        mTvTime.setText(lookAllItem.getCreateTime());
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId()==R.id.iv_close){
            destroy();
        }else if (v.getId()==R.id.iv_emoj){
            if (onLookAllListener!=null){
                onLookAllListener.onEmoji();
            }
        }else if (v.getId()==R.id.iv_ait){
            if (onLookAllListener!=null){
                onLookAllListener.onAit();
            }
        }else if (v.getId()==R.id.ll_comment||v.getId()==R.id.tv_input){
            if (onLookAllListener!=null){
                onLookAllListener.onComment(mTvInput.getText().toString());
            }
        }
    }

    public void setOnLookAllListener(OnLookAllListener onLookAllListener) {
        this.onLookAllListener = onLookAllListener;
    }

    /**
     * Ignored if called before onCreate, because the adapter is created there.
     */
    public void setCommentAdapterListeners(CommentAdapter.OnCommentClickListener commentAdapterListeners) {
        if (commentAdapter!=null){
            commentAdapter.setOnCommentClickListener(commentAdapterListeners);
        }
    }

    /**
     * mTvInput is assigned in onCreate, so this must be called after the popup is created.
     */
    public void setText(String text) {
        mTvInput.setText(text);
    }

    /**
     * A null or empty list only switches to the empty view and leaves the adapter's earlier data
     * in place; a non-empty list replaces the data through setNewInstance.
     */
    public void setComment(List<NoteComment> bean) {
        if (bean == null||bean.size() == 0){
            mRvList.setVisibility(GONE);
            mClEmpty.setVisibility(VISIBLE);
        }else {
            mClEmpty.setVisibility(GONE);
            mRvList.setVisibility(VISIBLE);
            commentAdapter.setNewInstance(bean);
        }
    }

    /**
     * Null until setOnLookAllListener is called; every click branch checks it before use.
     */
    private OnLookAllListener onLookAllListener;
    public interface OnLookAllListener
    {
        void onEmoji();
        void onAit();
        void onComment(String comment);
    }

    @Override
    protected int getImplLayoutId()
    {
        return R.layout.popup_look_all2;
    }
}
