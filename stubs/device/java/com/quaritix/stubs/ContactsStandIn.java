/*
 * A STAND-IN for the phone's contacts provider, not the real one: a plain ContentProvider that
 * answers queries of ContactsContract.CommonDataKinds.Phone.CONTENT_URI (what AddContactActivity
 * reads: display_name, data1 = number, contact_id, data3 = label) from an in-memory list.
 *
 * In a Robolectric test:
 *   ContactsStandIn contacts = ContactsStandIn.install();
 *   contacts.add("张三", "13800000001");
 *   ... then start AddContactActivity.
 */
package com.quaritix.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {

	// the columns it knows; any other requested column comes back null
	private static final String[] COLUMNS = { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME,
			Phone.NUMBER, Phone.TYPE, Phone.LABEL };

	private final List<Object[]> rows = new ArrayList<Object[]>();

	/** Registers a new stand-in under the contacts authority (com.android.contacts). */
	public static ContactsStandIn install() {
		return Robolectric.buildContentProvider(ContactsStandIn.class).create(ContactsContract.AUTHORITY).get();
	}

	/** Adds one contact with one mobile number. */
	public synchronized void add(String name, String number) {
		long id = rows.size() + 1;
		rows.add(new Object[] { id, id, name, number, Phone.TYPE_MOBILE, null });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				for (int j = 0; j < COLUMNS.length; j++) {
					if (COLUMNS[j].equals(projection[i])) {
						values[i] = row[j];
					}
				}
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only stand-in");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in");
	}
}
