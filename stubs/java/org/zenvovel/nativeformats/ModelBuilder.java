// Stand-in for the reader's native format library: the model writer its format readers share. It
// turns the readers' calls (blocks, text kinds, links, images, styles, labels, TOC entries) into
// TextModel paragraphs and writes the TOC file.
package org.zenvovel.nativeformats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

import org.zenvovel.image.FileImage;
import org.zenvovel.text.StyleEntry;
import org.zenvovel.text.TextInterface;
import org.zenvovel.text.TextLabel;
import org.zenvovel.text.bookmodel.BookModel;
import org.zenvovel.text.model.TextModel;
import org.zenvovel.text.model.TextParagraph;

final class ModelBuilder {
	private final BookModel bookModel;
	private final String tempDirectory;
	private final String language;
	private TextModel model;
	private String modelId;
	private final ArrayList<TextInterface.Entry> open = new ArrayList<TextInterface.Entry>();
	private boolean inParagraph;
	private final StringBuilder pending = new StringBuilder();
	private boolean pendingSpace;
	private boolean paragraphHasText;
	private byte lastKind = -1;
	private int imageCount;
	private final List<Object[]> toc = new ArrayList<Object[]>();

	ModelBuilder(BookModel bookModel, String tempDirectory, String language) {
		this.bookModel = bookModel;
		this.tempDirectory = tempDirectory;
		this.language = language != null ? language : bookModel.Book.getLanguage();
		model = new TextModel(this.language);
		bookModel.setTextModel(model);
	}

	/**
	 * Everything added from now on goes into the footnote text with this id.
	 */
	void startFootnotes(String id) {
		endParagraph();
		open.clear();
		modelId = id;
		lastKind = -1;
		model = new TextModel(language);
		bookModel.addFootnoteModel(id, model);
	}

	private void ensureParagraph() {
		if (!inParagraph) {
			createParagraph(Kinds.TEXT_PARAGRAPH);
			for (TextInterface.Entry entry : open) {
				model.addEntry(typeOf(entry), entry);
			}
			inParagraph = true;
			paragraphHasText = false;
			pendingSpace = false;
		}
	}

	private void flush() {
		if (pending.length() > 0) {
			model.addText(pending.toString());
			pending.setLength(0);
		}
	}

	/**
	 * Ends the current paragraph; the next content starts a new one.
	 */
	void endParagraph() {
		if (inParagraph) {
			flush();
			for (int i = open.size() - 1; i >= 0; --i) {
				close(open.get(i));
			}
			inParagraph = false;
		}
	}

	private static byte typeOf(TextInterface.Entry entry) {
		if (entry instanceof StyleEntry) {
			return TextParagraph.Entry.STYLE_CSS;
		}
		return entry instanceof TextInterface.HyperlinkControlEntry
			? TextParagraph.Entry.HYPERLINK_CONTROL : TextParagraph.Entry.CONTROL;
	}

	private void close(TextInterface.Entry entry) {
		if (entry instanceof StyleEntry) {
			model.addEntry(TextParagraph.Entry.STYLE_CLOSE, TextInterface.Entry.StyleClose);
		} else {
			final byte kind = entry instanceof TextInterface.HyperlinkControlEntry
				? ((TextInterface.HyperlinkControlEntry)entry).kind
				: ((TextInterface.ControlEntry)entry).kind;
			model.addEntry(TextParagraph.Entry.CONTROL, new TextInterface.ControlEntry(kind, false));
		}
	}

