/*
 * Tests PinyinComparator's order of sort letters. Sorting a mixed list is expected to put "@"
 * first, then A-Z, then "#", and direct comparisons are expected to give exactly -1, 1 or 0.
 */
package com.quaritix.util;

import static org.junit.Assert.assertEquals;

import com.quaritix.entity.Contact;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PinyinComparatorTest {

	/** "@" goes before A-Z and "#" after, whichever side of the comparison they are on; equal letters are equal. */
	@Test
	public void atFirstLettersThenHashLast() {
		List<Contact> contacts = new ArrayList<Contact>();
		// Duplicates of "@" and "#" are included so that ties are exercised.
		for (String letter : new String[] { "#", "M", "@", "B", "#", "Z", "A", "@" }) {
			Contact contact = new Contact();
			contact.setSortLetter(letter);
			contacts.add(contact);
		}
		Collections.sort(contacts, new PinyinComparator());
		StringBuilder order = new StringBuilder();
		for (Contact contact : contacts) {
			order.append(contact.getSortLetter());
		}
		assertEquals("@@ABMZ##", order.toString());
		PinyinComparator comparator = new PinyinComparator();
		// After the sort the indices hold @ @ A B M Z # #, so index 0 against 2 is @ against A.
		assertEquals(-1, comparator.compare(contacts.get(0), contacts.get(2)));
		assertEquals(1, comparator.compare(contacts.get(2), contacts.get(0)));
		// Z against #, a letter against the trailing mark.
		assertEquals(-1, comparator.compare(contacts.get(5), contacts.get(6)));
		assertEquals(1, comparator.compare(contacts.get(6), contacts.get(5)));
		// two contacts under the same "#" (or "@") are equal, either way round
		assertEquals(0, comparator.compare(contacts.get(6), contacts.get(7)));
		assertEquals(0, comparator.compare(contacts.get(1), contacts.get(0)));
	}
}
