/*
 * Shows up to three family contacts and opens the edit screen to add one or change one. Each
 * contact is stored in three SharedPreferences files (names, phones, mails), with one key per slot
 * from 0 to 2. getFamilyDto rebuilds the list from storage on every call. For each slot it has
 * loadFamilyLocationData fill three shared fields and then reads them, so those two steps must run
 * in that order. initViews builds the list and its adapter. showContent reloads the adapter and
 * switches between the list and the empty-state view. A tapped row goes to
 * EditfamilyContactActivity in edit mode, and the add button goes there in add mode with the next
 * free index.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.adapter.FamilyDtoAdapter;
import com.quaritix.dto.FamilyDto;

import java.util.ArrayList;
import java.util.List;

public class SetfamilyContactActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Each constant names a separate preferences file. Keys inside a file end with the slot
	 * number, so slot 1's phone is key "myFamily_phone1" in file "myfamily_phone".
	 */
	private static final String SHAREDPREFERENCES_MYFAMILY_NAME = "myfamily_name"; // 家庭成员名字
	private static final String SHAREDPREFERENCES_MYFAMILY_PHONE = "myfamily_phone"; // 家庭成员电话
	private static final String SHAREDPREFERENCES_MYFAMILY_MAIL = "myfamily_mail"; // 家庭成员邮箱

	private SharedPreferences myFamilyName; // 定义全局对象，存储本地联系人名字
	private SharedPreferences myFamilyPhone; // 定义全局对象，存储本地联系人电话
	private SharedPreferences myFamilyMail; // 定义全局对象，存储本地联系人邮箱

	/**
	 * Scratch values for the slot loaded most recently. Every loadFamilyLocationData call
	 * overwrites them, and getFamilyDto reads them straight after.
	 */
	private String myFamily_name;
	private String myFamily_phone;
	private String myFamily_mail;

	private ViewGroup noMessageViewGroup;
	private ListView contactListView;
	private FamilyDtoAdapter contactAdapter;
	AlertDialog dlg;

	/**
	 * Item ids for the two long-press menu entries.
	 */
	private static final int MENU_MESSAGE = 1;
	private static final int MENU_DELETE = 2;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_setfamily_contact;
	}

	@Override
	protected void initViews() {
		findViewById(R.id.setfamilycontact_imageview_addbtn)
				.setOnClickListener(this);
		noMessageViewGroup = (ViewGroup) findViewById(R.id.setfamilycontact_layout_nomessage);
		initListView();
		dlg = new AlertDialog.Builder(getActivity()).setTitle("正在加载")
				.setView(new ProgressBar(getActivity())).create();
	}

	@Override
	protected void initDatas() {
	}

	@Override
	protected void showContent() {
		// The count check and the adapter data each read storage again, so a contact saved on the
		// edit screen shows up whenever this runs.
		if (getFamilyDto().size() > 0) {
			noMessageViewGroup.setVisibility(View.GONE);
			contactListView.setVisibility(View.VISIBLE);
		} else {
			noMessageViewGroup.setVisibility(View.VISIBLE);
			contactListView.setVisibility(View.GONE);
		}
		contactAdapter.setDatas(getFamilyDto());
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * @return List<FamilyDto> 添加后的联系人列表
	 */
	public List<FamilyDto> getFamilyDto() {
		// Slots 0 to 2 are checked in order. A slot is listed only when both its name and phone
		// are non-empty, and its mail may be null. For example, with slots 0 and 2 filled and slot
		// 1 empty, the result has two entries, at list positions 0 and 1.
		List<FamilyDto> familyDtos = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			FamilyDto familyDto = new FamilyDto();
			// This must run before the checks below, because they read the fields it sets.
			loadFamilyLocationData(i);
			if (myFamily_name != null && !myFamily_name.equals("")) {
				familyDto.setName(myFamily_name);
				if (myFamily_phone != null && !myFamily_phone.equals("")) {
					familyDto.setPhone(myFamily_phone);
					familyDto.setMail(myFamily_mail);
					familyDtos.add(familyDto);
				}
			}
		}
		return familyDtos;
	}

	/**
	 * 初始化
	 */
	private void initListView() {
		contactListView = (ListView) findViewById(R.id.setfamilycontact_listview_contact);
		// The adapter starts with what storage holds at this moment, and showContent later
		// replaces its data.
		contactAdapter = new FamilyDtoAdapter(this, getFamilyDto());
		contactListView.setAdapter(contactAdapter);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The row's list position is sent as the index, together with its name,
						// phone and mail, which are read from the adapter item at that position.
						Intent editIntent = new Intent(
								SetfamilyContactActivity.this,
								EditfamilyContactActivity.class);
						editIntent
								.putExtra(
										"editfamilycontactType",
										EditfamilyContactActivity.EditfamilycontactType.Editfamilycontact_EDIT
												.toString());

						// position &&& name &&& phone
						editIntent.putExtra("upDataIndex", position);
						String name = contactAdapter.getItem(position).getName();
						String phone = contactAdapter.getItem(position).getPhone();
						String mail = contactAdapter.getItem(position).getMail();
						editIntent.putExtra("upDataName", name);
						editIntent.putExtra("upDataPhone", phone);
						editIntent.putExtra("upDataMail", mail);
						startActivity(editIntent);
					}
				});
	}

	/**
	 * @param index
	 *            下标 加载本地联系人信息
	 */
	private void loadFamilyLocationData(int index) {
		// A missing key returns null, which getFamilyDto treats the same as an empty string.
		myFamilyName = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_MYFAMILY_NAME, Context.MODE_PRIVATE);
		myFamily_name = myFamilyName.getString("myFamily_name" + index, null);

		myFamilyPhone = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_MYFAMILY_PHONE, Context.MODE_PRIVATE);
		myFamily_phone = myFamilyPhone.getString("myFamily_phone" + index, null);

		myFamilyMail = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_MYFAMILY_MAIL, Context.MODE_PRIVATE);
		myFamily_mail = myFamilyMail.getString("myFamily_mail" + index, null);
	}

	// 长按菜单 : 查看 和 删除
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position; // 获取点击事件的下标（从0开始）
		// Adds the view and delete entries under the ids declared above.
		menu.add(0, MENU_MESSAGE, 0, "查看该联系人");
		menu.add(0, MENU_DELETE, 0, "删除该联系人");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position - 1;
		// The superclass handles the selection.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setfamilycontact_imageview_addbtn:
			// The limit of three matches the three slots that getFamilyDto scans.
			if (getFamilyDto().size() < 3) {
				Intent addIntent = new Intent(this,
						EditfamilyContactActivity.class);
				addIntent
						.putExtra(
								"editfamilycontactType",
								EditfamilyContactActivity.EditfamilycontactType.Editfamilycontact_ADD
										.toString());
				// The current count becomes the new slot index. With two contacts stored, the add
				// screen receives 2.
				addIntent.putExtra("addDataIndex", getFamilyDto().size());
				startActivity(addIntent);
			} else {
				showMsg("允许保存的联系人数量已达到上限"); //上限为3个
			}
			break;
		default:
			break;
		}
	}
}
