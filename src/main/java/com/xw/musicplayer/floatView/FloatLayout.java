/*
 * A draggable floating music ball that lives in its own window and is moved by rewriting the
 * WindowManager.LayoutParams handed in through setParams. Touches are intercepted to drag the
 * window, and on release the window snaps to the nearer screen edge. Clicks on the ball and menu
 * buttons drive MusicPlayer (seek back or forward 10 s, play/pause, close). After
 * setChangeListener registers it, the player's status, track and progress callbacks update the
 * play icon, cover image and round seek bar. Only the progress listener is dropped on detach.
 */
package com.xw.musicplayer.floatView;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.xw.musicplayer.MusicPlayer;
import com.xw.musicplayer.R;
import com.xw.musicplayer.bean.Music;
import com.xw.musicplayer.listener.OnMusicChangeListener;
import com.xw.musicplayer.listener.OnProgressListener;
import com.xw.musicplayer.listener.OnStatusChangeListener;

public class FloatLayout extends FrameLayout implements View.OnClickListener, OnStatusChangeListener,
        OnMusicChangeListener, OnProgressListener {
    private WindowManager windowManager;
    // 用以保存悬浮窗口的属性
    private WindowManager.LayoutParams mWmParams;

    /**
     * Finger offset inside this view at ACTION_DOWN, so a drag keeps the grabbed point under the
     * finger.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    /**
     * Read once in the constructor, so it is not refreshed if the screen width changes later.
     */
    private int screenWidth;
    /**
     * Last raw screen coordinates. Every intercepted event updates them, and adscrop reads x to
     * choose a side.
     */
    private int x;
    private int y;

    private Context mContext;
    private ImageView mFloatView;
    private ImageView imageLast,imageStart,imageNext,imageCancle;
    private LinearLayout linearMenu;

    private boolean isWindowLive;
    private boolean isShowImageBtn = false;
    private View view;
    private RequestOptions options;
    private FloatRoundSeekBar floatSeekbar;
    public FloatLayout(Context context) {
        this(context,null);
    }

    public FloatLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public FloatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Inflating into this layout makes the findViewById lookups below resolve to its children.
        LayoutInflater.from(context).inflate(R.layout.float_normal_view, this);
        mFloatView = (ImageView) findViewById(R.id.iv_show_control_view);
        imageLast = (ImageView) findViewById(R.id.image_last);
        imageStart = (ImageView) findViewById(R.id.image_start);
        imageNext = (ImageView) findViewById(R.id.image_next);
        imageCancle = (ImageView) findViewById(R.id.image_cancle);
        view = findViewById(R.id.ll_float_normal);
        linearMenu = (LinearLayout) findViewById(R.id.linear_menu);
        floatSeekbar = (FloatRoundSeekBar) findViewById(R.id.float_seekbar);
        /**窗口的宽度**/
        DisplayMetrics displayMetrics = new DisplayMetrics();
        /**获取屏幕信息**/
        windowManager.getDefaultDisplay().getMetrics( displayMetrics);
        screenWidth = displayMetrics.widthPixels;;
        mFloatView.setOnClickListener(this);
        imageLast.setOnClickListener(this);
        imageStart.setOnClickListener(this);
        imageNext.setOnClickListener(this);
        imageCancle.setOnClickListener(this);
        // Built once and reused for every cover load: the icon stands in while loading or on
        // error, and the image is cropped to a circle.
        options =  new RequestOptions()
                .placeholder(R.mipmap.float_music_icon) //加载成功之前占位图
                .error(R.mipmap.float_music_icon) //加载错误之后的错误图
                .circleCrop();

    }

    /**
     * mWmParams must already be set via setParams, since every branch except DOWN writes to it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /**获取相对屏幕的坐标**/
        x = (int) ev.getRawX();
        y = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                /**获取相对View的坐标，即以此View左上角为原点**/
                mTouchStartX = ev.getX();
                mTouchStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float ax =  ev.getX();
                float ay = ev.getY();
                // The window moves only when both axes change by more than 3 px. For example, a
                // down at (10,10) followed by a move to (20,12) has dy = 2, so the window stays
                // put.
                if (Math.abs(mTouchStartX - ax) > 3
                        && Math.abs(mTouchStartY - ay) > 3) {
                    // Window origin = raw finger position minus the offset inside the view. For
                    // example, raw (500,800) with a start of (20,30) puts the window at (480,770).
                    mWmParams.x = (int) (x - mTouchStartX);
                    mWmParams.y = (int) (y - mTouchStartY);
                    windowManager.updateViewLayout(this, mWmParams);  // 刷新显示
                    return super.onInterceptTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                float downx =  ev.getX();
                float downy =  ev.getY();
                // With screenWidth 1080, a release at raw x 600 is past 540, so x becomes 1080 -
                // getWidth(). A release at 300 gives x = 0.
                float moveX = ev.getRawX();
                //手指抬起时，不区分滑动还是点击，都吸附到较近的屏幕边缘
                if(moveX>screenWidth/2){
                    mWmParams.x = screenWidth - getWidth();
                }else {
                    mWmParams.x = 0;
                }
                windowManager.updateViewLayout(this, mWmParams);  // 刷新显示

                // Returning true keeps the children from receiving this UP as a click, but only if
                // both axes moved more than 30 px. A smaller release still counts as a tap.
                if (Math.abs(downx - mTouchStartX) > 30 && Math.abs(downy-mTouchStartY)>30) {   //滑动了，拦截事件
                    return true;
                }

                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // FloatWindowManager.setDetailListener replaces this listener on the ball, so this branch
        // runs only when that has not been called. A second tap snaps the window to an edge.
        if (id == R.id.iv_show_control_view) {
                if(!isShowImageBtn){
                    isShowImageBtn = true;
                }else {
                    isShowImageBtn = false;
                    adscrop();
                }

        } else if (id == R.id.image_last) {
                if (MusicPlayer.isInitialize()) {
                    long cursor = MusicPlayer.getInstance().getCurrentPosition();
                    // Seeks relative to the current position in milliseconds. For example, 25000
                    // ms becomes seek(15000).
                    long xtime = cursor - 10 * 1000;
                    MusicPlayer.getInstance().seek((int) xtime);
                }
        } else if (id == R.id.image_next) {
                if (MusicPlayer.isInitialize()) {
                    long cursor = MusicPlayer.getInstance().getCurrentPosition();
                    long xtime = cursor + 10 * 1000;
                    MusicPlayer.getInstance().seek((int) xtime);
                }
        } else if (id == R.id.image_start) {
                if (MusicPlayer.isInitialize()) {
                    if (MusicPlayer.getInstance().isPlaying()) {
                        MusicPlayer.getInstance().pause();
                    } else {
                        MusicPlayer.getInstance().play();
                    }
                }
        } else if (id == R.id.image_cancle) {
                if (MusicPlayer.isInitialize()) {
                    // Hides the ball, detaches it from the window manager, then stops the play
                    // service, in that order.
                    MusicPlayer.getInstance().hideFloatWindow();
                    MusicPlayer.getInstance().removeFloatWindow();
                    MusicPlayer.getInstance().closePlayService();
                }
        }
    }
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            isShowImageBtn = false;
            linearMenu.setVisibility(View.GONE);
            adscrop();
        }
    };
    /**
     * Picks the side from the last intercepted raw x. Before any touch, x is 0, so the ball goes
     * to the left edge.
     */
    private void adscrop() {
        if(x>screenWidth/2){
            mWmParams.x = screenWidth;
        }else {
            mWmParams.x = 0;
        }
        windowManager.updateViewLayout(this, mWmParams);  // 刷新显示
    }

    /**
     * Must be called before the view is shown or touched. The same object is mutated and passed
     * back to updateViewLayout.
     */
    public void setParams(WindowManager.LayoutParams params) {
        mWmParams = params;
    }
    public void setMaxProgress(int max){
        floatSeekbar.setMax(max);
    }
    public void updateProgress( int progress){
        floatSeekbar.setProgress(progress);
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }
    public void show() {
        this.setVisibility(View.VISIBLE);
        // Showing also re-snaps the window to the side of the last touch.
        adscrop();
    }
    public void remove() {
        MusicPlayer.getInstance().unregisterStatusChangeListener(this);
        MusicPlayer.getInstance().unregisterMusicChangeListener(this);
        MusicPlayer.getInstance().unregisterProgressListener(this);
    }

    /**
     * The window is removed for good (a new one is created next time), so the progress ticks stop
     * here; remove() has no caller.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters only while the player is initialized.
        if (MusicPlayer.isInitialize()) {
            MusicPlayer.getInstance().unregisterProgressListener(this);
        }
    }

    @Override
    public void onStatusChange(final int mStatus) {
        Log.d("info", "====当前状态==" + mStatus);

        // Without a player, the start icon is shown and the status value is ignored.
        if (!MusicPlayer.isInitialize()) {
            imageStart.setImageResource(R.mipmap.float_image_start);
            return;
        }
        // Status 4 removes the window and then continues. 4 matches neither icon branch below, so
        // the icon is left as is.
        if (mStatus == 4) {
            MusicPlayer.getInstance().removeFloatWindow();
        }

        // 0 or 2 show the start image, 1 or 3 the stop image. Any other value leaves the icon
        // unchanged.
        if (mStatus == 2 || mStatus == 0) {
            imageStart.setImageResource(R.mipmap.float_image_start);
        } else if (mStatus == 1 || mStatus == 3) {

            imageStart.setImageResource(R.mipmap.float_image_stop);
        }
    }

    /**
     * Does nothing before the player is initialized, in which case the icon, cover and seek bar
     * never receive updates.
     */
    public void setChangeListener() {
        if (MusicPlayer.isInitialize()) {
            MusicPlayer.getInstance().registerStatusChangeListener(this);
            MusicPlayer.getInstance().registerMusicChangeListener(this);
            MusicPlayer.getInstance().registerProgressListener(this);
        }
    }

    @Override
    public void onMusicChange(int musicIndex, int musicCange) {
        setMusicDdata(musicIndex);
    }
    public void upDateUI(){
    }
    /**
     * Looks up the track by index and reuses the Music overload, which needs a non-null result.
     */
    public void setMusicDdata(int musicIndex) {
        Music music = MusicPlayer.getInstance().getMusic(musicIndex);
        setMusicDdata(music);
    }

    /**
     * music must be non-null; its cover is loaded into the ball.
     */
    public void setMusicDdata(Music music) {
        String iamgePath = music.iamgePath;
        Glide.with(mContext).load(iamgePath).apply(options).into(mFloatView);
    }

    @Override
    public void onProgress(long current, long max, int percent) {
        // Max is reset on every tick, and both long values are narrowed to int. percent is not
        // used.
        floatSeekbar.setMax((int) max);
        floatSeekbar.setProgress((int) current);
    }
}
