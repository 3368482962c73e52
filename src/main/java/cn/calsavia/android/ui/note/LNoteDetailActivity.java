/*
 * Shows one note in detail and lets the reader act on it and on the article file attached to it.
 * initData asks the LNotePresenter for the note and its comments, and the presenter answers
 * through the LNoteContract.View callbacks, mainly shoNoteDetail and showCommentList, which fill
 * the image pager, the dot indicator, the counts and the follow, like and collect state. Click and
 * dialog handlers send likes, collects, follows, comments and replies back through the presenter,
 * and their success callbacks either flip local state or fetch the comments again. Reading the
 * article first looks for a usable local copy in the Room book table; if there is none, it
 * downloads the file, encrypts it to a stable path, records the book and opens BookActivity.
 * Bookshelf membership is read from the server and added to it with Retrofit calls made directly
 * here.
 */
package cn.calsavia.android.ui.note;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.Api;
import cn.calsavia.android.BookActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.ReaderHistoryManager;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.note.adapter.CommentAdapter;
import cn.calsavia.android.ui.note.adapter.NoteImageAdapter;
import cn.calsavia.android.ui.note.contract.LNoteContract;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.ui.note.model.NoteComment;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.ui.note.model.UserBean;
import cn.calsavia.android.ui.note.presenter.LNotePresenter;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.ColorUtil;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.DownloadUtil;
import cn.calsavia.android.util.FileUtil;
import cn.calsavia.android.util.LogUtil;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.ScreenUtil;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.android.util.ThemeUi;
import cn.calsavia.android.widgets.MorePopup;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity side of the note detail contract; it also handles its own back button through
 * View.OnClickListener, and every presenter callback is expected to arrive on the main thread
 * because each one touches views directly.
 */
public class LNoteDetailActivity extends BaseActivity<LNotePresenter> implements LNoteContract.View, View.OnClickListener {
    private ImageView ivAvator, ivNoteAvator, ivMore;
    private TextView tvUserName, tvNoteTitle, tvNoteContent;
    private TextView tvLike, tvCollect, tvComment, tvCommentNum, tvFriendships, text_hot;
    private LinearLayout mScrollView, layoutHot, layoutRead, layoutAdd, llDot;
    private RelativeLayout mRootView;
    private RecyclerView commentRecyclerView;
    private CommentAdapter commentAdapter;
    private NoteImageAdapter imageAdapter;
    private LoginBean userInfoBean;
    /**
     * userid is the logged-in user read from SPUtils and is empty when logged out; noteId and
     * fromUserId come from the launching Intent, and fromUserId is later replaced by the author id
     * from the loaded note.
     */
    private String userid, noteId, fromUserId;
    private UserBean user;
    private ViewPager picViewPager;
    private Button btn_comment;
    /**
     * Read from the Intent in initView; nothing else in this class reads it.
     */
    private boolean articleNoteListEnabled;
    /**
     * The last loaded note; it stays null until shoNoteDetail runs, so every article and bookshelf
     * action checks it before use.
     */
    private LNoteSecBean note;
    /**
     * Server flags kept as strings where "1" means set and any other value means not set; the like
     * and collect handlers send the opposite of the current value.
     */
    private String isLiked, isCollected;
    private EditText etComment;

    private static final String TAG = "LNoteDetailActivity";
    /**
     * Current follow state of the note's author as last confirmed by the server, set from the note
     * and from showAttentionSuccess.
     */
    private boolean favorited;
    /**
     * Follow state requested by the last follow or unfollow tap, held until the success callback
     * copies it into favorited.
     */
    private boolean pendingFavorited;
    /**
     * Height hidden below the visible window frame at the previous global layout pass, so the
     * keyboard listener reacts only to large changes.
     */
    private int recordVisibleRec = 0;
    /**
     * Room database shared by the whole app, used for every BookInfo lookup, insert and update in
     * this activity.
     */
    private AppDatabase appDatabase = MyApplication.getAppDatabase();

    private ImageView ivBookshelfAction;
    private TextView tvBookshelfAction;

    /**
     * Prefix for the remote file hash written into local BookInfo rows, so a row can be found
     * again by note id or article key.
     */
    private static final String ARTICLE_LOCAL_FILE_HASH_PREFIX = "article_note_";

    /**
     * Set to true when the reader taps Read; the download handlers use it to decide whether to
     * open the article after saving it.
     */
    private boolean isOpen;
    /**
     * Snapshot of inBookshelf taken at the moment Read is tapped, passed to BookActivity as
     * articleAlreadyInBookshelf.
     */
    private boolean openDownloadedArticleAlreadyInBookshelf;

    /**
     * Whether the article is on the user's server bookshelf; it is set from the note, then from
     * the bookshelf list, and set to true after a successful add.
     */
    private boolean inBookshelf;

    /**
     * False until the first onResume, which lets that first resume skip reloading; every later
     * resume fetches the note and comments again.
     */
    private boolean isDataLoaded = false;

    /**
     * Theme accent color, read fresh on each call so the UI follows the current AppThemeManager
     * setting.
     */
    private int uiAccent() {
        return AppThemeManager.getAccentColor();
    }

    /**
     * Secondary ink color from resources, used for icons and counts that are not in a selected
     * state.
     */
    private int uiInk2() {
        return androidx.core.content.ContextCompat.getColor(this, R.color.ui_detail_ink2);
    }

    /**
     * Hint color, used as the second entry of the follow button's color state list.
     */
    private int uiHint() {
        return androidx.core.content.ContextCompat.getColor(this, R.color.ui_detail_hint);
    }

