/*
 * Binds followed-feed entries into cards showing the author's avatar and name, the time, the
 * title, like, collect and comment counts, and a swipeable picture pager with page dots. Each bind
 * sets the type label and action views from the entry kind and either highlights or restores the
 * like and collect counters. It also rebuilds the dots for the entry's pictures and replaces the
 * pager's page listener, so only the current entry's dots react. On first bind, the counters'
 * original text colors are stored as view tags so reused cards can drop the highlight.
 */
package cn.calsavia.android.ui.note.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.ui.note.model.FollowNoteBean;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.LogUtil;
import cn.calsavia.android.util.ScreenUtil;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * A single-layout adapter whose layout id comes from the caller; that layout must contain every
 * view id looked up in convert.
 */
public class NoteFollowAdapter extends BaseQuickAdapter<FollowNoteBean.ListDTO, BaseViewHolder> implements LoadMoreModule {

    /**
     * Height factors that getRandomHeight cycles through by position.
     */
    private double[] numbers = new double[]{1.3, 0.75, 1};

    public NoteFollowAdapter(int layoutResId) {
        super(layoutResId);
    }


    @Override
    protected void convert(BaseViewHolder baseViewHolder, FollowNoteBean.ListDTO listDTO) {
        FollowNoteBean.ListDTO.UserDTO info = listDTO.getUser();
        ImageView ivAvator = baseViewHolder.findView(R.id.ivAvator);
        TextView tvType = baseViewHolder.findView(R.id.tv_type);
        ImageView ivAction = baseViewHolder.findView(R.id.iv_action);
        TextView tvAdd = baseViewHolder.findView(R.id.tv_add);
        TextView tvRead = baseViewHolder.findView(R.id.tv_read);

        // Entries of kind "note" show the audio label and action icon only when isAudio is "Y";
        // other notes hide all four views but keep their space. Any other kind is labelled as
        // literature, shows the add and read views, and removes the action icon.
        if (("note").equals(listDTO.getLb())) {
            if ("Y".equals(listDTO.getIsAudio())) {
                tvType.setVisibility(View.VISIBLE);
                ivAction.setVisibility(View.VISIBLE);
                tvAdd.setVisibility(View.INVISIBLE);
                tvRead.setVisibility(View.INVISIBLE);
                tvType.setText("音频");
            } else {
                tvType.setVisibility(View.INVISIBLE);
                ivAction.setVisibility(View.INVISIBLE);
                tvAdd.setVisibility(View.INVISIBLE);
                tvRead.setVisibility(View.INVISIBLE);
            }
        } else {
            ivAction.setVisibility(View.GONE);
            tvAdd.setVisibility(View.VISIBLE);
            tvRead.setVisibility(View.VISIBLE);
            tvType.setVisibility(View.VISIBLE);
            tvType.setText("文献");
        }
        // The avatar falls back to the default avatar icon while loading and on failure.
        Glide.with(getContext()).load(Constans.getImageUrl(info.getHeadPic()))
                .placeholder(R.mipmap.note_avator_icon)
                .error(R.mipmap.note_avator_icon)
                .centerCrop().circleCrop()
                .into(ivAvator);
        // The name uses the nickname when set and the username otherwise.
        baseViewHolder.setText(R.id.tvUserName, TextUtils.isEmpty(info.getNickname()) ? info.getUsername() : info.getNickname())
                .setText(R.id.tv_time, listDTO.getCreateTime())
                .setText(R.id.tvNoteTitle, listDTO.getTitle())
                .setText(R.id.tvLike, String.valueOf(listDTO.getLikesNumber()))
                .setText(R.id.tvCollect, String.valueOf(listDTO.getCollectNumber()))
                .setText(R.id.tvComment, String.valueOf(listDTO.getCommentsNumber()));
        ViewPager picViewPager = baseViewHolder.findView(R.id.picViewPager);
        LinearLayout llDot = baseViewHolder.findView(R.id.llDot);

        TextView tvLike = baseViewHolder.findView(R.id.tvLike);
        TextView tvCollect = baseViewHolder.findView(R.id.tvCollect);
        // The first bind of a view saves its layout text colors, keyed by the view's own id; later
        // binds read them back to undo the blue highlight on reused cards.
        if (tvLike.getTag(R.id.tvLike) == null) {
            tvLike.setTag(R.id.tvLike, tvLike.getTextColors());
        }
        if (tvCollect.getTag(R.id.tvCollect) == null) {
            tvCollect.setTag(R.id.tvCollect, tvCollect.getTextColors());
        }

        // isLiked "1" means liked and gets the filled icon with blue text; any other value,
        // including empty or null, restores the saved colors.
        if (!TextUtils.isEmpty(listDTO.getIsLiked()) && listDTO.getIsLiked().equals("1")) {
            setTextViewDrawable(R.mipmap.note_collected, tvLike);
            tvLike.setTextColor(Color.parseColor("#2175F2"));
        } else {
            setTextViewDrawable(R.mipmap.note_collect, tvLike);
            tvLike.setTextColor((ColorStateList) tvLike.getTag(R.id.tvLike));
        }

        // Collected state follows the same rule, using the star icons.
        if (!TextUtils.isEmpty(listDTO.getIsCollected()) && listDTO.getIsCollected().equals("1")) {
            setTextViewDrawable(R.mipmap.note_star_selected, tvCollect);
            tvCollect.setTextColor(Color.parseColor("#2175F2"));
        } else {
            setTextViewDrawable(R.mipmap.note_star, tvCollect);
            tvCollect.setTextColor((ColorStateList) tvCollect.getTag(R.id.tvCollect));
        }

        // The pager height is 4/3 of the first value from getScreenSize, in integer math, so 1080
        // gives 1440 px.
        int[] spec = ScreenUtils.getScreenSize(getContext());
        picViewPager.getLayoutParams().height = spec[0] * 4 / 3;
        // A new page adapter is created on each bind from this entry's picture list.
        picViewPager.setAdapter(new NoteImageAdapter2(listDTO.getPictures()));

        // Dots from the previous entry are removed, then one 9 dp dot with a 7 dp right margin is
        // added per picture, with the first marked selected to match page 0.
        llDot.removeAllViews();
        for (int i = 0; i < listDTO.getPictures().size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ScreenUtil.dp2px(getContext(), 9), ScreenUtil.dp2px(getContext(), 9));
            layoutParams.rightMargin = ScreenUtil.dp2px(getContext(), 7);
            if (i == 0) {
                dot.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dot_selected_bg));
            } else {
                dot.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dot_normal_bg));
            }
            dot.setLayoutParams(layoutParams);
            llDot.addView(dot);
        }
        // Clearing first keeps a reused pager from stacking one listener per bind.
        picViewPager.clearOnPageChangeListeners();
        picViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the dot at the selected index is marked, and all others are reset to
                // normal.
                for (int i = 0; i < llDot.getChildCount(); i++) {
                    View view = llDot.getChildAt(i);
                    if (i == position) {
                        view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dot_selected_bg));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dot_normal_bg));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 按位置从 numbers 取系数，计算瀑布流条目高度
     */
    private int getRandomHeight(int pos) {
        // Cycles through numbers by position, so pos 4 gives index 1 and factor 0.75. The height
        // is the screen width divided by the waterfall column count, times that factor: 1080 px
        // over 2 columns times 0.75 gives 405.
        double randomIndex = numbers[pos % numbers.length];
        int height = (int) ((getContext().getResources().getDisplayMetrics().widthPixels / AdaptiveUtils.waterfallSpanCount(getContext())) * randomIndex);
        LogUtil.d("randomIndex height :" + height);
        return height;
    }

    /**
     * Uses the drawable's intrinsic size as its bounds, so no manual sizing is needed; it sets the
     * left drawable and clears the other three.
     */
    private void setTextViewDrawable(int resId, TextView view) {
        Drawable like = getContext().getResources().getDrawable(resId);
        view.setCompoundDrawablesWithIntrinsicBounds(like, null, null, null);
    }
}
