/*
 * Shows notes posted by the users the logged-in user follows, or suggested users to follow when
 * that user follows nobody. initData reads the stored user id and asks a follow-and-fans presenter
 * for the follow count. A zero count leads to getFollowRecommendUser and the horizontal
 * recommendation list; any other count leads to getFollowNote, which pages 15 notes at a time
 * using pageNum. NotePresenter answers through the View callbacks below, which fill the adapters
 * and drive the comment, follow and input popups. Article files attached to notes are downloaded,
 * encrypted to a stable path, recorded in the Room bookshelf and optionally opened in
 * BookActivity, with the pending* fields carrying the note's article data across these
 * asynchronous steps.
 */
package cn.calsavia.android.ui.note;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.calsavia.android.AudioReadSyncManager;
import cn.calsavia.android.BookActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.FriendsBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.core.mvp.base.BaseFragment;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.followandfans.contract.FollowAndFansContract;
import cn.calsavia.android.ui.followandfans.presenter.FollowAndFansPresenter;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.note.adapter.CommentAdapter;
import cn.calsavia.android.ui.note.adapter.FollowRecommendAdapter;
import cn.calsavia.android.ui.note.adapter.NoteAdapter1;
import cn.calsavia.android.ui.note.adapter.NoteFollowAdapter;
import cn.calsavia.android.ui.note.contract.NoteContract;
import cn.calsavia.android.ui.note.model.FollowNoteBean;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.ui.note.model.NoteComment;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.ui.note.presenter.NotePresenter;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.BookshelfDisplayPrefs;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.DownloadUtil;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.ScreenUtil;
import cn.calsavia.android.util.ThemeUi;
import cn.calsavia.android.widgets.FollowPopup;
import cn.calsavia.android.widgets.InputPopup;
import cn.calsavia.android.widgets.LookAllPopup;
import cn.calsavia.android.widgets.MyRecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.xw.musicplayer.MusicPlayer;
import com.xw.musicplayer.bean.Music;
import com.xw.musicplayer.floatView.FloatWindowManager;
import com.zhihu.matisse.internal.entity.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as NoteContract.View for NotePresenter; initData creates a new presenter on every call,
 * including pull-to-refresh.
 */
public class NoteFollowFragment extends BaseFragment<NotePresenter> implements NoteContract.View {
    private View followView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MyRecyclerView mRvList;
    private LinearLayout mLlNoFollow;
    private RecyclerView mRvListRecommend;
    private FollowRecommendAdapter recommendAdapter;
    private NoteFollowAdapter followAdapter;
    private NoteAdapter1 noteAdapter;
    /**
     * Zero-based page index sent with every getFollowNote call; reset to 0 on pull-to-refresh and
     * increased only in showFollowNote when the server reports more pages.
     */
    private int pageNum = 0;
    /**
     * Stored user id; an empty value means nobody is logged in, and the like and collect taps
     * check it before sending anything.
     */
    private String loginUser;
    /**
     * Adapter position of the row whose like request is in flight; showLikeCommentSuccess reads it
     * back to update that row.
     */
    private int likePosition;
    /**
     * Adapter position of the row whose collect request is in flight; read back by
     * showCollectNoteSuccess.
     */
    private int collectPosition;
    /**
     * Set to true whenever a note detail screen or a user page is started from the list.
     */
    private boolean isDetail = false;
    private LookAllPopup lookAllPopup;
    /**
     * Note whose comments are on screen; its id is used to post comments and replies and to
     * refetch the list.
     */
    private FollowNoteBean.ListDTO lookAllItem;
    /**
     * Tells showCommentList how to treat a reply: false builds and shows a new LookAllPopup, true
     * means a comment was just posted and the open popup only needs its list refreshed.
     */
    private boolean isAdd;
    /**
     * -1 makes onGetUserInfo reload the follow feed; any other value makes it show the follow
     * popup for the tapped "more" button and reset the field to -1.
     */
    private int followUserPosition = -1;
    /**
     * Count of followed users from the last check; 0 selects the recommendation view instead of
     * the note feed.
     */
    private int attentionSize;

