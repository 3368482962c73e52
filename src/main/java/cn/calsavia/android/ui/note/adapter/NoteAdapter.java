/*
 * Binds note records into a RecyclerView as either a grid card with a large cover or a compact
 * list row, and a single flag picks the layout for the whole list. The multi-type delegate reads
 * that flag for every position. convert then checks the holder's view type, sends list rows to
 * bindListView and fills grid cards inline. Both paths pick the cover the same way, from the first
 * picture or else the first comma-separated entry of the picture string. Both show the author as
 * nickname, then publisher name, then username. Layout changes go through setListMode, which
 * refreshes every row.
 */
package cn.calsavia.android.ui.note.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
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
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 笔记适配器，listMode 在网格(0)与列表(1)两种布局间切换
 */
public class NoteAdapter extends BaseDelegateMultiAdapter<Note, BaseViewHolder> implements LoadMoreModule {

    /**
     * False selects the grid layout (type 0) and true selects the list layout (type 1); one value
     * applies to all rows, not to each item.
     */
    private boolean listMode;

    public NoteAdapter(List<Note> data) {
        super(data);
        // Registers the avatar view so taps on it reach the base adapter's child click listener.
        addChildClickViewIds(R.id.ivPic);
        setAnimationWithDefault(AnimationType.SlideInBottom);
        setAnimationFirstOnly(true);

        setMultiTypeDelegate(new BaseMultiTypeDelegate<Note>() {
            @Override
            public int getItemType(List<? extends Note> data, int position) {
                // Position is ignored, so every row gets the same type and grid and list rows
                // never mix.
                return listMode ? 1 : 0;
            }
        });
        // These type ids must match the values returned by the delegate and the check in convert.
        getMultiTypeDelegate()
                .addItemType(0, R.layout.note_item_view)
                .addItemType(1, R.layout.note_item_list_view);
    }

