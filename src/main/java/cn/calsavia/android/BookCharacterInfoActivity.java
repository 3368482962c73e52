/*
 * Shows a three-page ViewPager of book navigation fragments for the book held by a TextWidgetExt.
 * The static start methods put the book title, table-of-contents extras, book id, article key and
 * a clamped tab index into an Intent and launch it for a result. initView reads the title and tab
 * back and binds the TabLayout to the pager. initData then attaches the adapter and selects the
 * tab.
 */
package cn.calsavia.android;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.bookinfo.BookPositionFragment;
import cn.calsavia.android.ui.bookinfo.BookmarkFragment;
import cn.calsavia.android.ui.bookinfo.TableOfContentsFragment;

import com.google.android.material.tabs.TabLayout;

import org.zenvovel.book.Book;
import org.zenvovel.toc.TableOfContents;

public class BookCharacterInfoActivity extends BaseActivity {

    private String bookId;
    private ViewPager viewPager;
    private int initialTab;

    /**
     * Opens the first page with no article key.
     */
    public static void start(Activity activity, TextWidgetExt textWidgetExt) {
        start(activity, textWidgetExt, null);
    }

    public static void start(Activity activity, TextWidgetExt textWidgetExt, String articleKey) {
        start(activity, textWidgetExt, articleKey, 0);
    }

    /**
     * Returns without launching when there is no book, or when page 0, the
     * TableOfContentsFragment, is requested without a table of contents. The reference, path and
     * page-map extras are added only when a table of contents exists.
     */
    public static void start(Activity activity, TextWidgetExt textWidgetExt, String articleKey, int initialTab) {
        Book book = textWidgetExt.book();
        TableOfContents latestToc = textWidgetExt.tableOfContents();

        if (book == null || (latestToc == null && initialTab == 0)) {
            return;
        }

        Intent intent = new Intent(activity, BookCharacterInfoActivity.class);
        // Extras are keyed by String.valueOf of the TableOfContents.Key constants, and initView
        // reads the title back with the same conversion.
        intent.putExtra(String.valueOf(TableOfContents.Key.book_title), book.getTitle());

        if (latestToc != null) {
            intent.putExtra(String.valueOf(TableOfContents.Key.reference), textWidgetExt.currentTOCReference());
            intent.putExtra(String.valueOf(TableOfContents.Key.file_path), latestToc.path);
            intent.putExtra(String.valueOf(TableOfContents.Key.page_map), textWidgetExt.pageMap(latestToc));
        }

        intent.putExtra("bookId", String.valueOf(textWidgetExt.book().getId()));
        intent.putExtra("articleKey", articleKey);
        // Clamped to 0..2 to match the three pages, so 5 becomes 2 and -3 becomes 0; the result
        // comes back under request code 1.
        intent.putExtra("initialTab", Math.max(0, Math.min(2, initialTab)));
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void initView() {
        String bookTitle = getIntent().getStringExtra(String.valueOf(TableOfContents.Key.book_title));
        bookId = getIntent().getStringExtra("bookId");
        initialTab = getIntent().getIntExtra("initialTab", 0);

        if (bookTitle != null) {
            setTitle(bookTitle);
        }

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // Tab labels come from the adapter's page titles, and the adapter is attached later in
        // initData.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Dereferences the viewPager field assigned in initView, so initView must run first.
     */
    @Override
    public void initData() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Clamps again against the adapter size, so a stored 7 selects page 2, and switches
        // without the scroll animation.
        viewPager.setCurrentItem(Math.max(0, Math.min(adapter.getCount() - 1, initialTab)), false);
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_book_character_info;
    }

    /**
     * Creates a new fragment for each position; titles is indexed by the same position, so its
     * length must match getCount.
     */
    private static class ViewPagerAdapter extends FragmentPagerAdapter {
        private String[] titles = {"目录", "书签", "标注"};

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new TableOfContentsFragment();
                case 1:
                    return new BookPositionFragment();

                case 2:
                    return new BookmarkFragment();

            }

            // Not reached while getCount returns 3.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
