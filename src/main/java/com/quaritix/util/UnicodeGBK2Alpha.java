/*
 * Builds initials by running each char through CharacterParser.getSelling and keeping the first
 * char of the result.
 */
package com.quaritix.util;

/**
 * Short spelling of a name: the first letter of each character's pinyin, lower case, so "张三"
 * gives "zs". Characters without pinyin (Latin letters, digits) are kept as they are.
 */
public class UnicodeGBK2Alpha {

	public static String getSimpleCharsOfString(String str) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			String pinyin = CharacterParser.getInstance().getSelling(String.valueOf(str.charAt(i)));
			// getSelling returns at least the char itself, so charAt(0) always has a char to read;
			// empty input gives an empty result.
			buffer.append(pinyin.charAt(0));
		}
		return buffer.toString();
	}
}
