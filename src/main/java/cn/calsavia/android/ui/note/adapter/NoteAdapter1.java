/*
 * Binds followed-note records into a RecyclerView as grid cards or list rows, and one flag
 * switches the layout for the whole list. The multi-type delegate returns that flag for every
 * position, and convert routes by the holder's view type. List rows go to bindListView, while grid
 * cards are filled inline with a cover from the first picture, a circular avatar, the author name
 * and the like count. setListMode is the way to change layouts so the list refreshes.
 */
package cn.calsavia.android.ui.note.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.ui.note.model.FollowNoteBean;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.BookshelfDisplayPrefs;
import cn.calsavia.android.util.CoverRatioHelper;
import cn.calsavia.android.util.ThemeUi;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseDelegateMultiAdapter;
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

//关注笔记适配器，listMode 在网格(0)与列表(1)两种布局间切换
public class NoteAdapter1 extends BaseDelegateMultiAdapter<FollowNoteBean.ListDTO, BaseViewHolder> implements LoadMoreModule {

    /**
     * False selects grid type 0 and true selects list type 1; one value covers all rows.
     */
    private boolean listMode;

    public NoteAdapter1(List<FollowNoteBean.ListDTO> data) {
        super(data);
        addChildClickViewIds(R.id.ivPic);
        setAnimationWithDefault(AnimationType.SlideInBottom);
        setAnimationFirstOnly(true);

        setMultiTypeDelegate(new BaseMultiTypeDelegate<FollowNoteBean.ListDTO>() {
            @Override
            public int getItemType(List<? extends FollowNoteBean.ListDTO> data, int position) {
                // Position is not consulted, so all rows share one layout at a time.
                return listMode ? 1 : 0;
            }
        });
        getMultiTypeDelegate()
                .addItemType(0, R.layout.note_item_view)
                .addItemType(1, R.layout.note_item_list_view);
    }

