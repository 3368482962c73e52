/*
 * Counts every word the traverser hands to processWord; the count starts at zero and is never
 * reset.
 */
package org.zenvovel.text.widget;

import org.zenvovel.text.view.TextTraverser;
import org.zenvovel.text.view.View;
import org.zenvovel.text.view.Word;

/**
 * Counts the words of a range.
 */
class WordCountTraverser extends TextTraverser {
	private int count;

	WordCountTraverser(View view) {
		super(view);
	}

	@Override
	protected void processWord(Word word) {
		++count;
	}

	public int getCount() {
		return count;
	}
}
