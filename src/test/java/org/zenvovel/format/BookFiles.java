/*
 * Builds small book files for the format tests: text in a chosen charset, HTML, FictionBook XML,
 * an EPUB zip and a Mobipocket PalmDB. Each builder assembles its bytes in memory and passes them
 * to write, which creates or overwrites a file of a fixed name in the given folder. The shared PNG
 * bytes serve as the cover or inline image in the FictionBook, EPUB and Mobipocket books, so tests
 * can check an extracted image by its length. mobi relies on the private palmDoc, exthRecord, put,
 * u16 and u32 helpers to lay out big-endian binary fields.
 */
package org.zenvovel.format;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the small books the format tests open.
 */
final class BookFiles {
    /**
     * Image bytes embedded in three of the formats; tests compare extracted images with
     * PNG.length.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP4z8DwHwAFAAH/q842iQAAAABJRU5ErkJggg==");

    private BookFiles() {
    }

    static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /**
     * Two lines starting with "第一章" and "第二章" act as chapter headings, and the lines indented with
     * full-width spaces act as paragraphs. The charset decides the file's byte encoding, such as
     * GBK or UTF-8.
     */
    static File txt(File dir, String name, Charset charset) throws IOException {
        String text = "第一章 开端\n　　这是第一章的内容。\n\n　　第二段文字。\n第二章 继续\n　　这是第二章。\n";
        return write(dir, name, text.getBytes(charset));
    }

    static File html(File dir) throws IOException {
        // Two h1 headings give two TOC entries, and href "#n1" targets the paragraph with id "n1".
        String html = "<html lang=\"en\"><head><title>Html Book</title></head><body>"
            + "<h1>Part One</h1><p>Hello <b>bold</b> world. <a href=\"#n1\">note</a></p>"
            + "<h1>Part Two</h1><p id=\"n1\">Second part.</p></body></html>";
        return write(dir, "book.html", html.getBytes(StandardCharsets.UTF_8));
    }

    static File fb2(File dir) throws IOException {
        // The body named "notes" holds section "n1", the target of the note link. The cover image
        // element refers to "#cover.png", the id of the base64 binary at the end.
        String fb2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
            + "<description><title-info><author><first-name>Ivan</first-name><last-name>Petrov</last-name></author>"
            + "<book-title>Fb2 Book</book-title><lang>ru</lang><coverpage><image l:href=\"#cover.png\"/></coverpage></title-info></description>"
            + "<body><section id=\"s1\"><title><p>Chapter 1</p></title><p>First <emphasis>text</emphasis>"
            + "<a l:href=\"#n1\" type=\"note\">1</a>.</p></section>"
            + "<section><title><p>Chapter 2</p></title><p>Second text.</p></section></body>"
            + "<body name=\"notes\"><section id=\"n1\"><p>The note.</p></section></body>"
            + "<binary id=\"cover.png\" content-type=\"image/png\">" + Base64.getEncoder().encodeToString(PNG) + "</binary>"
            + "</FictionBook>";
        return write(dir, "book.fb2", fb2.getBytes(StandardCharsets.UTF_8));
    }