    public void setListMode(boolean listMode) {
        // The refresh runs only on a real change; notifyDataSetChanged makes each row report its
        // type again and bind with the other layout.
        if (this.listMode != listMode) {
            this.listMode = listMode;
            notifyDataSetChanged();
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, FollowNoteBean.ListDTO note) {
        // The theme is reapplied on every bind since holders are reused.
        ThemeUi.applyToTree(holder.itemView);
        // Routing by the holder's type keeps binding matched to the layout the row was inflated
        // from.
        if (holder.getItemViewType() == 1) {
            bindListView(holder, note);
            return;
        }
        ImageView ivBg = holder.getView(R.id.ivBg);
        ImageView ivPic = holder.getView(R.id.ivPic);
        ImageView ivPlay = holder.getView(R.id.iv_play);
        ImageView ivHot = holder.getView(R.id.imgHot);
        // The collect icon is set and tinted only when the layout contains imgHot.
        if (null != ivHot) {
            ivHot.setImageResource(R.mipmap.note_collect);
            ivHot.setColorFilter(AppThemeManager.getAccentColor());
        }
        // Type 1 shows the play badge and other types hide it, which clears stale state on a
        // reused holder.
        if (note.getNoteTypeInt() == 1) {
            ivPlay.setVisibility(View.VISIBLE);
        } else {
            ivPlay.setVisibility(View.GONE);
        }
        List<ImageInfo> pictures = note.getPictures();
        // Without pictures the cover is hidden; with pictures, the first one's stored width and
        // height shape the view before Glide loads its path.
        if (pictures != null && !pictures.isEmpty()) {
            ImageInfo pic = pictures.get(0);
            ivBg.setVisibility(View.VISIBLE);
            CoverRatioHelper.applyGridAspect(ivBg, pic.getWidth(), pic.getHeight());
            Glide.with(getContext()).load(Constans.getImageUrl(pic.getPath()))
                    .placeholder(R.drawable.ui_home_cover_ph)
                    .error(R.mipmap.note_default_bg)
                    .into(ivBg);
        } else {
            ivBg.setVisibility(View.GONE);
        }
        FollowNoteBean.ListDTO.UserDTO user = note.getUser();
        // A missing user gives Glide a null model, and the avatar icon appears because both
        // placeholder and error are set to it.
        Glide.with(getContext()).load(user == null ? null : Constans.getImageUrl(user.getHeadPic()))
                .placeholder(R.mipmap.note_avator_icon)
                .error(R.mipmap.note_avator_icon)
                .centerCrop().circleCrop()
                .into(ivPic);
        // The author falls back from nickname to publisher name to username and stays blank with
        // no user; a null like count shows 0.
        holder.setText(R.id.tvTitle, note.getTitle())
                .setText(R.id.tvUser, user == null ? "" : TextUtils.isEmpty(user.getNickname()) ? (TextUtils.isEmpty(user.getPublishPersonName()) ? user.getUsername() : user.getPublishPersonName()) : user.getNickname())
                .setText(R.id.tvCollectNum, "" + (note.getLikesNumber() == null ? 0 : note.getLikesNumber()));

    }

    private void bindListView(BaseViewHolder holder, FollowNoteBean.ListDTO note) {
        ImageView cover = holder.getView(R.id.iv_cover);
        int coverRatio = BookshelfDisplayPrefs.getHomeCoverRatio();
        CoverRatioHelper.applyThumbCover(holder.getView(R.id.iv_cover_container), coverRatio);
        // The thumbnail comes only from the first picture; otherwise the default image is set
        // directly, replacing any image left from a previous row.
        List<ImageInfo> pictures = note.getPictures();
        String url = null;
        if (pictures != null && !pictures.isEmpty()) {
            url = pictures.get(0).getPath();
        }
        if (!TextUtils.isEmpty(url)) {
            Glide.with(getContext()).load(Constans.getImageUrl(url))
                    .error(R.mipmap.note_default_bg)
                    .into(cover);
        } else {
            cover.setImageResource(R.mipmap.note_default_bg);
        }
        holder.setText(R.id.tv_title, note.getTitle());
        holder.setText(R.id.tv_summary, TextUtils.isEmpty(note.getContent()) ? "" : note.getContent());
        FollowNoteBean.ListDTO.UserDTO user = note.getUser();
        String author = "";
        if (user != null) {
            if (!TextUtils.isEmpty(user.getNickname())) {
                author = user.getNickname();
            } else if (!TextUtils.isEmpty(user.getPublishPersonName())) {
                author = user.getPublishPersonName();
            } else {
                author = user.getUsername();
            }
        }
        // The "@" prefix is added only when there is a name.
        holder.setText(R.id.tv_author, TextUtils.isEmpty(author) ? "" : "@" + author);

        // 14 dp in pixels; at density 2.75 this is round(38.5) = 39 px.
        int iconPx = Math.round(14 * getContext().getResources().getDisplayMetrics().density);

        TextView tvLikes = holder.getView(R.id.tv_likes);
        // The count has a leading space and stays visible even at 0; a null count reads as " 0".
        tvLikes.setText(" " + (note.getLikesNumber() == null ? 0 : note.getLikesNumber()));
        Drawable likeIc = getContext().getDrawable(R.mipmap.ic_zan);
        if (likeIc != null) {
            // Bounds are required here because setCompoundDrawables does not size the drawable on
            // its own.
            likeIc.setBounds(0, 0, iconPx, iconPx);
            likeIc.setTint(AppThemeManager.getAccentColor());
        }
        tvLikes.setCompoundDrawables(likeIc, null, null, null);
        // The padding is 2 raw pixels, not dp.
        tvLikes.setCompoundDrawablePadding(2);

        TextView tvCollect = holder.getView(R.id.tv_collect);
        // Uses the same format as likes: a leading space, with null shown as 0.
        tvCollect.setText(" " + (note.getCollectNumber() == null ? 0 : note.getCollectNumber()));
        Drawable collectIc = getContext().getDrawable(R.mipmap.note_collect);
        if (collectIc != null) {
            collectIc.setBounds(0, 0, iconPx, iconPx);
            collectIc.setTint(AppThemeManager.getAccentColor());
        }
        tvCollect.setCompoundDrawables(collectIc, null, null, null);
        tvCollect.setCompoundDrawablePadding(2);
    }
}
