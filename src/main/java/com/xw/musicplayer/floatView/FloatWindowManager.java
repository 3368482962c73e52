/*
 * Keeps one FloatLayout and its LayoutParams in static fields. createFlowWindow builds the params,
 * hands them to the layout and adds it as an overlay window. show and hide toggle its visibility
 * together with mHasShown, and progress is forwarded only while that flag is set.
 * removeFloatWindow detaches the layout and clears the reference, so later calls here do nothing
 * until the next create.
 */
package com.xw.musicplayer.floatView;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.xw.musicplayer.R;

/**
 * Static holder for a single floating window. mHasShown records whether show() was last called,
 * and progress updates depend on it.
 */
public class FloatWindowManager {
    /**
     * Cached by getWindowManager on first use and never cleared.
     */
    private static WindowManager mWindowManager = null;
    private static WindowManager.LayoutParams wmParams = null;
    private static FloatLayout mFloatLayout = null;
    private static boolean mHasShown = false;
    /**
     * 创建悬浮球
     * @param context
     */
    public static void createFlowWindow(Context context){
        // Each call replaces both the params and the layout. An earlier layout that was not
        // removed stays attached.
        wmParams = new WindowManager.LayoutParams();
        WindowManager windowManager = getWindowManager(context);
        mFloatLayout = new FloatLayout(context);
        // This overlay type needs the draw-over-other-apps permission, or addView fails.
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        wmParams.format = 1; //设置图片格式，效果为背景透明
        wmParams.flags = 8; //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        wmParams.gravity = Gravity.START | Gravity.TOP;
        DisplayMetrics dm = new DisplayMetrics();
        // Reads the static field directly; it is non-null only because getWindowManager ran a few
        // lines earlier.
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Starts at the right edge and below mid-screen. For example, on 1080x1920: x = 1080, y =
        // 360 + 960 = 1320.
        wmParams.x = width;
        wmParams.y = width/3 + height/2;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The layout gets the same params object before it is added, so its drags and snaps edit
        // the live window params.
        mFloatLayout.setParams(wmParams);
        windowManager.addView(mFloatLayout, wmParams);
    }

    /**
     * Removes the window, shown or hidden, so the next createFlowWindow adds a fresh one.
     */
    public static void  removeFloatWindow(){
        // A second call, or a call before create, returns here.
        if(mFloatLayout == null){
            return;
        }
        if(mWindowManager != null){
            mWindowManager.removeView(mFloatLayout);
        }
        // Cleared even if the view was not removed, so show, hide and the progress calls become
        // no-ops.
        mFloatLayout = null;
        mHasShown = false;
    }
    public static WindowManager getWindowManager(Context ctx){
        if(mWindowManager == null){
            mWindowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }
    public static void hide(){
        if(mFloatLayout != null) {
            mFloatLayout.hide();
            mHasShown = false;
        }
    }
    /**
     * Behaves exactly like hide.
     */
    public static void hideAnyway(){
        if(mFloatLayout != null) {
            mFloatLayout.hide();
            mHasShown = false;
        }
    }

    public static void show(){
        if(mFloatLayout != null) {
            mFloatLayout.show();
            mHasShown = true;
        }
    }

    /**
     * 设置悬浮球点击监听
     * @param listener
     */
    public static void setDetailListener(View.OnClickListener listener){
        // Replaces FloatLayout's own click handling of the ball, so its toggle and snap no longer
        // run.
        if(mFloatLayout != null && listener != null){
            mFloatLayout.findViewById(R.id.iv_show_control_view).setOnClickListener(listener);
        }
    }

    public static View getFloatLayout(){
        return mFloatLayout;
    }

    /**
     * Unlike the other members it is an instance method, so it needs a FloatWindowManager object.
     */
    public void setMaxProgress( int max){

            if(mHasShown&&mFloatLayout!=null) {
                mFloatLayout.setMaxProgress(max);
            }

    }
    public static void updataProgress( int progress){

        if(mHasShown&&mFloatLayout!=null) {
            mFloatLayout.updateProgress(progress);
        }

    }


    public static void setChangeListener(){
        if(mFloatLayout != null){
            mFloatLayout.setChangeListener();
        }
    }
}
