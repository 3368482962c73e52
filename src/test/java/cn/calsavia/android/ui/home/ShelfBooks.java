/*
 * Builds minimal EPUB archives on disk for the shelf tests, and reads back which book titles a
 * shelf RecyclerView is showing. epub assembles the whole archive in memory, with put adding each
 * text entry, and writes the bytes to the target file only after the zip stream is closed. If
 * zipping throws, no file is created. titles and row both walk the list's attached child views and
 * read each title through the row's data binding. A row that is not laid out has no child view, so
 * neither method sees it.
 */
package cn.calsavia.android.ui.home;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.databinding.ItemBookListBinding;
import cn.calsavia.android.databinding.ItemBookListModeBinding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small EPUB files for the shelf tests, and the titles the shelf shows. */
final class ShelfBooks {

    private ShelfBooks() {
    }

    /**
     * The archive holds a mimetype entry, a container file pointing at content.opf, a package with
     * the given title and language zh, and one chapter whose heading repeats the title. The spine
     * lists only that chapter.
     */
    static File epub(File dir, String name, String title) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // EPUB containers require mimetype to be the first entry and uncompressed, so it is
            // written before any other entry.
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            // ZipOutputStream refuses a STORED entry unless its size and CRC-32 are set before
            // putNextEntry, which is why both are computed from the bytes here.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title>"
                    + "<dc:language>zh</dc:language></metadata>"
                    + "<manifest><item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/></spine></package>");
            put(zip, "ch1.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                    + "<head><title>1</title></head><body><h1>" + title + "</h1><p>正文。</p></body></html>");
        }
        // The caller may pass a directory that does not exist yet. The result of mkdirs is
        // ignored, so an existing directory is also fine.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The zip stream was closed at the end of the try block above, so these bytes already
            // include the central directory.
            out.write(bytes.toByteArray());
        }
        return file;
    }

    /**
     * Entries added here keep the default method, so ZipOutputStream compresses them and fills in
     * their size and CRC itself.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Titles come back in child order, which is the on-screen order of the attached rows. Both the
     * list layout and the list-mode layout are read. A child with no binding, or with a binding of
     * any other type, is skipped.
     */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewDataBinding row = DataBindingUtil.getBinding(list.getChildAt(i));
            if (row instanceof ItemBookListBinding) {
                titles.add(((ItemBookListBinding) row).bookItemTitle.getText().toString());
            } else if (row instanceof ItemBookListModeBinding) {
                titles.add(((ItemBookListModeBinding) row).bookItemTitle.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Only rows bound through ItemBookListBinding can match. The result is null when no attached
     * row carries exactly this title.
     */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewDataBinding row = DataBindingUtil.getBinding(list.getChildAt(i));
            if (row instanceof ItemBookListBinding
                    && title.equals(((ItemBookListBinding) row).bookItemTitle.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
