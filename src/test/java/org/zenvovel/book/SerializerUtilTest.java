/*
 * Round-trips positions, bookmarks and books through their text forms. FixedPosition.toString must
 * end in a bracketed triple that the local parse helper reads back. SerializerUtil.serialize and
 * deserializeBookmark / deserializeBook must keep every asserted field, including a missing end
 * position. Input that cannot be parsed must give null.
 */
package org.zenvovel.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;

/**
 * Positions and bookmarks are stored as text (Room rows, parcels, intent extras) and must come
 * back unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class SerializerUtilTest {

    /** The way BookNoteSyncManager and the reader read a position string back. */
    private static FixedPosition parse(String text) {
        // Takes the text between the first '[' and the first ']' and splits it on commas, so
        // "...[12, 3, 7]" gives 12, 3, 7. Missing brackets or fewer than three items make it
        // throw.
        String inside = text.substring(text.indexOf('[') + 1, text.indexOf(']'));
        String[] items = inside.split(",");
        return new FixedPosition(Integer.parseInt(items[0].trim()), Integer.parseInt(items[1].trim()), Integer.parseInt(items[2].trim()));
    }

    @Test
    public void positionStringRoundTrip() {
        FixedPosition position = new FixedPosition(12, 3, 7);
        String text = position.toString();
        // Only the bracketed tail is fixed; anything before it is free.
        assertTrue(text, text.endsWith("[12, 3, 7]"));
        assertEquals(position, parse(text));
        assertEquals(new FixedPosition(0, 0, 0), parse(new FixedPosition(0, 0, 0).toString()));
    }

    @Test
    public void bookmarkRoundTrip() {
        // The assertions below read back uid, book id 42, no model id, the text, start (5, 6, 1),
        // end (5, 9, 4), visible true and style 8.
        Bookmark bookmark = new Bookmark(-1L, "7c9e6679-7425-40de-944b-e07fc1f90ae7", "v1", 42L, "书名", "选中的文字", null,
                1000L, 2000L, 3000L, null, 5, 6, 1, 5, 9, 4, true, 8);
        Bookmark copy = SerializerUtil.deserializeBookmark(SerializerUtil.serialize(bookmark));

        assertEquals(bookmark.Uid, copy.Uid);
        assertEquals(42L, copy.BookId);
        assertNull(copy.ModelId);
        assertEquals("选中的文字", copy.getText());
        assertEquals(8, copy.getStyleId());
        assertTrue(copy.isVisible);
        // A Bookmark compares equal to a FixedPosition, so the bookmark itself carries its start
        // position.
        assertEquals(new FixedPosition(5, 6, 1), copy);
        assertEquals(new FixedPosition(5, 9, 4), new FixedPosition(copy.getEnd()));
        assertEquals("[5, 6, 1]", copy.toString().substring(copy.toString().indexOf('[')));
        // Equal serialized strings show that nothing was lost or added in the round trip.
        assertEquals(SerializerUtil.serialize(bookmark), SerializerUtil.serialize(copy));
    }

    @Test
    public void hiddenBookmarkWithoutEndKeepsNoEnd() {
        // End given as -1, -1, -1 comes back as a null end, and the hidden flag and model id
        // survive.
        Bookmark bookmark = new Bookmark(-1L, "uid", null, 1L, "", "abc", null,
                1L, 0L, 0L, "note1", 2, 0, 0, -1, -1, -1, false, 5);
        Bookmark copy = SerializerUtil.deserializeBookmark(SerializerUtil.serialize(bookmark));

        assertNull(copy.getEnd());
        assertFalse(copy.isVisible);
        assertEquals("note1", copy.ModelId);
        // An end set after deserializing must also survive a further round trip.
        copy.setEnd(2, 3, 1);
        Position end = SerializerUtil.deserializeBookmark(SerializerUtil.serialize(copy)).getEnd();
        assertEquals(new FixedPosition(2, 3, 1), end);
    }

    @Test
    public void bookRoundTrip() {
        Book book = new Book(7L, Arrays.asList("/sdcard/书/a.epub"), "标题", "utf-8", "zh");
        Book copy = SerializerUtil.deserializeBook(SerializerUtil.serialize(book));

        assertEquals(7L, copy.getId());
        assertEquals(Arrays.asList("/sdcard/书/a.epub"), Arrays.asList(copy.paths().toArray()));
        assertEquals("标题", copy.getTitle());
        assertEquals("utf-8", copy.getEncodingNoDetection());
        assertEquals("zh", copy.getLanguage());
    }

    @Test
    public void garbageGivesNull() {
        // Text that is not JSON, and an empty JSON object, both give null instead of an exception.
        assertNull(SerializerUtil.deserializeBook("not json"));
        assertNull(SerializerUtil.deserializeBookmark("{}"));
    }
}
