package org.zenvovel.text.format;

import org.zenvovel.book.Book;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.FormatPlugin;
import org.zenvovel.image.FileImageProxy;
import org.zenvovel.text.bookmodel.BookModel;

/**
 * A plugin that reads one book format into a text model. Instances come from the format library
 * (TextPluginCollection.nativePlugins); each writes its working files (TOC, images) into the
 * temporary directory it was created with.
 */
public abstract class TextFormatPlugin extends FormatPlugin {
	protected final String tempDirectory;

	protected TextFormatPlugin(String fileType, String tempDirectory) {
		super(fileType);
		this.tempDirectory = tempDirectory;
	}

	/**
	 * Fills the book's title, language and encoding from the file.
	 */
	public abstract void readMetainfo(Book book, String path) throws BookFormatException;

	/**
	 * Returns null when the book has no cover.
	 */
	public abstract FileImageProxy readCover(String path);

	/**
	 * Reads the text, footnotes and labels of the file into the model, and writes the table of
	 * contents to the TOC file of the temporary directory.
	 */
	public abstract void readModel(BookModel model, String path) throws BookFormatException;
}
