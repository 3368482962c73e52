// Stand-in for the reader's native format library: its HTML/XHTML reader, shared by the EPUB,
// MOBI and HTML formats. It walks a jsoup document into the model writer.
package org.zenvovel.nativeformats;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import org.zenvovel.text.TextInterface;

final class HtmlReader {
	interface Resolver {
		/**
		 * The label a link inside the book points to, null for a link to the outside.
		 */
		String label(String href);

		/**
		 * The FileImage JSON for an image source, null when the image is missing.
		 */
		String image(String src);
	}

	private static final String[] STYLE_PROPERTIES = {
		"text-align", "font-weight", "font-style", "text-decoration", "text-indent", "font-size", "vertical-align"
	};

	private final ModelBuilder builder;
	private final Resolver resolver;
	private final boolean headingsToToc;
	private final Map<String,Map<String,String>> cssRules = new HashMap<String,Map<String,String>>();
	private String labelPrefix = "";

	/**
	 * With headingsToToc, h1 to h3 become TOC entries (for formats that carry no TOC of their own).
	 */
	HtmlReader(ModelBuilder builder, Resolver resolver, boolean headingsToToc) {
		this.builder = builder;
		this.resolver = resolver;
		this.headingsToToc = headingsToToc;
	}

	/**
	 * Reads the rules of a style sheet whose selectors are a tag, a class or a tag with a class.
	 */
	void addStyleSheet(String css) {
		css = css.replaceAll("(?s)/\\*.*?\\*/", "");
		for (String rule : css.split("}")) {
			final int brace = rule.indexOf('{');
			if (brace < 0) {
				continue;
			}
			final Map<String,String> properties = parseDeclarations(rule.substring(brace + 1));
			if (properties.isEmpty()) {
				continue;
			}
			for (String selector : rule.substring(0, brace).split(",")) {
				selector = selector.trim().toLowerCase(Locale.ROOT);
				if (selector.matches("[a-z0-9]*(\\.[-_a-z0-9]+)?") && !selector.isEmpty()) {
					Map<String,String> existing = cssRules.get(selector);
					if (existing == null) {
						existing = new LinkedHashMap<String,String>();
						cssRules.put(selector, existing);
					}
					existing.putAll(properties);
				}
			}
		}
	}

	private static Map<String,String> parseDeclarations(String declarations) {
		final Map<String,String> properties = new LinkedHashMap<String,String>();
		for (String declaration : declarations.split(";")) {
			final int colon = declaration.indexOf(':');
			if (colon < 0) {
				continue;
			}
			final String name = declaration.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			final String value = declaration.substring(colon + 1).replace("!important", "").trim();
			for (String known : STYLE_PROPERTIES) {
				if (known.equals(name) && !value.isEmpty()) {
					properties.put(name, value);
				}
			}
			if ("display".equals(name)) {
				properties.put(name, value);
			}
		}
		return properties;
	}

	/**
	 * Reads the body (or the whole element when there is no body); element ids become labels
	 * named labelPrefix + id.
	 */
	void read(Element root, String labelPrefix) {
		this.labelPrefix = labelPrefix;
		for (Element style : root.getElementsByTag("style")) {
			addStyleSheet(style.data());
		}
		final Element body = root.getElementsByTag("body").first();
		readChildren(body != null ? body : root);
		builder.endParagraph();
	}

	private void readChildren(Element element) {
		for (Node child : element.childNodes()) {
			if (child instanceof TextNode) {
				builder.addText(((TextNode)child).getWholeText());
			} else if (child instanceof Element) {
				readElement((Element)child);
			}
		}
	}

	private Map<String,String> styleOf(Element element, String tag) {
		final Map<String,String> properties = new LinkedHashMap<String,String>();
		final Map<String,String> tagRule = cssRules.get(tag);
		if (tagRule != null) {
			properties.putAll(tagRule);
		}
		for (String cls : element.classNames()) {
			cls = cls.toLowerCase(Locale.ROOT);
			for (String selector : new String[] { "." + cls, tag + "." + cls }) {
				final Map<String,String> rule = cssRules.get(selector);
				if (rule != null) {
					properties.putAll(rule);
				}
			}
		}
		if (element.hasAttr("style")) {
			properties.putAll(parseDeclarations(element.attr("style")));
		}
		if (element.hasAttr("align")) {
			properties.put("text-align", element.attr("align").toLowerCase(Locale.ROOT));
		}
		return properties;
	}

