/*
 * Lists up to three teammates, each a name paired with a box serial number, and opens
 * EditteamateContactActivity to add one or edit one. Each entry is kept in two SharedPreferences
 * files, one for names and one for box ids, keyed by a slot number from 0 to 2. getPartnerDto
 * reads all of storage on every call through loadTeammateLocationData, which writes two shared
 * fields that are read right afterwards. showContent reloads the adapter from storage and switches
 * between the list and the empty-state view.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.adapter.PartnerDtoAdapter;
import com.quaritix.dto.PartnerDto;

import java.util.ArrayList;
import java.util.List;

/**
 * 队友设置
 * 
 */
public class SetteammateContactActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Two separate files. Keys inside them end with the slot index, so slot 2's box id is
	 * "myTeammate_boxId2".
	 */
	private static final String SHAREDPREFERENCES_MYTEAMMATE_NAME = "myteammate_name"; // 队友
	private static final String SHAREDPREFERENCES_MYTEAMMATE_BOXID = "myteammate_boxId"; // 队友id

	private SharedPreferences myTeammateName; // 定义全局对象，存储本地联系人名字
	private SharedPreferences myTeammateBoxID; // 定义全局对象，存储智能盒子的唯一id

	/**
	 * Values for the slot loaded most recently. Each load overwrites them.
	 */
	private String myTeammate_name;
	private String myTeammate_boxId;

	private ViewGroup noMessageViewGroup;
	private ListView contactListView;
	private PartnerDtoAdapter contactAdapter;
	AlertDialog dlg;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_setteammate_contact;
	}

	@Override
	protected void initViews() {
		findViewById(R.id.setteammatecontact_imageview_addbtn).setOnClickListener(this);
		noMessageViewGroup = (ViewGroup) findViewById(R.id.setteammatecontact_layout_nomessage);
		initListView();
		dlg = new AlertDialog.Builder(getActivity()).setTitle("正在加载")
				.setView(new ProgressBar(getActivity())).create();
	}

	@Override
	protected void initDatas() {
	}

	@Override
	protected void showContent() {
		if (getPartnerDto().size() > 0) {
			noMessageViewGroup.setVisibility(View.GONE);
			contactListView.setVisibility(View.VISIBLE);
		} else {
			noMessageViewGroup.setVisibility(View.VISIBLE);
			contactListView.setVisibility(View.GONE);
		}
		contactAdapter.setDatas(getPartnerDto());
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * @return List<PartnerDto> 添加后的队友列表
	 */
	public List<PartnerDto> getPartnerDto() {
		List<PartnerDto> partnerDtos = new ArrayList<>();
		// A slot becomes an entry only when both its name and box id are non-empty. If only slot 1
		// is filled, the list has one entry, at position 0.
		for (int i = 0; i < 3; i++) {
			PartnerDto pamilyDto = new PartnerDto();
			// This must run first, because the checks below read the fields it fills.
			loadTeammateLocationData(i);
			if (myTeammate_name != null && !myTeammate_name.equals("")) {
				pamilyDto.setName(myTeammate_name);
				if (myTeammate_boxId != null && !myTeammate_boxId.equals("")) {
					pamilyDto.setBoxSerialNumber(myTeammate_boxId);
					partnerDtos.add(pamilyDto);
				}
			}
		}
		return partnerDtos;
	}

	/**
	 * 初始化
	 */
	private void initListView() {
		contactListView = (ListView) findViewById(R.id.setteammatecontact_listview_contact);
		// Starts with the current stored entries, and showContent later swaps in fresh data.
		contactAdapter = new PartnerDtoAdapter(this, getPartnerDto());
		contactListView.setAdapter(contactAdapter);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Sends the list position as the index, with the row's name and box id
						// taken from the adapter.
						Intent editIntent = new Intent(
								SetteammateContactActivity.this,
								EditteamateContactActivity.class);
						editIntent
								.putExtra(
										"editTeammateType",
										EditteamateContactActivity.EditTeammateType.EDITTEAMMATE_EDIT
												.toString());

						// position &&& name &&& id
						editIntent.putExtra("upDataIndex", position);
						String name = contactAdapter.getItem(position)
								.getName();
						String boxId = contactAdapter.getItem(position)
								.getBoxSerialNumber();
						editIntent.putExtra("upDataName", name);
						editIntent.putExtra("upDataBoxId", boxId);
						startActivity(editIntent);
					}
				});
	}

	/**
	 * @param index
	 *            下标 加载本地联系人信息
	 */
	private void loadTeammateLocationData(int index) {
		// A missing key returns null, and getPartnerDto skips that slot.
		myTeammateName = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_MYTEAMMATE_NAME, Context.MODE_PRIVATE);
		myTeammate_name = myTeammateName.getString("myTeammate_name" + index,
				null);

		myTeammateBoxID = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_MYTEAMMATE_BOXID, Context.MODE_PRIVATE);
		myTeammate_boxId = myTeammateBoxID.getString("myTeammate_boxId"
				+ index, null);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setteammatecontact_imageview_addbtn:
			// At most three teammates fit, matching the three slots that are scanned.
			if (getPartnerDto().size() < 3) {
				Intent addIntent = new Intent(this,
						EditteamateContactActivity.class);
				addIntent
						.putExtra(
								"editTeammateType",
								EditteamateContactActivity.EditTeammateType.EDITTEAMMATE_ADD
										.toString());
				// The new entry's index is the current count. For example, with one teammate
				// stored it is 1.
				addIntent.putExtra("addDataIndex", getPartnerDto().size());
				startActivity(addIntent);
			} else {
				showMsg("允许保存的队友人数已达到上限"); // 上限为3个
			}
			break;
		default:
			break;
		}
	}


}
