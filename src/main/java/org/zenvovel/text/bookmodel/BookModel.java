package org.zenvovel.text.bookmodel;

import java.io.File;
import java.util.HashMap;

import org.zenvovel.book.Book;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.text.TextLabel;
import org.zenvovel.text.format.TextFormatPlugin;
import org.zenvovel.text.model.TextModel;

/**
 * The content of an open book: the main text, footnote texts by id, and the labels that links and
 * footnote references point to.
 */
public final class BookModel {
	public final Book Book;
	private TextModel textModel;
	private final HashMap<String,TextModel> footnotes = new HashMap<String,TextModel>();
	private final HashMap<String,TextLabel> labels = new HashMap<String,TextLabel>();

	private BookModel(Book book) {
		Book = book;
	}

	public static BookModel createModel(Book book, String path, TextFormatPlugin plugin) throws BookFormatException {
		final BookModel model = new BookModel(book);
		plugin.readModel(model, path);
		if (model.textModel == null || model.textModel.getParagraphsNumber() == 0) {
			throw new BookFormatException("No text in " + path);
		}
		return model;
	}

	/**
	 * Builds the model of a book the provider had open before: the first existing path of the
	 * book is read again with the plugin found for it.
	 */
	public static BookModel restoreModel(Book book, TextFormatPlugin plugin) throws BookFormatException {
		for (String path : book.paths()) {
			if (new File(path).isFile()) {
				return createModel(book, path, plugin);
			}
		}
		throw new BookFormatException("No file for " + book.getTitle());
	}

	public void setTextModel(TextModel model) {
		textModel = model;
	}

	public void addFootnoteModel(String id, TextModel model) {
		footnotes.put(id, model);
	}

	/**
	 * The first label added for an id is kept.
	 */
	public void addLabel(String id, TextLabel label) {
		if (!labels.containsKey(id)) {
			labels.put(id, label);
		}
	}

	public TextLabel getLabel(String id) {
		return labels.get(id);
	}

	public TextModel getTextModel() {
		return textModel;
	}

	public TextModel getFootnoteModel(String id) {
		return footnotes.get(id);
	}
}