    /**
     * Reapplies the list or grid layout when the home display mode changes; registered in onResume
     * and removed in onPause.
     */
    private final BroadcastReceiver displayModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action must match the IntentFilter built in onResume, or the receiver never
            // fires.
            if (intent != null && "cn.calsavia.android.HOME_DISPLAY_MODE_CHANGED".equals(intent.getAction())) {
                applyDisplayMode();
            }
        }
    };

    @Override
    public void initView() {
        // Uses getView(), so it only has an effect once the fragment's root view exists.
        applyDarkModeBackground();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        //设置刷新颜色
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.holo_blue_dark));

        mLlNoFollow = (LinearLayout) findViewById(R.id.ll_no_follow);
        mRvList = (MyRecyclerView) findViewById(R.id.rv_list);
        mRvListRecommend = (RecyclerView) findViewById(R.id.rv_list_recommend);
        //初始化笔记列表
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(
                AdaptiveUtils.waterfallSpanCount(getActivity()), StaggeredGridLayoutManager.VERTICAL);
        //设置列表间距策略为不移动间距
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        // The span count comes from AdaptiveUtils; GAP_HANDLING_NONE stops the layout from moving
        // items between columns to close gaps.
        mRvList.setLayoutManager(staggeredGridLayoutManager);
        // followAdapter is never attached to a RecyclerView here, but showFollowNote gives it the
        // same notes as noteAdapter, and its child-click, like and collect handlers index into
        // that data.
        followAdapter = new NoteFollowAdapter(R.layout.item_note_follow);
        noteAdapter = new NoteAdapter1(null);
        
        mRvList.setAdapter(noteAdapter);
        // May replace the staggered layout manager set just above with a linear one when list mode
        // is on.
        applyDisplayMode();
        mRvListRecommend.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recommendAdapter = new FollowRecommendAdapter(R.layout.item_follow_recommend);
        mRvListRecommend.setAdapter(recommendAdapter);

        // Must run after all three adapters exist, since every listener is attached to one of
        // them.
        initListener();

        // Read here first. initData reads the id again and refreshes loginUser before the
        // requests that use it.
        loginUser = SPUtils.getInstance().getString("userid");
    }

    private void initListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Page 0 makes showFollowNote replace the adapter contents instead of appending to
                // them.
                pageNum = 0;
                recommendAdapter.setNewInstance(null);
                followAdapter.setNewInstance(null);
                noteAdapter.setNewInstance(null);
                // Re-runs the whole login and follow-count check, so a user who followed someone
                // meanwhile can move from recommendations to the feed.
                initData();
            }
        });
        noteAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Puts the footer into its loading state, then requests the page pageNum currently
                // points at.
                noteAdapter.getLoadMoreModule().loadMoreToLoading();
                mPresenter.getFollowNote(loginUser, 15, pageNum);
            }
        });

        noteAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // Notes whose isAudio is "Y" open NoteDetailActivity; everything else, including a
                // null flag, opens LNoteDetailActivity. A note without a user sends an empty
                // userId.
                if ("Y".equals(noteAdapter.getItem(position).getIsAudio())) {
                    FollowNoteBean.ListDTO note = noteAdapter.getItem(position);
                    Intent intent = new Intent(getActivity(), NoteDetailActivity.class);
                    intent.putExtra("noteId", "" + note.getId());
                    intent.putExtra("userId", note.getUser() == null ? "" : "" + note.getUser().getId());
                    startActivity(intent);
                } else {
                    FollowNoteBean.ListDTO note = noteAdapter.getItem(position);
                    Intent intent = new Intent(getActivity(), LNoteDetailActivity.class);
                    intent.putExtra("noteId", "" + note.getId());
                    intent.putExtra("userId", note.getUser() == null ? "" : "" + note.getUser().getId());
                    startActivity(intent);
                }
                isDetail = true;
            }
        });

        noteAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                FollowNoteBean.ListDTO note = noteAdapter.getItem(position);
                // Returns early when no note is found at the tapped position.
                if (note == null) {
                    return;
                }
                // Tapping the note's picture opens the page of the note's author.
                if (view.getId() == R.id.ivPic) {
                    MyNoteActivity.startActivity(getActivity(), "" + note.getUser().getId());
                    isDetail = true;
                }
            }
        });

        followAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                followAdapter.getLoadMoreModule().loadMoreToLoading();
                mPresenter.getFollowNote(loginUser, 15, pageNum);
            }
        });

        // Only views registered here reach the child-click listener below.
        recommendAdapter.addChildClickViewIds(R.id.iv_close, R.id.tv_follow);

        recommendAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.tv_follow) {
                    int id = recommendAdapter.getData().get(position).getId();
                    // A successful follow arrives in showAttentionSuccess, which shows a toast and
                    // requests the user info again.
                    mPresenter.attention(loginUser, String.valueOf(id), true);
                } else if (view.getId() == R.id.iv_close) {
                    // Closing a suggestion only removes it from the local list; no request is
                    // sent.
                    if (recommendAdapter.getData().size() >= 1) {
                        recommendAdapter.removeAt(position);
                    }
                }
            }
        });

        recommendAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int position) {
                RecommendListBean.RecommendItem item = recommendAdapter.getData().get(position);
                MyNoteActivity.startActivity(getActivity(), String.valueOf(item.getId()));
            }
        });

        // Registers every child view that the listener below tells apart; an unregistered view
        // would never reach it.
        followAdapter.addChildClickViewIds(R.id.ivMore, R.id.ivAvator, R.id.ll_look_all, R.id.tvLike, R.id.tvCollect, R.id.iv_action, R.id.tv_add, R.id.tv_read);

        followAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                FollowNoteBean.ListDTO note = followAdapter.getItem(position);
                // The user is only used by the avatar branch; the other branches work from the
                // note alone.
                FollowNoteBean.ListDTO.UserDTO user = note.getUser();
                if (view.getId() == R.id.ivAvator) {
                    MyNoteActivity.startActivity(getActivity(), String.valueOf(user.getId()));
                } else if (view.getId() == R.id.ivMore) {
                    // Storing the position and the tapped view makes the coming onGetUserInfo
                    // response open the follow popup anchored to this view.
                    followUserPosition = position;
                    followView = view;
                    mPresenter.getUserInfo();
                } else if (view.getId() == R.id.ll_look_all) {
                    lookAll(note);
                } else if (view.getId() == R.id.tvLike) {
                    likePosition = position;
                    if (TextUtils.isEmpty(loginUser)) {
                        Toast.makeText(getActivity(), "请先登录！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Sends the opposite of the current like state: an empty flag sends "0", "0"
                    // sends "1", and any other value such as "1" sends "0".
                    mPresenter.likeComment(note.getId(), TextUtils.isEmpty(note.getIsLiked()) ? "0" : (note.getIsLiked().equals("0") ? "1" : "0"));
                } else if (view.getId() == R.id.tvCollect) {
                    collectPosition = position;
                    if (TextUtils.isEmpty(loginUser)) {
                        Toast.makeText(getActivity(), "请先登录！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Same toggle as for likes, built from isCollected: "0" sends "1", an empty
                    // flag or any other value sends "0".
                    mPresenter.collectNote(loginUser, String.valueOf(note.getId()), TextUtils.isEmpty(note.getIsCollected()) ? "0" : (note.getIsCollected().equals("0") ? "1" : "0"));
                } else if (view.getId() == R.id.iv_action) {
                    // Kept so onActivityResult can restart playback after the user returns from
                    // the overlay permission screen.
                    currentMusic = note;
                    staryPlayMusic(note);
                } else if (view.getId() == R.id.tv_read) {
                    // Only the first file section of a note is downloaded or opened.
                    List<LNoteSecBean.FileSec> fileSec = note.getFileSec();
                    if (fileSec != null && fileSec.size() > 0) {
                        LNoteSecBean.FileSec file = fileSec.get(0);
                        // isOpen true means the article is opened in the reader once it is
                        // available, either right away if already stored or after the download.
                        isOpen = true;
                        pendingArticleKey = note.getArticleKey();
                        pendingArticleNoteId = file.getNoteId();
                        pendingArticleTitle = note.getTitle();
                        // The toast shows the section's note id and file id.
                        showToast("下载文件：" + file.getNoteId() + " " + file.getId());
                        downLoad("" + file.getId(), file.getName());
                    }
                } else if (view.getId() == R.id.tv_add) {
                    // Add-to-bookshelf path: isOpen stays false, so a completed download is saved
                    // to the bookshelf table and not opened.
                    List<LNoteSecBean.FileSec> fileSec = note.getFileSec();
                    if (fileSec != null && fileSec.size() > 0) {
                        isOpen = false;
                        LNoteSecBean.FileSec file = fileSec.get(0);
                        pendingArticleKey = note.getArticleKey();
                        pendingArticleNoteId = file.getNoteId();
                        pendingArticleTitle = note.getTitle();
                        // Computed before the background task so the lambda can capture it as an
                        // effectively final value.
                        String stablePath = ArticleFileProtection.buildStablePath(getContext(), pendingArticleKey);
                        // The bookshelf scan runs inside DbTasks.run and then hops back to the UI
                        // thread to show a toast or start the download.
                        DbTasks.run(() -> {
                            boolean exists = false;
                            // A stored book matches either by its path or by its remote key equal
                            // to the pending article key; the first match ends the loop.
                            for (BookInfo bookInfo : appDatabase.bookInfoDao().getAllBookInfo()) {
                                if (bookInfo != null && stablePath.equals(bookInfo.getPath())) {
                                    exists = true;
                                    break;
                                }
                                if (bookInfo != null && !TextUtils.isEmpty(pendingArticleKey) && TextUtils.equals(pendingArticleKey, bookInfo.getRemoteBookKey())) {
                                    exists = true;
                                    break;
                                }
                            }
                            boolean finalExists = exists;
                            // The fragment may have been detached while the query ran, in which
                            // case there is no activity to post to.
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(() -> {
                                // The fragment may have been detached while the UI task was
                                // queued, so nothing is shown.
                                if (!isAdded()) {
                                    return;
                                }
                                if (finalExists) {
                                    Toast.makeText(getContext(), "已在书架中存在", Toast.LENGTH_SHORT).show();
                                } else {
                                    downLoad("" + file.getId(), file.getName());
                                }
                            });
                        });
                    }
                }

            }
        });
    }

    /**
     * Builds the selection Bundle for an image preview from remote pictures; each picture becomes
     * an Item flagged isNetPic with its full URL from Constans. The LinkedHashSet keeps the input
     * order and drops entries that Item considers equal before they go into the "state_selection"
     * list.
     */
    public Bundle getDataWithBundle(List<ImageInfo> list) {
        Set<Item> selectedItems = new LinkedHashSet<>();
        for (ImageInfo imageInfo : list) {
            Item item = new Item(imageInfo.getId(), Constans.getImageUrl(imageInfo.getPath()),
                    0, 0);
            item.isNetPic = true;
            selectedItems.add(item);
        }
        Bundle bundle = new Bundle();
        ArrayList<Item> selectedItemCollection = new ArrayList<>(selectedItems);
        bundle.putParcelableArrayList("state_selection", selectedItemCollection);
        bundle.putInt("state_collection_type", 1);
        return bundle;
    }

    /**
     * Note whose audio was last started; replayed by onActivityResult.
     */
    private FollowNoteBean.ListDTO currentMusic = null;
    /**
     * Taken from the application when the fragment is constructed and shared by all bookshelf
     * queries in this class.
     */
    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    /**
     * Article key of the tapped note; set on read and add taps and read by downLoad,
     * onDownloadSuccess, bindArticleLocalBook and openEncryptedArticleFile until
     * clearPendingArticleState resets it.
     */
    private String pendingArticleKey;
    /**
     * Note id of the tapped file section; 0 means unset and leaves out the extra and the
     * note-based file hash.
     */
    private int pendingArticleNoteId;
    /**
     * Title copied into a new bookshelf row; clearPendingArticleState leaves it unchanged, and the
     * next tap overwrites it.
     */
    private String pendingArticleTitle;
    /**
     * Prefix of the remote file hash written by bindArticleLocalBook; for note id 42 it gives
     * "article_note_42".
     */
    private static final String ARTICLE_LOCAL_FILE_HASH_PREFIX = "article_note_";


    /**
     * Starts the player once per process, then builds a one-item playlist for the note, plays
     * index 0, binds the audio/reading sync to the note info and shows the floating window. The
     * note needs its info, a user and at least one picture, since all three are read without
     * checks.
     */
    private void staryPlayMusic(FollowNoteBean.ListDTO value) {
        if (!MusicPlayer.isInitialize()) {
            MusicPlayer.initialize(getActivity());
            FloatWindowManager.setChangeListener();
        }
        Music music = new Music();
        music.pathUrl = resolveAudioUrl(value.getInfo().getFilePath());//确保使用可播放的绝对地址
        music.iamgePath = Constans.getImageUrl(value.getPictures().get(0).getPath());
        music.singer = value.getUser().getId() + "";
        music.title = value.getTitle();
        music.musicId = value.getId() + "";

        List<Music> musicList = new ArrayList<>();
        musicList.add(music);
        // The playlist is keyed by the note id, and play(0) starts its only entry.
        MusicPlayer.getInstance().setMusicList(value.getId() + "", musicList);
        MusicPlayer.getInstance().play(0);
        AudioReadSyncManager.bindAndSync(getContext(), value.getInfo());
        showPlayImage();
    }

    /**
     * Request code onActivityResult compares against before restarting playback.
     */
    private static final int FloatRequestCode = 1002;
    private static final String TAG = "NoteFollowFragment";

    private String resolveAudioUrl(String candidate) {
        if (candidate == null || candidate.isEmpty()) return "";
        if (candidate.startsWith("http://") || candidate.startsWith("https://")) {
            return candidate;
        }
        //音频相对路径的前缀地址
        String base = "https://audio.example/";
        // The base ends with "/", so one leading slash is dropped: "/a/b.mp3" and "a/b.mp3" both
        // become the base followed by "a/b.mp3".
        if (candidate.startsWith("/")) {
            return base + candidate.substring(1);
        }
        return base + candidate;
    }

    /**
     * Shows the floating player for the track at the current playing index, creating the window
     * only when none exists yet, and loads that track's cover into it as a circle.
     */
    private void showPlayImage() {
        if (MusicPlayer.isInitialize()) {
            int playingIndex = MusicPlayer.getInstance().getPlayingIndex();
            Music music = MusicPlayer.getInstance().getMusic(playingIndex);
            if (music != null) {
                if (FloatWindowManager.getFloatLayout() == null) {
                    FloatWindowManager.createFlowWindow(getContext());
                }
                FloatWindowManager.setChangeListener();
                FloatWindowManager.show();
                View floatView = FloatWindowManager.getFloatLayout();
                if (floatView != null) {
                    // The placeholder and the error image use the same resource id.
                    RequestOptions headOption = new RequestOptions()
                            .placeholder(2131689496)
                            .error(2131689496)
                            .circleCrop();
                    ImageView musicCover = (ImageView) floatView.findViewById(R.id.play_icon);
                    Glide.with(getActivity())
                            .load(music.iamgePath)
                            .apply(headOption)
                            .into(musicCover);
                }
            }
        }
    }

    /**
     * Reads the overlay app-op for this app's uid and package; only MODE_ALLOWED counts as
     * granted, and a missing AppOpsManager counts as not granted.
     */
    public boolean checkFloatPermission(Context context) {
        AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsMgr == null)
            return false;
        int mode = appOpsMgr.checkOpNoThrow("android:system_alert_window", android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * 跳转到悬浮窗权限设置页
     *
     * @param context
     */
    public void requestFloatPermission(Activity context, int requestCode) {
        // Opens the system overlay permission page for this package; the result is delivered with
        // the given request code.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored here.
        if (requestCode != FloatRequestCode) {
            return;
        }

        // Restarts the remembered note whatever the result code, so playback resumes once the user
        // comes back from settings.
        if (currentMusic != null) {
            staryPlayMusic(currentMusic);
        }
    }


    /**
     * Chooses what happens when the article is available: true opens it in the reader, false only
     * stores it in the bookshelf.
     */
    private boolean isOpen;//是否打开

    /**
     * Without a pending article key the key falls back to "article_" plus the file id, so fid "17"
     * gives "article_17". A non-empty encrypted file already at the stable path is opened or
     * reported as present without downloading again.
     */
    private void downLoad(String fid, String filename) {
        Log.i(TAG, "downLoad: " + fid+" "+filename);
        String articleKey = TextUtils.isEmpty(pendingArticleKey) ? "article_" + fid : pendingArticleKey;
        String encryptedPath = ArticleFileProtection.buildStablePath(getContext(), articleKey);
        File inBookshelf = new File(encryptedPath);
        if (inBookshelf.isFile() && inBookshelf.length() > 0L) {
            if (isOpen) {
                openEncryptedArticleFile(encryptedPath);
            } else {
                Toast.makeText(getContext(), "已在书架中存在", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The raw download goes to a temporary path whose extension comes from the original file
        // name.
        String tempPath = ArticleFileProtection.buildRawDownloadPath(getContext(), articleKey, resolveOriginalExt(filename));
        // The download utility takes the directory and the file name separately, so the temporary
        // path is split into its parent and its name.
        File file = new File(new File(tempPath).getParent());
        showDownloadProgress();
        // Callbacks that touch views hop to the UI thread through runOnUiThread before doing so.
        DownloadUtil.get().download2(fid, file.getAbsolutePath(), new File(tempPath).getName(), new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                NoteFollowFragment.this.onDownloadSuccess(file);
            }

            @Override
            public void onDownloading(int progress) {
                Log.d("ssp", "onDownloading: " + progress);
                updateDownloadProgress(progress);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                // The progress dialog is dismissed before the failure toast, so it does not stay
                // stuck on screen.
                hideLoading();
                dismissDownloadProgress();
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Returns the extension including its dot: "book.pdf" gives ".pdf" and ".hidden" gives
     * ".hidden", while a name without a dot, ending in a dot, empty or null gives ".epub".
     */
    private String resolveOriginalExt(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            int index = filename.lastIndexOf('.');
            if (index >= 0 && index < filename.length() - 1) {
                return filename.substring(index);
            }
        }
        return ".epub";
    }

    /**
     * Created on first use and reused for every later download.
     */
    private AlertDialog downloadProgressDialog;

    private void showDownloadProgress() {
        if (downloadProgressDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.dialog_download_progress, null);
            downloadProgressDialog = new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .setCancelable(false)
                    .create();
        }
        if (downloadProgressDialog.getWindow() != null) {
            downloadProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        }
        // Shown only while the fragment is attached and not already visible, so repeated downloads
        // do not stack dialogs.
        if (!downloadProgressDialog.isShowing() && isAdded()) {
            downloadProgressDialog.show();
        }
    }

    /**
     * Clamps the reported value into 0 to 100, so 130 shows 100% and -5 shows 0%, and updates the
     * views only while the dialog is showing.
     */
    private void updateDownloadProgress(int progress) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (downloadProgressDialog == null || !downloadProgressDialog.isShowing()) {
                return;
            }
            View circle = downloadProgressDialog.findViewById(R.id.progress_circle);
            View text = downloadProgressDialog.findViewById(R.id.progress_text);
            int safeProgress = Math.max(0, Math.min(100, progress));
            // The instanceof checks also skip views the layout does not contain, since
            // findViewById then returns null.
            if (circle instanceof ProgressBar) {
                ((ProgressBar) circle).setProgress(safeProgress);
            }
            if (text instanceof TextView) {
                ((TextView) text).setText("正在下载 " + safeProgress + "%");
            }
        });
    }

    /**
     * Posted to the UI thread because download callbacks call it; does nothing once the activity
     * is gone.
     */
    private void dismissDownloadProgress() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                downloadProgressDialog.dismiss();
            }
        });
    }

    /**
     * In the background it looks up the bookshelf row for the encrypted path to reuse its key,
     * with 0 when there is no row or the lookup throws, then decrypts to a readable file. On the
     * UI thread it records the open, starts BookActivity with the article extras and clears the
     * pending state.
     */
    private void openEncryptedArticleFile(String encryptedPath) {
        if (TextUtils.isEmpty(encryptedPath)) {
            return;
        }
        // Captured before the background task, because the pending key is cleared once the reader
        // starts.
        String displayName = TextUtils.isEmpty(pendingArticleKey) ? new File(encryptedPath).getName() : pendingArticleKey;
        DbTasks.run(() -> {
            BookInfo existingBookInfo = null;
            try {
                existingBookInfo = appDatabase.bookInfoDao().getBookInfoByPath(encryptedPath);
            } catch (Exception ignore) {
            }
            int existingKey = existingBookInfo == null ? 0 : existingBookInfo.getKey();
            File openFile = ArticleFileProtection.decryptToReadableFile(getContext(), encryptedPath);
            Activity activity = getActivity();
            // A missing or empty decrypted file is reported as a decryption failure, and the
            // reader is not started.
            if (openFile == null || openFile.length() <= 0L) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (isAdded()) {
                            Toast.makeText(getContext(), "文件解密失败，请重新下载", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return;
            }
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    if (!TextUtils.isEmpty(displayName)) {
                        ArticleFileProtection.recordOpened(getContext(), displayName);
                    }
                    Intent intent = new Intent(getContext(), BookActivity.class);
                    intent.putExtra("book", openFile.getAbsolutePath());
                    intent.putExtra("key", existingKey);
                    intent.putExtra("addbook", true);
                    // The reader is told the article is not yet in the bookshelf, given the
                    // encrypted path and asked to start from the beginning.
                    intent.putExtra("articleAlreadyInBookshelf", false);
                    intent.putExtra("articleLocalPath", encryptedPath);
                    intent.putExtra("articleStartFromBeginning", true);
                    if (!TextUtils.isEmpty(pendingArticleKey)) {
                        intent.putExtra("articleKey", pendingArticleKey);
                    }
                    if (pendingArticleNoteId > 0) {
                        intent.putExtra("articleNoteId", pendingArticleNoteId);
                    }
                    startActivity(intent);
                    // Cleared only after the reader has started, since the intent extras above
                    // still read the pending key and note id.
                    clearPendingArticleState();
                });
            }
        });
    }

    /**
     * Links a bookshelf row to the pending article: sets the remote key and a file hash built from
     * the note id when it is positive, otherwise from the key, so key "abc" with note id 0 gives
     * "article_note_abc". Does nothing without a pending key, and sets the user id only when one
     * is stored.
     */
    private void bindArticleLocalBook(BookInfo bookInfo) {
        if (bookInfo == null || TextUtils.isEmpty(pendingArticleKey)) {
            return;
        }
        bookInfo.setRemoteBookKey(pendingArticleKey);
        bookInfo.setRemoteFileHash(pendingArticleNoteId > 0
                ? ARTICLE_LOCAL_FILE_HASH_PREFIX + pendingArticleNoteId
                : ARTICLE_LOCAL_FILE_HASH_PREFIX + pendingArticleKey);
        String userId = SPUtils.getInstance().getString("userid", "");
        if (!TextUtils.isEmpty(userId)) {
            bookInfo.setUserId(userId);
        }
    }

    /**
     * The title is left as is and is overwritten by the next read or add tap.
     */
    private void clearPendingArticleState() {
        pendingArticleKey = null;
        pendingArticleNoteId = 0;
    }

    /**
     * 下载成功
     */
    public void onDownloadSuccess(File file) {
        // Encrypts the raw download into the stable path, builds a bookshelf row for it and, in
        // add mode, writes that row before the UI step either opens the article or marks it as in
        // the bookshelf.
        hideLoading();
        dismissDownloadProgress();
        // A missing or zero-length download ends the flow with a toast and clears the pending
        // state so a later tap starts fresh.
        if (file == null || file.length() <= 0L) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> Toast.makeText(getContext(), "文件长度为0", Toast.LENGTH_SHORT).show());
            }
            clearPendingArticleState();
            return;
        }
        // Without a pending key the key falls back to "article_" plus the downloaded file name.
        String articleKey = TextUtils.isEmpty(pendingArticleKey) ? "article_" + file.getName() : pendingArticleKey;
        File encryptedFile = ArticleFileProtection.encryptToStableFile(getContext(), file, articleKey, resolveOriginalExt(file.getName()));
        // A failed or empty encryption result stops the flow before any bookshelf row is written.
        if (encryptedFile == null || encryptedFile.length() <= 0L) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> Toast.makeText(getContext(), "文件保存失败", Toast.LENGTH_SHORT).show());
            }
            clearPendingArticleState();
            return;
        }
        BookInfo bookInfo = new BookInfo();
        bookInfo.setPath(encryptedFile.getAbsolutePath());
        bookInfo.setUserId(SPUtils.getInstance().getString("userid", ""));
        if (!TextUtils.isEmpty(pendingArticleTitle)) {
            bookInfo.setTitle(pendingArticleTitle);
        }
        bindArticleLocalBook(bookInfo);
        // Captured now so the background task keeps the mode chosen for this download even if a
        // later tap changes isOpen.
        boolean shouldOpen = isOpen;
        DbTasks.run(() -> {
            // Only add mode writes the row; open mode goes straight to the reader through
            // openEncryptedArticleFile.
            if (!shouldOpen) {
                // An existing row is found by path first and then by remote key; copying its key
                // and id makes the call update that row instead of inserting a second one.
                BookInfo existingBook = appDatabase.bookInfoDao().getBookInfoByPath(encryptedFile.getAbsolutePath());
                if (existingBook == null && !TextUtils.isEmpty(pendingArticleKey)) {
                    existingBook = appDatabase.bookInfoDao().getBookInfoByRemoteBookKey(pendingArticleKey);
                }
                if (existingBook != null) {
                    bookInfo.setKey(existingBook.getKey());
                    bookInfo.setId(existingBook.getId());
                    appDatabase.bookInfoDao().update(bookInfo);
                } else {
                    appDatabase.bookInfoDao().insert(bookInfo);
                }
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getContext(), "已完成", Toast.LENGTH_SHORT).show();
                    // Open mode does not clear the pending state here, because
                    // openEncryptedArticleFile still needs it and clears it itself.
                    if (shouldOpen) {
                        openEncryptedArticleFile(encryptedFile.getAbsolutePath());
                    } else {
                        if (!TextUtils.isEmpty(pendingArticleKey)) {
                            ArticleFileProtection.markInBookshelf(getContext(), pendingArticleKey);
                        }
                        clearPendingArticleState();
                    }
                });
            }
        });
    }

    @Override
    public void initData() {
        mPresenter = new NotePresenter(this);
        String userid = SPUtils.getInstance().getString("userid");
        loginUser = userid;

        mPresenter.getNoteCate(userid);

        // Without a stored user id the feed is hidden and the empty panel asks the user to log in,
        // with a link to the password login screen.
        if (TextUtils.isEmpty(userid)) {
            mRvList.setVisibility(View.GONE);
            mLlNoFollow.setVisibility(View.VISIBLE);
            TextView noFollowTitle = (TextView) mLlNoFollow.findViewById(R.id.tv_no_follow_title);
            if (noFollowTitle != null) {
                noFollowTitle.setText("登录后查看关注动态");
            }
            TextView followLogin = (TextView) mLlNoFollow.findViewById(R.id.tv_no_follow_login);
            if (followLogin != null) {
                followLogin.setVisibility(View.VISIBLE);
                followLogin.setOnClickListener(v -> startActivity(new Intent(getActivity(), LoginPasswordActivity.class)));
            }
        } else {
            // Only initAdapter and onNetFail act in this listener; getFollows is called with the
            // user id, an empty string, 0 and 1, and its total is what decides between feed and
            // recommendations.
            new FollowAndFansPresenter(new FollowAndFansContract.View() {
                @Override
                public void showLoading() {

                }

                @Override
                public void showLoading(String msg) {

                }

                @Override
                public void hideLoading() {

                }

                @Override
                public void refreshAdapter() {

                }

                @Override
                public void showFullScreenError() {

                }

                @Override
                public void hideFullScreenError() {

                }

                @Override
                public void showToast(String msg) {

                }

                @Override
                public void initAdapter(FriendsBean friendsBean) {
                    // Skips the result when the fragment has no activity or the activity is
                    // finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                attentionSize = friendsBean.totle;
                                // A total of 0 shows the empty panel and asks for suggested users;
                                // any other total shows the feed and requests the current page.
                                if (attentionSize == 0) {
                                    mRvList.setVisibility(View.GONE);
                                    mLlNoFollow.setVisibility(View.VISIBLE);
                                    mPresenter.getFollowRecommendUser(loginUser);
                                } else {
                                    mLlNoFollow.setVisibility(View.GONE);
                                    mRvList.setVisibility(View.VISIBLE);
                                    mPresenter.getFollowNote(loginUser, 15, pageNum);
                                }
                            }
                        });
                    }
                }

                @Override
                public void initcode(DataBean bean) {

                }

                @Override
                public void onNetFail() {
                    // When the follow count cannot be fetched, suggested users are requested
                    // instead.
                    mPresenter.getFollowRecommendUser(loginUser);
                }
            }).getFollows(userid, "", 0, 1);
        }
    }

    /**
     * After a comment is posted the whole comment list is fetched again; isAdd, set before
     * posting, makes showCommentList refresh the open popup.
     */
    @Override
    public void onAddSuccess(String bean) {
        //评论成功后刷新全部评论
        mPresenter.getNoteComment(lookAllItem.getId() + "");
    }

    @Override
    public void onResume() {
        // Registers the display-mode receiver, reapplies the mode in case it changed while paused,
        // and asks for the categories again if the presenter reports a failed load.
        super.onResume();
        //动态注册BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter("cn.calsavia.android.HOME_DISPLAY_MODE_CHANGED");
        try {
            // Exceptions from registering are swallowed, so a failed registration only means mode
            // changes are not seen until the next resume.
            requireContext().registerReceiver(displayModeReceiver, intentFilter);
        } catch (Exception ignore) {
        }

        applyDisplayMode();

        String userid = SPUtils.getInstance().getString("userid");
        if (mPresenter.IsGetDataError()) {
            mPresenter.getNoteCate(userid);
        }
    }

    @Override
    public void onPause() {
        // Exceptions from unregistering are swallowed as well, which also covers the case where
        // registering in onResume failed.
        super.onPause();
        try {
            requireContext().unregisterReceiver(displayModeReceiver);
        } catch (Exception ignore) {
        }
    }

    /**
     * List mode uses a linear layout manager; otherwise a staggered grid with the adaptive span
     * count is used. The adapter's flag is set and notified before the layout manager is swapped,
     * so rows rebind in the new style. The null checks let it run before initView has created the
     * views.
     */
    private void applyDisplayMode() {
        boolean listMode = BookshelfDisplayPrefs.isHomeListMode();
        if (noteAdapter != null) {
            noteAdapter.setListMode(listMode);
            noteAdapter.notifyDataSetChanged();
        }
        if (mRvList != null) {
            if (listMode) {
                mRvList.setLayoutManager(new LinearLayoutManager(getActivity()));
            } else {
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(
                        AdaptiveUtils.waterfallSpanCount(getActivity()), StaggeredGridLayoutManager.VERTICAL);
                staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                mRvList.setLayoutManager(staggeredGridLayoutManager);
            }
        }
    }

    /**
     * Walks up the parent fragments to the first NoteMainFragment and hides its loading overlay;
     * does nothing when there is none.
     */
    private void notifyHomeLoaded() {
        Fragment parent = getParentFragment();
        while (parent != null) {
            if (parent instanceof NoteMainFragment) {
                ((NoteMainFragment) parent).hideLoadingOverlay();
                return;
            }
            parent = parent.getParentFragment();
        }
    }


    @Override
    public void showNoteCate(List<NoteType> list) {

    }

    @Override
    public void showNoteCate2(List<NoteType2> list) {

    }

    /**
     * Only tells the parent page that loading has finished.
     */
    @Override
    public void showNoteListInfo(NoteListBean bean, String noteTypeId) {
        notifyHomeLoaded();
    }

    @Override
    public void showLNoteCate(List<NoteType> list) {

    }

    @Override
    public void initData(DataBean bean, int data) {

    }

    @Override
    public void refreshAdapter() {
        // Only tells the parent page that loading has finished.
        notifyHomeLoaded();
    }

    /**
     * Stops the refresh spinner and marks the load-more footer as failed, so the user can retry
     * the same page.
     */
    @Override
    public void onNetFail() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (noteAdapter != null && noteAdapter.getLoadMoreModule() != null) {
            noteAdapter.getLoadMoreModule().loadMoreFail();
        }
    }

    @Override
    public void onFileUpload(String file) {

    }

    @Override
    public void publishSuccess(DataBean bean) {

    }

    @Override
    public void publishFail(String msg) {

    }

    /**
     * Serves two requests: with followUserPosition at -1 it reloads the feed or the
     * recommendations from the attention count, otherwise it opens the follow popup for the author
     * behind the tapped "more" button.
     */
    @Override
    public void onGetUserInfo(LoginBean bean) {
        if (followUserPosition == -1) {
            attentionSize = bean.getAttentionSize();
            if (attentionSize == 0) {
                mRvList.setVisibility(View.GONE);
                mLlNoFollow.setVisibility(View.VISIBLE);
                mPresenter.getFollowRecommendUser(loginUser);
            } else {
                mLlNoFollow.setVisibility(View.GONE);
                mRvList.setVisibility(View.VISIBLE);
                mPresenter.getFollowNote(loginUser, 15, pageNum);
            }
        } else {
            // Reset first, so the next user-info response goes back to the feed-loading branch.
            followUserPosition = -1;
            // The popup starts from the author's current attention status.
            FollowPopup followPopup = new FollowPopup(getActivity(), bean.isAttentionStatus());
            followPopup.setOnMoreListener(new FollowPopup.onMoreListener() {
                @Override
                public void onFollow(boolean isFollow) {
                    // Following already means a confirm dialog; choosing yes marks the bean as not
                    // followed and sends delFriendships. Not following sends addFriendships at
                    // once.
                    if (isFollow) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        //设置标题
                        builder.setTitle("提示").setMessage("是否取消关注？")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        bean.setAttentionStatus(false);
                                        mPresenter.delFriendships(loginUser, String.valueOf(bean.getId()));
                                    }
                                })
                                .setNegativeButton("否", null);
                        //显示提示框
                        builder.create().show();
                    } else {
                        mPresenter.addFriendships(loginUser, String.valueOf(bean.getId()));
                    }
                }
            });
            // The popup is anchored to the tapped "more" view and is 100 dp wide, converted to
            // pixels.
            new XPopup.Builder(getActivity())
                    .popupWidth(ScreenUtil.dp2px(getActivity(), 100))
                    .atView(followView)
                    .hasStatusBarShadow(true)
                    .asCustom(followPopup)
                    .show();
        }
    }

    /**
     * Remembers the note before requesting its comments, since showCommentList builds its popup
     * from it.
     */
    private void lookAll(FollowNoteBean.ListDTO item) {
        lookAllItem = item;
        mPresenter.getNoteComment(item.getId() + "");
    }

    /**
     * Stops the refresh spinner and replaces the suggestion list with the server data.
     */
    @Override
    public void showFollowRecommendUser(RecommendListBean bean) {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        recommendAdapter.setNewInstance(bean.getData());
    }

    /**
     * Converts each followed item into the list row type, skips items without a note, then
     * replaces or appends the rows according to pageNum.
     */
    @Override
    public void showFollowNote(FollowListBean bean) {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        List<FollowListBean.FollowItem> items = bean.getData();
        List<FollowNoteBean.ListDTO> noteList = new ArrayList<>();
        if (items != null) {
            for (FollowListBean.FollowItem item : items) {
                if (item.getNote() == null) continue;
                FollowNoteBean.ListDTO noteDTO = new FollowNoteBean.ListDTO();
                noteDTO.setId(item.getNote().getId());
                noteDTO.setTitle(item.getNote().getTitle());
                noteDTO.setContent(item.getNote().getContent());
                noteDTO.setCreateTime(item.getNote().getCreateTime());
                noteDTO.setLikesNumber(item.getNote().getLikesNumber());
                noteDTO.setCollectNumber(item.getNote().getCollectNumber());
                noteDTO.setCommentsNumber(item.getNote().getCommentsNumber());
                noteDTO.setIsLiked(item.getNote().getIsLiked());
                noteDTO.setIsCollected(item.getNote().getIsCollected());
                noteDTO.setIsAudio(item.getNote().getIsAudio());
                noteDTO.setPictures(item.getNote().getPictures());
                noteDTO.setNoteTypeInt(item.getNote().getNoteTypeInt());
                // map user
                if (item.getNote().getUser() != null) {
                    FollowNoteBean.ListDTO.UserDTO user = new FollowNoteBean.ListDTO.UserDTO();
                    user.setId(item.getNote().getUser().getId());
                    user.setNickname(item.getNote().getUser().getNickname());
                    // The head picture is stored as its string form and left unset when the server
                    // sends none.
                    if (item.getNote().getUser().getHeadPic() != null) {
                        user.setHeadPic(item.getNote().getUser().getHeadPic().toString());
                    }
                    user.setUsername(item.getNote().getUser().getUsername());
                    noteDTO.setUser(user);
                }
                noteList.add(noteDTO);
            }
        }

        // Page 0 replaces the contents of both adapters, each with its own list. Later pages append
        // the same converted notes to both.
        if (pageNum == 0) {
            noteAdapter.setNewInstance(noteList);
            followAdapter.setNewInstance(new ArrayList<>(noteList));
        } else {
            followAdapter.addData(noteList);
            noteAdapter.addData(noteList);
        }
        // With more pages the footer finishes loading and pageNum moves on, so a first page that
        // reports more makes the next request ask for page 1; otherwise the footer shows its end
        // state.
        if (bean.isHas_more()) {
            noteAdapter.getLoadMoreModule().loadMoreComplete();
            pageNum++;
        } else {
            noteAdapter.getLoadMoreModule().loadMoreEnd();
        }
    }

    @Override
    public void showAttentionSuccess(Object bean) {
        // Requests the user info again; with followUserPosition at -1 that response reloads the
        // feed, which can switch the screen from suggestions to notes after a first follow.
        ToastUtils.showShort("关注成功");
        mPresenter.getUserInfo();
    }

    /**
     * Opens the comment input; sending sets isAdd and posts a top-level comment with "0" on the
     * note in lookAllItem, and typed text is mirrored into the LookAllPopup while it is showing.
     */
    private void showInoutPopup(String text) {
        InputPopup inputPopup = new InputPopup(getActivity(), text);
        inputPopup.setOnSendListener(new InputPopup.OnSendListener() {
            @Override
            public void onSend(String text) {
                //发送评论
                isAdd = true;
                mPresenter.addComment(text, "0", lookAllItem.getId() + "");
            }

            @Override
            public void onCallBack(String text) {
                if (lookAllPopup != null && lookAllPopup.isShow()) {
                    lookAllPopup.setText(text);
                }
            }
        });
        new XPopup.Builder(getActivity())
                .hasShadowBg(false)
                .asCustom(inputPopup)
                .show();
    }

    @Override
    public void showLoading(String msg) {

    }

    /**
     * Applies the same toggle the like tap sent: a flag of "0" with 5 likes becomes "1" with 6,
     * and "1" with 6 becomes "0" with 5. Only the row at likePosition is redrawn.
     */
    @Override
    public void showLikeCommentSuccess(String bean) {
        //重新给likeNumber赋值
        FollowNoteBean.ListDTO item = followAdapter.getItem(likePosition);
        String isLike = TextUtils.isEmpty(item.getIsLiked()) ? "0" : (item.getIsLiked().equals("0") ? "1" : "0");
        int likeNumber = item.getLikesNumber();
        likeNumber = isLike.equals("1") ? likeNumber + 1 : likeNumber - 1;
        item.setIsLiked(isLike);
        item.setLikesNumber(likeNumber);
        followAdapter.notifyItemRangeChanged(likePosition, 1);
    }

    /**
     * Works like the like handler on the collect flag and count: "0" with 3 becomes "1" with 4,
     * and any other value drops the count by one.
     */
    @Override
    public void showCollectNoteSuccess(String bean) {
        //重新给collectNumber赋值
        FollowNoteBean.ListDTO section = followAdapter.getItem(collectPosition);
        String isCollected = TextUtils.isEmpty(section.getIsCollected()) ? "0" : (section.getIsCollected().equals("0") ? "1" : "0");
        int collectNumber = section.getCollectNumber();
        collectNumber = isCollected.equals("1") ? collectNumber + 1 : collectNumber - 1;
        section.setIsCollected(isCollected);
        section.setCollectNumber(collectNumber);
        followAdapter.notifyItemRangeChanged(collectPosition, 1);
    }

    @Override
    public void showCommentList(List<NoteComment> list, int total) {
        if (!isAdd) {
            lookAllPopup = new LookAllPopup(getActivity(), lookAllItem, list);
            lookAllPopup.setOnLookAllListener(new LookAllPopup.OnLookAllListener() {
                @Override
                public void onComment(String text) {
                    showInoutPopup(text);
                }

                @Override
                public void onAit() {

                }

                @Override
                public void onEmoji() {

                }
            });
            
            // 设置评论点击监听
            lookAllPopup.setCommentAdapterListeners(new CommentAdapter.OnCommentClickListener() {
                @Override
                public void onLike(String commentUserId, String commentId, String isLiked) {
                    // The comment id is parsed as an int, so a non-numeric id throws
                    // NumberFormatException.
                    mPresenter.likeComment(Integer.parseInt(commentId), isLiked);
                }

                @Override
                public void onDelete(String commentId) {
                    mPresenter.delComment(Integer.parseInt(commentId));
                }

                @Override
                public void onReply(String replyId, String replyUsername, String userId) {
                    // 回复一级评论 - 弹出回复输入框
                    new XPopup.Builder(getActivity())
                            .hasStatusBarShadow(true)
                            .autoOpenSoftInput(true)
                            .asInputConfirm("回复 @" + replyUsername, "请输入回复内容", new OnInputConfirmListener() {
                                @Override
                                public void onConfirm(String content) {
                                    // Blank replies are rejected with a toast and nothing is sent.
                                    if (content == null || content.trim().isEmpty()) {
                                        ToastUtils.showShort("回复内容不能为空");
                                        return;
                                    }
                                    // Set before posting so the refetched list refreshes the open
                                    // popup instead of opening a second one; all three comment ids
                                    // are the id of the comment being replied to.
                                    isAdd = true;
                                    // 回复一级评论：三个评论ID均为被回复评论ID
                                    mPresenter.addSubComment(content.trim(), "0",
                                            String.valueOf(lookAllItem.getId()), Integer.parseInt(replyId),
                                            Integer.parseInt(replyId), Integer.parseInt(replyId),
                                            Integer.parseInt(userId));
                                }
                            }).show();
                }

                @Override
                public void onSubReply(String parentId, String replyCommentId, String replyUsername, String userId) {
                    // 回复二级评论 - 弹出回复输入框
                    new XPopup.Builder(getActivity())
                            .hasStatusBarShadow(true)
                            .autoOpenSoftInput(true)
                            .asInputConfirm("回复 @" + replyUsername, "请输入回复内容", new OnInputConfirmListener() {
                                @Override
                                public void onConfirm(String content) {
                                    // Blank replies are rejected with a toast and nothing is sent.
                                    if (content == null || content.trim().isEmpty()) {
                                        ToastUtils.showShort("回复内容不能为空");
                                        return;
                                    }
                                    // For a second-level reply the parent id is passed in the
                                    // first and third comment-id slots, the replied comment id in
                                    // the second.
                                    isAdd = true;
                                    // 回复二级评论：parentId=父评论ID，replyCommentId=被回复评论ID
                                    mPresenter.addSubComment(content.trim(), "0",
                                            String.valueOf(lookAllItem.getId()), Integer.parseInt(parentId),
                                            Integer.parseInt(replyCommentId), Integer.parseInt(parentId),
                                            Integer.parseInt(userId));
                                }
                            }).show();
                }
            });
            
            // Shown without a dimmed background.
            new XPopup.Builder(getActivity())
                    .hasShadowBg(false)
                    .asCustom(lookAllPopup)
                    .show();
        } else {
            // Cleared so the next comment list for a note opens a new popup.
            isAdd = false;
            //评论提交后刷新弹窗中的评论
            if (lookAllPopup != null && lookAllPopup.isShow()) {
                lookAllPopup.setComment(list);
            }
        }
    }

    /**
     * Themes the root view only in dark mode and once the view exists; any exception is swallowed,
     * leaving the default background.
     */
    private void applyDarkModeBackground() {
        try {
            View root = getView();
            if (root != null && AppThemeManager.isDarkMode()) {
                root.setBackground(AppThemeManager.pageBackground(requireContext()));
                ThemeUi.applyToTree(root);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Layout this fragment inflates; the ids looked up in initView come from it.
     */
    @Override
    public int bandLayout() {
        return R.layout.fragment_note_follow;
    }
}