    static File epub(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // By the EPUB rules, the mimetype entry comes first and is stored uncompressed.
            // ZipOutputStream requires size and CRC to be set before a STORED entry is added.
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            // container.xml names OEBPS/content.opf as the package file, and the paths inside the
            // OPF are relative to OEBPS.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The spine orders ch1 then ch2. The cover meta points at manifest item "cover", which
            // is the PNG image.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Epub Book</dc:title>"
                + "<dc:creator>An Author</dc:creator><dc:language>en</dc:language><meta name=\"cover\" content=\"cover\"/></metadata>"
                + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"c1\" href=\"Text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"Text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"cover\" href=\"Images/cover.png\" media-type=\"image/png\"/></manifest>"
                + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            // "Section A" is nested under "Chapter One" and points at anchor "sa" in ch1.
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                + "<navPoint id=\"p1\"><navLabel><text>Chapter One</text></navLabel><content src=\"Text/ch1.xhtml\"/>"
                + "<navPoint id=\"p1a\"><navLabel><text>Section A</text></navLabel><content src=\"Text/ch1.xhtml#sa\"/></navPoint></navPoint>"
                + "<navPoint id=\"p2\"><navLabel><text>Chapter Two</text></navLabel><content src=\"Text/ch2.xhtml\"/></navPoint>"
                + "</navMap></ncx>");
            // Written as raw bytes, because put only takes text.
            zip.putNextEntry(new ZipEntry("OEBPS/Images/cover.png"));
            zip.write(PNG);
            // The image path is relative to Text/, and the link targets id "fn1" in ch2.
            put(zip, "OEBPS/Text/ch1.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<head><title>1</title></head><body><h1>Chapter One</h1><p>First <em>paragraph</em>.</p>"
                + "<img src=\"../Images/cover.png\" alt=\"cover\"/><h2 id=\"sa\">Section A</h2>"
                + "<p>See <a href=\"ch2.xhtml#fn1\">the note</a>.</p></body></html>");
            put(zip, "OEBPS/Text/ch2.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<head><title>2</title></head><body><h1>Chapter Two</h1><p id=\"fn1\">Second chapter.</p></body></html>");
        }
        // The zip is closed, and its central directory written, before the bytes reach the file.
        return write(dir, "book.epub", bytes.toByteArray());
    }

    /**
     * Entries added here use the default DEFLATED method.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A Mobipocket file: PalmDB header, record 0 (PalmDOC header, MOBI header, EXTH), the text in
     * 4096-byte records (PalmDOC-compressed when compression is 2) and one image record.
     */
    static File mobi(File dir, String name, String html, int compression, int encryption) throws IOException {
        byte[] text = html.getBytes(StandardCharsets.UTF_8);
        // Rounds up: a 5000-byte text needs 2 records of at most 4096 bytes.
        int textRecords = (text.length + 4095) / 4096;
        // Record 0 is the header record, records 1..textRecords hold text, and the last holds the
        // image.
        byte[][] records = new byte[textRecords + 2][];
        for (int i = 0; i < textRecords; ++i) {
            int start = i * 4096;
            byte[] chunk = java.util.Arrays.copyOfRange(text, start, Math.min(text.length, start + 4096));
            // Only compression 2 is actually compressed; any other value leaves the chunk raw
            // while the header still declares that value.
            records[i + 1] = compression == 2 ? palmDoc(chunk) : chunk;
        }
        records[textRecords + 1] = PNG;

        // The count written at exthHeader offset 8 is fixed at 4, matching these four calls.
        ByteArrayOutputStream exth = new ByteArrayOutputStream();
        exthRecord(exth, 100, "Some Author".getBytes(StandardCharsets.UTF_8));
        exthRecord(exth, 503, "Mobi Book".getBytes(StandardCharsets.UTF_8));
        exthRecord(exth, 524, "en".getBytes(StandardCharsets.UTF_8));
        exthRecord(exth, 201, new byte[] { 0, 0, 0, 0 });
        byte[] exthBody = exth.toByteArray();

        // The header is 0xE8 bytes long, and offset 4 repeats that length.
        byte[] mobiHeader = new byte[0xE8];
        put(mobiHeader, 0, 'M', 'O', 'B', 'I');
        u32(mobiHeader, 4, 0xE8);
        u32(mobiHeader, 8, 2);
        u32(mobiHeader, 12, 65001);
        u32(mobiHeader, 20, 6);
        u32(mobiHeader, 0x4C, 9);
        // Offset 0x5C receives textRecords + 1, the index of the image record.
        u32(mobiHeader, 0x5C, textRecords + 1);
        u32(mobiHeader, 0x70, 0x40);

        ByteArrayOutputStream record0 = new ByteArrayOutputStream();
        // The 16-byte PalmDOC header holds compression, total text length, number of text records,
        // record size and encryption.
        byte[] palmDoc = new byte[16];
        u16(palmDoc, 0, compression);
        u32(palmDoc, 4, text.length);
        u16(palmDoc, 8, textRecords);
        u16(palmDoc, 10, 4096);
        u16(palmDoc, 12, encryption);
        record0.write(palmDoc);
        record0.write(mobiHeader);
        byte[] exthHeader = new byte[12];
        put(exthHeader, 0, 'E', 'X', 'T', 'H');
        // The EXTH length counts its own 12-byte header as well as the records.
        u32(exthHeader, 4, exthBody.length + 12);
        u32(exthHeader, 8, 4);
        record0.write(exthHeader);
        record0.write(exthBody);
        records[0] = record0.toByteArray();

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The 78-byte PalmDB header holds the name at 0, type and creator "BOOKMOBI" at 60 and the
        // record count at 76.
        byte[] header = new byte[78];
        // At most 31 name bytes are copied, so the following byte stays zero. Characters outside
        // ASCII become '?'.
        byte[] palmName = name.replace('.', '_').getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(palmName, 0, header, 0, Math.min(31, palmName.length));
        put(header, 60, 'B', 'O', 'O', 'K', 'M', 'O', 'B', 'I');
        u16(header, 76, records.length);
        file.write(header);
        // Record data starts after the header, the 8-byte list entries and 2 pad bytes; with 3
        // records that is 78 + 24 + 2 = 104.
        int offset = 78 + 8 * records.length + 2;
        for (int i = 0; i < records.length; ++i) {
            byte[] entry = new byte[8];
            u32(entry, 0, offset);
            u32(entry, 4, 2 * i);
            file.write(entry);
            offset += records[i].length;
        }
        // These two zero bytes are the gap counted by the + 2 above.
        file.write(new byte[2]);
        for (byte[] record : records) {
            file.write(record);
        }
        return write(dir, name, file.toByteArray());
    }

    private static void exthRecord(ByteArrayOutputStream out, int type, byte[] data) {
        // Each EXTH record holds type, then a length that includes these 8 header bytes, then the
        // data.
        byte[] head = new byte[8];
        u32(head, 0, type);
        u32(head, 4, data.length + 8);
        out.write(head, 0, 8);
        out.write(data, 0, data.length);
    }

    /**
     * Greedy PalmDOC compression: back references of 3 to 10 bytes, space + character pairs and
     * literals.
     */
    private static byte[] palmDoc(byte[] data) {
        // Each step emits the longest earlier match of at least 3 bytes. Failing that, it merges a
        // space with the next character or emits a literal.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; ) {
            int bestDistance = 0;
            int bestLength = 0;
            // Distance is limited by the 11-bit field (2047) and by i, so i - distance never goes
            // negative.
            for (int distance = 1; distance <= Math.min(i, 2047); ++distance) {
                int length = 0;
                // Length stops at 10, the most the 3-bit field (length - 3) holds. Matches may
                // overlap the current position, so "aaaa" after "a" matches at distance 1.
                while (length < 10 && i + length < data.length && data[i + length - distance] == data[i + length]) {
                    ++length;
                }
                if (length > bestLength) {
                    bestLength = length;
                    bestDistance = distance;
                }
            }
            if (bestLength >= 3) {
                // Distance 5 and length 4 give 0x8000 | 40 | 1 = 0x8029, written as 0x80 then
                // 0x29.
                int pair = 0x8000 | (bestDistance << 3) | (bestLength - 3);
                out.write(pair >> 8);
                out.write(pair & 0xFF);
                i += bestLength;
                continue;
            }
            int c = data[i] & 0xFF;
            // A space followed by a byte in 0x40..0x7F becomes one byte in 0xC0..0xFF, and both
            // input bytes are consumed.
            if (c == ' ' && i + 1 < data.length && (data[i + 1] & 0xFF) >= 0x40 && (data[i + 1] & 0xFF) < 0x80) {
                out.write((data[i + 1] & 0xFF) ^ 0x80);
                i += 2;
            } else if (c == 0 || (c >= 9 && c < 0x80)) {
                out.write(c);
                ++i;
            } else {
                // Bytes 1..8 and 0x80..0xFF cannot stand alone, so each is preceded by 1, a count
                // of one literal byte.
                out.write(1);
                out.write(c);
                ++i;
            }
        }
        return out.toByteArray();
    }

    private static void put(byte[] array, int offset, char... chars) {
        for (int i = 0; i < chars.length; ++i) {
            array[offset + i] = (byte) chars[i];
        }
    }

    private static void u16(byte[] array, int offset, int value) {
        // Big-endian: high byte first. u32 below follows the same order over four bytes.
        array[offset] = (byte) (value >> 8);
        array[offset + 1] = (byte) value;
    }

    private static void u32(byte[] array, int offset, int value) {
        array[offset] = (byte) (value >> 24);
        array[offset + 1] = (byte) (value >> 16);
        array[offset + 2] = (byte) (value >> 8);
        array[offset + 3] = (byte) value;
    }
}
