/*
 * Opens an image full screen: it reads the "img" extra, builds the URL with Constans.getImageUrl,
 * and Glide loads it into a zoomable PhotoView.
 */
package cn.calsavia.android.ui.note;

import android.view.View;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;

import com.bumptech.glide.Glide;
import com.lxj.xpopup.photoview.PhotoView;

public class ImagePreviewActivity extends BaseActivity<BasePresenter> {

    @Override
    public void initView(){
        PhotoView photoView = findViewById(R.id.iv);
        String img = getIntent().getStringExtra("img");
        Glide.with(ImagePreviewActivity.this)
                .load(Constans.getImageUrl(img))
                .into(photoView);
        // A tap anywhere on the image closes the preview.
        photoView.setOnClickListener(v -> {
            finish();
        });
    }

    /**
     * No data is loaded here; all work happens in initView.
     */
    @Override
    public void initData(){
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_image_preview;
    }
}
