// Stand-in for the reader's native format library: its FictionBook 2 reader (the XML parser).
// The first body is the text; other bodies (notes, comments) are footnote texts named after the
// body; section titles make the TOC; binaries are the images.
package org.zenvovel.nativeformats;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import org.zenvovel.book.Book;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.image.FileImageProxy;
import org.zenvovel.text.TextInterface;
import org.zenvovel.text.bookmodel.BookModel;
import org.zenvovel.text.format.TextFormatPlugin;

public final class Fb2Plugin extends TextFormatPlugin {
	private static final String XLINK = "http://www.w3.org/1999/xlink";

	public Fb2Plugin(String tempDirectory) {
		super("fb2", tempDirectory);
	}

	@Override
	public int priority() {
		return 2;
	}

	@Override
	public void readMetainfo(Book book, String path) throws BookFormatException {
		final Element titleInfo = titleInfo(parse(path));
		final String title = childText(titleInfo, "book-title");
		book.setTitle(title != null ? title : PluginUtil.fileTitle(path));
		book.setLanguage(childText(titleInfo, "lang"));
	}

	@Override
	public FileImageProxy readCover(final String path) {
		return PluginUtil.coverProxy(tempDirectory, path, () -> {
			final Document document = parse(path);
			final Element coverpage = child(titleInfo(document), "coverpage");
			final Element image = child(coverpage, "image");
			return image != null ? binary(document, href(image)) : null;
		});
	}

