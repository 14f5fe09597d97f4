/*
 * Tests EditText content for emptiness, and measures its length with white space trimmed from both
 * ends; a null field counts as empty.
 */
package com.cybenex.prace.utils;

import android.text.TextUtils;
import android.widget.EditText;

/**
 * Checks on the text of an EditText.
 */
public final class TextUtilsMore {

	private TextUtilsMore() {
	}

	/**
	 * True when the field holds no character at all (spaces count as characters).
	 */
	public static boolean isEmpty(EditText editText) {
		return editText == null || TextUtils.isEmpty(editText.getText());
	}

	/**
	 * The length of the text without its leading and trailing white space: 0 means the field is
	 * empty or holds only white space.
	 */
	public static int isJustSpace(EditText editText) {
		if (editText == null || editText.getText() == null) {
			return 0;
		}
		// Example: "  ab " trims to "ab" and gives 2, while "   " gives 0.
		return editText.getText().toString().trim().length();
	}
}
