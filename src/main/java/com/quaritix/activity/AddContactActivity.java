/*
 * Lists the device's phone contacts for picking one, with a letter side bar, a search box and
 * background filtering. initViews first reads every phone row from the contacts provider into
 * contacts, sorted with PinyinComparator. Only then does it build the list, because the adapter is
 * created over that list. Each keystroke starts a worker thread, and the static counter lastest
 * tags each search so only the newest result reaches the adapter. A picked contact goes back to
 * the caller through onClickAddFromMobContact.
 */
package com.quaritix.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritix.R;
import com.quaritix.adapter.AddContactAdapter;
import com.quaritix.dao.ContactDao;
import com.quaritix.entity.Contact;
import com.quaritix.util.CharacterParser;
import com.quaritix.util.PhoneUtil;
import com.quaritix.util.PinyinComparator;
import com.quaritix.view.ClearEditText;
import com.quaritix.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddContactActivity extends BaseActivity implements View.OnClickListener {

	private ListView sortListView;
	private SideBar sideBar;
	private TextView textVieDialog;
	private AddContactAdapter adapter;
	private ClearEditText mClearEditText;
	private CharacterParser characterParser;
	private List<Contact> contacts;
	private PinyinComparator pinyinComparator;

	/**
	 * Number of the latest search started. Being static, it is shared by every instance of this
	 * screen and is never reset.
	 */
	private static int lastest = 0;

	private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER,
					Phone.CONTACT_ID, Phone.LABEL };

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_contact;
	}

	@Override
	protected void initViews() {
		pinyinComparator = new PinyinComparator();
		characterParser = CharacterParser.getInstance();
		// Must run before initSortListview, because the adapter receives contacts when it is
		// constructed. If the provider query returns null, contacts stays null.
		initPhoneContacts();
		initSortListview();
	}

	@Override
	protected void initDatas() {
	}

	@Override
	protected void showContent() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	public void onClickAddFromMobContact(String name, String mob) {
		Intent intent = new Intent();
		intent.putExtra("name", name);
		intent.putExtra("mob", mob);
		// The result code is RESULT_CANCELED even when a contact is chosen, so the caller has to
		// check the name and mob extras rather than the code.
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	public void initSortListview() {
		sideBar = (SideBar) findViewById(R.id.addcontact_view_sidebar);
		textVieDialog = (TextView) findViewById(R.id.addcontact_textview_dialog);
		sideBar.setTextView(textVieDialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String str) {
				int position = adapter.getPositionForSection(str.charAt(0));
				// -1 means the adapter has no entry for that letter, and the list is left where it
				// is.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});
		sortListView = (ListView) findViewById(R.id.addcontact_listview_contact);
		sortListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideKeyboard();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		List<Contact> userContacts = ContactDao.getInstance().getUserContacts();
		adapter = new AddContactAdapter(this, contacts, userContacts);
		sortListView.setAdapter(adapter);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!TextUtils.isEmpty(s)) {
					adapter.setSearchingString(s.toString());
					searchList(s.toString());
				} else {
					adapter.setSearchingString("");
					searchList("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	// Filters in the background; only the most recent search updates the list
	public void searchList(final String s) {
		// Example: typing a then ab gives ids 1 and 2. If the thread for a finishes after ab was
		// typed, lastest is 2 and its result is dropped. The check is repeated on the UI thread
		// because a newer search can start between posting and running.
		final int searchId = (lastest = lastest + 1);
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<Contact> filterDateList = new ArrayList<Contact>();
				if (TextUtils.isEmpty(s)) {
					// An empty query shows the full list itself, not a copy of it.
					filterDateList = contacts;
				} else {
					filterDateList = PhoneUtil.search(s, contacts);
				}
				if (searchId == lastest) {
					final List<Contact> finalFilterDateList = filterDateList;
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (searchId == lastest) {
								refreshList(finalFilterDateList);
							}
						}
					});
				}
			}
		}).start();

	}

	public void refreshList(List<Contact> filterDateList) {
		adapter.updateListView(filterDateList);
	}

	private void initPhoneContacts() {
		ContentResolver cr = getContentResolver();
		// Phone.CONTENT_URI has one row per phone number, so a contact with two numbers becomes
		// two Contact entries sharing one id.
		Cursor phoneCursor = cr.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
		if (phoneCursor != null) {
			contacts = new ArrayList<Contact>();
			while (phoneCursor.moveToNext()) {
				Long contactId = phoneCursor.getLong(phoneCursor.getColumnIndex(Phone.CONTACT_ID));
				String name = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DISPLAY_NAME));
				// Rows with a null or blank display name are skipped. The number is not checked.
				if (name == null || name.trim().equals("")) {
					continue;
				}
				String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
				Contact contact = new Contact();
				contact.setId(contactId);
				contact.setName(name);
				contact.setPhone(phoneNumber);
				contacts.add(contact);
			}
			Collections.sort(contacts, pinyinComparator);
		}
		// Closes the cursor whether or not any rows were read. A null cursor is skipped.
		if (phoneCursor != null && !phoneCursor.isClosed()) {
			phoneCursor.close();
		}
	}

}
