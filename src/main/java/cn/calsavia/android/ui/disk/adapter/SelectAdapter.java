/*
 * Shows DiskBean entries in item_select rows with a type icon, name, raw create time and a
 * checkbox for picking items. Selection lives on the beans themselves through setSelect and
 * isSelect, so it belongs to the list object passed to setData and survives rebinding. Each
 * checkbox tap writes the box's new state into its bean, then getnum recounts every selected bean
 * and the total goes to onSelectNumClick.
 */
package cn.calsavia.android.ui.disk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.DiskBean;

import java.util.List;

public class SelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<DiskBean> listBean;
    private OnItemClickListener onItemClickListener;
    /**
     * Scratch counter for getnum, reset to 0 on every call.
     */
    private int num;

    public SelectAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setData(List<DiskBean> item) {
        // Keeps the caller's list by reference; null is accepted and shows no rows.
        listBean = item;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_select, parent, false);
        return new OneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OneViewHolder) {
            OneViewHolder oneViewHolder = (OneViewHolder) holder;
            // getType() must be non-null here. Only "file" entries get a suffix-based icon;
            // everything else uses the generic disk icon.
            if (listBean.get(position).getType().equals("file")) {
                String suffix = listBean.get(position).getSuffix();
                // Uses the same fallback as DiskAdapter: with no stored suffix, the text after the
                // last dot of the name is used, so "a.tar.pdf" gives "pdf".
                if (TextUtils.isEmpty(suffix) && listBean.get(position).getName() != null && listBean.get(position).getName().contains(".")) {
                    String filename = listBean.get(position).getName();
                    suffix = filename.substring(filename.lastIndexOf(".") + 1);
                }

                if (!TextUtils.isEmpty(suffix)) {
                    // The name comparison is case-insensitive, so "MOBI" picks the mobi icon; an
                    // unknown suffix gets the generic icon.
                    suffix = suffix.toLowerCase();
                    if (suffix.equals("epub")) {
                        oneViewHolder.iv_file.setImageResource(R.mipmap.epub);
                    } else if (suffix.equals("mobi")) {
                        oneViewHolder.iv_file.setImageResource(R.mipmap.mobi);
                    } else if (suffix.equals("azw3")) {
                        oneViewHolder.iv_file.setImageResource(R.mipmap.azm);
                    } else if (suffix.equals("pdf")) {
                        oneViewHolder.iv_file.setImageResource(R.mipmap.pdf);
                    } else if (suffix.equals("txt")) {
                        oneViewHolder.iv_file.setImageResource(R.mipmap.txt);
                    } else {
                        oneViewHolder.iv_file.setImageResource(R.mipmap.disk);
                    }
                } else {
                    oneViewHolder.iv_file.setImageResource(R.mipmap.disk);
                }

            } else {
                oneViewHolder.iv_file.setImageResource(R.mipmap.disk);
            }

            // The checkbox state is restored from the bean on every bind because holders are
            // recycled.
            if (listBean.get(position).isSelect()) {
                oneViewHolder.iv_menu.setChecked(true);
            } else {
                oneViewHolder.iv_menu.setChecked(false);
            }

            oneViewHolder.tv_filename.setText(listBean.get(position).getDisplayName());
            // Shows create_time exactly as stored, without shortening it to a date.
            oneViewHolder.tv_createtime.setText(listBean.get(position).getCreate_time());

            // By the time onClick runs, the CheckBox has already toggled itself, so isChecked
            // returns the new state. setOnItemClickListener must be called before any tap.
            oneViewHolder.iv_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listBean.get(position).setSelect(oneViewHolder.iv_menu.isChecked());
                    onItemClickListener.onSelectNumClick(getnum());
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return listBean == null ? 0 : listBean.size();
    }

    /**
     * Counts by scanning the whole list on each call: 5 beans with 2 selected returns 2. setData
     * must have been given a non-null list.
     */
    public int getnum() {
        num = 0;
        for (DiskBean bean : listBean) {
            if (bean.isSelect()) {
                num++;
            }
        }
        return num;
    }

    public interface OnItemClickListener {

        void onSelectNumClick(int item);

    }

    /**
     * Looks up each row's views once when the row is inflated.
     */
    static class OneViewHolder extends RecyclerView.ViewHolder {

        private CheckBox iv_menu;
        private TextView tv_filename;
        private TextView tv_createtime;
        private ImageView iv_file;
        private LinearLayout ll_item;
        public OneViewHolder(View itemView) {
            super(itemView);
            tv_filename = itemView.findViewById(R.id.tv_filename);
            tv_createtime = itemView.findViewById(R.id.tv_createtime);
            iv_file = itemView.findViewById(R.id.iv_file);
            iv_menu = itemView.findViewById(R.id.iv_menu);
            ll_item = itemView.findViewById(R.id.ll_item);
        }
    }
}
