/*
 * Base adapter for data-bound lists. It owns the backing list, inflates each row through
 * DataBindingUtil with a layout the subclass picks, then on bind gets the binding back from the
 * row view and passes it with the item to onBindItem. Data can be appended, replaced, inserted or
 * removed with a full refresh, or replaced through refreshDataDiff using a subclass's DiffUtil
 * callback. Every accessor creates the list on demand, so a null list acts as empty. It also
 * offers a one-time staggered enter animation and a smooth-scroll helper.
 */
package cn.calsavia.android.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerAdapter<T, B extends ViewDataBinding> extends RecyclerView.Adapter {
    /**
     * 最后一个的位置
     */
    private int lastAnimatedPosition = -1;
    /**
     * 第一次加载，是否设置动画
     */
    private boolean animationsLocked = false;
    /***
     * 第一次加载是否延迟
     */
    private boolean delayEnterAnimation = true;

    /**
     * 上下文
     */
    protected Context mContext;
    /**
     * May be null until first use; getItemCount then reports 0, and the mutators and getters
     * create an ArrayList on demand. A list given to the two-argument constructor is used as is.
     */
    protected List<T> mList; //数据源


    public RecyclerAdapter(Context context) {
        this.mContext = context;
    }

    public RecyclerAdapter(Context context, List<T> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getItemCount() {
        if (mList == null)
            return 0;
        return mList.size();
    }

    public void addData(List<T> list) {
        if (mList == null)
            mList = new ArrayList<>();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(T list) {
        if (mList == null)
            mList = new ArrayList<>();
        mList.add(list);
        notifyDataSetChanged();
    }

    public void refreshData(List<T> list) {
        if (mList == null)
            mList = new ArrayList<>();
        // The copy is taken before clearing so that passing getData() itself, which returns mList,
        // does not empty the input before it is added back.
        List<T> copy = new ArrayList<>(list);
        mList.clear();
        mList.addAll(copy);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents with newData and sends fine-grained insert, remove, move and change
     * events. Without a diff callback it falls back to refreshData, and a null newData clears the
     * list.
     */
    public void refreshDataDiff(List<T> newData) {
        if (mList == null) {
            mList = new ArrayList<>();
        }
        DiffUtil.ItemCallback<T> callback = getDiffCallback();
        if (callback == null) {
            refreshData(newData == null ? new ArrayList<T>() : newData);
            return;
        }

        // Snapshots keep the diff stable while mList is rewritten and let newData be mList itself;
        // e.g. old [A,B] and new [B,C] yield a removal of A and an insertion of C.
        final List<T> oldList = new ArrayList<>(mList);
        final List<T> newList = newData == null ? new ArrayList<>() : new ArrayList<>(newData);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return newList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return callback.areItemsTheSame(oldList.get(oldItemPosition), newList.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return callback.areContentsTheSame(oldList.get(oldItemPosition), newList.get(newItemPosition));
            }
        });
        // mList is updated before dispatchUpdatesTo, so the adapter already reports the new size
        // and items when RecyclerView reacts to the events.
        mList.clear();
        mList.addAll(newList);
        result.dispatchUpdatesTo(this);
    }

    public void refreshData(T list) {
        if (mList == null)
            mList = new ArrayList<>();
        mList.clear();
        mList.add(list);
        notifyDataSetChanged();
    }

    public void addData(T list, int location) {
        if (mList == null)
            mList = new ArrayList<>();
        // location must be within 0..size, or List.add throws IndexOutOfBoundsException.
        mList.add(location, list);
        notifyDataSetChanged();
    }

    public void cleanData() {
        if (mList == null) {
            mList = new ArrayList<>();
        } else {
            mList.clear();
        }
        notifyDataSetChanged();
    }
    /**
     * Rebuilds the list without the element at index. An index outside the list removes nothing
     * but still refreshes, and an empty list returns without notifying.
     */
    public void delData(int index){
        if(mList == null ){
            mList = new ArrayList<>();
        }  else {
            if(mList.size() < 1){
                return;
            }
           List<T> newList  = new ArrayList<>();
            for(int i = 0 ; i < mList.size() ; i ++){
                if(i!= index){
                    newList.add(mList.get(i));
                }
            }
            mList.clear();
            mList.addAll(newList);
        }
        // The refresh runs at once, together with the change to mList.
        notifyDataSetChanged();

    }

    /**
     * An out-of-range point throws IndexOutOfBoundsException from List.get.
     */
    public T getData(int point) {
        if (mList == null)
            mList = new ArrayList<>();
        return mList.get(point);
    }

    /**
     * Returns the live backing list, so edits made through it show only after a notify call.
     */
    public List<T> getData() {
        if (mList == null)
            mList = new ArrayList<>();
        return mList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView adds the row view itself; the binding stays
        // reachable later through DataBindingUtil.getBinding on itemView.
        ViewDataBinding binding = DataBindingUtil.inflate(
                LayoutInflater.from(mContext),
                getLayoutResId(viewType),
                parent,
                false);
        return new RecyclerHolder(binding.getRoot());
    }

    protected abstract void onBindItem(B binding, T bean, int postion);

    protected abstract int getLayoutResId(int viewType);

    /**
     * Slides and fades a row in only when its position is beyond lastAnimatedPosition, which then
     * moves up to it. With the delay on, position 4 starts after 15 * 4 = 60 ms and rises from 300
     * px below over 200 ms.
     */
    protected void runEnterAnimation(View view, int position) {
     //这里是item进入的动画效果
        if (animationsLocked) return;

        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            view.setTranslationY(300);
            view.setAlpha(0.f);
            view.animate()
                    .translationY(0)
                    .alpha(1.f)
                    .setStartDelay(delayEnterAnimation ? 15 * (position) : 0)
                    .setInterpolator(new DecelerateInterpolator(0.3f))
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(android.animation.Animator animation) {
                            // Once any enter animation ends, animationsLocked stops all later
                            // ones.
                            animationsLocked = true;
                        }
                    })
                    .start();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast to B is unchecked; the binding is whatever class the layout picked for this
        // view type generated.
        onBindItem(DataBindingUtil.getBinding(holder.itemView), mList.get(position), position);
    }

    //目标项在最后可见项之后时置为true，表示还需再次滚动
    private boolean mShouldScroll;
    //记录目标项位置
    private int mToPosition;

    /**
     * 滑动到指定位置
     */
    public void smoothMoveToPosition(RecyclerView mRecyclerView, final int position) {
        // 第一个可见位置
        int firstItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0));
        // 最后一个可见位置
        int lastItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1));
        // Picks a strategy from the visible range firstItem..lastItem: a target above or below it
        // uses smoothScrollToPosition, while a target already on screen is scrolled by its child's
        // top offset so it lands at the top.
        if (position < firstItem) {
            // 如果跳转位置在第一个可见位置之前，就smoothScrollToPosition可以直接跳转
            mRecyclerView.smoothScrollToPosition(position);
        } else if (position <= lastItem) {
            // 跳转位置在第一个可见项之后，最后一个可见项之前
            // smoothScrollToPosition根本不会动，此时调用smoothScrollBy来滑动到指定位置
            int movePosition = position - firstItem;
            // e.g. firstItem 10 and target 13 give movePosition 3, the fourth attached child; the
            // bounds check keeps getChildAt within the attached children.
            if (movePosition >= 0 && movePosition < mRecyclerView.getChildCount()) {
                int top = mRecyclerView.getChildAt(movePosition).getTop();
                mRecyclerView.smoothScrollBy(0, top);
            }
        } else {
            // 如果要跳转的位置在最后可见项之后，则先调用smoothScrollToPosition将要跳转的位置滚动到可见位置
            mRecyclerView.smoothScrollToPosition(position);
            mToPosition = position;
            mShouldScroll = true;
        }
    }

    /**
     * Plain holder; all row state lives in the binding attached to itemView.
     */
    static class RecyclerHolder extends RecyclerView.ViewHolder {
        public RecyclerHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Subclasses return a callback to enable diff-based refreshes; null makes refreshDataDiff fall
     * back to refreshData.
     */
    protected DiffUtil.ItemCallback<T> getDiffCallback(){
        return null;
    }
}
