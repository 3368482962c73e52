/*
 * Shows a list of DiskBean files in a RecyclerView, one item_disk row each with the name, a
 * formatted size, a type icon chosen from the suffix and a selection checkbox. setData replaces
 * the whole backing list and redraws it. Binding reads each bean's select flag, so the checkbox
 * follows the bean after any rebind. Taps on a row or its checkbox only report the position to the
 * registered listener; notifyItemChangedInternal exposes a single-row redraw for use after a bean
 * changes.
 */
package cn.calsavia.android.ui.share.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.DiskBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareFileAdapter extends RecyclerView.Adapter<ShareFileAdapter.VH> {
    /**
     * Adapter-owned list; setData copies the caller's elements in, so later edits to the caller's
     * list are not seen until setData is called again.
     */
    private final List<DiskBean> list = new ArrayList<>();
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<DiskBean> data) {
        list.clear();
        // A null argument leaves the list empty rather than failing.
        if (data != null) list.addAll(data);
        notifyDataSetChanged();
    }

    public void notifyItemChangedInternal(int position) {
        notifyItemChanged(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_disk, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        DiskBean bean = list.get(position);

        holder.tvFilename.setText(bean.getDisplayName());
        // A null or non-positive size shows as empty text; the size is narrowed with intValue
        // before formatting.
        String size = bean.getSize() != null && bean.getSize().intValue() > 0
                ? formatSize(bean.getSize().intValue()) : "";
        holder.tvCreatetime.setText(size);
        holder.cbSelect.setChecked(bean.isSelect());

        // Both listeners report the position captured at bind time, and the checkbox's own visual
        // toggle is replaced by the bean's flag on the next bind.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(position);
        });
        holder.cbSelect.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(position);
        });

        // 文件图标
        setFileIcon(holder.ivFile, bean.getSuffix());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private void setFileIcon(ImageView ivFile, String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            ivFile.setImageResource(R.mipmap.disk);
            return;
        }
        // Matching is case-insensitive, so "PDF" and "pdf" both pick the pdf icon; unknown
        // suffixes fall back to the disk icon, as an empty suffix does.
        switch (suffix.toLowerCase()) {
            case "pdf":
                ivFile.setImageResource(R.mipmap.pdf);
                break;
            case "txt":
                ivFile.setImageResource(R.mipmap.txt);
                break;
            case "epub":
                ivFile.setImageResource(R.mipmap.epub);
                break;
            case "mobi":
                ivFile.setImageResource(R.mipmap.mobi);
                break;
            case "azw3":
                ivFile.setImageResource(R.mipmap.azm);
                break;
            default:
                ivFile.setImageResource(R.mipmap.disk);
                break;
        }
    }

    /**
     * Below 1024 shows whole bytes, below 1024*1024 shows KB with one decimal, otherwise MB: 500
     * gives "500B", 1536 gives "1.5KB", 3145728 gives "3.0MB". Locale.CHINA keeps the decimal
     * separator a dot.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format(Locale.CHINA, "%.1fKB", bytes / 1024.0);
        return String.format(Locale.CHINA, "%.1fMB", bytes / 1024.0 / 1024.0);
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView ivFile;
        TextView tvFilename;
        TextView tvCreatetime;
        CheckBox cbSelect;

        VH(View itemView) {
            super(itemView);
            ivFile = itemView.findViewById(R.id.iv_file);
            tvFilename = itemView.findViewById(R.id.tv_filename);
            tvCreatetime = itemView.findViewById(R.id.tv_createtime);
            cbSelect = itemView.findViewById(R.id.iv_select);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
