/*
 * Checks that BookLoader.fromFile turns a file into a Book, or returns null when no format plugin
 * accepts it. The text test then hands the Book to a TextInterface backed by a
 * Robolectric-registered TextProvider. It polls until the asynchronously built model is ready, and
 * checks the paragraph words and the position of a search hit.
 */
package org.zenvovel.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.text.BookLoadingInProgressException;
import org.zenvovel.text.TextInterface;
import org.zenvovel.text.TextMark;
import org.zenvovel.text.TextProvider;

/**
 * A book file is opened through the format plugins, and its text reaches the reader through the
 * text provider.
 */
@RunWith(RobolectricTestRunner.class)
public class BookLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Files go into the app's private files folder, where the loader can read them without storage
     * permissions.
     */
    private File write(String name, byte[] data) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void unreadableFileGivesNull() throws Exception {
        // These bytes match no supported format, so fromFile is expected to return null rather
        // than throw.
        File file = write("noise.bin", new byte[] { 0, 1, 2, 3, (byte) 0xFF, (byte) 0xFE, 0, 0 });
        assertNull(BookLoader.fromFile(file.getPath(), context, 1L));
    }

    @Test
    public void textFileOpensAndIsRead() throws Exception {
        // A non-ASCII file name and UTF-8 Chinese text check that paths and encoding detection
        // survive.
        File file = write("故事.txt", "第一章\n\n从前有座山，山里有座庙。\nThe end.\n".getBytes(StandardCharsets.UTF_8));

        // The id argument becomes the Book's id, and the path list holds just the given path.
        Book book = BookLoader.fromFile(file.getPath(), context, 17L);
        assertNotNull(book);
        assertEquals(17L, book.getId());
        assertEquals(file.getPath(), book.paths().iterator().next());

        // TextInterface reaches the provider through the authority packageName + ".text", so it
        // must be registered before setBook.
        Robolectric.setupContentProvider(TextProvider.class, context.getPackageName() + ".text");
        TextInterface text = new TextInterface(context);
        text.setBook(book);
        TextInterface.Model model = null;
        // model() throws BookLoadingInProgressException while the provider is still parsing.
        // Polling 200 times at 50 ms allows about 10 seconds before the null check fails.
        for (int i = 0; i < 200 && model == null; ++i) {
            try {
                model = text.model(null);
            } catch (BookLoadingInProgressException e) {
                Thread.sleep(50);
            }
        }
        assertNotNull(model);
        assertTrue(model.size > 0);
        assertEquals(17L, text.book().getId());

        // Words are joined with no separators, so the Chinese sentence is found even when it is
        // split into one-character words.
        StringBuilder words = new StringBuilder();
        for (int p = 0; p < model.size; ++p) {
            for (TextInterface.Entry entry : model.paragraphContent(p)) {
                if (entry instanceof TextInterface.WordEntry) {
                    words.append(((TextInterface.WordEntry) entry).text);
                }
            }
        }
        assertTrue(words.toString(), words.toString().contains("从前有座山"));

        List<TextMark> marks = model.search("座庙", false);
        assertEquals(1, marks.size());
        boolean found = false;
        // The mark's Offset matches a word entry's paragraphOffset, and that word must be "座", the
        // first character of the search text. This shows that Chinese is split into
        // single-character words and that the mark points at the start of the hit.
        for (TextInterface.Entry entry : model.paragraphContent(marks.get(0).ParagraphIndex)) {
            if (entry instanceof TextInterface.WordEntry
                    && ((TextInterface.WordEntry) entry).paragraphOffset == marks.get(0).Offset) {
                assertEquals("座", ((TextInterface.WordEntry) entry).text);
                found = true;
            }
        }
        assertTrue(found);
    }
}
