/*
 * Holds a table-of-contents tree in which each node knows its parent, its depth and the size of
 * its subtree. A node attaches itself to its parent in the constructor, which raises the size
 * count of that parent and of every ancestor. Children sit in a synchronized list that is created
 * on the first add. Iteration is depth-first pre-order, starts with the node itself and can stop
 * descending at a level limit. Titles are normalised by trim.
 */
package org.zenvovel.toc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class TOCTree implements Iterable<TOCTree> {
	public final TOCTree Parent;
	public final int Level;
	public final String Text;
	public final Integer Reference;

	/**
	 * Counts this node plus all of its descendants, so a leaf stays at 1.
	 */
	private int mySize = 1;
	/**
	 * Null means the node has no children yet.
	 */
	private volatile List<TOCTree> mySubtrees;

	public TOCTree(TOCTree parent, String text, Integer ref) {
		this.Parent = parent;
		if (parent != null) {
			this.Level = parent.Level + 1;
			parent.addSubtree(this);
		} else {
			this.Level = 0;
		}
		this.Text = text != null ? trim(text) : null;
		this.Reference = ref;
	}

	public TOCTree() {
		this(null, null, null);
	}

	public final int getSize() {
		return mySize;
	}

	public final boolean hasChildren() {
		return mySubtrees != null && !mySubtrees.isEmpty();
	}

	public List<TOCTree> subtrees() {
		if (mySubtrees == null) {
			return Collections.emptyList();
		}
		// Copies under the list's lock, so callers can iterate the copy while other threads keep
		// adding.
		synchronized (mySubtrees) {
			return new ArrayList<TOCTree>(mySubtrees);
		}
	}

	final synchronized void addSubtree(TOCTree subTree) {
		if (mySubtrees == null) {
			mySubtrees = Collections.synchronizedList(new ArrayList<TOCTree>());
		}
		synchronized (mySubtrees) {
			mySubtrees.add(subTree);
			// Under a depth-2 node, adding a leaf raises the counts of three nodes by one each.
			for (TOCTree parent = this; parent != null; parent = parent.Parent) {
				++parent.mySize;
			}
		}
	}

	@Override
	public final TreeIterator iterator() {
		return new TreeIterator(Integer.MAX_VALUE);
	}

	public final Iterable<TOCTree> allSubtrees(final int maxLevel) {
		return new Iterable<TOCTree>() {
			@Override
			public TreeIterator iterator() {
				return new TreeIterator(maxLevel);
			}
		};
	}

	/**
	 * Drops leading and trailing spaces and tabs, and turns each inner run into a single space,
	 * compacting the buffer in place while trimLength counts the removed characters. For example,
	 * "a  b " becomes "a b", and "a\tb" becomes "a b". If nothing changed, the original string is
	 * returned.
	 */
	private static String trim(String text) {
		final char[] buffer = text.toCharArray();
		int trimLength = 0;
		int spaceCounter = 0;
		boolean spaceCharFound = false;
		char spaceChar = ' ';

		for (int i = 0; i < buffer.length; ++i) {
			final char symbol = buffer[i];
			if (symbol == ' ' || symbol == '\t') {
				spaceChar = symbol;
				++spaceCounter;
				continue;
			}
			if (spaceCounter > 0) {
				// A run that started at index 0 is leading whitespace and is dropped completely.
				if (spaceCounter == i) {
					trimLength += spaceCounter;
					spaceCharFound = true;
				} else {
					--spaceCounter;
					trimLength += spaceCounter;
					// A lone space can stay where it is unless earlier removals shifted the text
					// or it was a tab.
					if (trimLength > 0 || spaceChar == '\t') {
						buffer[i - trimLength - 1] = ' ';
						spaceCharFound = true;
					}
				}
				spaceCounter = 0;
			}
			if (trimLength > 0) {
				buffer[i - trimLength] = buffer[i];
			}
		}
		if (spaceCounter > 0) {
			trimLength += spaceCounter;
			spaceCharFound = true;
		}
		return spaceCharFound ? new String(buffer, 0, buffer.length - trimLength) : text;
	}

	public class TreeIterator implements Iterator<TOCTree> {
		private TOCTree myCurrentElement = TOCTree.this;
		private final LinkedList<Integer> myIndexStack = new LinkedList<Integer>();
		private final int myMaxLevel;

		TreeIterator(int maxLevel) {
			myMaxLevel = maxLevel;
		}

		@Override
		public boolean hasNext() {
			return myCurrentElement != null;
		}

		@Override
		public TOCTree next() {
			final TOCTree current = myCurrentElement;
			// Descends to the first child unless the level limit stops it. The stack keeps one
			// child index for each level below the start node.
			if (current.hasChildren() && current.Level < myMaxLevel) {
				myCurrentElement = current.mySubtrees.get(0);
				myIndexStack.add(0);
				return current;
			}
			TOCTree parent = current;
			// Climbs toward the start node until some ancestor has a further child. An empty stack
			// means the whole subtree is done, so hasNext turns false.
			while (!myIndexStack.isEmpty()) {
				final int index = myIndexStack.removeLast() + 1;
				parent = parent.Parent;
				synchronized (parent.mySubtrees) {
					if (parent.mySubtrees.size() > index) {
						myCurrentElement = parent.mySubtrees.get(index);
						myIndexStack.add(index);
						break;
					}
				}
			}
			if (myIndexStack.isEmpty()) {
				myCurrentElement = null;
			}
			return current;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
