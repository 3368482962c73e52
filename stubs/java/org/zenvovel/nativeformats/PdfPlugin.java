// Stand-in for the reader's native format library: its PDF plugin. PDF files are recognised but
// not read here; every read answers with BookFormatException, so the reader shows the
// cannot-read error.
package org.zenvovel.nativeformats;

import org.zenvovel.book.Book;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.image.FileImageProxy;
import org.zenvovel.text.bookmodel.BookModel;
import org.zenvovel.text.format.TextFormatPlugin;

public final class PdfPlugin extends TextFormatPlugin {
	public PdfPlugin(String tempDirectory) {
		super("PDF", tempDirectory);
	}

	@Override
	public int priority() {
		return 7;
	}

	@Override
	public void readMetainfo(Book book, String path) throws BookFormatException {
		throw new BookFormatException("PDF files are not supported: " + path);
	}

	@Override
	public FileImageProxy readCover(String path) {
		return null;
	}

	@Override
	public void readModel(BookModel model, String path) throws BookFormatException {
		throw new BookFormatException("PDF files are not supported: " + path);
	}
}
