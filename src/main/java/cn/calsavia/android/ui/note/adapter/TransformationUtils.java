/*
 * A Glide CustomTarget that puts the loaded drawable straight into the ImageView it wraps.
 */
package cn.calsavia.android.ui.note.adapter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class TransformationUtils extends CustomTarget<Drawable> {
    private ImageView target;
    /**
     * Defaults to 2 when the single-argument constructor is used.
     */
    private int spanCount = 2;

    public TransformationUtils(ImageView target) {
        this.target = target;
    }

    public TransformationUtils(ImageView target, int spanCount) {
        this.target = target;
        this.spanCount = spanCount;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        target.setImageDrawable(resource);
    }


    /**
     * Left empty, so the ImageView keeps the last drawable it was given after the request is
     * cleared.
     */
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {

    }
}
