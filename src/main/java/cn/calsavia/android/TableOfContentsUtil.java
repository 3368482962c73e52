package cn.calsavia.android;

/**
 * Extra names for handing a book's table of contents to BookCharacterInfoActivity and its
 * contents tab. file_path, reference and page_map are the names of TableOfContents.Key.
 */
public final class TableOfContentsUtil {
    public enum Key {
        book_title,
        file_path,
        reference,
        page_map
    }

    private TableOfContentsUtil() {
    }
}
