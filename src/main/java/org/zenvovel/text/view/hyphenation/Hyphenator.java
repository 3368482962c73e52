package org.zenvovel.text.view.hyphenation;

import android.content.Context;

import org.zenvovel.text.TextCursor;
import org.zenvovel.text.view.Word;

/**
 * Where a word may be broken at a line end. Between CJK characters a line may always break (but
 * not before closing or after opening punctuation), after a dash or slash too. No served package
 * gives hyphenation patterns, so words of alphabetic languages are not hyphenated.
 */
public final class Hyphenator {
	private static Hyphenator instance;

	public static synchronized Hyphenator instance(Context context) {
		if (instance == null) {
			instance = new Hyphenator();
		}
		return instance;
	}

	private static final String NO_LINE_START = "，。、；：？！）」』》〉】〕”’…—,.;:?!)]}%·～";
	private static final String NO_LINE_END = "（「『《〈【〔“‘([{";
	private Hyphenator() {
	}

	/**
	 * There are no pattern files for any language, so nothing is loaded.
	 */
	public void load(String language) {
	}

	/**
	 * mask[i] is true when the word may break before character i (0 < i < length).
	 */
	public boolean[] breakMask(Word word, boolean hyphenate) {
		final String s = word.string;
		final int n = s.length();
		final boolean[] mask = new boolean[n + 1];
		for (int i = 1; i < n; ++i) {
			final char prev = s.charAt(i - 1);
			final char c = s.charAt(i);
			if (NO_LINE_START.indexOf(c) >= 0 || NO_LINE_END.indexOf(prev) >= 0) {
				continue;
			}
			if (isCJK(prev) || isCJK(c) || prev == '-' || prev == '/' || prev == '\u2014') {
				mask[i] = true;
			}
		}
		return mask;
	}

	/**
	 * A hyphen sign is drawn when the break falls between two letters that are not CJK.
	 */
	public boolean needsHyphen(Word word, int i) {
		final char prev = word.string.charAt(i - 1);
		final char c = word.string.charAt(i);
		return Character.isLetter(prev) && Character.isLetter(c) && !isCJK(prev) && !isCJK(c);
	}

	private static boolean isCJK(char c) {
		return TextCursor.isCJK(c)
			|| Character.UnicodeBlock.of(c) == Character.UnicodeBlock.GENERAL_PUNCTUATION && (c == '\u201C' || c == '\u201D' || c == '\u2018' || c == '\u2019' || c == '\u2026' || c == '\u2014');
	}
}