	@Override
	public void readModel(BookModel model, String path) throws BookFormatException {
		final Document document = parse(path);
		final ModelBuilder builder = new ModelBuilder(model, tempDirectory, childText(titleInfo(document), "lang"));
		final Map<String,String> images = new HashMap<String,String>();
		boolean first = true;
		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element) || !"body".equals(node.getLocalName())) {
				continue;
			}
			final Element body = (Element)node;
			if (!first) {
				builder.startFootnotes(body.hasAttribute("name") ? body.getAttribute("name") : "notes");
			}
			new BodyReader(builder, document, images, first).readChildren(body, 0);
			builder.endParagraph();
			first = false;
		}
		if (first) {
			throw new BookFormatException("No body in " + path);
		}
		try {
			builder.finish();
		} catch (IOException e) {
			throw new BookFormatException(e.getMessage());
		}
	}

	private static final class BodyReader {
		private final ModelBuilder builder;
		private final Document document;
		private final Map<String,String> images;
		private final boolean main;

		BodyReader(ModelBuilder builder, Document document, Map<String,String> images, boolean main) {
			this.builder = builder;
			this.document = document;
			this.images = images;
			this.main = main;
		}

		/**
		 * depth is the nesting of sections around the children.
		 */
		void readChildren(Element element, int depth) {
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					readElement((Element)node, depth);
				} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
					builder.addText(node.getNodeValue());
				}
			}
		}

		private void block(Element element, byte kind, int depth) {
			builder.endParagraph();
			if (kind >= 0) {
				builder.pushKind(kind);
			}
			readChildren(element, depth);
			builder.endParagraph();
			if (kind >= 0) {
				builder.pop();
			}
		}

		private void inline(Element element, byte kind, int depth) {
			builder.pushKind(kind);
			readChildren(element, depth);
			builder.pop();
		}

		private void readElement(Element element, int depth) {
			if (main && depth == 0 && "section".equals(element.getLocalName())) {
				builder.endSection();
			}
			if (element.hasAttribute("id")) {
				builder.addLabel(element.getAttribute("id"));
			}
			switch (element.getLocalName()) {
				case "section":
					final Element title = child(element, "title");
					if (main && title != null) {
						builder.addTocEntry(title.getTextContent().trim().replaceAll("\\s+", " "), depth);
					}
					readChildren(element, depth + 1);
					builder.endParagraph();
					break;
				case "title":
					block(element, depth == 0 ? Kinds.TITLE : Kinds.SECTION_TITLE, depth);
					break;
				case "subtitle":
					block(element, Kinds.SUBTITLE, depth);
					break;
				case "epigraph":
					block(element, Kinds.EPIGRAPH, depth);
					break;
				case "poem":
					block(element, Kinds.POEM, depth);
					break;
				case "cite":
					block(element, Kinds.QUOTE, depth);
					break;
				case "annotation":
					block(element, Kinds.ANNOTATION, depth);
					break;
				case "text-author":
					block(element, Kinds.AUTHOR, depth);
					break;
				case "date":
					block(element, Kinds.DATE, depth);
					break;
				case "p":
				case "v":
				case "td":
				case "th":
				case "stanza":
				case "table":
				case "tr":
					block(element, (byte)-1, depth);
					break;
				case "empty-line":
					builder.emptyLine();
					break;
				case "image":
				{
					final String id = href(element);
					if (!images.containsKey(id)) {
						String json = null;
						try {
							final byte[] data = binary(document, id);
							if (data != null) {
								json = builder.saveImage(data, id);
							}
						} catch (IOException e) {
						}
						images.put(id, json);
					}
					if (images.get(id) != null) {
						builder.addImage(images.get(id), TextInterface.ImageEntry.Kind.normal);
					}
					break;
				}
				case "emphasis":
					inline(element, Kinds.ITALIC, depth);
					break;
				case "strong":
					inline(element, Kinds.BOLD, depth);
					break;
				case "strikethrough":
					inline(element, Kinds.STRIKETHROUGH, depth);
					break;
				case "sub":
					inline(element, Kinds.SUB, depth);
					break;
				case "sup":
					inline(element, Kinds.SUP, depth);
					break;
				case "code":
					inline(element, Kinds.CODE, depth);
					break;
				case "a":
				{
					final String href = element.getAttributeNS(XLINK, "href");
					if (href.startsWith("#")) {
						final boolean note = "note".equals(element.getAttribute("type"));
						builder.startHyperlink(
							note ? Kinds.FOOTNOTE : Kinds.INTERNAL_HYPERLINK,
							note ? Kinds.LINK_FOOTNOTE : Kinds.LINK_INTERNAL,
							href.substring(1)
						);
					} else {
						builder.startHyperlink(Kinds.EXTERNAL_HYPERLINK, Kinds.LINK_EXTERNAL, href);
					}
					readChildren(element, depth);
					builder.pop();
					break;
				}
				default:
					readChildren(element, depth);
					break;
			}
		}
	}

	private static String href(Element element) {
		final String href = element.getAttributeNS(XLINK, "href");
		return href.startsWith("#") ? href.substring(1) : href;
	}

	private static byte[] binary(Document document, String id) {
		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "binary".equals(node.getLocalName()) && id.equals(((Element)node).getAttribute("id"))) {
				return Base64.getMimeDecoder().decode(node.getTextContent().trim());
			}
		}
		return null;
	}

	private static Element titleInfo(Document document) {
		return child(child(document.getDocumentElement(), "description"), "title-info");
	}

	private static Element child(Element parent, String localName) {
		if (parent != null) {
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && localName.equals(node.getLocalName())) {
					return (Element)node;
				}
			}
		}
		return null;
	}

	private static String childText(Element parent, String localName) {
		final Element element = child(parent, localName);
		final String text = element != null ? element.getTextContent().trim() : "";
		return text.isEmpty() ? null : text;
	}

	private static Document parse(String path) throws BookFormatException {
		try (InputStream stream = new FileInputStream(path)) {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			final Document document = builder.parse(stream);
			if (!"FictionBook".equals(document.getDocumentElement().getLocalName())) {
				throw new BookFormatException("Not a FictionBook file: " + path);
			}
			return document;
		} catch (BookFormatException e) {
			throw e;
		} catch (Exception e) {
			throw new BookFormatException("Cannot read " + path + ": " + e.getMessage());
		}
	}
}
