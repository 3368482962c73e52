/*
 * Shows the user's saved websites as a RecyclerView list. Each row gets a name (falling back to
 * the URL's host, then a fixed label), the URL without its scheme, and an icon: a remote image
 * when one is given, otherwise a generated favicon. Tapping the row opens the URL in
 * WebViewActivity itself. Tapping the menu icon hands the row's bean to the registered
 * OnItemClickListener. setData replaces the list and addData appends to it, and both redraw every
 * row.
 */
package cn.calsavia.android.ui.webview.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.WebBean;
import cn.calsavia.android.ui.webview.WebViewActivity;
import cn.calsavia.android.ui.webview.util.WebFavicon;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class WebAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Never null: setData swaps a null argument for an empty list, so getItemCount and
     * onBindViewHolder can use it without checks.
     */
    private List<WebBean> listBean = new ArrayList<WebBean>();
    private final Context context;
    private OnItemClickListener onItemClickListener;

    public WebAdapter(Context context) {
        this.context = context;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, WebBean webBean);
    }

    public void setOnItemClickListener(
            OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Keeps the caller's list rather than a copy, so a later addData also grows that same
     * caller-owned list.
     */
    public void setData(List<WebBean> listBeans) {
        listBean = listBeans != null ? listBeans : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * A null argument is ignored without a refresh. Otherwise the whole list is redrawn, not just
     * the appended range.
     */
    public void addData(List<WebBean> data) {
        if (data != null) {
            listBean.addAll(data);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's own size parameters apply.
        View views = LayoutInflater.from(context).inflate(R.layout.web_item, parent, false);
        return new OneViewHolder(views);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof OneViewHolder)) return;
        final OneViewHolder oneViewHolder = (OneViewHolder) holder;
        final WebBean bean = listBean.get(position);
        String name = TextUtils.isEmpty(bean.getName()) ? hostOf(bean.getUrl()) : bean.getName();
        // Only when both the name and the derived host are empty does the row show the fixed
        // placeholder title.
        oneViewHolder.tvWebName.setText(TextUtils.isEmpty(name) ? "未命名网站" : name);
        oneViewHolder.tvLink.setText(displayUrl(bean.getUrl()));
        bindIcon(oneViewHolder.ivWeb, bean, name);
        // The same resolved name is passed as the page title, so the opened page and the row
        // agree.
        final String finalName = name;
        oneViewHolder.llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSite(bean, finalName);
            }
        });

        // The menu hands over the bean captured at bind time, not the position, so the listener
        // gets the item this row was bound to.
        oneViewHolder.ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, bean);
                }
            }
        });
    }

    /**
     * Passes the URL and title as the "weburl" and "title" extras. A null bean or an empty URL
     * shows a toast instead of starting anything.
     */
    public void openSite(WebBean bean, String finalName) {
        if (bean != null && !TextUtils.isEmpty(bean.getUrl())) {
            context.startActivity(new Intent(context, WebViewActivity.class)
                    .putExtra("weburl", bean.getUrl())
                    .putExtra("title", finalName));
        } else {
            Toast.makeText(context, "该网址为空，请先编辑", Toast.LENGTH_SHORT).show();
        }
    }

    private void bindIcon(ImageView imageView, WebBean bean, String name) {
        String iconUrl = bean.getIcoPic();
        // Only values starting with "http" go to Glide. The generated favicon serves both as the
        // placeholder while loading and as the image on failure.
        if (!TextUtils.isEmpty(iconUrl) && iconUrl.startsWith("http")) {
            Drawable fallback = WebFavicon.create(context, name);
            Glide.with(context)
                    .load(iconUrl)
                    .placeholder(fallback)
                    .error(fallback)
                    .into(imageView);
            return;
        }

        // The clear is needed because a recycled row may still have a Glide request from its
        // previous bean, which would later overwrite the favicon set here.
        Glide.with(context).clear(imageView);
        imageView.setImageDrawable(WebFavicon.create(context, name));
    }

    public static String displayUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";
        String result = url.trim();
        if (result.startsWith("https://")) {
            return result.substring("https://".length());
        }
        if (result.startsWith("http://")) {
            return result.substring("http://".length());
        }
        return result;
    }

    public static String hostOf(String url) {
        String result = displayUrl(url);
        if (TextUtils.isEmpty(result)) return "";
        int slash = result.indexOf('/');
        if (slash > 0) result = result.substring(0, slash);
        if (result.startsWith("www.")) result = result.substring("www.".length());
        return result;
    }

    @Override
    public int getItemCount() {
        return listBean.size();
    }

    /**
     * Looks up the row's views once, so binding does not repeat findViewById.
     */
    static class OneViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvWebName;
        private final TextView tvLink;
        private final ImageView ivWeb;
        private final ImageView ivMenu;
        private final LinearLayout llItem;

        OneViewHolder(View itemView) {
            super(itemView);
            tvWebName = itemView.findViewById(R.id.tv_webname);
            tvLink = itemView.findViewById(R.id.tv_link);
            ivWeb = itemView.findViewById(R.id.iv_web);
            ivMenu = itemView.findViewById(R.id.iv_menu);
            llItem = itemView.findViewById(R.id.ll_item);
        }
    }
}
