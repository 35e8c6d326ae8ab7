/*
 * Drives Contact's name-to-sort-letter mapping with Chinese, Latin, digit-led, symbol-led,
 * accented and full-width names. Each case builds a fresh Contact, sets only its name and reads
 * getSortLetter back.
 */
package com.quaritix.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContactTest {

	/** The sort letter is the pinyin's first letter in upper case; anything but A-Z gives "#". */
	@Test
	public void sortLetterFromPinyinElseHash() {
		assertEquals("Z", letter("张三"));
		assertEquals("L", letter("吕布"));
		assertEquals("A", letter("alice"));
		assertEquals("B", letter("Bob"));
		assertEquals("#", letter("110报警"));
		assertEquals("#", letter("@家"));
		assertEquals("#", letter("Émile"));
		assertEquals("#", letter("ｌｉ"));
	}

	private static String letter(String name) {
		Contact contact = new Contact();
		contact.setName(name);
		return contact.getSortLetter();
	}
}
