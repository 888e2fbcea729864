/*
 * Maps characters into a private-use range based at 0xE250, either by their index in codeMap or,
 * for 0x0550 to 0x05BA, by a fixed shift; strings are rebuilt one char at a time.
 */
package com.dralatro.classTeaching;

public class SwCodePage {

	/**
	 * Special characters mapped to private-use charcodes starting at 0xE250
	 * (index in this table is added to the base).
	 */
	private static final char codeMap[] = {'b', 'd', (char) 0xf0, 'c', 'f', 'g',
			'h', 'j', 'k', 'l', 'm', 'j', (char) 0x14b, 'p',
			'r', 's', (char) 0x283, 't', 'y', (char) 0x3b8, 'v', 'w',
			'x', 'z',

			(char) 0x292, 'i', (char) 0x26a, (char) 0x25b, (char) 0xe6, 'a', (char) 0x254, 'u',
			(char) 0x1e43, 'u', (char) 0x28c, (char) 0x25d,

			(char) 0x259, (char) 0x25a, 'e', 'o', (char) 0x25c, (char) 0x000, (char) 0x2b3, ':',
			'\'', '[', ']', (char) 0x1d4a,

			(char) 0x000, (char) 0x252, ',', '!', (char) 0x28a, (char) 0x000, (char) 0x1e47,
			(char) 0x000, (char) 0x000,

			(char) 0x101, (char) 0xe1, (char) 0x1ce, (char) 0xe0,

			(char) 0x251,

			'b', 'c', 'd', (char) 0x113, (char) 0xe9, (char) 0x11b, (char) 0xe8, 'e',
			'f', 'g', 'h', (char) 0x12b, (char) 0xed, (char) 0x1d0, (char) 0xec, 'i',
			'j', 'k', 'l', 'm', 'n', (char) 0x14d, (char) 0xf3, (char) 0x1d2,
			(char) 0xf2, 'o', 'p', 'q', 'r', 's', 't', (char) 0x16b,
			(char) 0xfa, (char) 0x1d4, (char) 0xf9, 'u', (char) 0x1d6, (char) 0x1d8, (char) 0x1da, (char) 0x1dc,
			(char) 0xfc, 'w', 'x', 'y', 'z',};

	/**
	 * Adding 0xDD00 moves 0x0550..0x05BA onto 0xE250..0xE2BA, the 107 slots codeMap indexes, so
	 * 0x0550 lands on the code of codeMap[0].
	 */
	protected static char checkDefineChar(char oldChar) {
		char newChar = oldChar;

		// check if oldChar is modified special character
		if (oldChar >= (char) 0x0550 && oldChar < (char) 0x05BB) {
			newChar = (char) (oldChar + 0xDD00);
		}

		return newChar;
	}

	private static char toDefineChar(char oldChar) {
		char newChar = oldChar;

		// search if oldChar is in codeMap
		for (int i = 0; i < codeMap.length; ++i) {
			if (codeMap[i] == oldChar) {
				newChar = (char) (0xE250 + i);
				break;
			}
		}

		return newChar;
	}

	/**
	 * Each char converts to exactly one char, so the result is as long as the input.
	 */
	protected static String toDefineString(CharSequence oldString) {
		String newString = "";
		char newChar;

		for (int i = 0, length = oldString.length(); i < length; ++i) {
			newChar = toDefineChar(oldString.charAt(i)); // check each
															// character in
															// oldString
			newString += newChar;
		}

		return newString;
	}

	protected static String checkAndToDefineString(String oldString) {
		String newString = "";
		char newChar;
		char oldChar;

		for (int i = 0, length = oldString.length(); i < length; ++i) {
			oldChar = oldString.charAt(i);

			// Chars already in the shift range are moved directly and never looked up in codeMap.
			if (oldChar >= (char) 0x0550 && oldChar < (char) 0x05BB) {
				newChar = (char) (oldChar + 0xDD00);
			} else {
				newChar = toDefineChar(oldChar);
			}

			newString += newChar;
		}

		return newString;
	}
}
