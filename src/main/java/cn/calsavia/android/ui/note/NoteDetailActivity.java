/*
 * Shows one note in full: the author header, a picture pager with page dots, the title and text,
 * and a comment list with reply dialogs. It also holds the like, collect and follow actions, and
 * for audio notes (isAudio "Y") a player bar driven by the shared MusicPlayer plus an
 * add-to-bookshelf action. initView binds the views and attaches the handlers, and initData asks
 * the presenter for the note and its comments. The presenter answers through shoNoteDetail and
 * showCommentList. shoNoteDetail stores the note that the audio-key, history, bookshelf and player
 * code read, so those paths do nothing useful before it runs. The activity listens to the player's
 * progress and status events until onDestroy, which reports the last progress, unregisters and
 * shows the player's float window.
 */
package cn.calsavia.android.ui.note;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.Api;
import cn.calsavia.android.AudioReadSyncManager;
import cn.calsavia.android.R;
import cn.calsavia.android.ReaderHistoryManager;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.note.adapter.CommentAdapter;
import cn.calsavia.android.ui.note.adapter.NoteImageAdapter;
import cn.calsavia.android.ui.note.contract.NoteContract;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.ui.note.model.InfoBean;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.note.model.NoteComment;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.ui.note.model.UserBean;
import cn.calsavia.android.ui.note.presenter.NotePresenter;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.ColorUtil;
import cn.calsavia.android.util.LogUtil;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.ScreenUtil;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.android.util.ThemeUi;
import cn.calsavia.android.util.TimeUtils;
import cn.calsavia.android.widgets.MorePopup;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lxj.xpopup.XPopup;
import com.xw.musicplayer.MusicPlayer;
import com.xw.musicplayer.bean.Music;
import com.xw.musicplayer.floatView.FloatWindowManager;
import com.xw.musicplayer.listener.OnProgressListener;
import com.xw.musicplayer.listener.OnStatusChangeListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * Acts as the presenter's view, as the player's progress and status listener, and as a click
 * listener. The back arrow is the only view wired to the onClick method here; every other view has
 * its own anonymous handler.
 */
public class NoteDetailActivity extends BaseActivity<NotePresenter> implements NoteContract.View, View.OnClickListener, OnProgressListener, OnStatusChangeListener {
    private View llPlayMenu;
    private ImageView ivAvator;
    private TextView tvUserName;
    private ViewPager picViewPager;
    private LinearLayout llDot;
    private TextView tvNoteTitle;
    private TextView tvNoteContent;
    private ImageView ivNoteAvator;
    private TextView tvCommentNum;
    private RecyclerView commentRecyclerView;
    private EditText etComment;
    private NoteImageAdapter imageAdapter;
    private CommentAdapter commentAdapter;
    /**
     * Author id. It starts from the "userId" extra and is replaced by the loaded note's user id in
     * shoNoteDetail. It chooses between the owner menu and the follow button, and it is written as
     * the singer of every Music entry this screen creates.
     */
    private String fromUserId;
    private String noteId;
    private String userid;
    private TextView tvFriendships;
    private ImageView ivMore;
    /**
     * Follow state that the follow button is drawn from. It is set from the loaded note and then
     * changed only when a follow or unfollow request succeeds.
     */
    private boolean favorited;
    /**
     * State requested by the last follow-button action. showAttentionSuccess copies it into
     * favorited, so it must be set before the presenter call is made.
     */
    private boolean pendingFavorited;
    private TextView tvLike;
    private TextView tvComment;
    private TextView tvCollect;
    /**
     * "1" or "0" as sent by the server. The click handlers flip it with "0".equals(...), so null
     * or any other value flips to "0", never to "1".
     */
    private String isCollected;
    private String isLiked;
    private TextView tvCurrent;
    private TextView tvTotal;
    private SeekBar seekBar;
    private UserBean user;
    private Note note;
    private ImageView ivPlay;
    private RelativeLayout mRootView;
    private LinearLayout mScrollView;
    /**
     * Height of the window strip hidden below the visible frame at the previous layout pass. The
     * keyboard listener reacts only when the new height differs from this by more than 200 px.
     */
    private int recordVisibleRec = 0;
    private LinearLayout layoutAdd;
    private ImageView ivBookshelfAction;
    private TextView tvBookshelfAction;

    /**
     * Whether the audio note is on the user's bookshelf. It is seeded from the note, overwritten
     * by the bookshelf-list query and set after a successful add. It drives updateBookshelfUi and
     * blocks a second add.
     */
    private boolean inBookshelf;

    /**
     * Request code that onActivityResult matches to run setPlaySetting again after the
     * overlay-permission settings screen returns.
     */
    private static final int FloatRequestCode = 1002;
    private static final String TAG = "NoteDetailActivity";

    private int uiAccent() {
        return AppThemeManager.getAccentColor();
    }

    private int uiInk2() {
        return ContextCompat.getColor(this, R.color.ui_detail_ink2);
    }

    private int uiHint() {
        return ContextCompat.getColor(this, R.color.ui_detail_hint);
    }

