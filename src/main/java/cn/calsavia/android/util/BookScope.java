/*
 * Maps the stored "userid" preference to a per-user namespace for local books, using GUEST when
 * the id is empty. Every comparison normalizes both sides, so null, an empty string and GUEST
 * count as one scope.
 */
package cn.calsavia.android.util;

import android.text.TextUtils;

import cn.calsavia.android.roomdb.entity.BookInfo;

/**
 * 本地书籍的用户命名空间.
 *
 * 登录用户使用其 userid，未登录为 {@value #GUEST}。
 */
public final class BookScope {

    /** 未登录时的命名空间 */
    public static final String GUEST = "guest";

    private BookScope() {
    }

    public static String currentScope() {
        String userId = SPUtils.getInstance().getString("userid", "");
        return normalize(userId);
    }

    public static String normalize(String userId) {
        return TextUtils.isEmpty(userId) ? GUEST : userId;
    }

    public static boolean isGuest(String scope) {
        return TextUtils.isEmpty(scope) || GUEST.equals(scope);
    }

    public static boolean isSameScope(String scopeA, String scopeB) {
        return TextUtils.equals(normalize(scopeA), normalize(scopeB));
    }

    /**
     * A null book never matches, even the guest scope.
     */
    public static boolean matches(BookInfo book, String scope) {
        return book != null && TextUtils.equals(normalize(book.getUserId()), normalize(scope));
    }

    public static boolean matchesCurrent(BookInfo book) {
        return matches(book, currentScope());
    }

    /** 阅读位置路径：按命名空间隔离 */
    public static String scopedPositionPath(String filePath, String scope) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        // E.g. "/books/a.txt" with an empty scope gives "/books/a.txt.guest.pos".
        return filePath + "." + normalize(scope) + ".pos";
    }

}
