// Stand-in for the reader's native format library: its EPUB reader (java.util.zip, the XML
// parser for container, OPF and NCX, jsoup for the XHTML). Encrypted (DRM) books are refused.
package org.zenvovel.nativeformats;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import org.zenvovel.book.Book;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.image.FileImageProxy;
import org.zenvovel.text.bookmodel.BookModel;
import org.zenvovel.text.format.TextFormatPlugin;

public final class EpubPlugin extends TextFormatPlugin {
	public EpubPlugin(String tempDirectory) {
		super("ePub", tempDirectory);
	}

	@Override
	public int priority() {
		return 1;
	}

	/**
	 * The parts of the package document the reader uses; paths are full paths inside the zip.
	 */
	private static final class Opf {
		String title;
		String language;
		String coverPath;
		String ncxPath;
		String navPath;
		final List<String> spine = new ArrayList<String>();
	}

	@Override
	public void readMetainfo(Book book, String path) throws BookFormatException {
		try (ZipFile zip = open(path)) {
			final Opf opf = readOpf(zip);
			book.setTitle(opf.title != null ? opf.title : PluginUtil.fileTitle(path));
			book.setLanguage(opf.language);
		} catch (IOException e) {
			throw new BookFormatException(e.getMessage());
		}
	}

	@Override
	public FileImageProxy readCover(final String path) {
		return PluginUtil.coverProxy(tempDirectory, path, () -> {
			try (ZipFile zip = open(path)) {
				final Opf opf = readOpf(zip);
				return opf.coverPath != null ? entry(zip, opf.coverPath) : null;
			}
		});
	}

	@Override
	public void readModel(BookModel model, String path) throws BookFormatException {
		try (final ZipFile zip = open(path)) {
			final Opf opf = readOpf(zip);
			if (opf.spine.isEmpty()) {
				throw new BookFormatException("No spine in " + path);
			}
			final ModelBuilder builder = new ModelBuilder(model, tempDirectory, opf.language);
			final Map<String,String> images = new HashMap<String,String>();
			for (final String document : opf.spine) {
				final byte[] data = entry(zip, document);
				if (data == null) {
					continue;
				}
				builder.addLabel(document);
				final org.jsoup.nodes.Document html =
					Jsoup.parse(new String(data, StandardCharsets.UTF_8), "", Parser.xmlParser());
				final HtmlReader reader = new HtmlReader(builder, new HtmlReader.Resolver() {
					public String label(String href) {
						if (href.matches("^[a-zA-Z][-+.a-zA-Z0-9]*:.*")) {
							return null;
						}
						final int hash = href.indexOf('#');
						final String file = hash >= 0 ? href.substring(0, hash) : href;
						final String target = file.isEmpty() ? document : resolve(document, file);
						return hash >= 0 ? target + "#" + href.substring(hash + 1) : target;
					}

					public String image(String src) {
						final String imagePath = resolve(document, src);
						if (!images.containsKey(imagePath)) {
							String json = null;
							try {
								final byte[] bytes = entry(zip, imagePath);
								if (bytes != null) {
									json = builder.saveImage(bytes, imagePath.substring(imagePath.lastIndexOf('/') + 1));
								}
							} catch (IOException e) {
							}
							images.put(imagePath, json);
						}
						return images.get(imagePath);
					}
				}, false);
				for (org.jsoup.nodes.Element link : html.select("link[href]")) {
					if (link.attr("rel").contains("stylesheet") || link.attr("type").contains("css")) {
						final byte[] css = entry(zip, resolve(document, link.attr("href")));
						if (css != null) {
							reader.addStyleSheet(new String(css, StandardCharsets.UTF_8));
						}
					}
				}
				reader.read(html, document + "#");
				builder.endSection();
			}
			if (opf.ncxPath != null) {
				final Document ncx = parseXml(zip, opf.ncxPath);
				if (ncx != null) {
					for (Element point : children(first(ncx.getDocumentElement(), "navMap"), "navPoint")) {
						addNavPoint(builder, opf.ncxPath, point, 0);
					}
				}
			} else if (opf.navPath != null) {
				final byte[] data = entry(zip, opf.navPath);
				if (data != null) {
					final org.jsoup.nodes.Document nav =
						Jsoup.parse(new String(data, StandardCharsets.UTF_8), "", Parser.xmlParser());
					org.jsoup.nodes.Element toc = nav.selectFirst("nav[epub:type~=toc] > ol");
					if (toc == null) {
						toc = nav.selectFirst("nav > ol");
					}
					if (toc != null) {
						addNavList(builder, opf.navPath, toc, 0);
					}
				}
			}
			builder.finish();
		} catch (IOException e) {
			throw new BookFormatException(e.getMessage());
		}
	}

	private static void addNavPoint(ModelBuilder builder, String ncxPath, Element point, int depth) {
		final Element label = first(point, "navLabel");
		final Element content = first(point, "content");
		final Element text = label != null ? first(label, "text") : null;
		if (text != null && content != null) {
			builder.addTocEntry(text.getTextContent().trim(), depth, resolveLink(ncxPath, content.getAttribute("src")));
		}
		for (Element child : children(point, "navPoint")) {
			addNavPoint(builder, ncxPath, child, depth + 1);
		}
	}

	private static void addNavList(ModelBuilder builder, String navPath, org.jsoup.nodes.Element list, int depth) {
		for (org.jsoup.nodes.Element item : list.children()) {
			final org.jsoup.nodes.Element link = item.selectFirst("> a[href]");
			if (link != null) {
				builder.addTocEntry(link.text().trim(), depth, resolveLink(navPath, link.attr("href")));
			}
			final org.jsoup.nodes.Element sublist = item.selectFirst("> ol");
			if (sublist != null) {
				addNavList(builder, navPath, sublist, depth + 1);
			}
		}
	}

