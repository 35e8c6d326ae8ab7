/*
 * Singleton data access for Contact rows through the application's shared database handle, where
 * user-facing reads are limited to the logged-in account through the admin column. The table check
 * runs only when getInstance first creates the instance. Values that go into a where clause as
 * text pass through escape first.
 */
package com.quaritix.dao;

import com.quaritix.MainApp;
import com.quaritix.entity.Contact;

import java.util.List;

public class ContactDao {

	private static ContactDao contactDao;

	public static ContactDao getInstance() {
		if (contactDao == null) {
			contactDao = new ContactDao();
			MainApp.getInstance().getDb().checkTableExist(Contact.class);
		}
		return contactDao;
	}

	public List<Contact> getUserContacts() {
		// The current username fills the admin condition, so contacts bound to other accounts are
		// never returned here.
		List<Contact> userContacts = MainApp.getInstance().getDb().findAllByWhere(Contact.class,
				" admin='" + escape(MainApp.getInstance().getUsername()) + "'");
		return userContacts;
	}

	public Contact saveUserContact(Contact userContact) {
		MainApp.getInstance().getDb().saveBindId(userContact);
		return userContact;
	}

	public void updateUserContact(Contact userContact) {
		MainApp.getInstance().getDb().update(userContact);
	}

	public void deleteUserContact(Contact userContact) {
		MainApp.getInstance().getDb().delete(userContact);
	}
	
	public Contact getContactById(long id) {
		return MainApp.getInstance().getDb().findById(id, Contact.class);
	}
	
	public Contact getContactByPhone(String phone) {
		List<Contact> contacts = MainApp.getInstance().getDb()
				.findAllByWhere(Contact.class," phone='"+escape(phone)+"'"+"  and admin='"+escape(MainApp.getInstance().getUsername())+"'");

		if(contacts != null && contacts.size() != 0) {
			return contacts.get(0);
		} else {
			return null;
		}
	}

	// 转义单引号，防止拼接的SQL条件被破坏
	private static String escape(String value) {
		// Doubles each quote, so O'Brien becomes O''Brien and stays one SQL literal; null passes
		// through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

}