	private void readElement(Element element) {
		String tag = element.tagName().toLowerCase(Locale.ROOT);
		final int colon = tag.indexOf(':');
		if (colon >= 0 && !tag.startsWith("mbp:")) {
			tag = tag.substring(colon + 1);
		}
		switch (tag) {
			case "head":
			case "script":
			case "style":
			case "noscript":
			case "title":
				return;
		}
		final Map<String,String> style = styleOf(element, tag);
		if ("none".equalsIgnoreCase(style.remove("display"))) {
			return;
		}
		final boolean block = isBlock(tag);
		if (block || "pre".equals(tag)) {
			builder.endParagraph();
		}
		if (!element.id().isEmpty()) {
			builder.addLabel(labelPrefix + element.id());
		}
		if ("a".equals(tag) && element.hasAttr("name")) {
			builder.addLabel(labelPrefix + element.attr("name"));
		}
		switch (tag) {
			case "br":
			case "hr":
				builder.endParagraph();
				return;
			case "mbp:pagebreak":
				builder.endSection();
				return;
			case "img":
			case "image":
			{
				String src = element.attr("src");
				if (src.isEmpty()) {
					src = element.hasAttr("xlink:href") ? element.attr("xlink:href") : element.attr("href");
				}
				if (src.isEmpty()) {
					src = element.attr("recindex");
				}
				final String json = src.isEmpty() ? null : resolver.image(src);
				if (json != null) {
					builder.addImage(json, TextInterface.ImageEntry.Kind.normal);
				} else if (!element.attr("alt").isEmpty()) {
					builder.addText(element.attr("alt"));
				}
				return;
			}
			case "pre":
				builder.pushKind(Kinds.PREFORMATTED);
				for (String line : element.wholeText().split("\r?\n")) {
					builder.addText(line);
					builder.endParagraph();
				}
				builder.pop();
				return;
		}
		int pushed = 0;
		final byte kind = kindOf(tag, element);
		if (kind >= 0) {
			if (headingsToToc && kind >= Kinds.H1 && kind <= Kinds.H3) {
				final String title = element.text().trim();
				if (!title.isEmpty()) {
					builder.addTocEntry(title, kind - Kinds.H1);
				}
			}
			builder.pushKind(kind);
			++pushed;
		}
		if ("a".equals(tag) && element.hasAttr("href")) {
			final String href = element.attr("href");
			final String label = resolver.label(href);
			if (label != null) {
				final boolean note = element.attr("epub:type").contains("noteref")
					|| "note".equals(element.attr("type"));
				builder.startHyperlink(
					note ? Kinds.FOOTNOTE : Kinds.INTERNAL_HYPERLINK,
					note ? Kinds.LINK_FOOTNOTE : Kinds.LINK_INTERNAL,
					label
				);
			} else {
				builder.startHyperlink(Kinds.EXTERNAL_HYPERLINK, Kinds.LINK_EXTERNAL, href);
			}
			++pushed;
		}
		if (!style.isEmpty()) {
			builder.pushStyle(style);
			++pushed;
		}
		readChildren(element);
		if (block) {
			builder.endParagraph();
		}
		for (; pushed > 0; --pushed) {
			builder.pop();
		}
	}

	private static boolean isBlock(String tag) {
		switch (tag) {
			case "p":
			case "div":
			case "section":
			case "article":
			case "aside":
			case "header":
			case "footer":
			case "nav":
			case "main":
			case "blockquote":
			case "li":
			case "ul":
			case "ol":
			case "dl":
			case "dt":
			case "dd":
			case "table":
			case "tr":
			case "td":
			case "th":
			case "figure":
			case "figcaption":
			case "center":
			case "address":
			case "h1":
			case "h2":
			case "h3":
			case "h4":
			case "h5":
			case "h6":
			case "body":
				return true;
			default:
				return false;
		}
	}

	private static byte kindOf(String tag, Element element) {
		switch (tag) {
			case "h1":
				return Kinds.H1;
			case "h2":
				return Kinds.H2;
			case "h3":
				return Kinds.H3;
			case "h4":
				return Kinds.H4;
			case "h5":
				return Kinds.H5;
			case "h6":
				return Kinds.H6;
			case "b":
			case "strong":
				return Kinds.BOLD;
			case "i":
			case "em":
			case "cite":
			case "dfn":
			case "var":
				return Kinds.ITALIC;
			case "u":
			case "ins":
				return Kinds.UNDERLINE;
			case "s":
			case "strike":
			case "del":
				return Kinds.STRIKETHROUGH;
			case "sub":
				return Kinds.SUB;
			case "sup":
				return Kinds.SUP;
			case "code":
			case "tt":
			case "kbd":
			case "samp":
				return Kinds.CODE;
			case "blockquote":
				return Kinds.QUOTE;
			default:
				return -1;
		}
	}
}
