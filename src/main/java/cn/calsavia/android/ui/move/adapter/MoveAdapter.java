/*
 * Shows a list of DiskBean entries (folders and files) in a RecyclerView. Each row has an icon
 * chosen from the file extension, a display name and a creation time. setData replaces the backing
 * list and addData appends to it, and both redraw every row. getData and getItemCount read that
 * same list. Tapping a row that is not of type "file" passes its id as a string to the registered
 * OnItemClickListener.
 */
package cn.calsavia.android.ui.move.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.DiskBean;

import java.util.ArrayList;
import java.util.List;

public class MoveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Starts as an empty list so addData works before any setData. After setData, this field
     * refers to the caller's own list, so addData appends into it and getData returns it rather
     * than a copy.
     */
    private List<DiskBean> listBean = new ArrayList<>();
    private boolean isFlag = false;

    public MoveAdapter(Context context) {
        this.context = context;
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * A null list is tolerated by getItemCount, which then reports 0, but addData needs a non-null
     * list to append to.
     */
    public void setData(List<DiskBean> listBean) {
        this.listBean = listBean;
        notifyDataSetChanged();
    }

    public void addData(List<DiskBean> listBean) {
        this.listBean.addAll(listBean);
        notifyDataSetChanged();
    }

    public List<DiskBean> getData(){
        return listBean;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_move, parent, false);
        return new OneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof OneViewHolder) {
            final OneViewHolder holder1 = (OneViewHolder) holder;

            // Only type "file" gets an icon by extension; every other type, including a null type,
            // gets the disk icon.
            if ("file".equals(listBean.get(position).getType())) {

                String exStr = listBean.get(position).getSuffix();
                // Fall back to the extension in the file name when no suffix is given
                if (TextUtils.isEmpty(exStr) && listBean.get(position).getName() != null && listBean.get(position).getName().contains(".")) {
                    exStr = listBean.get(position).getName();
                    exStr = exStr.substring(exStr.lastIndexOf(".") + 1);
                }

                if (!TextUtils.isEmpty(exStr)) {

                    // Lowercasing makes the match case-insensitive; unknown extensions fall to the
                    // default disk icon.
                    switch (exStr.toLowerCase()) {
                        case "txt":
                            holder1.iv_file.setImageResource(R.mipmap.txt);
                            break;
                        case "azw3":
                            holder1.iv_file.setImageResource(R.mipmap.azm);
                            break;
                        case "epub":
                            holder1.iv_file.setImageResource(R.mipmap.epub);
                            break;
                        case "mobi":
                            holder1.iv_file.setImageResource(R.mipmap.mobi);
                            break;
                        case "pdf":
                            holder1.iv_file.setImageResource(R.mipmap.pdf);
                            break;
                        default:
                            holder1.iv_file.setImageResource(R.mipmap.disk);
                            break;
                    }
                } else {
                    holder1.iv_file.setImageResource(R.mipmap.disk);
                }
            } else {
                holder1.iv_file.setImageResource(R.mipmap.disk);
            }
            holder1.tv_filename.setText(listBean.get(position).getDisplayName());
            holder1.tv_createtime.setText(listBean.get(position).getCreate_time());

            // A fresh listener replaces the old one on every bind and captures this bind's
            // position. File rows do nothing on click; other rows call onItemClickListener, which
            // must already be set.
            holder1.ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("file".equals(listBean.get(position).getType())) {

                    } else {
                        onItemClickListener.onItemClick(String.valueOf(listBean.get(position).getId()));
                    }
                }
            });

        }



    }

    @Override
    public int getItemCount() {

        return listBean == null ? 0 : listBean.size();
    }

    /**
     * Caches the four row views looked up once per inflated item_move layout.
     */
    static class OneViewHolder extends RecyclerView.ViewHolder {

        private final TextView tv_filename;

        private final TextView tv_createtime;

        private final ImageView iv_file;

        private final LinearLayout ll_item;

        public OneViewHolder(View view) {
            super(view);
            tv_filename = view.findViewById(R.id.tv_filename);
            tv_createtime = view.findViewById(R.id.tv_createtime);
            iv_file = view.findViewById(R.id.iv_file);
            ll_item = view.findViewById(R.id.ll_item);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String id);
    }

}
