/*
 * A singleton that holds one pinyin4j output format, built once in the private constructor.
 * getSelling walks the string char by char and asks PinyinHelper about each one. UnicodeGBK2Alpha
 * calls it one character at a time to build initials.
 */
package com.quaritix.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese text into pinyin through pinyin4j: lower case, no tone marks, ü written as v.
 * Characters without a pinyin reading (Latin letters, digits, signs) are kept as they are, so
 * "张三abc" gives "zhangsanabc". A character with several readings takes the first.
 */
public class CharacterParser {

	private static CharacterParser characterParser;
	private final HanyuPinyinOutputFormat format;

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized CharacterParser getInstance() {
		if (characterParser == null) {
			characterParser = new CharacterParser();
		}
		return characterParser;
	}

	/**
	 * 汉字转拼音
	 */
	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		// Works by UTF-16 char, so a character outside the BMP is handled as two surrogate chars,
		// and each is kept as it is.
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			String[] pinyins;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// not thrown: the format set above is a valid one
				pinyins = null;
			}
			// null or empty for a character without a reading (ASCII gives an empty array)
			if (pinyins != null && pinyins.length > 0) {
				// With WITHOUT_TONE, readings that differ only in tone give the same text.
				buffer.append(pinyins[0]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
