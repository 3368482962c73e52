package org.zenvovel.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookLoader;
import org.zenvovel.image.FileImage;
import org.zenvovel.image.FileImageProxy;
import org.zenvovel.text.BookLoadingInProgressException;
import org.zenvovel.text.TextInterface;
import org.zenvovel.text.TextLabel;
import org.zenvovel.text.TextProvider;
import org.zenvovel.text.format.TextFormatPlugin;
import org.zenvovel.text.format.TextOnlyPluginCollection;
import org.zenvovel.toc.TOCTree;
import org.zenvovel.toc.TableOfContents;

/**
 * Book files of every format open through the plugins the native library hands out, and reach
 * the reader through TextProvider and TextInterface with their title, paragraphs and TOC.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatPluginsTest {
    private Context context;
    private File dir;
    private TextInterface text;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dir = new File(context.getFilesDir(), "books");
        dir.mkdirs();
        Robolectric.buildContentProvider(TextProvider.class).create(context.getPackageName() + ".text");
        text = new TextInterface(context);
    }

    /**
     * Sets the book on the provider and waits for its model, as TextWidget does.
     */
    private TextInterface.Model open(Book book) throws BookException {
        text.setBook(book);
        for (int i = 0; i < 400; ++i) {
            try {
                return text.model(null);
            } catch (BookLoadingInProgressException e) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException ignored) {
                }
            }
        }
        throw new AssertionError("model not loaded");
    }

    private static String paragraph(TextInterface.Model model, int index) {
        StringBuilder builder = new StringBuilder();
        for (TextInterface.Entry entry : model.paragraphContent(index)) {
            if (entry instanceof TextInterface.WordEntry) {
                builder.append(((TextInterface.WordEntry) entry).text);
            } else if (entry.type() == TextInterface.Entry.SPACE) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    private static List<String> paragraphs(TextInterface.Model model) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < model.size; ++i) {
            if (model.paragraphKind(i) == 0) {
                result.add(paragraph(model, i));
            }
        }
        return result;
    }

    private List<String> toc() {
        TableOfContents toc = text.tableOfContents();
        assertNotNull(toc);
        List<String> result = new ArrayList<>();
        for (TOCTree tree : toc.root) {
            if (tree != toc.root) {
                result.add(tree.Text + "@" + tree.Reference);
            }
        }
        return result;
    }

    private Book load(File file, long id) {
        Book book = BookLoader.fromFile(file.getPath(), context, id);
        assertNotNull(file.getName(), book);
        return book;
    }

    @Test
    public void pluginsComeFromTheNativeLibraryByType() {
        TextOnlyPluginCollection plugins = new TextOnlyPluginCollection(context);
        assertEquals(7, plugins.plugins().size());
        assertEquals("ePub", plugins.plugins().get(0).fileType);
        assertEquals("ePub", plugins.pluginForMime("application/epub+zip").fileType);
        assertEquals("Mobipocket", plugins.pluginForMime("application/x-mobipocket-ebook").fileType);
        assertNull(plugins.pluginForPath(new File(dir, "missing.epub").getPath()));
    }

    @Test
    public void epubIsDetectedAndOpensWithTitleParagraphsTocAndCover() throws Exception {
        File file = BookFiles.epub(dir);
        Uri detect = Uri.parse("content://" + context.getPackageName() + ".text/detect_mime");
        try (Cursor mime = context.getContentResolver().query(detect, null, null, new String[] {file.getPath()}, null)) {
            mime.moveToFirst();
            assertEquals("application/epub+zip", mime.getString(mime.getColumnIndexOrThrow("mime")));
        }
        Book book = load(file, 11);
        assertEquals("Epub Book", book.getTitle());
        assertEquals("en", book.getLanguage());

        TextInterface.Model model = open(book);
        assertNotNull(model);
        List<String> paragraphs = paragraphs(model);
        assertTrue(paragraphs.toString(), paragraphs.contains("First paragraph."));
        assertTrue(paragraphs.contains("Second chapter."));
        int chapterTwo = -1;
        for (int i = 0; i < model.size; ++i) {
            if ("Chapter Two".equals(paragraph(model, i))) {
                chapterTwo = i;
            }
        }
        List<String> toc = toc();
        assertEquals(3, toc.size());
        assertEquals("Chapter One@0", toc.get(0));
        assertTrue(toc.get(1).startsWith("Section A@"));
        assertEquals("Chapter Two@" + chapterTwo, toc.get(2));

        TextLabel label = text.label("OEBPS/Text/ch2.xhtml#fn1");
        assertNotNull(label);
        assertEquals("Second chapter.", paragraph(model, label.paragraphIndex));

        boolean image = false;
        for (int i = 0; i < model.size; ++i) {
            for (TextInterface.Entry entry : model.paragraphContent(i)) {
                if (entry instanceof TextInterface.ImageEntry) {
                    FileImage fileImage = ((TextInterface.ImageEntry) entry).image(context);
                    image = new File(fileImage.path).length() == BookFiles.PNG.length;
                }
            }
        }
        assertTrue(image);

        // The same book again is restored from the book the provider recorded.
        assertEquals(model.size, open(book).size);
        assertEquals(toc, toc());

        TextFormatPlugin plugin = new TextOnlyPluginCollection(context).pluginForPath(file.getPath());
        FileImageProxy cover = plugin.readCover(file.getPath());
        cover.synchronize();
        assertEquals(BookFiles.PNG.length, cover.getRealImage().length);
    }

    @Test
    public void fb2OpensWithFootnotes() throws Exception {
        Book book = load(BookFiles.fb2(dir), 12);
        assertEquals("Fb2 Book", book.getTitle());
        assertEquals("ru", book.getLanguage());

        TextInterface.Model model = open(book);
        List<String> paragraphs = paragraphs(model);
        assertTrue(paragraphs.toString(), paragraphs.contains("First text1."));
        List<String> toc = toc();
        assertEquals(2, toc.size());
        assertEquals("Chapter 1@" + paragraphs.indexOf("Chapter 1"), toc.get(0));

        TextLabel note = text.label("n1");
        assertEquals("notes", note.modelId);
        TextInterface.Model notes = text.model(note.modelId);
        assertEquals("The note.", paragraph(notes, note.paragraphIndex));
    }

    private void checkTxt(String name, Charset charset, String encoding, long id) throws Exception {
        Book book = load(BookFiles.txt(dir, name, charset), id);
        assertEquals(name.substring(0, name.indexOf('.')), book.getTitle());
        assertEquals(encoding, book.getEncodingNoDetection());
        assertEquals("zh", book.getLanguage());

        TextInterface.Model model = open(book);
        List<String> paragraphs = paragraphs(model);
        assertEquals("第一章 开端", paragraphs.get(0));
        assertTrue(paragraphs.toString(), paragraphs.contains("这是第一章的内容。"));
        List<String> toc = toc();
        assertEquals(2, toc.size());
        assertEquals("第一章 开端@0", toc.get(0));
        int second = Integer.parseInt(toc.get(1).substring(toc.get(1).indexOf('@') + 1));
        assertEquals("第二章 继续", paragraph(model, second));
        assertEquals(2, model.search("这是", false).size());
    }

    @Test
    public void txtOpensInGbkAndUtf8() throws Exception {
        checkTxt("gbk.txt", Charset.forName("GBK"), "GB18030", 13);
        checkTxt("utf8.txt", StandardCharsets.UTF_8, "UTF-8", 14);
    }

    @Test
    public void htmlOpensWithHeadingsAsToc() throws Exception {
        Book book = load(BookFiles.html(dir), 15);
        assertEquals("Html Book", book.getTitle());
        TextInterface.Model model = open(book);
        assertEquals(Collections.singletonList("Hello bold world. note"), paragraphs(model).subList(1, 2));
        assertEquals(2, toc().size());
        assertEquals("Second part.", paragraph(model, text.label("n1").paragraphIndex));
    }

    @Test
    public void mobiOpensCompressedAndUncompressed() throws Exception {
        String html = "<html><body><h1>Mobi Chapter 1</h1><p>Hello mobi world, hello mobi world again.</p>"
            + "<img recindex=\"00001\"/><mbp:pagebreak/><h1>Mobi Chapter 2</h1><p>Target text.</p>"
            + "<p>" + String.join("", Collections.nCopies(300, "Filler sentence. ")) + "</p></body></html>";
        long id = 16;
        for (String name : new String[] { "book.mobi", "book.azw3" }) {
            Book book = load(BookFiles.mobi(dir, name, html, name.endsWith("mobi") ? 2 : 1, 0), id++);
            assertEquals("Mobi Book", book.getTitle());
            TextInterface.Model model = open(book);
            List<String> paragraphs = paragraphs(model);
            assertEquals("Hello mobi world, hello mobi world again.", paragraphs.get(1));
            assertTrue(paragraphs.get(paragraphs.size() - 1).endsWith("Filler sentence."));
            assertEquals(2, toc().size());
            assertEquals(300, model.search("filler", true).size());
        }
    }

    @Test
    public void drmHuffAndBrokenFilesTakeTheErrorPath() throws Exception {
        String html = "<html><body><p>Locked.</p></body></html>";
        File drm = BookFiles.mobi(dir, "drm.mobi", html, 2, 2);
        File huff = BookFiles.mobi(dir, "huff.mobi", html, 17480, 0);
        File broken = BookFiles.write(dir, "broken.epub", "PK\u0003\u0004 no zip".getBytes(StandardCharsets.US_ASCII));
        long id = 20;
        for (File file : new File[] { drm, huff, broken }) {
            assertNull(file.getName(), BookLoader.fromFile(file.getPath(), context, id));
            Book book = new Book(id++, Collections.singletonList(file.getPath()), file.getName(), null, null);
            try {
                open(book);
                fail(file.getName());
            } catch (BookFormatException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(file.getName()));
            }
        }
    }

    /**
     * A file of no known type has no plugin; TextPluginCollection builds its error message from
     * R.string.fbreader_error_cannot_read_file.
     */
    @Test
    public void fileOfUnknownTypeHasNoPlugin() throws Exception {
        File unknown = BookFiles.write(dir, "noise.bin", new byte[] { 0, 1, 2, 3, 0, 5 });
        assertNull(BookLoader.fromFile(unknown.getPath(), context, 30));
    }

    @Test
    public void rtfAndPdfAnswerWithTheFormatError() throws Exception {
        File rtf = BookFiles.write(dir, "doc.rtf", "{\\rtf1 hello}".getBytes(StandardCharsets.US_ASCII));
        File pdf = BookFiles.write(dir, "doc.pdf", "%PDF-1.4\n%%EOF".getBytes(StandardCharsets.US_ASCII));
        long id = 40;
        for (File file : new File[] { rtf, pdf }) {
            assertNull(BookLoader.fromFile(file.getPath(), context, id));
            try {
                open(new Book(id++, Collections.singletonList(file.getPath()), file.getName(), null, null));
                fail(file.getName());
            } catch (BookFormatException e) {
                assertTrue(e.getMessage().contains("not supported"));
            }
        }
    }
}