    /**
     * Recolors the bottom bar for the current accent: the read button gets a rounded accent
     * background with white icons, the comment button gets accent text, the hot-count icons get an
     * accent tint and the more icon gets ink.
     */
    private void applyDetailAccent() {
        int accent = uiAccent();
        float density = getResources().getDisplayMetrics().density;
        View readLayout = findViewById(R.id.layout_read);
        if (readLayout instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) readLayout;
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            // The corner radius is 10dp converted to pixels with the screen density, e.g. 30px at
            // density 3.0.
            bg.setCornerRadius(10 * density);
            bg.setColor(accent);
            vg.setBackground(bg);
            // Only direct ImageView children are tinted; nested views and text keep their own
            // colors.
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).setColorFilter(0xFFFFFFFF);
                }
            }
        }
        // btn_comment is looked up in initView before this method is called, and the null check
        // covers layouts that lack the button.
        if (btn_comment != null) {
            btn_comment.setTextColor(accent);
        }
        View hotLayout = findViewById(R.id.layout_hot);
        if (hotLayout instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) hotLayout;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).setColorFilter(accent);
                }
            }
        }
        if (ivMore != null) {
            ivMore.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.ui_detail_ink));
        }
    }

    /**
     * Layout inflated for this screen by the BaseActivity base class.
     */
    @Override
    public int bandLayout() {
        return R.layout.activity_lnote_detail;
    }

    /**
     * Sets up the adaptive layout and theme, reads the Intent extras, binds views and registers
     * every click, editor and page listener; network data arrives later through the contract
     * callbacks.
     */
    @Override
    public void initView() {
        AdaptiveUtils.applyDetailHeaderHeight(findViewById(R.id.picViewPager));
        // Lays out the scroll content, the image pager and its dots as two panes where the screen
        // allows it.
        AdaptiveUtils.applyDetailTwoPane(this, R.id.scrollView, R.id.picViewPager, R.id.llDot);
        AdaptiveUtils.applyDetailBottomBarLimit(this, R.id.bottom, R.id.layout_read);
        View root = findViewById(R.id.rootView);
        if (root != null) {
            root.setBackground(cn.calsavia.android.util.AppThemeManager.pageBackground(this));
            ThemeUi.applyToTree(root);
        }
        ImageView back = findViewById(R.id.iv_back);
        back.setImageResource(R.drawable.ic_ui_detail_back);
        back.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.ui_detail_ink));
        // Read before the owner check below, so the more menu or the follow button is chosen from
        // the stored login.
        userid = SPUtils.getInstance().getString("userid");
        // The presenter is created here, and mPresenter must exist before any listener below can
        // fire.
        mPresenter = new LNotePresenter(this);
        noteId = getIntent().getStringExtra("noteId");
        fromUserId = getIntent().getStringExtra("userId");
        articleNoteListEnabled = getIntent().getBooleanExtra("articleNoteListEnabled", false);
        if (getIntent().getIntExtra("contentNoteType", 0) == 2) {
            View copyrightNotice = findViewById(R.id.layout_copyright_notice);
            if (copyrightNotice != null) {
                copyrightNotice.setVisibility(View.GONE);
            }
        }
        View statusBar = findViewById(R.id.view_top);
        TextView title = findViewById(R.id.title);
        // Lets the page draw under a transparent status bar, with status bar icons dark in light
        // mode and light in dark mode.
        setTransparentForWindow(statusBar);
        StatueBarUtils.darkModeForM(getWindow(), !cn.calsavia.android.util.AppThemeManager.isDarkMode());
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // 获取控件
        ivAvator = (ImageView) findViewById(R.id.ivAvator);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        picViewPager = findViewById(R.id.picViewPager);
        llDot = findViewById(R.id.llDot);
        tvNoteTitle = (TextView) findViewById(R.id.tvNoteTitle);
        tvNoteContent = (TextView) findViewById(R.id.tvNoteContent);
        ivNoteAvator = (ImageView) findViewById(R.id.ivNoteAvator);
        commentRecyclerView = (RecyclerView) findViewById(R.id.commentRecyclerView);
        etComment = (EditText) findViewById(R.id.etComment);
        tvLike = (TextView) findViewById(R.id.tvLike);
        tvCollect = (TextView) findViewById(R.id.tvCollect);
        tvComment = (TextView) findViewById(R.id.tvComment);
        tvCommentNum = (TextView) findViewById(R.id.tvCommentNum);
        tvFriendships = (TextView) findViewById(R.id.tvFriendships);
        ivMore = (ImageView) findViewById(R.id.ivMore);
        text_hot = findViewById(R.id.text_hot);
        btn_comment = (Button) findViewById(R.id.btn_comment);
        // 初始化相关布局
        if (TextUtils.equals(fromUserId, userid)) {
            ivMore.setVisibility(View.VISIBLE);
            tvFriendships.setVisibility(View.GONE);
        } else {
            ivMore.setVisibility(View.GONE);
            tvFriendships.setVisibility(View.VISIBLE);
            // A logged-out viewer still sees the follow button in its not-followed style; tapping
            // it opens the login screen.
            if (TextUtils.isEmpty(userid)) {
                tvFriendships.setBackgroundResource(R.drawable.ui_detail_pill);
                ColorStateList colorStateList = ColorUtil.createColorStateList(uiAccent(), uiHint(), uiAccent(), uiAccent());
                tvFriendships.setTextColor(colorStateList);
                tvFriendships.setText("");
            }
        }
        findViewById(R.id.iv_back).setOnClickListener(this);
        applyDetailAccent();
        mRootView = (RelativeLayout) findViewById(R.id.rootView);
        mScrollView = findViewById(R.id.scrollView);
        layoutAdd = findViewById(R.id.layout_add);
        layoutRead = findViewById(R.id.layout_read);
        layoutHot = findViewById(R.id.layout_hot);
        ivBookshelfAction = findViewById(R.id.iv_bookshelf_action);
        tvBookshelfAction = findViewById(R.id.tv_bookshelf_action);
        // Paints the bookshelf action in its not-added style at first, because inBookshelf is
        // false until the note loads.
        updateBookshelfUi();
        // 设置键盘监听
        controlKeyboardLayout(mRootView, mScrollView);
        // 初始化轮播图适配器
        imageAdapter = new NoteImageAdapter(null);
        // The image adapter starts with no data and is filled by shoNoteDetail.
        picViewPager.setAdapter(imageAdapter);
        // 初始化评论列表适配器
        commentAdapter = new CommentAdapter(null, 0);
        commentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentRecyclerView.setAdapter(commentAdapter);
        // 设置评论点击监听
        commentAdapter.setOnCommentClickListener(new CommentAdapter.OnCommentClickListener() {
            @Override
            public void onLike(String userId, String commentId, String isLiked) {
                // Every comment action below first checks for a login and stops with a toast when
                // userid is empty, so the presenter never gets a request without a user.
                if (TextUtils.isEmpty(LNoteDetailActivity.this.userid)) {
                    Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Forwards the comment's current like state as it was given;
                // showLikeCommentSuccess then fetches the whole list again.
                mPresenter.likeComment(Integer.parseInt(commentId), isLiked);
            }
            @Override
            public void onDelete(String commentId) {
                if (TextUtils.isEmpty(LNoteDetailActivity.this.userid)) {
                    return;
                }
                // Deletion goes through a confirmation dialog; only the positive button calls
                // delComment.
                new AlertDialog.Builder(LNoteDetailActivity.this)
                        .setTitle("").setMessage("")
                        .setPositiveButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mPresenter.delComment(Integer.parseInt(commentId));
                            }
                        }).setNegativeButton("", null).show();
            }
            @Override
            public void onReply(String commentId, String authorName, String authorId) {
                if (TextUtils.isEmpty(LNoteDetailActivity.this.userid)) {
                    Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each reply opens a fresh dialog with its own EditText, so no text carries over
                // between replies.
                final EditText editText = new EditText(LNoteDetailActivity.this);
                editText.setHint("" + authorName);
                AlertDialog.Builder inputDialog = new AlertDialog.Builder(LNoteDetailActivity.this);
                inputDialog.setTitle("").setView(editText);
                inputDialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputText = editText.getText().toString().trim();
                        // Input is trimmed first, so text made only of spaces counts as empty and
                        // is not sent.
                        if (TextUtils.isEmpty(inputText)) {
                            Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A reply to a top-level comment uses that comment's id for the first
                        // three id arguments and the author id for the last one.
                        mPresenter.addSubComment(inputText, "1", noteId, Integer.parseInt(commentId),
                                Integer.parseInt(commentId), Integer.parseInt(commentId), Integer.parseInt(authorId));
                    }
                }).setNegativeButton("", null).show();
            }
            @Override
            public void onSubReply(String parentCommentId, String commentId, String authorName, String authorId) {
                if (TextUtils.isEmpty(LNoteDetailActivity.this.userid)) {
                    Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                final EditText editText = new EditText(LNoteDetailActivity.this);
                editText.setHint("" + authorName);
                AlertDialog.Builder inputDialog = new AlertDialog.Builder(LNoteDetailActivity.this);
                inputDialog.setTitle("").setView(editText);
                inputDialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputText = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(inputText)) {
                            Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A reply inside a thread uses the parent id for the first and third
                        // arguments and the tapped comment's id for the second, so the reply stays
                        // under the same top-level comment.
                        mPresenter.addSubComment(inputText, "1", noteId, Integer.parseInt(parentCommentId),
                                Integer.parseInt(commentId), Integer.parseInt(parentCommentId), Integer.parseInt(authorId));
                    }
                }).setNegativeButton("", null).show();
            }
        });
        commentAdapter.setOnSubCommentClickListener(new CommentAdapter.OnSubCommentClickListener() {
            @Override
            public void onViewMoreReplies(int commentId, int subCount, cn.calsavia.android.ui.note.model.NoteComment firstSubComment, String authorName) {
                // Opens the full reply thread in a popup; moveUpToKeyboard(false) keeps the popup
                // in place when the keyboard shows.
                new XPopup.Builder(LNoteDetailActivity.this)
                        .moveUpToKeyboard(false)
                        .asCustom(new SubCommentPopup(LNoteDetailActivity.this, commentId, subCount, firstSubComment, authorName,
                                new SubCommentPopup.OnSubCommentInteractionListener() {
                                    @Override
                                    public void onReply(String replyCommentId, String username, String replyUserId) {
                                        if (TextUtils.isEmpty(LNoteDetailActivity.this.userid)) {
                                            Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        final EditText editText = new EditText(LNoteDetailActivity.this);
                                        editText.setHint("" + username);
                                        AlertDialog.Builder inputDialog = new AlertDialog.Builder(LNoteDetailActivity.this);
                                        inputDialog.setTitle("").setView(editText);
                                        inputDialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String inputText = editText.getText().toString().trim();
                                                if (TextUtils.isEmpty(inputText)) {
                                                    Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                // Here commentId is the thread's top-level id,
                                                // already an int, and only the reply target id and
                                                // user id are parsed from strings.
                                                mPresenter.addSubComment(inputText, "1", noteId, commentId,
                                                        Integer.parseInt(replyCommentId), commentId, Integer.parseInt(replyUserId));
                                            }
                                        }).setNegativeButton("", null).show();
                                    }

                                    @Override
                                    public void onLike(String userId, String likeCommentId, String stateText) {
                                        if (TextUtils.isEmpty(LNoteDetailActivity.this.userid)) {
                                            Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // A like from inside the popup takes the same path as a
                                        // like in the main list.
                                        mPresenter.likeComment(Integer.parseInt(likeCommentId), stateText);
                                    }
                                }))
                        .show();
            }
        });
        // 给轮播图绑定指示器小点
        picViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // 遍历所有点，改变选中状态
                for (int i = 0; i < llDot.getChildCount(); i++) {
                    // Keeps one dot selected for the current page; the dots are built in
                    // shoNoteDetail with one per picture, so positions match the pager pages.
                    View dotView = llDot.getChildAt(i);
                    if (i == position) {  // 当前位置的点设为选中样式
                        dotView.setBackground(ContextCompat.getDrawable(LNoteDetailActivity.this, R.drawable.dot_selected_bg));
                    } else {  // 其他点设为未选中样式
                        dotView.setBackground(ContextCompat.getDrawable(LNoteDetailActivity.this, R.drawable.dot_normal_bg));
                    }
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The comment button opens a dialog, while etComment sends directly from the keyboard's
        // send action; both end in addComment, and onAddSuccess then reloads the list.
        btn_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText editText = new EditText(LNoteDetailActivity.this);
                editText.setHint("");
                AlertDialog.Builder inputDialog = new AlertDialog.Builder(LNoteDetailActivity.this);
                inputDialog.setTitle("");
                inputDialog.setView(editText);
                inputDialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the reply dialogs, this text is not trimmed before the empty
                        // check.
                        String inputText = editText.getText().toString();
                        if (TextUtils.isEmpty(inputText)) {
                            Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mPresenter.addComment(inputText, "1", noteId);
                    }
                });
                inputDialog.setNegativeButton("", null);
                inputDialog.show();
            }
        });
        etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME send action is consumed; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String inputText = textView.getText().toString().trim();
                    if (TextUtils.isEmpty(inputText)) {
                        Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    mPresenter.addComment(inputText, "1", noteId);
                    // The field is cleared as soon as the request is sent, without waiting for the
                    // server's answer.
                    etComment.setText("");
                    return true;
                }
                return false;
            }
        });
        tvFriendships.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-out tap goes to the login screen, and onResume then reads userid again
                // when the user comes back.
                if (TextUtils.isEmpty(LNoteDetailActivity.this.userid)) {
                    startActivity(new Intent(LNoteDetailActivity.this, LoginPasswordActivity.class));
                    return;
                }
               // Following is sent at once, while unfollowing asks for confirmation first. In both
               // cases pendingFavorited is set before the request, so the success callback knows
               // which state to show.
               if (favorited){
                   new AlertDialog.Builder(view.getContext()).setTitle("").setMessage("是否取消关注？")
                           .setPositiveButton("", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   pendingFavorited = false;
                                   LNoteDetailActivity.this.mPresenter.delFriendships(LNoteDetailActivity.this.userid, "" + LNoteDetailActivity.this.fromUserId);
                               }
                           }).setNegativeButton("", null).create().show();
               }else {
                   pendingFavorited = true;
                   mPresenter.addFriendships(LNoteDetailActivity.this.userid, "" + LNoteDetailActivity.this.fromUserId);

               }



            }
        });
        tvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(userid)) {
                    Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends the opposite of the current like flag, e.g. isLiked "1" sends "0".
                mPresenter.likeNote(noteId, "1".equals(isLiked) ? "0" : "1");
            }

        });
        tvCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(userid)) {
                    Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Collect toggles the same way; showCollectNoteSuccess then flips isCollected and
                // changes the count shown by one.
                mPresenter.collectNote(userid, noteId, "1".equals(isCollected) ? "0" : "1");
            }
        });
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Owner menu: edit opens PublishNoteActivity on this note, and delete asks the
                // presenter to remove it, after which onDeleteSuccess closes this screen.
                MorePopup mMorePopup = new MorePopup(LNoteDetailActivity.this);
                mMorePopup.setOnMoreListener(new MorePopup.onMoreListener() {
                    @Override
                    public void onEdit() {
                        Intent intent = new Intent(LNoteDetailActivity.this, PublishNoteActivity.class);
                        intent.putExtra("noteId", noteId);
                        intent.putExtra("tab_index", 1);
                        Log.i(TAG, "onEdit: " + noteId);
                        startActivity(intent);
                    }
                    @Override
                    public void onDelete() {
                        // noteId is parsed to int here, so the Intent extra is expected to hold
                        // digits.
                        mPresenter.delNote(Integer.parseInt(noteId));
                    }
                });
                // The popup is 100dp wide and anchored to the more icon.
                new XPopup.Builder(LNoteDetailActivity.this).popupWidth(ScreenUtil.dp2px(LNoteDetailActivity.this, 100)).atView(ivMore).hasStatusBarShadow(true).asCustom(mMorePopup).show();
            }
        });
        ivAvator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the author's note list using fromUserId, which is the real author once the
                // note has loaded.
                MyNoteActivity.startActivity(view.getContext(), ""
                        + LNoteDetailActivity.this.fromUserId);
            }
        });
        layoutAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add and read buttons both need note.fileSec, so taps before the note loads
                // only show a wait message.
                if (note == null || note.fileSec == null) {
                    Toast.makeText(LNoteDetailActivity.this, "文章详情加载中，请稍后", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(userid)) {
                    Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(LNoteDetailActivity.this, LoginPasswordActivity.class));
                    return;
                }
                // When the article is already on the bookshelf, the tap shows a toast and sends no
                // request.
                if (inBookshelf) {
                    Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The server call uses the file section's note id, not the noteId extra.
                addArticleToBookshelf(note.fileSec.getNoteId());
            }
        });
        layoutRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (note == null || note.fileSec == null) {
                    Toast.makeText(LNoteDetailActivity.this, "文章详情加载中，请稍后", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Marks this flow as one that opens the article; the download and save handlers
                // read this flag.
                isOpen = true;
                // Takes the snapshot before any lookup starts, so BookActivity gets the state as
                // it was at the tap.
                openDownloadedArticleAlreadyInBookshelf = inBookshelf;
                // Opens a local copy if one is usable; the fallback runs on the UI thread only
                // when none is found, and it then downloads the file.
                openExistingArticleBookIfAvailable(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // note is read again here because the lookup runs later, after the activity
                    // might have received a new note.
                    LNoteSecBean.FileSec fileSec = note.fileSec;
                    showToast("" + fileSec.getNoteId() + " " + fileSec.getId());
                    downLoad(fileSec.getPath(), fileSec.getName());
                });
            }
        });
    }

    /**
     * Moves the root view up when the soft keyboard covers the scroll area, and back to zero when
     * the keyboard hides.
     */
    private void controlKeyboardLayout(final View root, final View scrollToView) {
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);
                // Hidden height is the full root height minus the bottom of the visible frame,
                // which is about the keyboard height while the keyboard shows.
                int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
                // Layout passes that change the hidden height by 200px or less are ignored.
                // Example: root 2400, frame bottom 1600 gives 800 hidden; against a recorded 0 the
                // change is 800, so the view moves.
                if (Math.abs(rootInvisibleHeight - recordVisibleRec) > 200) {
                    if (rootInvisibleHeight > 200) {
                        int[] location = new int[2];
                        scrollToView.getLocationInWindow(location);
                        // Scrolls just far enough to bring the view's bottom above the frame, plus
                        // 100px. Example: view top 1500 and height 300 give 1800 - 1600 = 200, so
                        // the root scrolls to 300; a negative result is raised to 0 first.
                        int srollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
                        srollHeight =  Math.max(srollHeight, 0);
                        root.scrollTo(0, srollHeight + 100);
                    } else {
                        // 恢复布局
                        root.scrollTo(0,0);
                    }
                }
                // Recorded on every pass, including ignored ones, so the next comparison is
                // against the latest layout.
                recordVisibleRec = rootInvisibleHeight;
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * Part of the base contract; nothing here uses the generic data callback.
     */
    @Override
    public void initData(DataBean dataBean, int type) {
    }

    /**
     * Called after a comment or reply is posted; the whole list is fetched again instead of
     * inserting the new item locally.
     */
    @Override
    public void onAddSuccess(String content) {
        // 发布评论成功后重新获取评论列表
        mPresenter.getNoteComment(noteId);
    }

    /**
     * Binds a loaded note to the screen: author, pictures, follow, like and collect state,
     * bookshelf state, dots, pager height, text and counts.
     */
    @Override
    public void shoNoteDetail(LNoteSecBean bean) {
        // Logs the article key and note id as received, with placeholders when either is missing.
        Log.i("ArticleKeyProbe", "article_key=" + (bean == null ? "note-null" : bean.articleKey)
                + " noteId=" + (bean == null || bean.id == null ? "null" : bean.id));
        user = bean.user;
        // The note is stored before the bookshelf refresh below, because that refresh and the
        // article actions read it.
        note = bean;

        // 为评论列表适配器设置作者ID
        commentAdapter.setId(bean.user.getId());
        // The owner's menu or the follow button goes by the note's author, whoever's extra opened it.
        fromUserId = String.valueOf(bean.user.getId());
        // Only the author sees the more menu; everyone else, including a logged-out viewer, sees
        // the follow button.
        ivMore.setVisibility(TextUtils.equals(fromUserId, userid) ? View.VISIBLE : View.GONE);
        tvFriendships.setVisibility(TextUtils.equals(fromUserId, userid) ? View.GONE : View.VISIBLE);
        // 1. 加载用户头像和昵称
        Glide.with(this).load(Constans.getImageUrl((String) user.getHeadPic())).error(R.mipmap.note_avator_icon).centerCrop().circleCrop().into(ivAvator);
        tvUserName.setText(TextUtils.isEmpty(user.getNickname()) ? user.getUsername() : user.getNickname());
        // 2. 加载图片轮播
        List<ImageInfo> pictureList = bean.pictures;
        // A missing picture list becomes an empty one, so the adapter, the dot loop and the pager
        // size all work with no images.
        if (pictureList == null){
            pictureList = new ArrayList<>();
        }
        imageAdapter.setData(pictureList);
       // Follow state comes from the note; userInfoBean gets the same value only if the user info
       // has already arrived.
       favorited= bean.isFavorited();
        if (userInfoBean != null){
        userInfoBean.setAttentionStatus(favorited);

        }
        isLiked = bean.getIsLiked();
        isCollected = bean.getIsCollected();
        inBookshelf = bean.isInBookshelf();
        // When the server says the article is on the shelf, ArticleFileProtection is told about
        // the article key as well.
        if (inBookshelf && !TextUtils.isEmpty(bean.articleKey)) {
            cn.calsavia.android.util.ArticleFileProtection.markInBookshelf(this, bean.articleKey);
        }
        updateBookshelfUi();
        // Asks the server for the shelf list to confirm inBookshelf; this returns early for
        // logged-out users or notes without an article key.
        refreshArticleBookshelfState();
        // The hot counter shows downloadTimes, or 0 when the server sends none.
        text_hot.setText("" + (bean.downloadTimes != null ? bean.downloadTimes : 0));

        // 根据关注状态改变关注按钮的样式和文字
        if (favorited) {
            // Followed authors get the ghost background and secondary ink text; not-followed
            // authors get the pill background and accent text. showAttentionSuccess repeats the
            // same styling.
            tvFriendships.setBackgroundResource(R.drawable.ui_detail_ghost);
            ColorStateList Xcolor = ColorUtil.createColorStateList(uiInk2(), uiHint(), uiInk2(), uiInk2());
            tvFriendships.setTextColor(Xcolor);
            tvFriendships.setText("");
        } else {
            tvFriendships.setBackgroundResource(R.drawable.ui_detail_pill);
            ColorStateList Xcolor = ColorUtil.createColorStateList(uiAccent(), uiHint(), uiAccent(), uiAccent());
            tvFriendships.setTextColor(Xcolor);
            tvFriendships.setText("");
        }
        // 根据点赞状态改变点赞图标
        if ("1".equals(isLiked)) {
            // setTextViewDrawable maps these mipmap ids to tinted vector icons, so the ids here
            // pick the filled or outlined look.
            setTextViewDrawable(R.mipmap.note_collected, tvLike);
            tvLike.setTextColor(uiAccent());
        } else {
            setTextViewDrawable(R.mipmap.note_collect, tvLike);
        }
        // 根据收藏状态改变收藏图标
        if ("1".equals(isCollected)) {
            setTextViewDrawable(R.mipmap.note_star_selected, tvCollect);
            tvCollect.setTextColor(uiAccent());
        } else {
            setTextViewDrawable(R.mipmap.note_star, tvCollect);
        }
        // 3. 初始化圆点指示器
        llDot.removeAllViews();
        // The first picture's size decides the pager height; with no pictures the pager keeps its
        // layout height.
        ImageInfo mImageInfo=null;
        if (pictureList != null && !pictureList.isEmpty()){
            mImageInfo=pictureList.get(0);
        }
        // One 9dp dot per picture with a 7dp right margin; the first dot starts selected to match
        // page 0.
        for (int i = 0; i < pictureList.size(); i++) {
            ImageInfo imageInfo = pictureList.get(i);
            View dotView = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtil.dp2px(this, 9), ScreenUtil.dp2px(this, 9));
            params.rightMargin = ScreenUtil.dp2px(this, 7);
            if (i == 0) {
                dotView.setBackground(ContextCompat.getDrawable(this, R.drawable.dot_selected_bg));
            } else {
                dotView.setBackground(ContextCompat.getDrawable(this, R.drawable.dot_normal_bg));
            }
            dotView.setLayoutParams(params);
            llDot.addView(dotView);
        }
        if (mImageInfo != null){
            ViewGroup.LayoutParams mLayoutParams = picViewPager.getLayoutParams();
            mLayoutParams.height =getRandomHeight(mImageInfo);
            picViewPager.setLayoutParams(mLayoutParams);
        }
        // 4. 加载笔记内容
        tvNoteTitle.setText(bean.title);
        tvNoteContent.setText(bean.content);
        // Counts fall back to 0 when the server leaves them null. The collect text must stay a
        // plain integer, because showCollectNoteSuccess parses it.
        int collectNumber = bean.collectNumber != null ? bean.collectNumber : 0;
        tvCollect.setText(collectNumber+"");
        tvLike.setText((bean.likesNumber != null ? bean.likesNumber : 0) + "");
        tvComment.setText((bean.commentsNumber != null ? bean.commentsNumber : 0) + "");

        String content = bean.contentPath;
       
    }

    /**
     * Screen width in pixels, used as the full pager width.
     */
    private int getGlobalWidth(){
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Pager height that keeps the first picture's aspect ratio at full screen width; when the size
     * is unknown or zero it returns the screen width, giving a square.
     */
    private int getRandomHeight(cn.calsavia.android.ui.note.model.ImageInfo imageInfo) {

        if (imageInfo != null && imageInfo.getWidth() > 0 && imageInfo.getHeight() > 0) {
            BigDecimal bigDecimal = new BigDecimal(imageInfo.getHeight());
            // The ratio is rounded to two decimals before scaling. Example: 1200x800 gives 1.50,
            // and at width 1080 that is 1620; 1000x3000 gives 0.33, so 356.4, truncated by
            // intValue to 356.
            bigDecimal = bigDecimal.divide(new BigDecimal(imageInfo.getWidth()), 2, RoundingMode.HALF_DOWN).multiply(new BigDecimal(getGlobalWidth()));
            int result = bigDecimal.intValue();
            LogUtil.d("randomIndex"+" height detail :" + imageInfo.getId()+"<--height--->" + imageInfo.getHeight() + "<--width--->" + imageInfo.getWidth() + "-------" + getGlobalWidth() + "----result---" + result);
            return result;
        }
        return getGlobalWidth();
    }

    /**
     * Translates the four legacy mipmap ids into two vector icons, accent when selected and
     * secondary ink otherwise; any other id is drawn as it is, in secondary ink.
     */
    private void setTextViewDrawable(int resId, TextView textView) {
        int iconRes;
        int color;
        if (resId == R.mipmap.note_collected) {
            iconRes = R.drawable.ic_ui_detail_like;
            color = uiAccent();
        } else if (resId == R.mipmap.note_collect) {
            iconRes = R.drawable.ic_ui_detail_like;
            color = uiInk2();
        } else if (resId == R.mipmap.note_star_selected) {
            iconRes = R.drawable.ic_ui_detail_star;
            color = uiAccent();
        } else if (resId == R.mipmap.note_star) {
            iconRes = R.drawable.ic_ui_detail_star;
            color = uiInk2();
        } else {
            iconRes = resId;
            color = uiInk2();
        }
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(this, iconRes);
        if (drawable == null) return;
        // mutate keeps the tint on this copy, so other users of the same icon are not recolored.
        Drawable tinted = drawable.mutate();
        tinted.setTint(color);
        // Bounds are 16dp square; setCompoundDrawables, unlike the WithIntrinsicBounds variant,
        // needs them set explicitly.
        int size = Math.round(16 * getResources().getDisplayMetrics().density);
        tinted.setBounds(0, 0, size, size);
        textView.setCompoundDrawables(tinted, null, null, null);
    }

    @Override
    public void showNoteListInfo(NoteListBean bean, String typeId) {

    }

    @Override
    public void showNoteCate(List<NoteType> list) {

    }

    @Override
    public void showNoteCate2(List<NoteType2> list) {

    }

    /**
     * Fills the comment list and shows a total that counts each top-level comment plus its
     * replies.
     */
    @Override
    public void showCommentList(List<NoteComment> list, int totalCount) {
        // A null list becomes empty, which clears the adapter and shows 0 unless the server's
        // total is larger.
        List<cn.calsavia.android.ui.note.model.NoteComment> commentBeanList = list != null ? list : new ArrayList<>();
        int calculatedTotalCount = 0;
        // 直接遍历 NoteComment 列表
        for (NoteComment comment : commentBeanList) {
            // 累加评论本身及其子评论的数量
            calculatedTotalCount += 1 + comment.getSubCommentCount();
        }
        
        // 取请求返回的 totalCount 和计算出的总数中的较大值
        int finalTotalCount = Math.max(totalCount, calculatedTotalCount);
        
        // Uses the larger of the server total and the local count. Example: three comments with 2,
        // 0 and 1 replies give 3 + 3 = 6; a server total of 5 shows 6.
        Log.e("TAG", "showCommentList: " + commentBeanList.size() + " total: " + totalCount + " calculated: " + calculatedTotalCount);

        commentAdapter.setList(commentBeanList);
        tvCommentNum.setText("" + finalTotalCount + "");
        tvComment.setText("" + finalTotalCount);
    }

    @Override
    public void showFollowNote(FollowListBean bean) {

    }

    @Override
    public void showFollowRecommendUser(RecommendListBean bean) {

    }

    /**
     * Commits the follow state requested by the last tap and restyles the follow button to match.
     */
    @Override
    public void showAttentionSuccess(Object bean) {
        // Attention success logic - set favorited to the requested state, then update UI
        favorited = pendingFavorited;
        // Kept in step with favorited when the user info exists; it stays null when the user info
        // has not loaded.
        if (userInfoBean != null) {
            userInfoBean.setAttentionStatus(favorited);
        }
        if (favorited) {
            tvFriendships.setBackgroundResource(R.drawable.ui_detail_ghost);
            ColorStateList Xcolor = ColorUtil.createColorStateList(uiInk2(), uiHint(), uiInk2(), uiInk2());
            tvFriendships.setTextColor(Xcolor);
            tvFriendships.setText("");
        } else {
            tvFriendships.setBackgroundResource(R.drawable.ui_detail_pill);
            ColorStateList Xcolor = ColorUtil.createColorStateList(uiAccent(), uiHint(), uiAccent(), uiAccent());
            tvFriendships.setTextColor(Xcolor);
            tvFriendships.setText("");
        }
    }

    @Override
    public void showLikeCommentSuccess(String result) {
        // Any comment like, from the list or from the popup, ends in a full reload of the
        // comments.
        mPresenter.getNoteComment(noteId);
    }

    /**
     * Works out the new collect state and count locally, ignoring the count passed in.
     */
    @Override
    public void showCollectNoteSuccess(String collectNumber) {
        // 切换收藏状态
        isCollected = "1".equals(isCollected) ? "0" : "1";
        
        // 根据当前TextView中的值来增减
        int currentCount = Integer.parseInt(tvCollect.getText().toString().trim());
        // The count shown is parsed from the view and moved by one. Example: "4" becomes 5 when
        // collecting, and "0" stays 0 when uncollecting, because of the floor below.
        int newCount = currentCount;
        if (isCollected.equals("1")) {
            setTextViewDrawable(R.mipmap.note_star_selected, tvCollect);
            tvCollect.setTextColor(uiAccent());
            newCount++;
        } else {
            setTextViewDrawable(R.mipmap.note_star, tvCollect);
            tvCollect.setTextColor(uiInk2());
            newCount--;
        }
        
        // 确保数值不为负数
        newCount = Math.max(0, newCount);
        tvCollect.setText(""+newCount);
    }

    /**
     * Creates the progress dialog on first use and reuses it later; it cannot be cancelled, so it
     * stays until the download succeeds or fails.
     */
    private void showDownloadProgress() {
        if (downloadProgressDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.dialog_download_progress, null);
            downloadProgressDialog = new AlertDialog.Builder(this)
                    .setView(view)
                    .setCancelable(false)
                    .create();
        }
        if (downloadProgressDialog.getWindow() != null) {
            downloadProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        }
        // Showing is skipped when the dialog is already up or the activity is closing, which
        // avoids a window error after the activity is gone.
        if (!downloadProgressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
            downloadProgressDialog.show();
        }
    }

    /**
     * Can be called from the download thread; the update is posted to the UI thread and dropped
     * when the dialog is not showing.
     */
    private void updateDownloadProgress(int progress) {
        runOnUiThread(() -> {
            if (downloadProgressDialog == null || !downloadProgressDialog.isShowing()) {
                return;
            }
            View progressCircle = downloadProgressDialog.findViewById(R.id.progress_circle);
            View progressText = downloadProgressDialog.findViewById(R.id.progress_text);
            // Progress is clamped to 0..100 before display, e.g. 130 shows 100% and -5 shows 0%.
            int safeProgress = Math.max(0, Math.min(100, progress));
            if (progressCircle instanceof ProgressBar) {
                ((ProgressBar) progressCircle).setProgress(safeProgress);
            }
            if (progressText instanceof TextView) {
                ((TextView) progressText).setText(safeProgress + "%");
            }
        });
    }

    /**
     * Posted to the UI thread, so both download callbacks can call it from any thread.
     */
    private void dismissDownloadProgress() {
        runOnUiThread(() -> {
            if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                downloadProgressDialog.dismiss();
            }
        });
    }

    /**
     * Opens an article file in BookActivity. Lookup and decryption run in a DbTasks job, and the
     * result is posted back with runOnUiThread. Encrypted files are decrypted to a readable file;
     * plain files are opened as they are if they exist and are not empty.
     */
    private void openEncryptedArticleFile(final String absolutePath) {
        if (TextUtils.isEmpty(absolutePath)) {
            return;
        }
        // The key is built before the job starts, from the note as it is now.
        final String key = buildArticleKeyName();
        DbTasks.run(() -> {
            int bookId = 0;
            File target;
            try {
                // The Room row for this path supplies the book key passed to BookActivity; a
                // missing row or a failed query leaves the key at 0.
                BookInfo book = appDatabase.bookInfoDao().getBookInfoByPath(absolutePath);
                bookId = book == null ? 0 : book.getKey();
            } catch (Exception ignored) { }
            final int openKey = bookId;
            boolean isEncrypted = cn.calsavia.android.util.ArticleFileProtection.isEncryptedFile(absolutePath);
            if (isEncrypted) {
                target = cn.calsavia.android.util.ArticleFileProtection.decryptToReadableFile(this, absolutePath);
            } else {
                File src = new File(absolutePath);
                target = src.isFile() && src.length() > 0 ? src : null;
            }
            final File openTarget = target;
            // An empty result stops here with a toast that says whether decryption failed or the
            // file is missing.
            if (openTarget == null || openTarget.length() <= 0) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    Toast.makeText(LNoteDetailActivity.this,
                            isEncrypted ? "文件解密失败，请重新下载" : "文件不存在，请重新下载",
                            Toast.LENGTH_SHORT).show();
                });
                return;
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // The open is recorded under the article key only when the key is not empty.
                if (!TextUtils.isEmpty(key)) {
                    cn.calsavia.android.util.ArticleFileProtection.recordOpened(this, key);
                }
                Intent intent = new Intent(LNoteDetailActivity.this, BookActivity.class);
                intent.putExtra("book", openTarget.getAbsolutePath());
                intent.putExtra("key", openKey);
                intent.putExtra("addbook", true);
                // BookActivity gets the readable path to show and, as articleLocalPath, the stored
                // path it came from; reading always starts from the beginning.
                intent.putExtra("articleAlreadyInBookshelf", openDownloadedArticleAlreadyInBookshelf);
                intent.putExtra("articleLocalPath", absolutePath);
                intent.putExtra("articleStartFromBeginning", true);
                if (note != null && !TextUtils.isEmpty(note.articleKey)) {
                    intent.putExtra("articleKey", note.articleKey);
                    // The article note id prefers the file section's id when it is positive, else
                    // the note id, else 0; the same rule is used in the other open paths.
                    int articleNoteId = note.fileSec != null && note.fileSec.getNoteId() > 0
                            ? note.fileSec.getNoteId()
                            : (note.id == null ? 0 : note.id);
                    intent.putExtra("articleNoteId", articleNoteId);
                }
                startActivity(intent);
            });
        });
    }

    /**
     * Downloads the article for reading. Only the filename parameter is logged; the target names
     * come from the article key and the file suffix.
     */
    private void downLoad(String url,String filename){
        Log.i(TAG, "downLoad: "+url+" "+filename);
        // A missing path ends the flow with a toast instead of a request.
        final String finalUrl = buildRemoteDownloadUrl(url);
        if (TextUtils.isEmpty(finalUrl)) {
            hideLoading();
            Toast.makeText(LNoteDetailActivity.this, "文献下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        String downLoadPath= getCacheDir().getAbsolutePath() + Constants.CACHE_DOWNLOAD_PATH;
        try {
            List<File> files =  FileUtil.getCacheFiles(LNoteDetailActivity.this,downLoadPath);
            // Trims the download cache folder to seven files, deleting entries from index 7 up in
            // the order FileUtil returns them; a failure here is logged and the download goes on.
            if (files.size()>7){
                for (int i =files.size()-1;i>=7;i--){
                    files.get(i).delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same key names both the raw download and the stable encrypted file, so a finished
        // earlier download is found at the same stable path next time.
        String fileKey = buildArticleKeyName();
        String absolutePath = ArticleFileProtection.buildStablePath(this, fileKey);
        File targetFile = new File(absolutePath);
        // An existing, non-empty stable file is opened directly with no network request.
        if (targetFile.isFile() && targetFile.length() > 0) {
            openEncryptedArticleFile(absolutePath);
            return;
        }
        // The raw file goes to a separate path with the article's own extension; DownloadUtil gets
        // its folder and file name separately.
        String rawAbsolutePath = ArticleFileProtection.buildRawDownloadPath(this, fileKey, resolveOriginalArticleExt());
        final File tempFile = new File(rawAbsolutePath);
        File dir = new File(tempFile.getParent());
        showDownloadProgress();
        // Success goes to onDownloadSuccess, progress updates the dialog, and failure hides the
        // loader and dialog and shows a toast on the UI thread.
        DownloadUtil.get().downwebload(finalUrl, dir.getAbsolutePath(), tempFile.getName(), new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                LNoteDetailActivity.this.onDownloadSuccess(file);
            }
            @Override
            public void onDownloading(int progress) {
                Log.d("", "onDownloading: "+progress);
                updateDownloadProgress(progress);
            }
            @Override
            public void onDownloadFailed(Exception e) {
                hideLoading();
                dismissDownloadProgress();
                LNoteDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LNoteDetailActivity.this,"",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Searches the database for a usable local copy and opens it, first rebinding its record to
     * the current note. The fallback runs only when no copy is found and the activity is still
     * alive.
     */
    private void openExistingArticleBookIfAvailable(final Runnable onOpenFailed) {
        DbTasks.run(() -> {
            final BookInfo localBookInfo = findExistingLocalArticleBook();
            if (!isLocalBookAvailable(localBookInfo)) {
                if (onOpenFailed != null && !isFinishing() && !isDestroyed()) {
                    runOnUiThread(onOpenFailed);
                }
                return;
            }
            // The found row is updated with the current article key, hash, user, title and cover
            // before it is opened, so later lookups by key or hash find it.
            bindArticleLocalBook(localBookInfo);
            appDatabase.bookInfoDao().update(localBookInfo);
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // The open is posted to the UI thread, and openEncryptedArticleFile starts its own
            // DbTasks job from there.
            runOnUiThread(() -> openEncryptedArticleFile(localBookInfo.getPath()));
        });
    }

    /**
     * Stamps a BookInfo with the current article's identity. Notes without an article key are left
     * unchanged, and title, cover and user are written only when they are present.
     */
    private void bindArticleLocalBook(BookInfo bookInfo) {
        if (bookInfo == null || note == null || TextUtils.isEmpty(note.articleKey)) {
            return;
        }
        bookInfo.setRemoteBookKey(note.articleKey);
        // The hash uses the file section's note id when it is positive, otherwise the article key,
        // e.g. note id 42 gives ARTICLE_LOCAL_FILE_HASH_PREFIX + "42".
        bookInfo.setRemoteFileHash(note.fileSec != null && note.fileSec.getNoteId() > 0
                ? ARTICLE_LOCAL_FILE_HASH_PREFIX + note.fileSec.getNoteId()
                : ARTICLE_LOCAL_FILE_HASH_PREFIX + note.articleKey);
        String localUserId = SPUtils.getInstance().getString("userid", "");
        if (!TextUtils.isEmpty(localUserId)) {
            bookInfo.setUserId(localUserId);
        }
        if (!TextUtils.isEmpty(note.title)) {
            bookInfo.setTitle(note.title);
        }
        // The cover is the first picture's path; with no pictures the existing image path stays.
        final String articleCoverUrl = note.pictures != null && !note.pictures.isEmpty()
                ? note.pictures.get(0).getPath()
                : null;
        if (!TextUtils.isEmpty(articleCoverUrl)) {
            bookInfo.setImagePath(articleCoverUrl);
        }
    }

    /**
     * Rebinds any local copy of the article to the current note in the background; it does nothing
     * when no usable copy exists.
     */
    private void bindExistingLocalArticleBookIfNeeded() {
        DbTasks.run(() -> {
            BookInfo localBookInfo = findExistingLocalArticleBook();
            if (localBookInfo == null) {
                return;
            }
            bindArticleLocalBook(localBookInfo);
            appDatabase.bookInfoDao().update(localBookInfo);
        });
    }

    /**
     * Handles a finished raw download: closes the progress UI, encrypts the file to the stable
     * path for this article, and hands the result to handleArticleDownloadSuccess.
     */
    public void onDownloadSuccess(File file) {
        hideLoading();
        dismissDownloadProgress();
        // An empty or missing download stops here with a toast posted to the UI thread.
        if (file == null || file.length() <= 0) {
            runOnUiThread(() -> Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show());
            return;
        }
        if (file != null) {
            // The encrypted copy is named by the article key and keeps the original extension; an
            // empty result stops with a save-failed toast.
            File secureFile = cn.calsavia.android.util.ArticleFileProtection.encryptToStableFile(
                    this, file, buildArticleKeyName(), resolveOriginalArticleExt());
            if (secureFile == null || secureFile.length() <= 0) {
                runOnUiThread(() -> Toast.makeText(LNoteDetailActivity.this, "文件保存失败", Toast.LENGTH_SHORT).show());
                return;
            }
            handleArticleDownloadSuccess(secureFile);
            return;
        }
        BookInfo bookInfo = BookUtils.getBookInfoFromFile(LNoteDetailActivity.this, file.getPath());
        if (!isOpen) {
            String newPath = LNoteDetailActivity.this.getFilesDir().getAbsolutePath() +
                    Constants.BOOK_DOWNLOAD_PATH + File.separator + file.getName();
            FileUtil.copy(file.getPath(), newPath);
            bookInfo.setPath(newPath);
            bindArticleLocalBook(bookInfo);
            BookInfo oldBook = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByPath(newPath);
            if (oldBook == null && note != null && !TextUtils.isEmpty(note.articleKey)) {
                oldBook = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByRemoteBookKey(note.articleKey);
            }
            if (oldBook != null) {
                bookInfo.setKey(oldBook.getKey());
                bookInfo.setId(oldBook.getId());
                MyApplication.getAppDatabase().bookInfoDao().update(bookInfo);
            } else {
                MyApplication.getAppDatabase().bookInfoDao().insert(bookInfo);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (new File(bookInfo.getPath()).length() > 0) {
                    if (!isOpen) {
                        return;
                    }
                    if (note != null && !TextUtils.isEmpty(note.articleKey)) {
                        String userName = "";
                        String userId = null;
                        if (note.user != null) {
                            userName = TextUtils.isEmpty(note.user.getNickname())
                                    ? note.user.getUsername()
                                    : note.user.getNickname();
                            userId = String.valueOf(note.user.getId());
                        }
                        String coverUrl = null;
                        if (note.pictures != null && !note.pictures.isEmpty()) {
                            coverUrl = note.pictures.get(0).getPath();
                        }
                        ReaderHistoryManager.recordArticle(
                                note.articleKey,
                                note.id == null ? 0 : note.id,
                                note.fileSec == null ? 0 : note.fileSec.getNoteId(),
                                userId,
                                note.title,
                                userName,
                                coverUrl,
                                bookInfo.getPath(),
                                bookInfo.getKey());
                    }
                    Intent intent = new Intent(LNoteDetailActivity.this, BookActivity.class);
                    intent.putExtra("book", bookInfo.getPath());
                    intent.putExtra("key", bookInfo.getKey());
                    intent.putExtra("addbook", true);
                    intent.putExtra("articleAlreadyInBookshelf", openDownloadedArticleAlreadyInBookshelf);
                    intent.putExtra("articleStartFromBeginning", true);
                    if (note != null && !TextUtils.isEmpty(note.articleKey)) {
                        intent.putExtra("articleKey", note.articleKey);
                        int articleNoteId = note.fileSec != null && note.fileSec.getNoteId() > 0
                                ? note.fileSec.getNoteId()
                                : (note.id == null ? 0 : note.id);
                        intent.putExtra("articleNoteId", articleNoteId);
                    }
                    bookInfo.setId(String.valueOf(System.currentTimeMillis()));
                    Log.i(TAG, "onItemClick: " + new Gson().toJson(bookInfo));
                    DbTasks.run(() -> appDatabase.bookInfoDao().update(bookInfo));
                    startActivity(intent);
                } else {
                    Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Copies a file into the app's book folder under its own name, builds a BookInfo from the
     * copy, and inserts it in a DbTasks job unless BookUtils returned null.
     */
    public void addBook(File file) {
        String filePath = LNoteDetailActivity.this.getFilesDir().getAbsolutePath() +
                Constants.BOOK_DOWNLOAD_PATH + File.separator + file.getName();
        FileUtil.copyFile(file, new File(filePath));
        final BookInfo bookInfo1 = BookUtils.getBookInfoFromFile(LNoteDetailActivity.this, filePath);
        DbTasks.run(() -> {
            if (null != bookInfo1) {
                appDatabase.bookInfoDao().insert(bookInfo1);
            }
        });

    }

    @Override
    public void publishSuccess(DataBean dataBean) {

    }

    /**
     * After the note is deleted, the caller gets RESULT_OK and this screen closes.
     */
    @Override
    public void onDeleteSuccess() {
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Fetches the user info again when someone is logged in; without a login it does nothing.
     */
    @Override
    public void refreshAdapter() {
        if (!TextUtils.isEmpty(userid)) {
            mPresenter.getUserInfo();
        }
    }

    @Override
    public void onNetFail() {
        showToast("");
    }

    /**
     * Keeps the user info so later follow changes can update its attention status.
     */
    @Override
    public void onGetUserInfo(LoginBean loginBean) {
        Log.i(TAG, "onGetUserInfo: ");
        userInfoBean = loginBean;
    }

    /**
     * Turns a file path from the note into a full download URL: absolute http or https URLs are
     * kept, relative ones are joined to a fixed file-host base, and an empty path gives null.
     */
    private String buildRemoteDownloadUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // A leading slash is dropped first, so "/docs/a.pdf" and "docs/a.pdf" give the same URL.
        if (path.startsWith("/")) {
            return "https://files.readhub.example/" + path.substring(1);
        }
        return "https://files.readhub.example/" + path;
    }

    private String resolveArticleRawDownloadFileName(String path) {
        String fileName = path;
        if (TextUtils.isEmpty(fileName) && note != null && note.fileSec != null) {
            fileName = note.fileSec.getName();
        }
        if (!TextUtils.isEmpty(fileName)) {
            fileName = new File(fileName).getName();
        }
        if (!TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        if (note != null && !TextUtils.isEmpty(note.articleKey)) {
            return note.articleKey + ".epub";
        }
        return "article_" + System.currentTimeMillis() + ".epub";
    }

    private String buildStableArticleBookPath(String path) {
        return cn.calsavia.android.util.ArticleFileProtection.buildStablePath(this, buildArticleKeyName());
    }

    /**
     * Name for this article's local files: the article key, else the note id, else a time-stamped
     * name. The last case differs between calls.
     */
    private String buildArticleKeyName() {
        if (note != null && !TextUtils.isEmpty(note.articleKey)) {
            return note.articleKey;
        }
        if (note != null && note.id != null) {
            return String.valueOf(note.id);
        }
        return "article_" + System.currentTimeMillis();
    }

    /**
     * Extension for the raw file: the file section's suffix when it is set, else the part of the
     * name from the last dot, else ".epub".
     */
    private String resolveOriginalArticleExt() {
        if (note != null && note.fileSec != null && !TextUtils.isEmpty(note.fileSec.getSuffix())) {
            return note.fileSec.getSuffix();
        }
        String name = note != null && note.fileSec != null ? note.fileSec.getName() : null;
        if (!TextUtils.isEmpty(name)) {
            int index = name.lastIndexOf('.');
            // The dot must not be the last character, e.g. "paper.pdf" gives ".pdf", while
            // "paper." falls through to ".epub".
            if (index >= 0 && index < name.length() - 1) {
                return name.substring(index);
            }
        }
        return ".epub";
    }

    /**
     * A record counts as usable only when its path is set and names an existing file with at least
     * one byte.
     */
    private boolean isLocalBookAvailable(BookInfo bookInfo) {
        return bookInfo != null
                && !TextUtils.isEmpty(bookInfo.getPath())
                && new File(bookInfo.getPath()).exists()
                && new File(bookInfo.getPath()).length() > 0;
    }

    /**
     * Hash for the current article, matching the one bindArticleLocalBook writes; null when the
     * note has no article key.
     */
    private String buildArticleLocalFileHash() {
        if (note == null || TextUtils.isEmpty(note.articleKey)) {
            return null;
        }
        String stableKey = note.fileSec != null && note.fileSec.getNoteId() > 0
                ? String.valueOf(note.fileSec.getNoteId())
                : note.articleKey;
        if (TextUtils.isEmpty(stableKey)) {
            return null;
        }
        return ARTICLE_LOCAL_FILE_HASH_PREFIX + stableKey;
    }

    /**
     * Finds a usable local copy of the article by trying four lookups in order, each only when the
     * ones before gave nothing usable: the stable encrypted path, the remote book key, the remote
     * file hash, and the local path saved in reading history.
     */
    private BookInfo findExistingLocalArticleBook() {
        if (note == null) {
            return null;
        }
        BookInfo localBookInfo = null;
        if (note.fileSec != null) {
            String stablePath = buildStableArticleBookPath(note.fileSec.getName());
            if (!TextUtils.isEmpty(stablePath)) {
                localBookInfo = appDatabase.bookInfoDao().getBookInfoByPath(stablePath);
            }
        }
        // A row found by path but pointing at a missing or empty file is replaced by the next
        // lookup, not returned.
        if (!isLocalBookAvailable(localBookInfo) && !TextUtils.isEmpty(note.articleKey)) {
            localBookInfo = appDatabase.bookInfoDao().getBookInfoByRemoteBookKey(note.articleKey);
        }
        String localFileHash = buildArticleLocalFileHash();
        if (!isLocalBookAvailable(localBookInfo) && !TextUtils.isEmpty(localFileHash)) {
            localBookInfo = appDatabase.bookInfoDao().getBookInfoByRemoteFileHash(localFileHash);
        }
        if (!isLocalBookAvailable(localBookInfo) && !TextUtils.isEmpty(note.articleKey)) {
            ReaderHistoryManager.HistoryItem historyItem = ReaderHistoryManager.findArticleItem(note.articleKey);
            if (historyItem != null && !TextUtils.isEmpty(historyItem.localPath)) {
                localBookInfo = appDatabase.bookInfoDao().getBookInfoByPath(historyItem.localPath);
            }
        }
        // Returns null unless the last candidate passes the usable check, so callers never get a
        // row whose file is gone.
        return isLocalBookAvailable(localBookInfo) ? localBookInfo : null;
    }

    private void reuseExistingArticleBookIfNeeded(BookInfo bookInfo) {
        if (bookInfo == null) {
            return;
        }
        BookInfo localBookInfo = findExistingLocalArticleBook();
        if (localBookInfo == null && !TextUtils.isEmpty(bookInfo.getPath())) {
            localBookInfo = appDatabase.bookInfoDao().getBookInfoByPath(bookInfo.getPath());
        }
        if (localBookInfo == null) {
            return;
        }
        bookInfo.setKey(localBookInfo.getKey());
        bookInfo.setId(localBookInfo.getId());
        if (TextUtils.isEmpty(bookInfo.getTitle())) {
            bookInfo.setTitle(localBookInfo.getTitle());
        }
        if (TextUtils.isEmpty(bookInfo.getImagePath())) {
            bookInfo.setImagePath(localBookInfo.getImagePath());
        }
    }

    /**
     * Writes an article BookInfo to Room and returns the stored row. An existing row found by
     * path, article key or file hash is updated with that row's key and id; otherwise a new row is
     * inserted.
     */
    private BookInfo saveOrUpdateArticleLocalBook(BookInfo bookInfo) {
        if (bookInfo == null) {
            return null;
        }
        // Bound first, so the key and hash used in the lookups below are also the ones saved.
        bindArticleLocalBook(bookInfo);
        BookInfo existing = TextUtils.isEmpty(bookInfo.getPath())
                ? null
                : appDatabase.bookInfoDao().getBookInfoByPath(bookInfo.getPath());
        if (existing == null && note != null && !TextUtils.isEmpty(note.articleKey)) {
            existing = appDatabase.bookInfoDao().getBookInfoByRemoteBookKey(note.articleKey);
        }
        if (existing == null) {
            String localFileHash = buildArticleLocalFileHash();
            if (!TextUtils.isEmpty(localFileHash)) {
                existing = appDatabase.bookInfoDao().getBookInfoByRemoteFileHash(localFileHash);
            }
        }
        if (existing != null) {
            bookInfo.setKey(existing.getKey());
            bookInfo.setId(existing.getId());
            appDatabase.bookInfoDao().update(bookInfo);
        } else {
            appDatabase.bookInfoDao().insert(bookInfo);
        }
        // The row is read back with the same three lookups to pick up values set by the database,
        // such as a generated key; if none is found, the unsaved object is returned.
        BookInfo saved = TextUtils.isEmpty(bookInfo.getPath())
                ? null
                : appDatabase.bookInfoDao().getBookInfoByPath(bookInfo.getPath());
        if (saved == null && note != null && !TextUtils.isEmpty(note.articleKey)) {
            saved = appDatabase.bookInfoDao().getBookInfoByRemoteBookKey(note.articleKey);
        }
        if (saved == null) {
            String localFileHash = buildArticleLocalFileHash();
            if (!TextUtils.isEmpty(localFileHash)) {
                saved = appDatabase.bookInfoDao().getBookInfoByRemoteFileHash(localFileHash);
            }
        }
        return saved != null ? saved : bookInfo;
    }

    private boolean hasLocalArticleBookshelfEntry() {
        BookInfo localBookInfo = findExistingLocalArticleBook();
        if (localBookInfo == null) {
            return false;
        }
        if (note != null && !TextUtils.isEmpty(note.articleKey)
                && !TextUtils.isEmpty(localBookInfo.getRemoteBookKey())
                && !TextUtils.equals(note.articleKey, localBookInfo.getRemoteBookKey())) {
            return false;
        }
        String localFileHash = buildArticleLocalFileHash();
        if (!TextUtils.isEmpty(localFileHash)
                && !TextUtils.isEmpty(localBookInfo.getRemoteFileHash())
                && !TextUtils.equals(localFileHash, localBookInfo.getRemoteFileHash())) {
            return false;
        }
        return !TextUtils.isEmpty(localBookInfo.getRemoteBookKey())
                || !TextUtils.isEmpty(localBookInfo.getRemoteFileHash());
    }

    /**
     * Records the encrypted file as a book on a pool thread and, when isOpen is true, opens it on
     * the UI thread after writing the reading history.
     */
    private void handleArticleDownloadSuccess(final File file) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                BookInfo bookInfo = new BookInfo();
                bookInfo.setPath(file.getPath());
                bookInfo.setUserId(SPUtils.getInstance().getString("userid", ""));
                if (note != null && !TextUtils.isEmpty(note.title)) {
                    bookInfo.setTitle(note.title);
                }
                if (note != null && note.pictures != null && !note.pictures.isEmpty()) {
                    bookInfo.setImagePath(note.pictures.get(0).getPath());
                }
                // The database row is saved only when isOpen is false; in the open flow the
                // unsaved object is passed on, and its key stays at the default.
                final BookInfo finalBookInfo = !isOpen ? saveOrUpdateArticleLocalBook(bookInfo) : bookInfo;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalBookInfo != null && !TextUtils.isEmpty(finalBookInfo.getPath())) {
                            // An empty file stops with a toast before anything is opened.
                            if (new File(finalBookInfo.getPath()).length() <= 0) {
                                Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (!isOpen) {
                                return;
                            }
                            // Reading history is written only for notes with an article key, using
                            // the author's nickname when it is set and the username otherwise.
                            if (note != null && !TextUtils.isEmpty(note.articleKey)) {
                                String userName = "";
                                String userId = null;
                                if (note.user != null) {
                                    userName = TextUtils.isEmpty(note.user.getNickname())
                                            ? note.user.getUsername()
                                            : note.user.getNickname();
                                    userId = String.valueOf(note.user.getId());
                                }
                                String coverUrl = null;
                                if (note.pictures != null && !note.pictures.isEmpty()) {
                                    coverUrl = note.pictures.get(0).getPath();
                                }
                                ReaderHistoryManager.recordArticle(
                                        note.articleKey,
                                        note.id == null ? 0 : note.id,
                                        note.fileSec == null ? 0 : note.fileSec.getNoteId(),
                                        userId,
                                        note.title,
                                        userName,
                                        coverUrl,
                                        finalBookInfo.getPath(),
                                        finalBookInfo.getKey());
                            }
                            // Only a record with a positive key is updated, with a new
                            // time-stamped id, in a DbTasks job.
                            if (finalBookInfo.getKey() > 0) {
                                finalBookInfo.setId(String.valueOf(System.currentTimeMillis()));
                                Log.i(TAG, "onItemClick: " + new Gson().toJson(finalBookInfo));
                                DbTasks.run(() -> appDatabase.bookInfoDao().update(finalBookInfo));
                            }
                            openEncryptedArticleFile(finalBookInfo.getPath());
                        } else {
                            Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server whether this article is on the user's bookshelf; logged-out users and notes
     * without an article key are skipped.
     */
    private void refreshArticleBookshelfState() {
        if (note == null || TextUtils.isEmpty(userid) || TextUtils.isEmpty(note.articleKey)) {
            return;
        }
        final String targetArticleKey = note.articleKey;
        // The target key and id are captured now, because the note can change before the response
        // arrives.
        final int targetNoteId = note.fileSec != null && note.fileSec.getNoteId() > 0
                ? note.fileSec.getNoteId()
                : (note.id == null ? 0 : note.id);
        // Requests the shelf list on the io scheduler and handles it on the main thread, since the
        // handler changes views.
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
                    public void onNext(DataBean<List<BookshelfItemBean>> listDataBean) {
                        // A missing body, a non-zero code or empty data leaves inBookshelf as it
                        // was.
                        if (listDataBean == null || listDataBean.code != 0 || listDataBean.getData() == null) {
                            return;
                        }
                        boolean matched = false;
                        for (BookshelfItemBean item : listDataBean.getData()) {
                            // Only items of resource type 2 can match; they match by article key,
                            // or by note id when the target id is positive.
                            if (item == null || item.getRes_type() != 2) {
                                continue;
                            }
                            if ((!TextUtils.isEmpty(targetArticleKey) && TextUtils.equals(targetArticleKey, item.getRes_key()))
                                    || (targetNoteId > 0 && targetNoteId == item.getNoteId())) {
                                matched = true;
                                break;
                            }
                        }
                        // The result is applied only if the note shown still has the same article
                        // key, so a late response for an earlier note is dropped.
                        if (note != null && TextUtils.equals(targetArticleKey, note.articleKey)) {
                            inBookshelf = matched;
                            if (inBookshelf) {
                                bindExistingLocalArticleBookIfNeeded();
                            }
                            updateBookshelfUi();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is only logged, and the bookshelf state stays as it
                        // was.
                        Log.e(TAG, "refreshArticleBookshelfState failed: " + targetArticleKey, e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Adds the article to the server bookshelf; code 0 marks it as on the shelf locally, rebinds
     * any local copy and restyles the button, and any other result shows the server message.
     */
    private void addArticleToBookshelf(int noteId) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .addArticleToBookshelf(noteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Object> dataBean) {
                        // After success, later taps on the add button are stopped by the
                        // inBookshelf check in initView.
                        if (dataBean != null && dataBean.code == 0) {
                            inBookshelf = true;
                            if (note != null && !TextUtils.isEmpty(note.articleKey)) {
                                cn.calsavia.android.util.ArticleFileProtection.markInBookshelf(
                                        LNoteDetailActivity.this, note.articleKey);
                            }
                            bindExistingLocalArticleBookIfNeeded();
                            updateBookshelfUi();
                            Toast.makeText(LNoteDetailActivity.this, "加入书架成功", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (dataBean != null) {
                            Toast.makeText(LNoteDetailActivity.this, dataBean.msg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "addArticleToBookshelf failed: " + noteId, e);
                        Toast.makeText(LNoteDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Styles the bookshelf action for inBookshelf: accent and slightly faded when on the shelf,
     * secondary ink and fully opaque otherwise. It does nothing until the views are bound.
     */
    private void updateBookshelfUi() {
        if (ivBookshelfAction == null || tvBookshelfAction == null || layoutAdd == null) {
            return;
        }
        if (inBookshelf) {
            ivBookshelfAction.setImageResource(R.drawable.ic_ui_detail_shelf);
            ivBookshelfAction.setColorFilter(uiAccent());
            tvBookshelfAction.setText("");
            tvBookshelfAction.setTextColor(uiAccent());
            layoutAdd.setAlpha(0.9f);
        } else {
            ivBookshelfAction.setImageResource(R.drawable.ic_ui_detail_shelf);
            ivBookshelfAction.setColorFilter(uiInk2());
            tvBookshelfAction.setText("");
            tvBookshelfAction.setTextColor(uiInk2());
            layoutAdd.setAlpha(1f);
        }
    }

    /**
     * Created lazily by showDownloadProgress and reused for later downloads.
     */
    private AlertDialog downloadProgressDialog;

    /**
     * Handles clicks for views registered with this listener; only the back icon closes the
     * screen.
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        if (view.getId() == R.id.iv_back) {
            finish();
        }
    }

    /**
     * Reads the login again on every resume, so logging in elsewhere enables the actions; the note
     * and comments are fetched again on every resume except the first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        userid = SPUtils.getInstance().getString("userid");
        if (!TextUtils.isEmpty(userid)) {
            mPresenter.getUserInfo();
        }
        if (isDataLoaded) {
            this.initData();
        }
        isDataLoaded = true;
    }

    /**
     * Fetches the note with the author id from the Intent and its comments; the answers arrive
     * through shoNoteDetail and showCommentList.
     */
    @Override
    public void initData() {
        mPresenter.getNoteDetail(noteId, fromUserId);
        mPresenter.getNoteComment(noteId);
    }



}