    public void setListMode(boolean listMode) {
        // A call with the current value does nothing; a real change needs notifyDataSetChanged so
        // each row reports its type again and binds with the other layout.
        if (this.listMode != listMode) {
            this.listMode = listMode;
            notifyDataSetChanged();
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, Note note) {
        // The theme is reapplied on every bind because holders are reused across items.
        ThemeUi.applyToTree(holder.itemView);
        // A record can wrap another note, and when it does, the inner note supplies every field
        // shown below.
        if (note.getNote() != null) {
            note = note.getNote();
        }
        // Routing by the holder's own type keeps binding in step with the layout the row was
        // actually inflated from.
        if (holder.getItemViewType() == 1) {
            bindListView(holder, note);
            return;
        }
        ImageView ivBg = holder.getView(R.id.ivBg);
        ImageView ivPic = holder.getView(R.id.ivPic);
        ImageView ivPlay = holder.getView(R.id.iv_play);
        ImageView ivHot = holder.getView(R.id.imgHot);
        // imgHot may be absent from the layout, so the icon is set and tinted with the accent
        // color only when it exists.
        if (null != ivHot) {
            ivHot.setImageResource(R.mipmap.note_collect);
            ivHot.setColorFilter(AppThemeManager.getAccentColor());
        }
        Log.e("NoteAdapter", "Note title: " + note.getTitle() +
                ", getIsAudio: " + note.getIsAudio() +
                ", info: " + (note.getInfo() != null) +
                ", audioInfo: " + (note.getAudioInfo() != null) +
                ", fileSec: " + (note.getFileSec() != null));
        // Note type 1 shows the play badge and any other value hides it, which also clears the
        // badge on a reused holder.
        if (note.getNoteTypeInt() == 1) {
            ivPlay.setVisibility(View.VISIBLE);
        } else {
            ivPlay.setVisibility(View.GONE);
        }
        List<ImageInfo> pictures = note.getPictures();
        String cover = null;
        int coverWidth = 0;
        int coverHeight = 0;
        // The first picture supplies both the path and its size; the fallback string carries no
        // size, so width and height stay 0 in that case.
        if (pictures != null && !pictures.isEmpty()) {
            ImageInfo pic = pictures.get(0);
            cover = pic.getPath();
            coverWidth = pic.getWidth();
            coverHeight = pic.getHeight();
        } else if (!TextUtils.isEmpty(note.getNotePicture())) {
            cover = note.getNotePicture();
            // For "a.jpg,b.jpg" only "a.jpg" is kept, and a string without commas is used whole.
            if (cover.contains(",")) {
                cover = cover.split(",")[0];
            }
        }
        // With no cover at all the image view is hidden, so the card shrinks to its text rows.
        if (!TextUtils.isEmpty(cover)) {
            ivBg.setVisibility(View.VISIBLE);
            CoverRatioHelper.applyGridAspect(ivBg, coverWidth, coverHeight);
            Glide.with(getContext()).load(Constans.getImageUrl(cover))
                    .placeholder(R.drawable.ui_home_cover_ph)
                    .error(R.mipmap.note_default_bg)
                    .into(ivBg);
        } else {
            ivBg.setVisibility(View.GONE);
        }
        UserBean user = note.getUser();
        // Without a user the avatar and name are reset explicitly, so a reused holder never keeps
        // the previous author.
        if (user != null) {
            Glide.with(getContext()).load(Constans.getImageUrl((String) user.getHeadPic()))
                    .centerCrop().circleCrop().error(R.mipmap.note_default_bg)
                    .into(ivPic);
            // The name falls back from nickname to publisher name to username, and a null like
            // count is shown as 0.
            holder.setText(R.id.tvTitle, note.getTitle())
                    .setText(R.id.tvUser, TextUtils.isEmpty(user.getNickname()) ? (TextUtils.isEmpty(user.getPublishPersonName()) ? user.getUsername() : user.getPublishPersonName()) : user.getNickname())
                    .setText(R.id.tvCollectNum, "" + (note.getLikesNumber() == null ? 0 : note.getLikesNumber()));
        } else {
            ivPic.setImageResource(R.mipmap.note_default_bg);
            holder.setText(R.id.tvTitle, note.getTitle())
                    .setText(R.id.tvUser, "")
                    .setText(R.id.tvCollectNum, "" + (note.getLikesNumber() == null ? 0 : note.getLikesNumber()));
        }

    }

    private void bindListView(BaseViewHolder holder, Note note) {
        ImageView cover = holder.getView(R.id.iv_cover);
        // The container shape follows the home cover ratio preference, which is read on each bind
        // so a changed setting reaches rows as they rebind.
        int coverRatio = BookshelfDisplayPrefs.getHomeCoverRatio();
        CoverRatioHelper.applyThumbCover(holder.getView(R.id.iv_cover_container), coverRatio);
        List<ImageInfo> pictures = note.getPictures();
        String url = null;
        if (pictures != null && !pictures.isEmpty()) {
            url = pictures.get(0).getPath();
        } else if (!TextUtils.isEmpty(note.getNotePicture())) {
            url = note.getNotePicture();
            if (url.contains(",")) {
                url = url.split(",")[0];
            }
        }
        if (!TextUtils.isEmpty(url)) {
            Glide.with(getContext()).load(Constans.getImageUrl(url))
                    .error(R.mipmap.note_default_bg)
                    .into(cover);
        } else {
            // The default image is set directly so a reused row never keeps a previous cover.
            cover.setImageResource(R.mipmap.note_default_bg);
        }
        holder.setText(R.id.tv_title, note.getTitle());
        holder.setText(R.id.tv_summary, TextUtils.isEmpty(note.getContent()) ? "" : note.getContent());
        UserBean user = note.getUser();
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
        // An empty author leaves the field blank instead of showing a lone "@".
        holder.setText(R.id.tv_author, TextUtils.isEmpty(author) ? "" : "@" + author);

        // The dp values are converted by screen density; at density 3.0, 13 dp gives 39 px and 4
        // dp gives 12 px.
        int iconPx = Math.round(13 * getContext().getResources().getDisplayMetrics().density);
        int padPx = Math.round(4 * getContext().getResources().getDisplayMetrics().density);

        Integer likesNum = note.getLikesNumber();
        String likes = likesNum == null ? "0" : String.valueOf(likesNum);
        TextView tvLikes = holder.getView(R.id.tv_likes);
        tvLikes.setText(likes);
        Drawable likeIc = getContext().getDrawable(R.mipmap.ic_zan);
        if (likeIc != null) {
            // setCompoundDrawables uses the drawable's own bounds, so they must be set here for
            // the icon to get a size; the tint follows the accent color.
            likeIc.setBounds(0, 0, iconPx, iconPx);
            likeIc.setTint(AppThemeManager.getAccentColor());
        }
        tvLikes.setCompoundDrawables(likeIc, null, null, null);
        tvLikes.setCompoundDrawablePadding(padPx);
        // A null or zero count hides the counter entirely, and the collect counter below follows
        // the same rule.
        tvLikes.setVisibility("0".equals(likes) ? View.GONE : View.VISIBLE);

        Integer collectNum = note.getCollectNumber();
        String collect = collectNum == null ? "0" : String.valueOf(collectNum);
        TextView tvCollect = holder.getView(R.id.tv_collect);
        tvCollect.setText(collect);
        Drawable collectIc = getContext().getDrawable(R.mipmap.note_collect);
        if (collectIc != null) {
            collectIc.setBounds(0, 0, iconPx, iconPx);
            collectIc.setTint(AppThemeManager.getAccentColor());
        }
        tvCollect.setCompoundDrawables(collectIc, null, null, null);
        tvCollect.setCompoundDrawablePadding(padPx);
        tvCollect.setVisibility("0".equals(collect) ? View.GONE : View.VISIBLE);
    }
}