    /**
     * Scales a 0..1 alpha to 0..255 and keeps the colour's RGB; for example 0.10f gives
     * round(25.5) = 26.
     */
    private int withAlpha(float alpha, int color) {
        int a = Math.round(alpha * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Builds an oval filled with fillColor. A strokeColor of 0 means no outline; otherwise the
     * outline is one density pixel wide, and never less than 1 px on low-density screens.
     */
    private GradientDrawable circleDrawable(int fillColor, int strokeColor) {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fillColor);
        if (strokeColor != 0) {
            drawable.setStroke(Math.max(1, Math.round(density)), strokeColor);
        }
        return drawable;
    }

    /**
     * Tints only the ImageView children of layout_add that carry no colour filter yet, so an icon
     * that already has its own filter keeps it.
     */
    private void applyDetailAccent() {
        if (ivMore != null) {
            ivMore.setColorFilter(ContextCompat.getColor(this, R.color.ui_detail_ink));
        }
        View actions = findViewById(R.id.layout_add);
        if (actions instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) actions;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ImageView && ((ImageView) child).getColorFilter() == null) {
                    ((ImageView) child).setColorFilter(uiInk2());
                }
            }
        }
    }

    /**
     * ivPlay exists only after setPlaySetting has run for an audio note, while player callbacks
     * may arrive earlier, hence the guard. Each call also redraws the solid accent circle behind
     * the icon.
     */
    private void setPlayIcon(boolean isPlaying) {
        if (ivPlay == null) {
            return;
        }
        ivPlay.setImageResource(isPlaying
                ? R.drawable.ic_ui_detail_pause
                : R.drawable.ic_ui_detail_play);
        ivPlay.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        ivPlay.setBackground(circleDrawable(uiAccent(), 0));
    }

    /**
     * The play toggle gets a solid accent circle with a white icon, and the back and forward
     * buttons get a translucent accent fill and outline. Dark mode raises both alphas (fill 0.22
     * against 0.10, outline 0.60 against 0.34) so the buttons stay visible on a dark page.
     */
    private void stylePlayer(ImageView lastPlay, ImageView playToggle, ImageView nextPlay, SeekBar playProgress) {
        int accent = uiAccent();
        boolean dark = AppThemeManager.isDarkMode();
        if (playToggle != null) {
            playToggle.setBackground(circleDrawable(accent, 0));
            playToggle.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        }
        int softFill = withAlpha(dark ? 0.22f : 0.10f, accent);
        int stroke = withAlpha(dark ? 0.60f : 0.34f, accent);
        if (lastPlay != null) {
            lastPlay.setBackground(circleDrawable(softFill, stroke));
            lastPlay.setImageTintList(ColorStateList.valueOf(accent));
        }
        if (nextPlay != null) {
            nextPlay.setBackground(circleDrawable(softFill, stroke));
            nextPlay.setImageTintList(ColorStateList.valueOf(accent));
        }
        if (playProgress != null) {
            playProgress.setProgressTintList(ColorStateList.valueOf(accent));
            playProgress.setThumbTintList(ColorStateList.valueOf(accent));
            playProgress.setProgressBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.ui_detail_track)));
        }
    }

    @Override
    public void initView() {
        AdaptiveUtils.applyDetailHeaderHeight(findViewById(R.id.picViewPager));
        AdaptiveUtils.applyDetailTwoPane(this, R.id.scrollView, R.id.picViewPager, R.id.llDot);
        AdaptiveUtils.applyDetailBottomBarLimit(this, R.id.bottom, 0);

        View rootView = findViewById(R.id.rootView);
        if (rootView != null) {
            rootView.setBackground(AppThemeManager.pageBackground(this));
            ThemeUi.applyToTree(rootView);
        }
        ImageView back = findViewById(R.id.iv_back);
        back.setImageResource(R.drawable.ic_ui_detail_back);
        back.setColorFilter(ContextCompat.getColor(this, R.color.ui_detail_ink));


        // An empty userid means not logged in; every action below checks it. It is read again on each resume.
        userid = SPUtils.getInstance().getString("userid");
        mPresenter = new NotePresenter(this);
        noteId = getIntent().getStringExtra("noteId");
        fromUserId = getIntent().getStringExtra("userId");
        View view_top = findViewById(R.id.view_top);
        TextView title = findViewById(R.id.title);

        setTransparentForWindow(view_top);
        // 深色模式下使用浅色状态栏文字，浅色模式下使用深色状态栏文字
        StatueBarUtils.darkModeForM(getWindow(), !AppThemeManager.isDarkMode());
        // 设置状态栏颜色为透明
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        llPlayMenu = findViewById(R.id.llPlayContainer);
        ivAvator = findViewById(R.id.ivAvator);
        tvUserName = findViewById(R.id.tvUserName);
        picViewPager = findViewById(R.id.picViewPager);
        llDot = findViewById(R.id.llDot);
        tvNoteTitle = findViewById(R.id.tvNoteTitle);
        tvNoteContent = findViewById(R.id.tvNoteContent);
        ivNoteAvator = findViewById(R.id.ivNoteAvator);
        commentRecyclerView = findViewById(R.id.commentRecyclerView);
        etComment = findViewById(R.id.etComment);
        tvCollect = findViewById(R.id.tvCollect);
        tvLike = findViewById(R.id.tvLike);
        tvComment = findViewById(R.id.tvComment);
        layoutAdd = findViewById(R.id.layout_add);
        ivBookshelfAction = findViewById(R.id.iv_bookshelf_action);
        tvBookshelfAction = findViewById(R.id.tv_bookshelf_action);
        updateBookshelfUi();
        tvCommentNum = findViewById(R.id.tvCommentNum);
        tvFriendships = findViewById(R.id.tvFriendships);
        ivMore = findViewById(R.id.ivMore);


        // When the viewer is the author, the more menu replaces the follow button. A logged-out
        // viewer sees the follow button drawn unfollowed until the note loads; shoNoteDetail then
        // redraws it from the note's favorited flag.
        if (TextUtils.equals(fromUserId, userid)) {
            ivMore.setVisibility(View.VISIBLE);
            tvFriendships.setVisibility(View.GONE);
        } else {
            ivMore.setVisibility(View.GONE);
            tvFriendships.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(userid)) {
                //没有登录
                tvFriendships.setBackgroundResource(R.drawable.ui_detail_pill);
                //默认颜色
                ColorStateList follow_color = ColorUtil.createColorStateList(uiAccent(), uiHint(), uiAccent(), uiAccent());
                tvFriendships.setTextColor(follow_color);

                tvFriendships.setText("关注");
            }
        }

        findViewById(R.id.iv_back).setOnClickListener(this);

        applyDetailAccent();

        mRootView = findViewById(R.id.rootView);
        mScrollView = findViewById(R.id.scrollView);
        controlKeyboardLayout(mRootView, mScrollView);

        // Both adapters start empty; shoNoteDetail fills the pictures and showCommentList fills
        // the comments.
        imageAdapter = new NoteImageAdapter(null);
        picViewPager.setAdapter(imageAdapter);

        commentAdapter = new CommentAdapter(null, 0);
        commentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentRecyclerView.setAdapter(commentAdapter);
        commentAdapter.setOnCommentClickListener(new CommentAdapter.OnCommentClickListener() {
            @Override
            public void onLike(String userId, String commentId, String isLiked) {
                if (TextUtils.isEmpty(userid)) {
                    Toast.makeText(NoteDetailActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // commentId must be numeric text, because Integer.parseInt throws
                // NumberFormatException otherwise. The like state is sent as it was received, and
                // the list is reloaded in showLikeCommentSuccess.
                mPresenter.likeComment(Integer.parseInt(commentId), isLiked);
            }

            @Override
            public void onDelete(String commentId) {
                // Unlike the other comment actions, a logged-out delete returns without a toast.
                // Deletion asks for confirmation first.
                if (TextUtils.isEmpty(userid)) {
                    return;
                }
                new AlertDialog.Builder(NoteDetailActivity.this)
                        .setTitle("提示")
                        .setMessage("是否删除该评论？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPresenter.delComment(Integer.parseInt(commentId));
                            }
                        }).setNegativeButton("取消", null).show();
            }

            @Override
            public void onReply(String parentId, String parentUserName, String parentUserId) {
                if (TextUtils.isEmpty(userid)) {
                    Toast.makeText(NoteDetailActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
                    return;
                }
                EditText editText = new EditText(NoteDetailActivity.this);
                // The reply dialog builds its own EditText rather than using etComment. The lambda
                // captures it so the send button can read the text.
                editText.setHint("回复 @" + parentUserName);
                new AlertDialog.Builder(NoteDetailActivity.this)
                        .setTitle("回复评论")
                        .setView(editText)
                        .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String content = editText.getText().toString().trim();
                                if (TextUtils.isEmpty(content)) {
                                    Toast.makeText(NoteDetailActivity.this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // 二级评论：parent=0, toSubCommentId=当前评论ID, toArtId=当前评论ID(父评论ID), touserid=父评论作者ID
                                mPresenter.addSubComment(content, "0", noteId, Integer.parseInt(parentId), Integer.parseInt(parentId), Integer.parseInt(parentId), Integer.parseInt(parentUserId));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }

            @Override
            public void onSubReply(String parentId, String subCommentId, String subCommentUserName, String subCommentUserId) {
                if (TextUtils.isEmpty(userid)) {
                    Toast.makeText(NoteDetailActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
                    return;
                }
                EditText editText = new EditText(NoteDetailActivity.this);
                editText.setHint("回复 @" + subCommentUserName);
                new AlertDialog.Builder(NoteDetailActivity.this)
                        .setTitle("回复评论")
                        .setView(editText)
                        .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String content = editText.getText().toString().trim();
                                if (TextUtils.isEmpty(content)) {
                                    Toast.makeText(NoteDetailActivity.this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // 二级评论：parent=0, toSubCommentId=点击的那条二级评论ID, toArtId=父评论ID, touserid=被回复二级评论作者ID
                                mPresenter.addSubComment(content, "0", noteId, Integer.parseInt(parentId), Integer.parseInt(subCommentId), Integer.parseInt(parentId), Integer.parseInt(subCommentUserId));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        // 设置二级评论点击监听
        commentAdapter.setOnSubCommentClickListener(new CommentAdapter.OnSubCommentClickListener() {
            @Override
            public void onViewMoreReplies(int commentId, int subCommentCount, NoteComment firstSubComment, String topLevelAuthorName) {
                // 使用 XPopup 显示子评论详情
                new XPopup.Builder(NoteDetailActivity.this).moveUpToKeyboard(false) // 如果不加这个，评论弹窗会移动到软键盘上面
                        .asCustom(new SubCommentPopup(NoteDetailActivity.this, commentId, subCommentCount, firstSubComment, topLevelAuthorName, 
                                new SubCommentPopup.OnSubCommentInteractionListener() {
                                    @Override
                                    public void onReply(String subCommentId, String subCommentUserName, String subCommentUserId) {
                                        if (TextUtils.isEmpty(userid)) {
                                            Toast.makeText(NoteDetailActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        EditText editText = new EditText(NoteDetailActivity.this);
                                        editText.setHint("回复 @" + subCommentUserName);
                                        new AlertDialog.Builder(NoteDetailActivity.this)
                                                .setTitle("回复评论")
                                                .setView(editText)
                                                .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        String content = editText.getText().toString().trim();
                                                        if (TextUtils.isEmpty(content)) {
                                                            Toast.makeText(NoteDetailActivity.this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
                                                            return;
                                                        }
                                                        // 对子评论弹窗中的分页子评论进行回复
                                                        // parent=0, toSubCommentId=当前子评论ID, toArtId=父评论ID, touserid=被回复子评论作者ID
                                                        mPresenter.addSubComment(content, "0", noteId, commentId, Integer.parseInt(subCommentId), commentId, Integer.parseInt(subCommentUserId));
                                                    }
                                                })
                                                .setNegativeButton("取消", null)
                                                .show();
                                    }

                                    @Override
                                    public void onLike(String userId, String subCommentId, String isLiked) {
                                        if (TextUtils.isEmpty(userid)) {
                                            Toast.makeText(NoteDetailActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        mPresenter.likeComment(Integer.parseInt(subCommentId), isLiked);
                                    }
                                })).show();
            }
        });

        // 监听ViewPager滑动变化
        picViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Repaints every dot and selects the one at the page position. This relies on
                // shoNoteDetail adding exactly one dot per picture in pager order.
                for (int i = 0; i < llDot.getChildCount(); i++) {
                    View childAt = llDot.getChildAt(i);
                    if (i == position) {
                        childAt.setBackground(ContextCompat.getDrawable(NoteDetailActivity.this, R.drawable.dot_selected_bg));
                    } else {
                        childAt.setBackground(ContextCompat.getDrawable(NoteDetailActivity.this, R.drawable.dot_normal_bg));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        //评论监听事件
        etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's send action is handled, and returning true consumes it.
                // Empty text keeps the field and shows a toast. Otherwise the field is cleared as
                // soon as the request is issued, and onAddSuccess later reloads the list.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // 处理点击事件
                    String content = v.getText().toString().trim();
                    if (TextUtils.isEmpty(content)) {
                        Toast.makeText(NoteDetailActivity.this, "请输入发送的内容", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    mPresenter.addComment(content, "0", noteId);
                    etComment.setText("");
                    return true;
                }
                return false;
            }
        });
        //关注
        tvFriendships.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A logged-out tap on follow opens the password login screen. onResume then reads
                // the new userid when the user comes back.
                if (TextUtils.isEmpty(userid)) {
                    startActivity(new Intent(NoteDetailActivity.this, LoginPasswordActivity.class));
                    return;
                }

                // favorited is changed when the request succeeds; showAttentionSuccess draws the
                // button from this local flag. Unfollowing requires confirmation, following does
                // not.
                if (favorited) {
                    //取消关注询问
                    new AlertDialog.Builder(v.getContext()).setTitle("提示").setMessage("是否取消关注？")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingFavorited = false;
                                    mPresenter.delFriendships(userid, fromUserId + "");
                                }
                            }).setNegativeButton("否", null).create().show();

                } else {

                    pendingFavorited = true;
                    mPresenter.addFriendships(userid, fromUserId + "");

                }
            }
        });


        tvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(userid)) {
                    Toast.makeText(NoteDetailActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The like is applied on screen before the request: the count is parsed from the
                // label, moved by one and clamped at 0. For example, label "12" with isLiked "0"
                // becomes "1" and shows 13; an unparseable label counts as 0. shoNoteDetail later
                // overwrites the count with the server value.
                isLiked = "0".equals(isLiked) ? "1" : "0";
                int number = 0;
                try {
                    number = Integer.parseInt(tvLike.getText().toString().trim());
                } catch (Exception e) {
                    Log.w(TAG, "parse like count failed", e);
                }
                if ("1".equals(isLiked)) {
                    setTextViewDrawable(R.mipmap.note_collected, tvLike);
                    tvLike.setTextColor(uiAccent());
                    number++;
                } else {
                    setTextViewDrawable(R.mipmap.note_collect, tvLike);
                    tvLike.setTextColor(uiInk2());
                    number--;
                }
                tvLike.setText(Math.max(0, number) + "");
                mPresenter.likeNote(noteId, isLiked);


            }
        });
        tvCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(userid)) {
                    Toast.makeText(NoteDetailActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same on-screen toggle as the like button, applied to the collect label. Unlike
                // likeNote, collectNote is also given the user id.
                isCollected = "0".equals(isCollected) ? "1" : "0";

                int number = 0;
                try {
                    number = Integer.parseInt(tvCollect.getText().toString().trim());
                } catch (Exception e) {
                    Log.w(TAG, "parse collect count failed", e);
                }
                if ("1".equals(isCollected)) {
                    setTextViewDrawable(R.mipmap.note_star_selected, tvCollect);
                    tvCollect.setTextColor(uiAccent());
                    number++;
                } else {
                    setTextViewDrawable(R.mipmap.note_star, tvCollect);
                    tvCollect.setTextColor(uiInk2());
                    number--;
                }
                tvCollect.setText(Math.max(0, number) + "");


                mPresenter.collectNote(userid, noteId, isCollected);

            }
        });

        // Visible only to the author. Edit opens the publish screen with this noteId, and onResume
        // reloads the note on return. Delete goes straight to the presenter, whose success
        // callback onDeleteSuccess closes this screen.
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MorePopup customPopup = new MorePopup(NoteDetailActivity.this);
                customPopup.setOnMoreListener(new MorePopup.onMoreListener() {
                    @Override
                    public void onEdit() {
                        Intent intent = new Intent(NoteDetailActivity.this, PublishNoteActivity.class);
                        intent.putExtra("noteId", noteId);
                        startActivity(intent);
                    }

                    @Override
                    public void onDelete() {
                        mPresenter.delNote(Integer.parseInt(noteId));
                    }
                });
                //弹出自定义弹窗
                new XPopup.Builder(NoteDetailActivity.this).popupWidth(ScreenUtil.dp2px(NoteDetailActivity.this, 100)).atView(ivMore).hasStatusBarShadow(true).asCustom(customPopup).show();
            }
        });
        ivAvator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String concatenation turns a null fromUserId into the text "null".
                MyNoteActivity.startActivity(v.getContext(), fromUserId + "");
            }
        });
        // Checks run in this order: note loaded, user logged in, positive target id, not already
        // on the shelf. Only then is the add request sent.
        layoutAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (note == null) {
                    Toast.makeText(NoteDetailActivity.this, "音频详情加载中，请稍后", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(userid)) {
                    Toast.makeText(NoteDetailActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                int bookshelfNoteId = resolveAudioBookshelfNoteId();
                if (bookshelfNoteId <= 0) {
                    Toast.makeText(NoteDetailActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (inBookshelf) {
                    Toast.makeText(NoteDetailActivity.this, "已在书架", Toast.LENGTH_SHORT).show();
                    return;
                }
                addAudioToBookshelf(bookshelfNoteId);
            }
        });

    }

    /**
     * 解决某些机型当输入框在软键盘下方保持不动的问题
     * 监听window的可视区域
     *
     * @param root         根布局
     * @param scrollToView 输入框父布局
     */
    private void controlKeyboardLayout(final View root, final View scrollToView) {
        // The listener runs on every global layout pass of root, so its work is gated on a real
        // change in the hidden height.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                // 获取Root在窗体的可视区域
                root.getWindowVisibleDisplayFrame(rect);
                // 获取Root在窗体的不可视区域高度
                int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
                // 若rootInvisibleHeight高度大于200，则说明当前视图上移了，说明软键盘弹出了
                if (Math.abs(rootInvisibleHeight - recordVisibleRec) > 200) {
                    if (rootInvisibleHeight > 200) {
                        // show, 若scrollToView的height+margin高度大于底部可视高度，说明scrollToView会被输入法挡住部分
                        int[] location = new int[2];
                        // 获取scrollToView在窗体的坐标
                        scrollToView.getLocationInWindow(location);
                        // 计算root滚动高度，使scrollToView在可见区域的底部
                        int srollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
                        // The extra 100 px keeps a gap above the keyboard. When scrollToView is
                        // already above the visible bottom, the negative distance is clamped to 0
                        // and the scroll is just 100.
                        root.scrollTo(0, Math.max(srollHeight, 0) + 100);
                    } else {
                        // keyboard hide
                        root.scrollTo(0, 0);
                    }
                }
                // 记录root在窗体的不可视区域高度
                recordVisibleRec = rootInvisibleHeight;
            }
        });
    }

    @Override
    public void onAddSuccess(String id) {
        //刷新评论列表
        mPresenter.getNoteComment(noteId);
    }

    /**
     * Last user info fetched in onGetUserInfo; its follow flag is kept equal to favorited wherever
     * favorited changes.
     */
    private LoginBean userInfoBean;
    /**
     * False until the first onResume, so the first resume does not repeat the load already started
     * by initData; every later resume reloads the note and comments.
     */
    private boolean isDataLoaded = false;

    @Override
    public void initData() {
        mPresenter.getNoteDetail(noteId, fromUserId);
        mPresenter.getNoteComment(noteId);
    }

    @Override
    protected void onResume() {
        super.onResume();


        userid = SPUtils.getInstance().getString("userid");
        //请求用户信息
        if (!TextUtils.isEmpty(userid)) {
            mPresenter.getUserInfo();
        }

        if (isDataLoaded) {
            initData();
        }
        isDataLoaded = true;
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_note_detail;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    public void initData(DataBean bean, int requestCode) {

    }

    @Override
    public void refreshAdapter() {
        if (!TextUtils.isEmpty(userid)) {
            mPresenter.getUserInfo();
        }
    }

    @Override
    public void onNetFail() {
        showToast("网络请求异常");
    }

    @Override
    public void showNoteListInfo(NoteListBean bean, String user_id) {

    }

    @Override
    public void showFollowNote(FollowListBean bean) {


    }

    @Override
    public void showFollowRecommendUser(RecommendListBean bean) {

    }

    @Override
    public void showNoteCate(List<NoteType> bean) {


    }

    @Override
    public void showNoteCate2(List<NoteType2> bean) {

    }

    @Override
    public void showCommentList(List<NoteComment> bean, int allNum) {
        if (bean == null) {
            bean = new ArrayList<>();
        }
        // 一级评论数加上各自的子评论数
        int calculated = 0;
        for (NoteComment comment : bean) {
            calculated += comment.getSubCommentCount() + 1;
        }
        int total = Math.max(allNum, calculated);
        Log.e("TAG", "showCommentList: " + bean.size() + " total: " + allNum + " calculated: " + calculated);
        commentAdapter.setList(bean);
        tvCommentNum.setText("共" + total + "条评论");
        tvComment.setText(total + "");
    }

    @Override
    public void showLNoteCate(List<NoteType> bean) {

    }

    @Override
    public void onGetUserInfo(LoginBean bean) {
        Log.i(TAG, "onGetUserInfo: ");
        this.userInfoBean = bean;

    }

    @Override
    public void shoNoteDetail(Note bean) {
        if (bean == null) {
            finish();

            return;
        }


        this.user = bean.getUser();
        this.note = bean;
        if (this.user != null) {
            // The owner's menu or the follow button goes by the note's author, whoever's extra opened it.
            fromUserId = String.valueOf(this.user.getId());
            ivMore.setVisibility(TextUtils.equals(fromUserId, userid) ? View.VISIBLE : View.GONE);
            tvFriendships.setVisibility(TextUtils.equals(fromUserId, userid) ? View.GONE : View.VISIBLE);
            commentAdapter.setId(this.user.getId());
            Glide.with(this).load(Constans.getImageUrl((String) this.user.getHeadPic())).error(R.mipmap.note_avator_icon).centerCrop().circleCrop().into(ivAvator);
            // Falls back to the username when the nickname is empty.
            tvUserName.setText(TextUtils.isEmpty(this.user.getNickname()) ? this.user.getUsername() : this.user.getNickname());
        } else {
            commentAdapter.setId(0);
        }

        List<ImageInfo> pictures = bean.getPictures();
        if (pictures == null) {
            pictures = new ArrayList<>();
        }
        // For audio notes, the history record and audio-key lookup start before the player is set
        // up, and the bookshelf state is fetched from the server.
        if ("Y".equals(bean.getIsAudio())) {
            prepareAudioReadTracking(bean, pictures);
            refreshAudioBookshelfState();
        }
        imageAdapter.setData(pictures);
        favorited = bean.getFavorited();

        if (userInfoBean != null) {
            userInfoBean.setFollow(favorited);

        }
        isLiked = bean.getIsLiked();
        isCollected = bean.getIsCollected();
        inBookshelf = bean.isInBookshelf();
        updateBookshelfUi();

        //设置音频播放
        setPlaySetting();
        // Same drawing as showAttentionSuccess: followed is a muted ghost pill, unfollowed is an
        // accent pill.
        if (favorited) {
            tvFriendships.setBackgroundResource(R.drawable.ui_detail_ghost);
            //默认颜色
            ColorStateList follow_color = ColorUtil.createColorStateList(uiInk2(), uiHint(), uiInk2(), uiInk2());
            tvFriendships.setTextColor(follow_color);
            tvFriendships.setText("已关注");
        } else {

            tvFriendships.setBackgroundResource(R.drawable.ui_detail_pill);
            //默认颜色
            ColorStateList follow_color = ColorUtil.createColorStateList(uiAccent(), uiHint(), uiAccent(), uiAccent());
            tvFriendships.setTextColor(follow_color);

            tvFriendships.setText("关注");
        }


        if ("1".equals(isLiked)) {
            setTextViewDrawable(R.mipmap.note_collected, tvLike);
            //设置颜色
            tvLike.setTextColor(uiAccent());
        } else {
            setTextViewDrawable(R.mipmap.note_collect, tvLike);
        }


        if ("1".equals(isCollected)) {
            setTextViewDrawable(R.mipmap.note_star_selected, tvCollect);
            //设置颜色
            tvCollect.setTextColor(uiAccent());
        } else {
            setTextViewDrawable(R.mipmap.note_star, tvCollect);
        }

        // Dots are rebuilt on every load: 9dp squares with a 7dp right gap, the first one selected
        // to match the pager's first page.
        llDot.removeAllViews();
        //获取图片的长宽信息
        ImageInfo ima = null;
        if (pictures != null && pictures.size() > 0) {
            ima = pictures.get(0);
            for (int i = 0; i < pictures.size(); i++) {
                ImageInfo item = pictures.get(i);
                View childAt = new View(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtil.dp2px(this, 9), ScreenUtil.dp2px(this, 9));
                params.rightMargin = ScreenUtil.dp2px(this, 7);
                if (i == 0) {
                    childAt.setBackground(ContextCompat.getDrawable(this, R.drawable.dot_selected_bg));
                } else {
                    childAt.setBackground(ContextCompat.getDrawable(this, R.drawable.dot_normal_bg));
                }

                childAt.setLayoutParams(params);

                llDot.addView(childAt);
            }
        }
        //根据图片信息进行计算展示信息
        if (ima != null) {
            // Audio covers are inset by 34dp on each side and sized by coverHeightFor. Other notes
            // take the full screen width and a height from getRandomHeight. Both use the first
            // picture's dimensions.
            ViewGroup.LayoutParams lp = picViewPager.getLayoutParams();
            if ("Y".equals(bean.getIsAudio())) {
                int padding = Math.round(34 * getResources().getDisplayMetrics().density);
                lp.width = getGlobalWidth() - padding * 2;
                lp.height = coverHeightFor(ima, lp.width);
            } else {
                lp.height = getRandomHeight(ima);
                lp.width = ScreenUtils.getScreenSize(this)[0];
            }
            picViewPager.setLayoutParams(lp);
        }
        if ("Y".equals(bean.getIsAudio())) {
            // A single-cover audio note hides its dots, since there is nothing to page through.
            if (llDot != null && llDot.getChildCount() <= 1) {
                llDot.setVisibility(View.GONE);
            }
        }

        tvNoteTitle.setText(bean.getTitle());
        tvNoteContent.setText(bean.getContent());
        // Server counts replace any numbers changed by earlier taps.
        int collectNum = bean.getCollectNumber();
        tvCollect.setText(collectNum + "");
        tvLike.setText(bean.getLikesNumber() + "");
        tvComment.setText(bean.getCommentsNumber() + "");
    }


    /**
     * 按图片宽高比计算封面高度，默认比例 0.75，最高 340dp
     */
    private int coverHeightFor(ImageInfo imageInfo, int columnWidth) {
        float ratio = 0.75f;
        try {
            float width = Float.parseFloat(String.valueOf(imageInfo.getWidth()));
            float height = Float.parseFloat(String.valueOf(imageInfo.getHeight()));
            if (width > 0f && height > 0f) {
                ratio = height / width;
            }
        } catch (Exception ignored) {
        }
        int fit = Math.round(columnWidth * ratio);
        int cap = Math.round(340 * getResources().getDisplayMetrics().density);
        return Math.min(fit, cap);
    }

    private int getGlobalWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }
    /**
     * The height/width ratio is kept to two decimals (HALF_DOWN), multiplied by the screen width
     * and truncated. For example, 1000x333 gives 0.33, and at 1080 px that is 356.4, so 356. A
     * non-positive width or a parse failure falls back to 0.75 of the width; a zero height gives
     * 0.
     */
    private int getRandomHeight(ImageInfo imageInfo){

        try {
            BigDecimal width = new BigDecimal(String.valueOf(imageInfo.getWidth()));
            BigDecimal height = new BigDecimal(String.valueOf(imageInfo.getHeight()));
            
            // 防止除零异常
            if (width.signum() <= 0) {
                return Math.round(getGlobalWidth() * 0.75f);
            }
            
            BigDecimal div = height.divide(width, 2, RoundingMode.HALF_DOWN);
            BigDecimal multiply = div.multiply(new BigDecimal(getGlobalWidth()));
            int finalHeight = multiply.intValue();
            LogUtil.d("randomIndex height detail :"+imageInfo.getId()+"<--height--->"+imageInfo.getHeight()+"<--width--->"+imageInfo.getWidth()+"-------"+getGlobalWidth()+"----result---"+finalHeight);
            return finalHeight;
        } catch (Exception e) {
            LogUtil.e("getRandomHeight failed, use default 0.75 ratio: "+e.getMessage());
            return Math.round(getGlobalWidth() * 0.75f);
        }

    }

    /**
     * Binds the read-sync manager once per audio key, using currentAudioSyncKey to skip repeats.
     * applyResolvedAudioKey clears that key to force a new bind. Nothing happens before the note
     * and its info exist or before MusicPlayer is initialised.
     */
    private void bindAudioReadSyncIfNeeded() {
        InfoBean info = resolveAudioSyncInfo();
        if (note == null || info == null || !MusicPlayer.isInitialize()) {
            return;
        }
        String audioKey = info.getAudioKey();
        if (TextUtils.isEmpty(audioKey) || TextUtils.equals(audioKey, currentAudioSyncKey)) {
            return;
        }
        currentAudioSyncKey = audioKey;
        AudioReadSyncManager.bindAndSync(this, info);
    }

    /**
     * Audio key last bound to AudioReadSyncManager; null means the next bind call goes through.
     */
    private String currentAudioSyncKey;
    /**
     * Allows at most one audio-key request in flight; it is cleared in onError or onComplete.
     */
    private boolean audioKeyRequesting;

    /**
     * History is recorded at once, even without a key, and recorded again by applyResolvedAudioKey
     * once a key is known. The server's key is used if the note carries one; otherwise one is
     * requested.
     */
    private void prepareAudioReadTracking(Note bean, List<ImageInfo> pictures) {
        recordAudioHistory(bean, pictures);
        String serverAudioKey = resolveServerAudioKey(bean);
        if (!TextUtils.isEmpty(serverAudioKey)) {
            applyResolvedAudioKey(bean, serverAudioKey, pictures);
            return;
        }
        requestAudioKey(bean, pictures);
    }

    private void requestAudioKey(Note bean, List<ImageInfo> pictures) {
        // Skips the request when one is already running, when the note id is not positive, or when
        // logged out.
        if (audioKeyRequesting || bean == null || bean.getId() <= 0 || TextUtils.isEmpty(userid)) {
            return;
        }
        audioKeyRequesting = true;
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .addAudio(bean.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<JsonElement>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<JsonElement> response) {
                        // Only a code 0 response whose data is a JSON object with a non-empty
                        // "audio_key" is used; anything else is ignored without a message.
                        if (response == null || response.code != 0 || response.getData() == null || !response.getData().isJsonObject()) {
                            return;
                        }
                        JsonObject object = response.getData().getAsJsonObject();
                        JsonElement audioKey = object.get("audio_key");
                        String value = audioKey == null || audioKey.isJsonNull() ? null : audioKey.getAsString();
                        if (!TextUtils.isEmpty(value)) {
                            applyResolvedAudioKey(bean, value, pictures);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        audioKeyRequesting = false;
                        Log.e(TAG, "request audio key failed, noteId=" + bean.getId(), e);
                    }

                    @Override
                    public void onComplete() {
                        audioKeyRequesting = false;
                    }
                });
    }

    /**
     * Needs the note's InfoBean; without one the key is dropped. The key is written to both info
     * and audioInfo, currentAudioSyncKey is reset so bindAudioReadSyncIfNeeded binds again, and
     * the history entry is updated with the key.
     */
    private void applyResolvedAudioKey(Note bean, String audioKey, List<ImageInfo> pictures) {
        InfoBean info = bean == null ? null : bean.getInfo();
        if (info == null || TextUtils.isEmpty(audioKey)) {
            return;
        }
        info.setAudioKey(audioKey);
        bean.setInfo(info);
        if (bean.getAudioInfo() != null) {
            bean.getAudioInfo().audioKey = audioKey;
        }
        currentAudioSyncKey = null;
        recordAudioHistory(bean, pictures);
        bindAudioReadSyncIfNeeded();
    }

    private void recordAudioHistory(Note bean, List<ImageInfo> pictures) {
        if (bean == null) {
            return;
        }
        // The cover is the first picture's raw path, unlike audioCoverUrl, which passes it through
        // Constans.getImageUrl. The author id falls back to fromUserId when the note has no user.
        String coverUrl = pictures == null || pictures.isEmpty() ? null : pictures.get(0).getPath();
        String userId = bean.getUser() == null ? fromUserId : String.valueOf(bean.getUser().getId());
        ReaderHistoryManager.recordAudio(bean.getId(),
                userId,
                resolveAudioHistoryKey(bean),
                bean.getTitle(),
                TextUtils.isEmpty(tvUserName.getText()) ? "" : tvUserName.getText().toString(),
                coverUrl);
    }

    /**
     * Prefers the info key and falls back to the audioInfo key, which may itself be null or empty.
     */
    private String resolveServerAudioKey(Note bean) {
        if (bean == null) {
            return null;
        }
        InfoBean info = bean.getInfo();
        if (info != null && !TextUtils.isEmpty(info.getAudioKey())) {
            return info.getAudioKey();
        }
        if (bean.getAudioInfo() != null) {
            return bean.getAudioInfo().audioKey;
        }
        return null;
    }

    /**
     * Reports only for audio notes with info, and only once the player has been initialised.
     */
    private void reportAudioReadProgressIfNeeded() {
        InfoBean info = resolveAudioSyncInfo();
        if (note == null || info == null || !"Y".equals(note.getIsAudio()) || !MusicPlayer.isInitialize()) {
            return;
        }
        AudioReadSyncManager.reportProgress(this, info);
    }

    /**
     * Fallback order: the audio key from info or audioInfo, then info's md5, then info's file
     * path, then audioInfo's md5, then audioInfo's file path, else null.
     */
    private String resolveAudioHistoryKey(Note bean) {
        String syncKey = resolveAudioSyncKey(bean);
        if (!TextUtils.isEmpty(syncKey)) {
            return syncKey;
        }
        if (bean == null) {
            return null;
        }
        if (bean.getInfo() != null) {
            if (!TextUtils.isEmpty(bean.getInfo().getAudioKey())) {
                return bean.getInfo().getAudioKey();
            }
            if (!TextUtils.isEmpty(bean.getInfo().getMd5())) {
                return bean.getInfo().getMd5();
            }
            if (!TextUtils.isEmpty(bean.getInfo().getFilePath())) {
                return bean.getInfo().getFilePath();
            }
        }
        if (bean.getAudioInfo() != null) {
            if (!TextUtils.isEmpty(bean.getAudioInfo().audioKey)) {
                return bean.getAudioInfo().audioKey;
            }
            if (!TextUtils.isEmpty(bean.getAudioInfo().md5)) {
                return bean.getAudioInfo().md5;
            }
            if (!TextUtils.isEmpty(bean.getAudioInfo().filePath)) {
                return bean.getAudioInfo().filePath;
            }
        }
        return null;
    }

    /**
     * Returns null until a note with info is loaded. When a key is found, it is written into info
     * before returning, so the sync manager receives the info with its key filled in.
     */
    private InfoBean resolveAudioSyncInfo() {
        if (note == null) {
            return null;
        }
        InfoBean info = note.getInfo();
        if (info == null) {
            return null;
        }
        String syncKey = resolveAudioSyncKey(note);
        if (!TextUtils.isEmpty(syncKey)) {
            info.setAudioKey(syncKey);
        }
        note.setInfo(info);
        return info;
    }

    /**
     * Same precedence as resolveServerAudioKey, but an empty audioInfo key yields null instead of
     * the empty value.
     */
    private String resolveAudioSyncKey(Note bean) {
        if (bean == null) {
            return null;
        }
        if (bean.getInfo() != null && !TextUtils.isEmpty(bean.getInfo().getAudioKey())) {
            return bean.getInfo().getAudioKey();
        }
        if (bean.getAudioInfo() != null && !TextUtils.isEmpty(bean.getAudioInfo().audioKey)) {
            return bean.getAudioInfo().audioKey;
        }
        return null;
    }

    /**
     * Reads note without a null check, so it runs only after shoNoteDetail has stored one (or
     * again from onActivityResult). For audio it wires the controls, registers this activity as a
     * listener and hides the float window. It then either loads this note's track or, if the track
     * is already loaded and idle, shows its position.
     */
    private void setPlaySetting() {
        if ("Y".equals(note.getIsAudio())) {
            llPlayMenu.setVisibility(View.VISIBLE);
            ImageView lastPlay = llPlayMenu.findViewById(R.id.image_last);
            ImageView nextPlay = llPlayMenu.findViewById(R.id.image_next);
            ImageView playProgress = llPlayMenu.findViewById(R.id.image_start);

            tvCurrent = llPlayMenu.findViewById(R.id.tvCurrent);
            tvTotal = llPlayMenu.findViewById(R.id.tvTotal);
            seekBar = llPlayMenu.findViewById(R.id.search_bar);

            stylePlayer(lastPlay, playProgress, nextPlay, seekBar);
            lastPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps back 10 000 ms from the current position; forward below adds the same
                    // amount.
                    long currentPosition = MusicPlayer.getInstance().getCurrentPosition();
                    MusicPlayer.getInstance().seek((int) (currentPosition - 10 * 1000));

                }
            });
            nextPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentPosition = MusicPlayer.getInstance().getCurrentPosition();
                    MusicPlayer.getInstance().seek((int) (currentPosition + 10 * 1000));
                }
            });
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek the player; progress set by onProgress comes
                    // through with fromUser false and is ignored.
                    if (fromUser) {
                        MusicPlayer.getInstance().seek(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Progress is reported once per drag, when the finger lifts, rather than on
                    // every change.
                    InfoBean seekInfo = resolveAudioSyncInfo();
                    if (note == null || seekInfo == null || !"Y".equals(note.getIsAudio())) {
                        return;
                    }
                    AudioReadSyncManager.reportProgress(NoteDetailActivity.this, seekInfo, true);
                }
            });
            ivPlay = playProgress;
            ivPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MusicPlayer.getInstance().isPlaying()) {
                        MusicPlayer.getInstance().pause();
                        setPlayIcon(false);
                    } else {
                        MusicPlayer.getInstance().play();
                        setPlayIcon(true);
                    }
                }
            });
            // The player is initialised before getInstance is used to register the listeners.
            if (!MusicPlayer.isInitialize()) {
                MusicPlayer.initialize(this);
            }

            MusicPlayer.getInstance().registerProgressListener(this);
            MusicPlayer.getInstance().registerStatusChangeListener(this);
            // The global player window is made once, when the overlay is allowed, before the track
            // is set so it gets the cover; it is shown again when this screen is left.
            if (FloatWindowManager.getFloatLayout() == null && checkFloatPermission(this)) {
                FloatWindowManager.createFlowWindow(getApplicationContext());
                FloatWindowManager.setChangeListener();
            }
            //隐藏全局播放控件
            FloatWindowManager.hide();
            bindAudioReadSyncIfNeeded();
            int playingIndex = MusicPlayer.getInstance().getPlayingIndex();
            Music currentPlayMusic = MusicPlayer.getInstance().getMusic(playingIndex);
            // A track compares as different when its musicId differs from the noteId extra. A
            // different track that is playing is replaced by this note's track, as a one-item list
            // keyed by noteId.
            if (MusicPlayer.getInstance().isPlaying()) {
                //判断正在播放音频是否是跟当前NoteId 一致：

                if (!currentPlayMusic.musicId.equals(noteId)) {
                    //播放当前
                    Music music = new Music();
                    music.pathUrl = getAudioUrl();
                    music.iamgePath = audioCoverUrl();
                    music.singer = fromUserId;
                    music.title = note.getTitle();
                    music.musicId = note.getId() + "";
                    List<Music> musicList = new ArrayList<>();
                    musicList.add(music);
                    MusicPlayer.getInstance().setMusicList(noteId, musicList);
                    MusicPlayer.getInstance().play();
                    bindAudioReadSyncIfNeeded();
                }

            } else {
                // A different loaded track that is paused is also replaced and played; the return
                // skips the position display below.
                if (currentPlayMusic != null && !currentPlayMusic.musicId.equals(noteId)) {
                    Music music = new Music();
                    music.pathUrl = getAudioUrl();
                    music.iamgePath = audioCoverUrl();
                    music.singer = fromUserId;
                    music.title = note.getTitle();
                    music.musicId = note.getId() + "";
                    List<Music> musicList = new ArrayList<>();
                    musicList.add(music);
                    MusicPlayer.getInstance().setMusicList(noteId, musicList);
                    MusicPlayer.getInstance().play();
                    bindAudioReadSyncIfNeeded();
                    return;
                }
                // This note's track is already loaded but not playing, so the bar and times show
                // its position, the player is paused and the play icon is shown, without
                // restarting.
                if (currentPlayMusic != null) {
                    long duration = MusicPlayer.getInstance().getDuration();
                    long currentPosition = MusicPlayer.getInstance().getCurrentPosition();
                    seekBar.setMax((int) duration);
                    seekBar.setProgress((int) currentPosition);
                    tvTotal.setText(TimeUtils.millisToStr1(duration));
                    tvCurrent.setText(TimeUtils.millisToStr1(currentPosition));
                    MusicPlayer.getInstance().pause();
                    setPlayIcon(false);
                } else {
                    // Nothing is loaded, so this note's track is loaded and starts playing.
                    Music music = new Music();
                    music.pathUrl = getAudioUrl();
                    music.iamgePath = audioCoverUrl();
                    music.singer = fromUserId;
                    music.title = note.getTitle();
                    music.musicId = note.getId() + "";
                    List<Music> musicList = new ArrayList<>();
                    musicList.add(music);
                    MusicPlayer.getInstance().setMusicList(noteId, musicList);
                    MusicPlayer.getInstance().play();
                    bindAudioReadSyncIfNeeded();
                }


            }
        } else {
            llPlayMenu.setVisibility(View.GONE);

        }
    }

    /**
     * Returns empty text when there is no info or file path. An absolute http or https path is
     * kept; any other path is appended to the fixed audio base address.
     */
    private String getAudioUrl() {
        if (note == null || note.getInfo() == null) {
            return "";
        }
        String filePath = note.getInfo().getFilePath();
        if (filePath == null) {
            return "";
        }
        // 已是完整的 HTTP/HTTPS 地址时直接返回，否则拼接基础路径
        return filePath.startsWith("http://") || filePath.startsWith("https://")
                ? filePath
                : "https://audio.reader.example/" + filePath;
    }

    /**
     * Full URL of the first picture, or null when the note has none.
     */
    private String audioCoverUrl() {
        List<ImageInfo> pictures = note == null ? null : note.getPictures();
        return pictures == null || pictures.isEmpty() ? null : Constans.getImageUrl(pictures.get(0).getPath());
    }

    @Override
    protected void onDestroy() {
        reportAudioReadProgressIfNeeded();
        InfoBean info = resolveAudioSyncInfo();
        if (info != null) {
            AudioReadSyncManager.flushPending(this, info);
        }
        if (MusicPlayer.isInitialize()) {
            MusicPlayer.getInstance().unregisterProgressListener(this);
            MusicPlayer.getInstance().unregisterStatusChangeListener(this);
            MusicPlayer.getInstance().showFloatWindow();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the overlay settings screen returns, setPlaySetting runs again and rechecks the
        // permission, so the float window can be created if the user granted it.
        if (requestCode == FloatRequestCode) {
            //检查过后，再重新进行一次播放设置判断
            setPlaySetting();
        }
    }

    /**
     * Reads the overlay app-op for this app's uid. Only MODE_ALLOWED counts as granted; a missing
     * AppOpsManager, or any other mode, returns false.
     */
    public boolean checkFloatPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) return false;
        int mode = appOps.checkOpNoThrow("android:system_alert_window", android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Opens the system overlay-permission page for this package; its result arrives in
     * onActivityResult under the given request code.
     */
    public void requestFloatPermission(final Activity context, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Target id order: the info table id when positive, then the note id when positive, then the
     * "noteId" extra parsed as an int. Non-numeric text or no id at all gives 0, which the callers
     * reject.
     */
    private int resolveAudioBookshelfNoteId() {
        if (note != null) {
            InfoBean info = note.getInfo();
            if (info != null && info.getTableId() != null && info.getTableId() > 0) {
                return info.getTableId();
            }
            if (note.getId() > 0) {
                return note.getId();
            }
        }
        if (!TextUtils.isEmpty(noteId)) {
            try {
                return Integer.parseInt(noteId);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }

    private void addAudioToBookshelf(int audioNoteId) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .addAudioToBookshelf(audioNoteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Object> response) {
                        // On code 0 the shelf state is set at once, then confirmed by a fresh
                        // bookshelf query. Other codes show the server's message.
                        if (response != null && response.code == 0) {
                            inBookshelf = true;
                            if (note != null) {
                                note.setIsBookshelf(1);
                            }
                            updateBookshelfUi();
                            refreshAudioBookshelfState();
                            Toast.makeText(NoteDetailActivity.this, "加入书架成功", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (response != null) {
                            Toast.makeText(NoteDetailActivity.this, response.msg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(NoteDetailActivity.this, "加入书架失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("NoteDetailActivity", "addAudioToBookshelf failed: " + audioNoteId, e);
                        Toast.makeText(NoteDetailActivity.this, "加入书架失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Fetches the whole bookshelf and looks for an entry with res_type 3 and the target id. The
     * result overwrites inBookshelf even when the note said otherwise. It is skipped when logged
     * out or when no id resolves.
     */
    private void refreshAudioBookshelfState() {
        if (note == null || TextUtils.isEmpty(userid)) {
            return;
        }
        int targetNoteId = resolveAudioBookshelfNoteId();
        if (targetNoteId <= 0) {
            return;
        }
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .getBookshelfList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<List<BookshelfItemBean>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<List<BookshelfItemBean>> response) {
                        if (response == null || response.code != 0 || response.getData() == null || note == null) {
                            return;
                        }
                        boolean found = false;
                        for (BookshelfItemBean item : response.getData()) {
                            if (item != null && item.getRes_type() == 3 && item.getNoteId() == targetNoteId) {
                                found = true;
                                break;
                            }
                        }
                        inBookshelf = found;
                        note.setIsBookshelf(found ? 1 : 0);
                        updateBookshelfUi();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("NoteDetailActivity", "refreshAudioBookshelfState failed: " + targetNoteId, e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Also runs from initView before the note loads, so any missing view is tolerated. Both states
     * use the same shelf icon; only the tint, the label and a slight fade mark the added state.
     */
    private void updateBookshelfUi() {
        if (layoutAdd == null || ivBookshelfAction == null || tvBookshelfAction == null) {
            return;
        }
        if (inBookshelf) {
            ivBookshelfAction.setImageResource(R.drawable.ic_ui_detail_shelf);
            ivBookshelfAction.setColorFilter(uiAccent());
            tvBookshelfAction.setText("已在书架");
            tvBookshelfAction.setTextColor(uiAccent());
            layoutAdd.setAlpha(0.9f);
        } else {
            ivBookshelfAction.setImageResource(R.drawable.ic_ui_detail_shelf);
            ivBookshelfAction.setColorFilter(uiInk2());
            tvBookshelfAction.setText("加入书架");
            tvBookshelfAction.setTextColor(uiInk2());
            layoutAdd.setAlpha(1f);
        }
    }


    /**
     * Draws from the local favorited flag, set here to the state the click handler requested.
     */
    @Override
    public void showAttentionSuccess(Object bean) {
        favorited = pendingFavorited;
        // Keeps the cached user info's follow flag equal to the new state.
        if (userInfoBean != null) {
            userInfoBean.setFollow(favorited);
        }
        if (favorited) {
            tvFriendships.setBackgroundResource(R.drawable.ui_detail_ghost);

            //默认颜色
            ColorStateList follow_color = ColorUtil.createColorStateList(uiInk2(), uiHint(), uiInk2(), uiInk2());
            tvFriendships.setTextColor(follow_color);
            tvFriendships.setText("已关注");
        } else {

            tvFriendships.setBackgroundResource(R.drawable.ui_detail_pill);
            //默认颜色
            ColorStateList follow_color = ColorUtil.createColorStateList(uiAccent(), uiHint(), uiAccent(), uiAccent());
            tvFriendships.setTextColor(follow_color);

            tvFriendships.setText("关注");
        }
    }

    @Override
    public void showLikeCommentSuccess(String bean) {
        mPresenter.getNoteComment(noteId);
    }

    @Override
    public void showCollectNoteSuccess(String bean) {
        Log.i(TAG, "showCollectNoteSuccess");
    }

    @Override
    public void onDeleteSuccess() {
        Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
        // RESULT_OK tells a caller that started this screen for a result that the note is gone.
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Maps the mipmap ids used by the callers to tinted vector icons: like icons for the
     * note_collect pair and star icons for the note_star pair. Selected states get the accent
     * colour. Any other id is used as the drawable itself with the secondary ink. mutate keeps the
     * tint off other users of the same drawable, and explicit 16dp bounds are needed because
     * setCompoundDrawables does not size the drawable.
     */
    private void setTextViewDrawable(int info, TextView textView) {
        int drawableId = R.drawable.ic_ui_detail_like;
        int color;
        if (info == R.mipmap.note_collected) {
            color = uiAccent();
        } else if (info == R.mipmap.note_collect) {
            color = uiInk2();
        } else if (info == R.mipmap.note_star_selected) {
            drawableId = R.drawable.ic_ui_detail_star;
            color = uiAccent();
        } else if (info == R.mipmap.note_star) {
            drawableId = R.drawable.ic_ui_detail_star;
            color = uiInk2();
        } else {
            drawableId = info;
            color = uiInk2();
        }

        Drawable drawable = ContextCompat.getDrawable(this, drawableId);
        if (drawable == null) {
            return;
        }
        Drawable tinted = drawable.mutate();
        tinted.setTint(color);
        int size = Math.round(16 * getResources().getDisplayMetrics().density);
        tinted.setBounds(0, 0, size, size);
        textView.setCompoundDrawables(tinted, null, null, null);
    }

    @Override
    public void publishSuccess(DataBean dataBean) {

    }

    @Override
    public void publishFail(String dataBean) {

    }

    @Override
    public void onFileUpload(String fids) {

    }


    /**
     * Called by the player while a track is loaded; seekBar, tvCurrent and tvTotal are set in
     * setPlaySetting before this listener is registered. Within the last second (e.g. duration
     * 180000 ms, current 179200 ms leaves 800 < 1000) of this note's own track, the bar and time
     * reset to zero and the track is loaded and played again.
     */
    @Override
    public void onProgress(long current, long duration, int bufferedPercentage) {
        seekBar.setMax((int) duration);
        seekBar.setProgress((int) current);
        tvCurrent.setText(TimeUtils.millisToStr1(current));
        tvTotal.setText(TimeUtils.millisToStr1(duration));
        LogUtil.e("current  ---->" + current + "-----duration----->" + duration);
        // The reload check compares musicId with this note's id, so another track nearing its end
        // is left to the player.
        Music playingMusic = MusicPlayer.getInstance().getMusic(MusicPlayer.getInstance().getPlayingIndex());
        if (duration > 0 && duration - current < 1000 && playingMusic != null
                && TextUtils.equals(playingMusic.musicId, note.getId() + "")) {
            setPlayIcon(false);
            //播放完毕
            seekBar.setProgress(0);

            tvCurrent.setText(TimeUtils.millisToStr1(0));
            Music music = new Music();
            music.pathUrl = getAudioUrl();
            music.iamgePath = audioCoverUrl();
            music.singer = fromUserId;
            music.title = note.getTitle();
            music.musicId = note.getId() + "";
            List<Music> musicList = new ArrayList<>();
            musicList.add(music);
            MusicPlayer.getInstance().setMusicList(noteId, musicList);
            MusicPlayer.getInstance().play();
            bindAudioReadSyncIfNeeded();

        } else {
            // Otherwise the icon follows the player's state on every tick.
            if (MusicPlayer.getInstance().isPlaying()) {

                setPlayIcon(true);
            } else {
                setPlayIcon(false);
            }

        }
    }

    @Override
    public void onStatusChange(int status) {
        // Statuses 2 and 4 report read progress. Status 2 shows the play icon, while 1 and 3 show
        // the pause icon and try the sync bind; other values change nothing on screen.
        if (status == 2 || status == 4) {
            reportAudioReadProgressIfNeeded();
        }
        if (status == 2) {
            setPlayIcon(false);
        } else if (status == 1 || status == 3) {
            setPlayIcon(true);
            bindAudioReadSyncIfNeeded();
        }

    }

}
