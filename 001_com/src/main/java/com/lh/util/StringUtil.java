/*
 * Builds random strings from a chosen character set, and replaces every occurrence of a substring
 * using an output buffer sized in advance.
 */
package com.lh.util;

import java.util.Random;

public class StringUtil {

	public static final String LOW_CHARS = "abcdefghjkmnpqrstuvwxyz";

	public static final String CAPITAL_CHARS = "ABCDEFGHJKLMNOPQRSTUVWXYZ";

	public static final String DIGIT_CHARS = "1234567890";

	public static final String LOW_PLUS_DIGIT_CHARS = LOW_CHARS + DIGIT_CHARS;

	public static final String ALL_CHARS = LOW_CHARS + CAPITAL_CHARS + DIGIT_CHARS;

	// Generate a String with random characters of the given length out of a
	// given character set.
	public static String random(String aSource, int aLength) {
		StringBuffer sb = new StringBuffer();
		Random rnd = new Random();
		for (int i = 0; i < aLength; i++) {
			// Each character is drawn on its own with equal odds; an empty aSource with a positive
			// length makes nextInt throw.
			sb.append(aSource.charAt(rnd.nextInt(aSource.length())));
		}

		return sb.toString();
	}

	// Generate a String with random characters of the given length
	public static String random(int aLength) {
		return random(ALL_CHARS, aLength);
	}

	public static String replace(String s, String find, String replace) {

		int stringLength = s.length();
		int findLength;
		// A null or empty find returns s unchanged; s itself must not be null.
		if (find == null || (findLength = find.length()) == 0) {
			return s;
		}
		if (replace == null) {
			replace = "";
		}
		int replaceLength = replace.length();
		int length;

		if (findLength == replaceLength) {

			length = stringLength;
		} else {

			int count = 0;
			int end;
			// Counts non-overlapping matches, resuming just after each one, so "aaa" with find
			// "aa" counts one.
			for (int start = 0; (end = s.indexOf(find, start)) != -1; start = end
					+ findLength) {
				count++;
			}

			if (count == 0) {
				return s;
			}

			// The exact result length, e.g. "aXbX" with "X" replaced by "YY" gives 4 - 2*(1-2) =
			// 6.
			length = stringLength - count * (findLength - replaceLength);
		}
		int start = 0;
		int end = s.indexOf(find, start);
		if (end == -1) {
			return s;
		} else {
			StringBuffer sb = new StringBuffer(length);
			for (; end != -1; end = s.indexOf(find, start)) {
				sb.append(s.substring(start, end));
				sb.append(replace);
				start = end + findLength;
			}

			// Appends the text after the last match.
			end = stringLength;
			sb.append(s.substring(start, end));
			return sb.toString();
		}
	}

}
