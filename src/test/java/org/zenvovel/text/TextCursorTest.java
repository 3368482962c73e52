/*
 * Checks that TextCursor turns one TextModel paragraph into rows of entry code, word text and a
 * number, and that TextMarksCursor reports search marks the same way. The rows helper drains and
 * closes each cursor into "code:text:number" strings, so a whole sequence is checked with one
 * assertEquals.
 */
package org.zenvovel.text;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.text.model.TextModel;
import org.zenvovel.text.model.TextParagraph;

/**
 * A model paragraph reaches the reader as rows in TextInterface.Entry codes.
 */
@RunWith(RobolectricTestRunner.class)
public class TextCursorTest {

    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Non-word rows have null text; the number is the word's character offset, or for
            // control rows the kind byte passed to ControlEntry (3 here).
            rows.add(cursor.getInt(0) + ":" + cursor.getString(1) + ":" + cursor.getInt(2));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void textIsCutIntoWordsAndSpaces() {
        TextModel model = new TextModel("zh");
        model.createParagraph((byte) 0);
        model.addText("Hello  world ");
        model.addEntry(TextParagraph.Entry.CONTROL, new TextInterface.ControlEntry((byte) 3, true));
        model.addText("你好\u00A0ok");
        model.addEntry(TextParagraph.Entry.CONTROL, new TextInterface.ControlEntry((byte) 3, false));

        List<String> rows = rows(new TextCursor(RuntimeEnvironment.getApplication(), model.getParagraph(0), "zh"));

        List<String> expected = new ArrayList<>();
        expected.add(TextInterface.Entry.WORD + ":Hello:0");
        // The two spaces after Hello give a single SPACE row.
        expected.add(TextInterface.Entry.SPACE + ":null:0");
        expected.add(TextInterface.Entry.WORD + ":world:7");
        expected.add(TextInterface.Entry.SPACE + ":null:0");
        expected.add(TextInterface.Entry.CONTROL_START + ":null:3");
        // Offsets run over all text of the paragraph, and control entries take none: "Hello  world
        // " is 13 characters, so 你 is at 13, 好 at 14, the no-break space at 15 and ok at 16. Each
        // Han character is its own word.
        expected.add(TextInterface.Entry.WORD + ":你:13");
        expected.add(TextInterface.Entry.WORD + ":好:14");
        expected.add(TextInterface.Entry.NBSPACE + ":null:0");
        expected.add(TextInterface.Entry.WORD + ":ok:16");
        expected.add(TextInterface.Entry.CONTROL_END + ":null:3");
        assertEquals(expected, rows);
    }

    @Test
    public void searchMarksLineUpWithWordOffsets() {
        TextModel model = new TextModel("en");
        model.createParagraph((byte) 0);
        model.addText("one two ");
        model.addText("three");
        List<TextMark> marks = model.search("three", false);
        List<String> rows = rows(new TextCursor(RuntimeEnvironment.getApplication(), model.getParagraph(0), "en"));

        assertEquals(1, marks.size());
        // The mark offset matches the word row even though the text came from two addText calls.
        assertEquals(TextInterface.Entry.WORD + ":three:" + marks.get(0).Offset, rows.get(rows.size() - 1));

        Cursor cursor = new TextMarksCursor(marks);
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(0));
        // The offset 8 is the length of "one two ", and the 5 below is the length of "three".
        assertEquals(8, cursor.getInt(1));
        assertEquals(5, cursor.getInt(2));
        cursor.close();
    }
}
