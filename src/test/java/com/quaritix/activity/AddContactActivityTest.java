/*
 * Drives the family-contact flow under Robolectric. The test installs a stub phone contact list
 * and starts the editor in add mode. The editor's add-contact button records the intent that
 * starts the picker, and the picker's result is then fed back to the editor. Between these steps
 * it checks sorting, letter headers, side-bar jumps, background search and the disabled button of
 * numbers the box user already has, using the helpers rows and search. The serial number set first
 * decides whose saved contacts count as existing.
 */
package com.quaritix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.adapter.AddContactAdapter;
import com.quaritix.dao.ContactDao;
import com.quaritix.entity.Contact;
import com.quaritix.stubs.ContactsStandIn;
import com.quaritix.view.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Family editor -> add-contact button -> pick a phone contact -> the editor is filled. */
@RunWith(RobolectricTestRunner.class)
public class AddContactActivityTest {

	@Test
	public void pickPhoneContactFillsFamilyEditor() throws Exception {
		MainApp.getInstance().boxSerialNumber = "0123456";
		ContactsStandIn phone = ContactsStandIn.install();
		phone.add("张三", "13800000001");
		phone.add("Bob", "13900000002");
		phone.add("李四", "13700000003");
		phone.add("110报警", "110");
		phone.add("alice", "15000000004");
		// The expected order keeps Mary10 and Mary11 after Mary9, although as plain strings they
		// would sort before Mary2. Their numbers repeat from i % 10.
		for (int i = 0; i < 12; i++) {
			phone.add("Mary" + i, "1860000000" + (i % 10));
		}
		phone.add("王五", "13600000005");
		// numbers this box's user already has are marked, another box user's are not
		saveUserContact("0123456", "13900000002");
		// A number saved under another serial must not disable its row.
		saveUserContact("7654321", "13700000003");

		// opened the way SetfamilyContactActivity's add button opens it
		Intent open = new Intent(MainApp.getInstance(), EditfamilyContactActivity.class)
				.putExtra("editfamilycontactType",
						EditfamilyContactActivity.EditfamilycontactType.Editfamilycontact_ADD.toString())
				.putExtra("addDataIndex", 0);
		// setup takes the editor from create through resume and makes it visible.
		ActivityController<EditfamilyContactActivity> editor = Robolectric.buildActivity(EditfamilyContactActivity.class, open).setup();
		editor.get().findViewById(R.id.editfamilycontact_button_add_contact).performClick();
		// The click starts nothing by itself here; the shadow records the intent, which starts the
		// picker and later matches the result.
		Intent pickIntent = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
		ActivityController<AddContactActivity> picker = Robolectric.buildActivity(AddContactActivity.class, pickIntent).setup();
		AddContactActivity act = picker.get();
		ListView list = (ListView) act.findViewById(R.id.addcontact_listview_contact);
		AddContactAdapter adapter = (AddContactAdapter) list.getAdapter();

		// pinyin order under letters, the letter shown on a group's first row only
		assertEquals("alice|A Bob|B* 李四|L Mary0|M Mary1 Mary2 Mary3 Mary4 Mary5 Mary6 Mary7 Mary8 Mary9 Mary10 Mary11"
				+ " 王五|W 张三|Z 110报警|#", rows(adapter, list));

		// touching "W" on the bar jumps to 王五
		SideBar bar = (SideBar) act.findViewById(R.id.addcontact_view_sidebar);
		// The centre of slot 22, the letter W: on a 540 px bar, 540 × 22.5 / 27 = 450.
		float y = bar.getHeight() * (22 + 0.5f) / SideBar.LETTERS.length;
		long t = SystemClock.uptimeMillis();
		// The down event alone reports the letter and shows the dialog, because the bar's choose
		// starts at -1.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("W", ((TextView) act.findViewById(R.id.addcontact_textview_dialog)).getText().toString());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
		// Idling the main looper lets any work posted by the jump run before the position is read.
		// Counting from alice at 0, the 王五 row is position 15.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15, list.getFirstVisiblePosition());

		// search by number, by Chinese, by pinyin initials; clearing restores the list
		EditText search = (EditText) act.findViewById(R.id.filter_edit);
		search.requestFocus();
		// Of all the numbers, only 13700000003 contains 137.
		assertEquals("李四", search(search, adapter, "137"));
		assertEquals("王五", search(search, adapter, "王"));
		assertEquals("张三", search(search, adapter, "zs"));
		// Clearing brings back all 18 added contacts.
		assertEquals(18, search(search, adapter, null).split(" ").length);
		// Only 13800000001 contains 1380, so the first row afterwards is the one clicked next.
		assertEquals("张三", search(search, adapter, "1380"));

		// picking returns name and number to the editor
		list.getChildAt(0).findViewById(R.id.addcontact_button_addbtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, act.isFinishing());
		// Results are not passed between activities automatically here, so the picker's code and
		// intent are handed to the editor directly.
		shadowOf(editor.get()).receiveResult(pickIntent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		assertEquals("张三", ((TextView) editor.get().findViewById(R.id.editfamilycontact_edittext_name)).getText().toString());
		assertEquals("13800000001", ((TextView) editor.get().findViewById(R.id.editfamilycontact_edittext_phone)).getText().toString());
		picker.pause().stop().destroy();
		editor.pause().stop().destroy();
	}

	/**
	 * Saves a number under the given box serial, as that box's user would have done.
	 */
	private static void saveUserContact(String admin, String number) {
		Contact contact = new Contact();
		contact.setName("x");
		contact.setPhone(number);
		contact.setAdmin(admin);
		ContactDao.getInstance().saveUserContact(contact);
	}

	/** Rows as "name|letter" where a letter header shows, else "name"; "*" marks a disabled add button. */
	private static String rows(AddContactAdapter adapter, ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView letter = (TextView) row.findViewById(R.id.addcontact_textview_catalog);
			sb.append(i == 0 ? "" : " ").append(((TextView) row.findViewById(R.id.addcontact_textview_title)).getText());
			if (letter.getVisibility() == View.VISIBLE) {
				sb.append('|').append(letter.getText());
			}
			if (!row.findViewById(R.id.addcontact_button_addbtn).isEnabled()) {
				sb.append('*');
			}
		}
		return sb.toString();
	}

	/** Types the text (null: taps the clear button) and waits for the background search to refresh the list; the rows' names. */
	private static String search(EditText box, AddContactAdapter adapter, String text) throws Exception {
		// An array, so the anonymous observer can change the count.
		final int[] refreshed = { 0 };
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshed[0]++;
			}
		};
		adapter.registerDataSetObserver(observer);
		if (text != null) {
			box.setText(text);
		} else {
			// the clear button at the right end of the box
			float x = box.getWidth() - box.getPaddingRight() - 1;
			long t = SystemClock.uptimeMillis();
			box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
			box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
		}
		// Polls for up to 1000 × 10 ms = 10 s, idling the main looper each time so that a result
		// posted back by the search can run. The loop stops at the first data-set change.
		for (int i = 0; i < 1000 && refreshed[0] == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Unregistering means the next call counts only its own refresh.
		adapter.unregisterDataSetObserver(observer);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Reads the adapter's items instead of views, so every match is listed whether or not
			// it is on screen.
			sb.append(i == 0 ? "" : " ").append(adapter.getItem(i).getName());
		}
		return sb.toString();
	}
}