	/**
	 * Adds text with runs of white space folded into one space, as HTML shows it.
	 */
	void addText(String text) {
		for (int i = 0; i < text.length(); ++i) {
			final char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				pendingSpace = true;
				continue;
			}
			ensureParagraph();
			if (pendingSpace && paragraphHasText) {
				pending.append(' ');
			}
			pendingSpace = false;
			paragraphHasText = true;
			pending.append(c);
		}
	}

	void pushKind(byte kind) {
		push(new TextInterface.ControlEntry(kind, true));
	}

	void startHyperlink(byte kind, byte type, String location) {
		push(new TextInterface.HyperlinkControlEntry(kind, type, location));
	}

	/**
	 * Opens a run styled with these CSS properties; pop() closes it.
	 */
	void pushStyle(Map<String,String> properties) {
		push(new StyleEntry(properties));
	}

	/**
	 * Text kinds, hyperlinks and styles stay open across paragraphs: each paragraph reopens them
	 * at its start and closes them at its end.
	 */
	private void push(TextInterface.Entry entry) {
		open.add(entry);
		if (inParagraph) {
			flush();
			model.addEntry(typeOf(entry), entry);
		}
	}

	/**
	 * Closes the text kind, hyperlink or style opened last.
	 */
	void pop() {
		if (open.isEmpty()) {
			return;
		}
		final TextInterface.Entry entry = open.remove(open.size() - 1);
		if (inParagraph) {
			flush();
			close(entry);
		}
	}

	/**
	 * Writes image bytes to a file of the temporary directory and returns the FileImage JSON for
	 * it. The images of the previous book are removed when the first image of a new one is saved.
	 */
	String saveImage(byte[] data, String name) throws IOException {
		final File dir = new File(tempDirectory, "images");
		if (imageCount == 0) {
			final File[] old = dir.listFiles();
			if (old != null) {
				for (File file : old) {
					file.delete();
				}
			}
			dir.mkdirs();
		}
		final File file = new File(dir, (imageCount++) + "-" + name.replaceAll("[^-_.A-Za-z0-9]", "_"));
		try (FileOutputStream stream = new FileOutputStream(file)) {
			stream.write(data);
		}
		return new FileImage(file.getPath(), 0, data.length).toJson();
	}

	void addImage(String json, TextInterface.ImageEntry.Kind kind) {
		ensureParagraph();
		flush();
		model.addEntry(TextParagraph.Entry.IMAGE, new TextInterface.ImageEntry(json, (short)0, kind));
		paragraphHasText = true;
	}

	void emptyLine() {
		endParagraph();
		createParagraph(Kinds.EMPTY_LINE_PARAGRAPH);
	}

	/**
	 * Ends a chapter: the view starts the next text on a new page.
	 */
	void endSection() {
		endParagraph();
		if (lastKind != -1 && lastKind != Kinds.END_OF_SECTION_PARAGRAPH) {
			createParagraph(Kinds.END_OF_SECTION_PARAGRAPH);
		}
	}

	private void createParagraph(byte kind) {
		model.createParagraph(kind);
		lastKind = kind;
	}

	/**
	 * The paragraph that content added next belongs to.
	 */
	private int currentParagraph() {
		return inParagraph ? model.getParagraphsNumber() - 1 : model.getParagraphsNumber();
	}

	void addLabel(String id) {
		bookModel.addLabel(id, new TextLabel(modelId, currentParagraph()));
	}

	/**
	 * A TOC entry at the place where content goes next.
	 */
	void addTocEntry(String title, int depth) {
		toc.add(new Object[] { title, depth, currentParagraph() });
	}

	/**
	 * A TOC entry pointing at a label, looked up when the model is complete.
	 */
	void addTocEntry(String title, int depth, String labelId) {
		toc.add(new Object[] { title, depth, labelId });
	}

	/**
	 * Closes the last paragraph and writes the TOC file: a JSON object with the entries as
	 * nested "c" lists, each entry with its text "t" and paragraph "r".
	 */
	void finish() throws IOException {
		endParagraph();
		open.clear();
		final HashMap<String,Object> root = new HashMap<String,Object>();
		final ArrayList<Object[]> stack = new ArrayList<Object[]>();
		stack.add(new Object[] { -1, root });
		for (Object[] entry : toc) {
			Integer reference = null;
			if (entry[2] instanceof Integer) {
				reference = (Integer)entry[2];
			} else {
				final String id = (String)entry[2];
				TextLabel label = bookModel.getLabel(id);
				if (label == null && id.indexOf('#') >= 0) {
					label = bookModel.getLabel(id.substring(0, id.indexOf('#')));
				}
				if (label != null && label.modelId == null) {
					reference = label.paragraphIndex;
				}
			}
			final int depth = (Integer)entry[1];
			while (stack.size() > 1 && (Integer)stack.get(stack.size() - 1)[0] >= depth) {
				stack.remove(stack.size() - 1);
			}
			final HashMap<String,Object> node = new HashMap<String,Object>();
			node.put("t", entry[0]);
			if (reference != null) {
				node.put("r", Math.min(reference, bookModel.getTextModel().getParagraphsNumber() - 1));
			}
			children((HashMap<String,Object>)stack.get(stack.size() - 1)[1]).add(node);
			stack.add(new Object[] { depth, node });
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempDirectory + "/TOC"), StandardCharsets.UTF_8)) {
			JSONValue.writeJSONString(root, writer);
		}
	}

	private static List<Object> children(HashMap<String,Object> node) {
		List<Object> children = (List<Object>)node.get("c");
		if (children == null) {
			children = new ArrayList<Object>();
			node.put("c", children);
		}
		return children;
	}
}
