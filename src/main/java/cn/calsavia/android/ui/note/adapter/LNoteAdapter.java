/*
 * Shows notes either as a card grid (type 0) or as a list (type 1). The type comes from listMode
 * and applies to every row at once. Each bind applies ThemeUi to the row and unwraps a nested note
 * when present. Card rows show a cover, avatar, title, name and collect count, while list rows go
 * through bindListView. Both take the cover from the first picture, else from the first
 * comma-separated entry of notePicture. Avatar taps are registered as child clicks.
 */
package cn.calsavia.android.ui.note.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.note.model.UserBean;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.BookshelfDisplayPrefs;
import cn.calsavia.android.util.CoverRatioHelper;
import cn.calsavia.android.util.ThemeUi;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseDelegateMultiAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class LNoteAdapter extends BaseDelegateMultiAdapter<Note, BaseViewHolder> implements LoadMoreModule {

    /**
     * False by default, so rows start as cards.
     */
    private boolean listMode;

    public LNoteAdapter(List<Note> data) {
        super(data);
        addChildClickViewIds(R.id.ivPic);
        // Rows slide in from the bottom only on their first appearance, not when rebound.
        setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInBottom);
        setAnimationFirstOnly(true);
        setMultiTypeDelegate(new BaseMultiTypeDelegate<Note>() {
            @Override
            public int getItemType(List<? extends Note> list, int i) {
                // The position is ignored, so all rows share one type.
                return listMode ? 1 : 0;
            }
        });
        getMultiTypeDelegate()
                .addItemType(0, R.layout.lnote_item_view)
                .addItemType(1, R.layout.lnote_item_list_view);
    }

    public void setListMode(boolean listMode) {
        // Rebinds only on a real change. The full rebind is required because every row's view type
        // changes.
        if (this.listMode != listMode) {
            this.listMode = listMode;
            notifyDataSetChanged();
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, Note item) {
        ThemeUi.applyToTree(holder.itemView);
        // When a note wraps another, the inner note's fields are displayed.
        if(item.getNote()!=null){
            item=item.getNote();
        }

        if (holder.getItemViewType() == 1) {
            bindListView(holder, item);
            return;
        }

        // --- Card Mode ---
        ImageView ivBg = holder.getView(R.id.ivBg);
        ImageView ivPic = holder.getView(R.id.ivPic);
        ImageView imgHot = holder.getView(R.id.imgHot);
        // The icon and accent tint are set again on every bind so that theme changes apply to
        // recycled rows.
        imgHot.setImageResource(R.mipmap.note_collect);
        imgHot.setColorFilter(AppThemeManager.getAccentColor());

        ImageView ivPlay = holder.getView(R.id.iv_play);
        ivPlay.setVisibility(View.GONE);

        // 设置背景图片
        String bgPath = null;
        // Width and height stay 0 when the cover comes from the notePicture fallback, and those
        // zeros are passed to applyGridAspect.
        int bgW = 0, bgH = 0;
        // 优先使用 pictures 中的第一张
        List<ImageInfo> pictures = item.getPictures();
        if (pictures != null && !pictures.isEmpty()) {
            ImageInfo firstImg = pictures.get(0);
            bgPath = firstImg.getPath();
            bgW = firstImg.getWidth();
            bgH = firstImg.getHeight();
        } else {
            // 回退策略
            if (!TextUtils.isEmpty(item.getNotePicture())) {
                bgPath = item.getNotePicture();
                // "a.jpg,b.jpg" becomes "a.jpg". A string without a comma is used unchanged.
                if(bgPath.contains(",")){
                    bgPath = bgPath.split(",")[0];
                }
            }
        }

        // The cover is hidden when neither source yields a path.
        if (!TextUtils.isEmpty(bgPath)) {
            ivBg.setVisibility(View.VISIBLE);
            CoverRatioHelper.applyGridAspect(ivBg, bgW, bgH);
            Glide.with(getContext())
                    .load(Constans.getImageUrl(bgPath))
                    .placeholder(R.drawable.ui_home_cover_ph)
                    .error(R.mipmap.note_default_bg)
                    .into(ivBg);
        } else {
            ivBg.setVisibility(View.GONE);
        }

        // 设置用户头像
        UserBean user = item.getUser();
        if (user != null) {
            Glide.with(getContext())
                    .load(Constans.getImageUrl((String) user.getHeadPic()))
                    .centerCrop().circleCrop()
                    .error(R.mipmap.note_default_bg)
                    .into(ivPic);
            
            holder.setText(R.id.tvTitle, item.getTitle())
                    .setText(R.id.tvUser, TextUtils.isEmpty(user.getNickname()) ? user.getUsername() : user.getNickname())
                    .setText(R.id.tvCollectNum, item.getCollectNumber() == null ? "0" : ""+item.getCollectNumber());
        } else {
             // Without a user, a placeholder avatar is shown, the name is blank and the count is
             // "0".
             ivPic.setImageResource(R.mipmap.note_default_bg);
             holder.setText(R.id.tvTitle, item.getTitle())
                    .setText(R.id.tvUser, "")
                    .setText(R.id.tvCollectNum, "0");
        }
    }

    private void bindListView(BaseViewHolder holder, Note item) {
        ImageView ivCover = holder.getView(R.id.iv_cover);
        // The home cover ratio from preferences sizes the thumbnail container on each bind.
        int coverRatio = BookshelfDisplayPrefs.getHomeCoverRatio();
        CoverRatioHelper.applyThumbCover(holder.getView(R.id.iv_cover_container), coverRatio);
        String coverPath = null;
        List<ImageInfo> pictures = item.getPictures();
        if (pictures != null && !pictures.isEmpty()) {
            coverPath = pictures.get(0).getPath();
        } else {
            if (!TextUtils.isEmpty(item.getNotePicture())) {
                coverPath = item.getNotePicture();
                if (coverPath.contains(",")) {
                    coverPath = coverPath.split(",")[0];
                }
            }
        }
        if (!TextUtils.isEmpty(coverPath)) {
            Glide.with(getContext())
                    .load(Constans.getImageUrl(coverPath))
                    .error(R.mipmap.note_default_bg)
                    .into(ivCover);
        } else {
            ivCover.setImageResource(R.mipmap.note_default_bg);
        }

        holder.setText(R.id.tv_title, item.getTitle());
        holder.setText(R.id.tv_summary, TextUtils.isEmpty(item.getContent()) ? "" : item.getContent());

        UserBean user = item.getUser();
        String authorText = user == null ? "" : (TextUtils.isEmpty(user.getNickname()) ? user.getUsername() : user.getNickname());
        // The "@" is added only when a name exists, so an anonymous note shows an empty author
        // line.
        holder.setText(R.id.tv_author, TextUtils.isEmpty(authorText) ? "" : ("@" + authorText));
        // At density 3, the icons are 39 px square with 12 px padding.
        int iconSz = Math.round(13f * getContext().getResources().getDisplayMetrics().density);
        int pad = Math.round(4f * getContext().getResources().getDisplayMetrics().density);
        
        Integer likes = item.getLikesNumber();
        String likesText = likes == null ? "0" : String.valueOf(likes);
        TextView tvLikes = holder.getView(R.id.tv_likes);
        tvLikes.setText(likesText);
        Drawable likesDrawable = getContext().getDrawable(R.mipmap.ic_zan);
        if (likesDrawable != null) {
            likesDrawable.setBounds(0, 0, iconSz, iconSz);
            likesDrawable.setTint(AppThemeManager.getAccentColor());
        }
        tvLikes.setCompoundDrawables(likesDrawable, null, null, null);
        tvLikes.setCompoundDrawablePadding(pad);
        // Both null and zero likes yield "0" and hide the counter.
        tvLikes.setVisibility("0".equals(likesText) ? View.GONE : View.VISIBLE);

        Integer collects = item.getCollectNumber();
        String collectText = collects == null ? "0" : String.valueOf(collects);
        TextView tvCollect = holder.getView(R.id.tv_collect);
        tvCollect.setText(collectText);
        Drawable collectDrawable = getContext().getDrawable(R.mipmap.note_collect);
        if (collectDrawable != null) {
            collectDrawable.setBounds(0, 0, iconSz, iconSz);
            collectDrawable.setTint(AppThemeManager.getAccentColor());
        }
        tvCollect.setCompoundDrawables(collectDrawable, null, null, null);
        tvCollect.setCompoundDrawablePadding(pad);
        // The collect counter follows the same rule, so null or zero hides it.
        tvCollect.setVisibility("0".equals(collectText) ? View.GONE : View.VISIBLE);
    }
}
