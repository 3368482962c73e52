package cn.calsavia.android.ui.home;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.calsavia.android.Api;
import cn.calsavia.android.BookNoteSyncManager;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.adapter.BookShelfFlexibleAdapter;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.databinding.FragmentHomeBinding;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.BookshelfDisplayPrefs;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.ThemeUi;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeFragment extends Fragment {


    private FragmentHomeBinding binding;
    /**
     * The database handle is read once, when the fragment is constructed, and reused by every
     * background task below.
     */
    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    private BookShelfFlexibleAdapter shelfAdapter;
    private boolean stylePanelInit;
    private boolean selectionMode;

    private final List<BookListItemBean> remoteBookList = new ArrayList<>();
    /**
     * Each call is synchronized, but iterating this set still needs a lock held on the set itself.
     */
    private final Set<Integer> awaitingRemoteBindLocalBookKeys =
        Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Volatile so that a thread reading the flag without taking the remoteBookList lock still sees
     * the value set in refreshRemoteBookListBlocking.
     */
    private volatile boolean remoteBookListReady = false;
    private String currentQuery = "";
    int i = 0;

    private void applyBookshelfDisplayMode() {
        if (binding == null || shelfAdapter == null) {
            return;
        }
        boolean flipped = BookshelfDisplayPrefs.isBookshelfListMode();
        // Phones in landscape always get the list layout, whatever the saved preference says; the
        // preference itself is left unchanged.
        if (!AdaptiveUtils.isTablet(requireActivity()) && AdaptiveUtils.isLandscape(requireActivity())) {
            flipped = true;
        }
        // 模式 -> 布局管理器（横屏手机自动列表）
        if (flipped) {
            binding.bookshelfRv.setLayoutManager(new LinearLayoutManager(requireActivity()));
        } else {
            binding.bookshelfRv.setLayoutManager(new GridLayoutManager(
                    requireActivity(), AdaptiveUtils.shelfSpanCount(requireActivity())));
        }
        shelfAdapter.setListMode(flipped);
        binding.ivStyleSwitch.setImageResource(
                flipped ? R.drawable.ic_ui_shelf_list : R.drawable.ic_ui_shelf_grid);
        binding.ivStyleSwitch.setColorFilter(AppThemeManager.getAccentColor());
        // Re-run the current filter so the adapter rebuilds its items for the new mode.
        filterData(currentQuery);
    }

    private void applyThemeAccent() {
        if (binding == null) {
            return;
        }
        binding.getRoot().setBackground(AppThemeManager.pageBackground(requireContext()));
        // 统一扫一遍整棵视图树，随主题着色
        ThemeUi.applyToTree(binding.getRoot());
        int accent = AppThemeManager.getAccentColor();
        binding.ivStyleSwitch.setImageResource(
                BookshelfDisplayPrefs.isBookshelfListMode() ? R.drawable.ic_ui_shelf_list : R.drawable.ic_ui_shelf_grid);
        binding.ivStyleSwitch.setColorFilter(accent);
        binding.addBook.setColorFilter(accent);
        tintIconBox(binding.ivStyleSwitch, accent, binding.stylePanel != null
                && binding.stylePanel.getVisibility() == View.VISIBLE);
        tintIconBox(binding.addBook, accent);

        // 标题强调条：随主题强调色
        View accentBar = binding.getRoot().findViewById(R.id.title_accent_bar);
        if (accentBar != null) {
            accentBar.setBackgroundTintList(android.content.res.ColorStateList.valueOf(accent));
        }

        // 多选态文字
        binding.selectionSync.setTextColor(accent);
        binding.selectionUpload.setTextColor(accent);

        // 导入按钮：左侧图标随主题
        if (binding.btnShelfImport != null) {
            tintCompoundLeft(binding.btnShelfImport, accent);
        }
    }

    /** 把图标框背景的填充换成强调色淡底 + 强调色细线。 */
    private void tintIconBox(View v, int accent) {
        tintIconBox(v, accent, false);
    }

    /** 展开态（面板打开）更醒目：底色更浓、边线更重。 */
    private void tintIconBox(View v, int accent, boolean expanded) {
        // Only GradientDrawable backgrounds can take the wash and stroke; any other background is
        // left untouched.
        if (v == null || !(v.getBackground() instanceof android.graphics.drawable.GradientDrawable)) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable box =
                (android.graphics.drawable.GradientDrawable) v.getBackground().mutate();
        if (expanded) {
            // Expanded values are clamped to 1. Dark mode gives a fill of 0.22 * 2.2 = 0.484 and a
            // line of 0.60 * 1.7 = 1.02, which is clamped to 1. Light mode gives 0.22 and 0.578.
            box.setColor(withAlpha(accent, Math.min(1f, washAlpha() * 2.2f)));
            // The stroke is at least 1 px even on screens with density below 1. For example,
            // density 0.75 rounds to 1.
            box.setStroke(Math.max(1, Math.round(density)),
                    withAlpha(accent, Math.min(1f, lineAlpha() * 1.7f)));
        } else {
            box.setColor(withAlpha(accent, washAlpha()));
            box.setStroke(Math.max(1, Math.round(density)), withAlpha(accent, lineAlpha()));
        }
        v.setBackground(box);
    }

    private int withAlpha(int color, float a) {
        // Keeps the RGB bits and replaces the alpha byte. For example, a = 0.10 gives round(25.5)
        // = 26 (0x1A). a must be in 0..1, because larger values would spill past the alpha byte.
        return (color & 0x00FFFFFF) | (Math.round(a * 255f) << 24);
    }

    /** 主题感知的淡底 / 细线透明度（深色浓些，浅色淡些）。 */
    private float washAlpha() {
        return AppThemeManager.isDarkMode() ? 0.22f : 0.10f;
    }

    private float lineAlpha() {
        return AppThemeManager.isDarkMode() ? 0.60f : 0.34f;
    }

    /** 给带左图标的 TextView 染色。 */
    private void tintCompoundLeft(TextView tv, int color) {
        if (tv == null) {
            return;
        }
        android.graphics.drawable.Drawable[] ds = tv.getCompoundDrawables();
        if (ds == null || ds.length == 0 || ds[0] == null) {
            return;
        }
        android.graphics.drawable.Drawable d = ds[0].mutate();
        d.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        tv.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
    }

    private void applyShelfProgress(ProgressBar bar, BookshelfDisplayItem item, boolean listMode) {
        if (bar == null) {
            return;
        }
        // Progress is rounded before the range test. So 99.6 counts as finished (100) and 0.4
        // counts as unread (0); only values from 1 to 99 show the bar.
        int progress = item == null ? 0 : (int) Math.round(item.getProgress());
        boolean inProgress = progress > 0 && progress < 100;
        bar.setProgress(progress);
        // 未在读：列表模式收起，网格模式保留占位
        bar.setVisibility(inProgress ? View.VISIBLE : (listMode ? View.GONE : View.INVISIBLE));
        if (inProgress) {
            bar.setProgressTintList(ColorStateList.valueOf(AppThemeManager.getAccentColor()));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), R.color.ui_shelf_track)));
        }
    }

    /** 书架加号菜单。 */
    private void showBookshelfAddMenu() {
        if (binding == null || binding.addBook == null) {
            return;
        }
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(requireContext());
        View popupView = inflater.inflate(R.layout.popup_bookshelf_add, null);

        android.widget.PopupWindow popupWindow = new android.widget.PopupWindow(
                popupView,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));

        android.widget.ImageView importIcon = popupView.findViewById(R.id.popup_import_icon);
        importIcon.setColorFilter(AppThemeManager.getAccentColor());

        popupView.findViewById(R.id.popup_import_row).setOnClickListener(v -> {
            popupWindow.dismiss();
            openFile();
        });

        // The content has to be measured before it is shown, because its width is needed for the
        // offset below.
        popupView.measure(
                android.view.View.MeasureSpec.UNSPECIFIED,
                android.view.View.MeasureSpec.UNSPECIFIED
        );
        // A negative offset shifts the popup left so its right edge lines up with the add button's
        // right edge. It is placed 6 dp below the button.
        int x = binding.addBook.getWidth() - popupView.getMeasuredWidth();
        float density = getResources().getDisplayMetrics().density;
        popupWindow.showAsDropDown(binding.addBook, x, (int) (6 * density));
    }

    /** 展开或收起嵌入式样式面板（非弹窗）。 */
    private void toggleStylePanel() {
        if (binding == null || binding.stylePanel == null) {
            return;
        }
        if (binding.stylePanel.getVisibility() == View.VISIBLE) {
            collapseStylePanel();
            return;
        }
        View expanded = binding.stylePanel;
        ensureStylePanelInit(expanded);
        // 完成按钮随主题
        TextView done = expanded.findViewById(R.id.sheet_done);
        if (done != null) {
            done.setTextColor(AppThemeManager.getAccentColor());
        }
        refreshStyleSwitchOptions(expanded);
        expanded.setVisibility(View.VISIBLE);
        float density = getResources().getDisplayMetrics().density;
        // The panel starts fully transparent and 6 dp higher, then fades and slides into place
        // over 180 ms.
        expanded.setAlpha(0f);
        expanded.setTranslationY(-6 * density);
        expanded.animate().alpha(1f).translationY(0f).setDuration(180).start();
        // 展开比折叠更醒目
        tintIconBox(binding.ivStyleSwitch, AppThemeManager.getAccentColor(), true);
    }

    private void collapseStylePanel() {
        if (binding == null || binding.stylePanel == null
                || binding.stylePanel.getVisibility() != View.VISIBLE) {
            return;
        }
        binding.stylePanel.setVisibility(View.GONE);
        tintIconBox(binding.ivStyleSwitch, AppThemeManager.getAccentColor(), false);
    }

    private void ensureStylePanelInit(View panel) {
        // Listeners are attached only once. Without this guard, every toggle would add another
        // scroll listener to the shelf.
        if (stylePanelInit) {
            return;
        }
        stylePanelInit = true;
        View done = panel.findViewById(R.id.sheet_done);
        if (done != null) {
            done.setOnClickListener(v -> collapseStylePanel());
        }
        // 书架样式
        panel.findViewById(R.id.option_grid).setOnClickListener(v -> {
            applyBookshelfStyle(false);
            refreshStyleSwitchOptions(panel);
        });
        panel.findViewById(R.id.option_list).setOnClickListener(v -> {
            applyBookshelfStyle(true);
            refreshStyleSwitchOptions(panel);
        });
        // 封面比例
        panel.findViewById(R.id.option_ratio_1_1).setOnClickListener(v -> {
            BookshelfDisplayPrefs.setCoverRatio(1);
            filterData(currentQuery);
            refreshStyleSwitchOptions(panel);
        });
        panel.findViewById(R.id.option_ratio_3_4).setOnClickListener(v -> {
            // Code 2 is the value refreshStyleSwitchOptions checks for the 3:4 option, and 1 for
            // 1:1. Both places must use the same codes.
            BookshelfDisplayPrefs.setCoverRatio(2);
            filterData(currentQuery);
            refreshStyleSwitchOptions(panel);
        });
        // 首页样式
        panel.findViewById(R.id.home_option_grid).setOnClickListener(v -> {
            BookshelfDisplayPrefs.setHomeListMode(false);
            sendHomeDisplayModeChanged();
            refreshStyleSwitchOptions(panel);
        });
        panel.findViewById(R.id.home_option_list).setOnClickListener(v -> {
            BookshelfDisplayPrefs.setHomeListMode(true);
            sendHomeDisplayModeChanged();
            refreshStyleSwitchOptions(panel);
        });
        // 首页封面
        panel.findViewById(R.id.home_option_ratio_1_1).setOnClickListener(v -> {
            BookshelfDisplayPrefs.setHomeCoverRatio(1);
            sendHomeDisplayModeChanged();
            refreshStyleSwitchOptions(panel);
        });
        panel.findViewById(R.id.home_option_ratio_3_4).setOnClickListener(v -> {
            BookshelfDisplayPrefs.setHomeCoverRatio(2);
            sendHomeDisplayModeChanged();
            refreshStyleSwitchOptions(panel);
        });

        if (binding.bookshelfRv != null) {
            binding.bookshelfRv.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                    // Any drag on the shelf closes the style panel.
                    if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING) {
                        collapseStylePanel();
                    }
                }
            });
        }
    }

    private void sendHomeDisplayModeChanged() {
        android.content.Intent intent = new android.content.Intent(
                "cn.calsavia.android.HOME_DISPLAY_MODE_CHANGED");
        // Limiting the broadcast to this package means only this app's receivers get it.
        intent.setPackage(requireContext().getPackageName());
        requireContext().sendBroadcast(intent);
    }

    private void refreshStyleSwitchOptions(View panel) {
        if (panel == null) {
            return;
        }
        boolean bookshelfList = BookshelfDisplayPrefs.isBookshelfListMode();
        int bookshelfRatio = BookshelfDisplayPrefs.getCoverRatio();
        boolean homeList = BookshelfDisplayPrefs.isHomeListMode();
        int homeRatio = BookshelfDisplayPrefs.getHomeCoverRatio();

        highlightStyleOption(panel.findViewById(R.id.option_grid), !bookshelfList);
        highlightStyleOption(panel.findViewById(R.id.option_list), bookshelfList);
        highlightStyleOption(panel.findViewById(R.id.option_ratio_1_1), bookshelfRatio == 1);
        highlightStyleOption(panel.findViewById(R.id.option_ratio_3_4), bookshelfRatio == 2);

        highlightStyleOption(panel.findViewById(R.id.home_option_grid), !homeList);
        highlightStyleOption(panel.findViewById(R.id.home_option_list), homeList);
        highlightStyleOption(panel.findViewById(R.id.home_option_ratio_1_1), homeRatio == 1);
        highlightStyleOption(panel.findViewById(R.id.home_option_ratio_3_4), homeRatio == 2);
    }

    /**
     * 给一个选项上"选中态"：换用强调色淡底 + 强调色描边的高亮底板，
     * 并把内部图标/文字染成强调色；未选中时回到原本的低调底板，文字/图标染成默认色。
     * {@link TextView}（chip）与图标选项的圆角、描边粗细和未选中底板各不相同。
     */
    private void highlightStyleOption(View optionView, boolean selected) {
        if (optionView == null) {
            return;
        }
        // 选中态跟随主题强调色；未选中保持低调中性
        int accent = AppThemeManager.getAccentColor();
        int idleText = ContextCompat.getColor(requireContext(), R.color.ui_shelf_ink2);
        int hintText = ContextCompat.getColor(requireContext(), R.color.ui_shelf_hint);
        float density = getResources().getDisplayMetrics().density;

        boolean isText = optionView instanceof TextView;
        optionView.setSelected(selected);
        if (selected) {
            android.graphics.drawable.GradientDrawable sel = new android.graphics.drawable.GradientDrawable();
            sel.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            // 文字 chip 与图标按钮圆角略有不同
            sel.setCornerRadius((isText ? 13f : 12f) * density);
            // 淡底（主题感知浓度）
            float a = washAlpha();
            // Text chips get 0.02 more fill alpha than icon options.
            sel.setColor(withAlpha(accent, isText ? a + 0.02f : a));
            // Icon options use a 1.5 dp stroke. At density 1 this rounds to 2 px; at density 0.75
            // it rounds to 1 px.
            sel.setStroke(isText ? Math.max(1, Math.round(density))
                            : Math.round(1.5f * density),
                    withAlpha(accent, lineAlpha()));
            optionView.setBackground(sel);
        } else {
            optionView.setBackgroundResource(isText
                    ? R.drawable.ui_shelf_chip_off
                    : R.drawable.ui_shelf_opt_off);
        }
        // 选中：主文字/图标取强调色；副文字取次级强调色（透明度区分层级）
        colorizeOption(optionView,
                selected ? accent : idleText,
                selected ? withAlpha(accent, 0.85f) : hintText);
    }

    /** 把选项里的图标（ImageView）和文字（TextView）染色；标记为 "hint" 的文字用次级色。 */
    private void colorizeOption(View view, int mainColor, int hintColor) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(mainColor);
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Text views tagged "hint" take the secondary colour; every other text view takes the
            // main colour.
            tv.setTextColor("hint".equals(tv.getTag())
                    ? hintColor : mainColor);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                colorizeOption(group.getChildAt(i), mainColor, hintColor);
            }
        }
    }

    private void applyBookshelfStyle(boolean listMode) {
        BookshelfDisplayPrefs.setBookshelfListMode(listMode);
        applyBookshelfDisplayMode();
    }

    private void handleBookItemAction(BookshelfDisplayItem item) {
        // In selection mode a tap only toggles selection and never opens or downloads the book.
        if (selectionMode) {
            toggleBookSelection(item);
            refreshActiveBookshelfAdapter();
            return;
        }
        binding.searchView.clearFocus();
        if (openRemoteNoteBookshelfItem(item)) {
            return;
        }
        final int localKey = item.getLocalKey();
        final boolean hasLocalCopy = item.hasLocalCopy();
        final boolean local = item.isLocal();

        DbTasks.run(() -> {
            // A local key of 0 or less skips the lookup and behaves like a missing record.
            BookInfo localBookInfo = localKey > 0 ? appDatabase.bookInfoDao().getBookInfoByKey(String.valueOf(localKey)) : null;
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                // The fragment may have been detached while the query ran, so this is checked
                // again on the UI thread.
                if (!isAdded()) {
                    return;
                }
                // A book opens only if the item claims a local copy and the record actually
                // exists. A local-only item without a record shows a message; anything else is
                // downloaded.
                if (hasLocalCopy && localBookInfo != null) {
                    openBook(localBookInfo);
                } else if (local) {
                    Toast.makeText(requireContext(), "本地书籍不存在", Toast.LENGTH_SHORT).show();
                } else {
                    downloadRemoteBook(item);
                }
            });
        });
    }

    private void handleBookItemLongPress(BookshelfDisplayItem item) {
        if (selectionMode) {
            return;
        }
        // A long press outside selection mode enters selection mode with the pressed book already
        // selected.
        enterSelectionMode();
        toggleBookSelection(item);
        refreshActiveBookshelfAdapter();
    }
    private boolean handleBookCoverLongPress(BookshelfDisplayItem item) {
        handleBookItemLongPress(item);
        // Returning true consumes the long press.
        return true;
    }

    /**
     * A new key is generated only when none is set. The caller must persist the record when this
     * returns true.
     */
    private boolean assignRemoteBookKeyIfNeeded(BookInfo bookInfo) {
        if (bookInfo == null || !TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
            return false;
        }
        bookInfo.setRemoteBookKey(generateRemoteBookKey());
        return true;
    }

    private void rollbackTransientRemoteBookKeyIfNeeded(String currentUserId, int localBookKey, boolean hadStableRemoteBookKey) {
        // Nothing is rolled back when a key already existed before, when the local key is not
        // positive, or when no user is known.
        if (hadStableRemoteBookKey || localBookKey <= 0 || TextUtils.isEmpty(currentUserId)) {
            return;
        }
        try {
            BookInfo localBookInfo = appDatabase.bookInfoDao().getBookInfoByKey(String.valueOf(localBookKey));
            if (localBookInfo == null || TextUtils.isEmpty(localBookInfo.getRemoteBookKey())) {
                return;
            }
            // A record with sync state 1 keeps its key.
            if (localBookInfo.getSyncState() == 1) {
                return;
            }

            // A key that already appears in the cloud list counts as in use and is kept. This uses
            // the same lock that refreshRemoteBookListBlocking holds while it replaces the list.
            synchronized (remoteBookList) {
                for (BookListItemBean item : remoteBookList) {
                    if (item != null && TextUtils.equals(localBookInfo.getRemoteBookKey(), item.getBook_key())) {
                        return;
                    }
                }
            }

            Log.i(
                    "HomeFragment",
                    "rollback transient book key: " + localBookInfo.getRemoteBookKey()
                            + ", book=" + localBookInfo.getTitle()
            );
            localBookInfo.setRemoteBookKey(null);
            appDatabase.bookInfoDao().update(localBookInfo);
        } catch (Throwable t) {
            Log.e("HomeFragment", "rollbackTransientRemoteBookKeyIfNeeded failed", t);
        }
    }


    private BookListItemBean findRemoteBookByHash(String fileHash) {
        // A null or empty hash never matches.
        if (TextUtils.isEmpty(fileHash)) {
            return null;
        }
        for (BookListItemBean item : remoteBookList) {
            if (fileHash.equals(item.getFile_hash())) {
                return item;
            }
        }
        return null;
    }

    /** 阻塞拉取云端书架列表，成功时更新内存列表并写入缓存，返回是否成功。 */
    private boolean refreshRemoteBookListBlocking() {
        try {
            DataBean<List<BookListItemBean>> dataBean = HttpFactory.getInstance()
                    .create(ProductType.NETWORK).getRetrofit().create(Api.class).getBookList().blockingFirst();
            // Any code other than 0 counts as failure, and the in-memory list stays as it was.
            if (dataBean == null || dataBean.code != 0) {
                Log.w("HomeFragment", "refreshRemoteBookListBlocking: " + (dataBean == null ? "null" : dataBean.msg));
                return false;
            }
            // A successful response with no data is treated as an empty shelf.
            List<BookListItemBean> data = dataBean.getData() == null ? new ArrayList<>() : dataBean.getData();
            // The clear, refill and ready flag happen under one lock, so a reader holding the lock
            // never sees a half-filled list.
            synchronized (remoteBookList) {
                remoteBookList.clear();
                remoteBookList.addAll(data);
                remoteBookListReady = true;
            }
            // The cache is written only when a user id is stored.
            String userIdLocal = SPUtils.getInstance().getString("userid", "");
            if (!TextUtils.isEmpty(userIdLocal)) {
                persistRemoteBookListCache(userIdLocal);
            }
            return true;
        } catch (Throwable t) {
            Log.e("HomeFragment", "refreshRemoteBookListBlocking failed", t);
            return false;
        }
    }

    private boolean isRemoteBookAlreadyOnShelf(String fileHash) {
        return findRemoteBookByHash(fileHash) != null;
    }

    /**
     * 找到本地书籍对应的远程书籍。
     * 匹配优先级：
     * 1. book_key 精确匹配
     * 2. file_hash 匹配
     */
    private BookListItemBean findRemoteBookForLocal(BookInfo localBookInfo) {
        if (localBookInfo == null) {
            return null;
        }
        // The book key takes priority. If the key is set but not found, the hash is tried next.
        if (!TextUtils.isEmpty(localBookInfo.getRemoteBookKey())) {
            for (BookListItemBean item : remoteBookList) {
                if (item != null && TextUtils.equals(localBookInfo.getRemoteBookKey(), item.getBook_key())) {
                    return item;
                }
            }
        }
        if (!TextUtils.isEmpty(localBookInfo.getRemoteFileHash())) {
            return findRemoteBookByHash(localBookInfo.getRemoteFileHash());
        }
        return null;
    }

    /**
     * 将远程书籍的标识信息回写到本地书籍记录，
     * book_key 变化时把本地笔记归到当前用户。
     *
     * @return 是否发生了数据变更
     */
    private boolean bindRemoteBookToLocal(BookInfo localBookInfo, BookListItemBean remoteBook, String currentUserId) {
        if (localBookInfo == null || remoteBook == null) {
            return false;
        }
        boolean changed = false;
        // Notes are reassigned only when the key actually changes and both the local key and the
        // user id are usable.
        if (!TextUtils.equals(localBookInfo.getRemoteBookKey(), remoteBook.getBook_key())) {
            localBookInfo.setRemoteBookKey(remoteBook.getBook_key());
            if (localBookInfo.getKey() > 0 && !TextUtils.isEmpty(currentUserId)) {
                BookNoteSyncManager.reclaimLocalBookNotesForUser(localBookInfo.getKey(), currentUserId);
            }
            changed = true;
        }
        if (!TextUtils.equals(localBookInfo.getRemoteFileHash(), remoteBook.getFile_hash())) {
            localBookInfo.setRemoteFileHash(remoteBook.getFile_hash());
            changed = true;
        }
        if (!TextUtils.equals(localBookInfo.getUserId(), currentUserId)) {
            localBookInfo.setUserId(currentUserId);
            changed = true;
        }
        // The book leaves the waiting set even when nothing changed. Callers must save the record
        // themselves when this returns true.
        awaitingRemoteBindLocalBookKeys.remove(localBookInfo.getKey());
        return changed;
    }

}
