/*
 * Loads a table-of-contents tree from JSON at a file path, saves it back there, and finds the
 * entry for a given reference. Each node is an object with an optional "t" for text, "r" for
 * reference and "c" for its list of children. Reading rebuilds the nodes recursively, and each new
 * node attaches itself to its parent.
 */
package org.zenvovel.toc;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvovel.util.IOUtil;
import org.json.simple.JSONValue;

public final class TableOfContents {
	public static enum Key {
		book_title,
		file_path,
		reference,
		page_map,
		;
	}

	public final String path;
	public final TOCTree root;

	/**
	 * A null path or any failure, such as a missing file or bad JSON, gives null.
	 */
	public static TableOfContents read(String path) {
		if (path == null) {
			return null;
		}
		try {
			return readAndClose(new FileReader(path), path);
		} catch (Throwable e) {
			return null;
		}
	}

	public static TableOfContents readAndClose(Reader reader, String path) {
		try {
			// A top-level value that is not an object fails the cast; the error is caught, the
			// reader is closed, and the result is null.
			final TOCTree root = fromJSONObject((Map<String,Object>) JSONValue.parse(reader), null);
			return root != null ? new TableOfContents(path, root) : null;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			IOUtil.closeQuietly(reader);
		}
		return null;
	}

	public TableOfContents(String path, TOCTree root) {
		this.path = path;
		this.root = root;
	}

	public void save() {
		FileWriter writer = null;
		try {
			writer = new FileWriter(path);
			JSONValue.writeJSONString(toJSONObject(root), writer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtil.closeQuietly(writer);
		}
	}

	/**
	 * Walks in pre-order and keeps the last entry whose reference is at most ref, skipping null
	 * and -1. It stops at the first larger reference, so it relies on references rising in
	 * pre-order. For example, with references 0, 10 and 25, ref 12 gives the node with 10.
	 */
	public TOCTree findTreeByReference(int ref) {
		if (!root.hasChildren()) {
			return root.Reference != null && root.Reference != -1 && root.Reference <= ref ? root : null;
		}
		TOCTree current = null;
		for (TOCTree tree : root) {
			if (tree.Reference == null || tree.Reference == -1) {
				continue;
			}
			if (tree.Reference > ref) {
				break;
			}
			current = tree;
		}
		return current;
	}

	private static HashMap<String,Object> toJSONObject(TOCTree tree) {
		final HashMap<String,Object> object = new HashMap<String,Object>();
		if (tree.Text != null) {
			object.put("t", tree.Text);
		}
		if (tree.Reference != null) {
			object.put("r", tree.Reference);
		}
		if (tree.hasChildren()) {
			final List<TOCTree> children = tree.subtrees();
			final List<HashMap<String,Object>> elements = new ArrayList<HashMap<String,Object>>(children.size());
			for (TOCTree child : children) {
				elements.add(toJSONObject(child));
			}
			object.put("c", elements);
		}
		return object;
	}

	private static TOCTree fromJSONObject(Map<String,Object> object, TOCTree parent) {
		// A null or empty object makes no node, so an empty child in "c" is skipped along with
		// anything below it.
		if (object == null || object.isEmpty()) {
			return null;
		}
		final TOCTree tree = new TOCTree(
			parent,
			(String) object.get("t"),
			asInteger(object.get("r")));
		final List<Map<String,Object>> children = (List<Map<String,Object>>) object.get("c");
		if (children != null) {
			for (Map<String,Object> child : children) {
				fromJSONObject(child, tree);
			}
		}
		return tree;
	}

	/**
	 * json-simple parses whole numbers as Long, which is narrowed to int here; any other type
	 * gives a null reference.
	 */
	private static Integer asInteger(Object obj) {
		if (obj instanceof Integer) {
			return (Integer) obj;
		} else if (obj instanceof Long) {
			return (int) (long) (Long) obj;
		} else {
			return null;
		}
	}
}