	private static String resolveLink(String base, String href) {
		final int hash = href.indexOf('#');
		return hash >= 0 ? resolve(base, href.substring(0, hash)) + href.substring(hash) : resolve(base, href);
	}

	/**
	 * Opens the book, refusing encrypted content: an encryption.xml that encrypts more than fonts
	 * (whose obfuscation is not DRM), or a rights.xml.
	 */
	private static ZipFile open(String path) throws BookFormatException {
		final ZipFile zip;
		try {
			zip = new ZipFile(path);
		} catch (IOException e) {
			throw new BookFormatException("Not an EPUB file: " + path);
		}
		try {
			if (zip.getEntry("META-INF/rights.xml") != null) {
				throw new BookFormatException("DRM-protected book: " + path);
			}
			final Document encryption = parseXml(zip, "META-INF/encryption.xml");
			if (encryption != null) {
				final NodeList methods = encryption.getElementsByTagNameNS("*", "EncryptionMethod");
				for (int i = 0; i < methods.getLength(); ++i) {
					final String algorithm = ((Element)methods.item(i)).getAttribute("Algorithm");
					if (!"http://www.idpf.org/2008/embedding".equals(algorithm)
						&& !"http://ns.adobe.com/pdf/enc#RC".equals(algorithm)) {
						throw new BookFormatException("DRM-protected book: " + path);
					}
				}
			}
			return zip;
		} catch (BookFormatException e) {
			try {
				zip.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
	}

	private static Opf readOpf(ZipFile zip) throws BookFormatException {
		final Document container = parseXml(zip, "META-INF/container.xml");
		if (container == null) {
			throw new BookFormatException("No META-INF/container.xml in " + zip.getName());
		}
		final NodeList rootfiles = container.getElementsByTagNameNS("*", "rootfile");
		if (rootfiles.getLength() == 0) {
			throw new BookFormatException("No package document in " + zip.getName());
		}
		final String opfPath = ((Element)rootfiles.item(0)).getAttribute("full-path");
		final Document document = parseXml(zip, opfPath);
		if (document == null) {
			throw new BookFormatException("No package document in " + zip.getName());
		}
		final Opf opf = new Opf();
		opf.title = text(document, "title");
		opf.language = text(document, "language");
		final Map<String,String> paths = new HashMap<String,String>();
		String coverId = null;
		final NodeList metas = document.getElementsByTagNameNS("*", "meta");
		for (int i = 0; i < metas.getLength(); ++i) {
			final Element meta = (Element)metas.item(i);
			if ("cover".equals(meta.getAttribute("name"))) {
				coverId = meta.getAttribute("content");
			}
		}
		final NodeList items = document.getElementsByTagNameNS("*", "item");
		for (int i = 0; i < items.getLength(); ++i) {
			final Element item = (Element)items.item(i);
			final String itemPath = resolve(opfPath, item.getAttribute("href"));
			paths.put(item.getAttribute("id"), itemPath);
			final String properties = " " + item.getAttribute("properties") + " ";
			if (properties.contains(" cover-image ")) {
				opf.coverPath = itemPath;
			}
			if (properties.contains(" nav ")) {
				opf.navPath = itemPath;
			}
		}
		if (opf.coverPath == null && coverId != null) {
			opf.coverPath = paths.get(coverId);
		}
		final NodeList spines = document.getElementsByTagNameNS("*", "spine");
		if (spines.getLength() > 0) {
			final Element spine = (Element)spines.item(0);
			opf.ncxPath = paths.get(spine.getAttribute("toc"));
			for (Element itemref : children(spine, "itemref")) {
				final String itemPath = paths.get(itemref.getAttribute("idref"));
				if (itemPath != null) {
					opf.spine.add(itemPath);
				}
			}
		}
		return opf;
	}

	private static String text(Document document, String localName) {
		final NodeList nodes = document.getElementsByTagNameNS("*", localName);
		if (nodes.getLength() == 0) {
			return null;
		}
		final String text = nodes.item(0).getTextContent().trim();
		return text.isEmpty() ? null : text;
	}

	private static Element first(Element parent, String localName) {
		final List<Element> children = children(parent, localName);
		return children.isEmpty() ? null : children.get(0);
	}

	private static List<Element> children(Element parent, String localName) {
		final List<Element> result = new ArrayList<Element>();
		if (parent != null) {
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && localName.equals(node.getLocalName())) {
					result.add((Element)node);
				}
			}
		}
		return result;
	}

	/**
	 * Null when the entry is missing or is not XML.
	 */
	private static Document parseXml(ZipFile zip, String name) {
		final ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			return null;
		}
		try (InputStream stream = zip.getInputStream(entry)) {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			return builder.parse(stream);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] entry(ZipFile zip, String name) throws IOException {
		final ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			return null;
		}
		try (InputStream stream = zip.getInputStream(entry)) {
			return PluginUtil.readAll(stream);
		}
	}

	/**
	 * The zip path of href taken relative to the folder of base.
	 */
	static String resolve(String base, String href) {
		try {
			href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
		}
		final List<String> parts = new ArrayList<String>();
		if (!href.startsWith("/")) {
			final String[] baseParts = base.split("/");
			for (int i = 0; i < baseParts.length - 1; ++i) {
				parts.add(baseParts[i]);
			}
		}
		for (String part : href.split("/")) {
			if (part.isEmpty() || ".".equals(part)) {
				continue;
			}
			if ("..".equals(part)) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else {
				parts.add(part);
			}
		}
		return String.join("/", parts);
	}
}
