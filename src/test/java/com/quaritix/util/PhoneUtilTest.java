/*
 * Tests PhoneUtil.search against a list that each test fills through add, with the result read
 * back as names joined by spaces in list order.
 */
package com.quaritix.util;

import static org.junit.Assert.assertEquals;

import com.quaritix.entity.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneUtilTest {

	private final List<Contact> contacts = new ArrayList<Contact>();

	private void add(String name, String phone) {
		Contact contact = new Contact();
		contact.setName(name);
		contact.setPhone(phone);
		contacts.add(contact);
	}

	/**
	 * Gives "" when nothing matches, which is what the no-match assertions compare against.
	 */
	private String search(String key) {
		StringBuilder sb = new StringBuilder();
		for (Contact contact : PhoneUtil.search(key, contacts)) {
			sb.append(sb.length() == 0 ? "" : " ").append(contact.getName());
		}
		return sb.toString();
	}

	/** Keys starting 0, 1 or +: a number or a name containing the key; a contact without number never. */
	@Test
	public void numberKeysSearchNumbersAndNames() {
		add("张三", "13800000001");
		add("1号楼王", "13900000002");
		add("李四", "+86 137 0000 0003");
		add("无号", null);
		add("010同事", null);
		// 1号楼王 matches twice, by number and by name, yet is listed once; 李四 matches although its
		// number has spaces.
		assertEquals("张三 1号楼王 李四", search("1"));
		// Only the name holds 1号, so this is a name match reached through a number key.
		assertEquals("1号楼王", search("1号"));
		assertEquals("李四", search("+86"));
		// 010同事 has 010 in its name but no number, so it is never returned for a number key.
		assertEquals("", search("010"));
		// a key starting with another digit is not looked for in numbers
		assertEquals("", search("38000"));
	}

	/** All-Chinese keys search names; letter keys match initials from the start, else the full pinyin anywhere. */
	@Test
	public void chineseAndPinyinKeysSearchNames() {
		add("张三", "13800000001");
		add("张珊珊", "13800000002");
		add("Bob", "13900000002");
		add("李四", "13700000003");
		assertEquals("张三 张珊珊", search("张"));
		// A whole Chinese key must be contained in the name, so 张珊珊 drops out.
		assertEquals("张三", search("张三"));
		// Initials are matched from the start, ignoring case: ZS begins both ZS and ZSS.
		assertEquals("张三 张珊珊", search("ZS"));
		assertEquals("张珊珊", search("zss"));
		// ss is neither the start of an initials string nor inside zhangsan or zhangshanshan.
		assertEquals("", search("ss"));
		// san is found inside zhangsan but not in zhangshanshan, where only shan occurs.
		assertEquals("张三", search("san"));
		assertEquals("张珊珊", search("zhangshanshan"));
		assertEquals("Bob", search("bo"));
		// Chinese mixed with letters goes through pinyin
		assertEquals("张三 张珊珊", search("张s"));
		// Found inside the full pinyin lisi.
		assertEquals("李四", search("isi"));
	}
}
