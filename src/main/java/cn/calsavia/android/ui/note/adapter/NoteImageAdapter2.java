/*
 * Displays note images in a ViewPager, one page per ImageInfo, each page inflated from
 * note_image_item_view. Glide loads the image for each page asynchronously. Only when the drawable
 * arrives does the callback resize the page's ImageView to the screen width with a 4:3 portrait
 * height and show the drawable. The list is held by reference and can be replaced through setData,
 * which makes the pager re-query the page count.
 */
package cn.calsavia.android.ui.note.adapter;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.ui.note.model.ImageInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * 图片宽度铺满屏幕，高度为宽度的4/3
 */
public class NoteImageAdapter2 extends PagerAdapter {

    /**
     * May be null; getCount then reports zero pages, so instantiateItem is never asked for a
     * position.
     */
    private List<ImageInfo> imageInfos;

    public NoteImageAdapter2(List<ImageInfo> imageInfos){
        this.imageInfos = imageInfos;
    }

    /**
     * Replaces the list reference and then notifies, so the ViewPager re-reads getCount and
     * rebuilds its pages from the new data.
     */
    public void setData(List<ImageInfo> imageInfos){
        this.imageInfos = imageInfos;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imageInfos==null?0: imageInfos.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity check works because instantiateItem returns the inflated page view itself as
        // the page key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated unattached because addView below attaches it; attaching here as well would give
        // the view a parent before addView runs.
        View container2 = LayoutInflater.from(container.getContext()).inflate(R.layout.note_image_item_view,container,false);
        ImageView iv = container2.findViewById(R.id.iv);
        ImageInfo imageInfo = imageInfos.get(position);
        Log.e("TAG", "instantiateItem: "+imageInfo.getPath());
        // SIZE_ORIGINAL asks Glide for the image at its full decoded size, and centerCrop is
        // applied to that result.
        Glide.with(container.getContext())
                .load(Constans.getImageUrl(imageInfo.getPath())).centerCrop().into( new SimpleTarget<Drawable>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        Log.e("TAG", "onResourceReady: "+resource.getIntrinsicWidth() );
                        int screenWidth = ScreenUtils.getScreenSize(container.getContext())[0];
                        // Multiplying before dividing keeps integer precision: a width of 1080
                        // gives 4320 / 3 = 1440, and 1081 gives 4324 / 3 = 1441 after truncation.
                        int height = screenWidth*4/3;



                        // The ImageView's existing LayoutParams are changed in place, and the
                        // drawable is set right after, so the page stays empty until the load
                        // completes.
                        ViewGroup.LayoutParams params = iv.getLayoutParams();
                        params.height = height;
                        params.width = screenWidth;
                        iv.setImageDrawable(resource);
                    }
                });
        container.addView(container2);
        return container2;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast holds because every key this adapter hands out is the page View from
        // instantiateItem.
        container.removeView((View) object);
    }
}
