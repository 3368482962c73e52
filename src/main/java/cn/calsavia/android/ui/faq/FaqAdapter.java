/*
 * Binds each FaqArticleBean to an item_faq row with its title, intro, view count, a timestamp and
 * an optional cover image loaded through Glide, then applies theme styling to the row.
 */
package cn.calsavia.android.ui.faq;

import android.text.TextUtils;
import android.widget.ImageView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.FaqArticleBean;
import cn.calsavia.android.util.SubTheme;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 帮助中心列表适配器，使用 item_faq.xml 布局。
 */
public class FaqAdapter extends BaseQuickAdapter<FaqArticleBean, BaseViewHolder> {

    public FaqAdapter(List<FaqArticleBean> list) {
        super(R.layout.item_faq, list);
    }

    @Override
    protected void convert(BaseViewHolder helper, FaqArticleBean item) {
        // Null title and intro become empty strings so a recycled row never keeps the previous
        // item's text.
        helper.setText(R.id.tv_title, item.getTitle() == null ? "" : item.getTitle());
        helper.setText(R.id.tv_intro, item.getIntro() == null ? "" : item.getIntro());
        helper.setText(R.id.tv_browse, "阅读 " + item.getBrowse());
        // 优先 update_time，没有再按 create_time 兜底
        String timeStr = item.getUpdate_time();
        if (TextUtils.isEmpty(timeStr)) timeStr = item.getCreate_time();
        // When both timestamps are empty, the time field is cleared rather than left as it was.
        helper.setText(R.id.tv_time, TextUtils.isEmpty(timeStr) ? "" : timeStr);

        ImageView iv = helper.getView(R.id.iv_cover);
        String url = item.getImage();
        iv.setBackgroundResource(R.drawable.ui_sub_cover);
        if (TextUtils.isEmpty(url)) {
            // Visibility is set in both branches because rows are recycled; a row reused from an
            // item with a cover would otherwise keep showing it.
            iv.setVisibility(android.view.View.GONE);
        } else {
            iv.setVisibility(android.view.View.VISIBLE);
            // The placeholder and the error image are the same fill colour, so a failed load looks
            // the same as one still in progress.
            Glide.with(getContext())
                    .load(url)
                    .placeholder(R.color.ui_sub_cover_fill)
                    .error(R.color.ui_sub_cover_fill)
                    .centerCrop()
                    .into(iv);
        }
        // 应用主题色
        SubTheme.apply(helper.itemView);
    }
}
