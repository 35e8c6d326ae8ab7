/*
 * Adds, edits or deletes one teammate (a name plus a box ID), chosen by the "editTeammateType"
 * intent extra. Save and delete each fetch the full partner list from SetteammateContactActivity
 * and change one entry. The entry is checked with isPass, the whole list with isValid, and then
 * SendUpData uploads the list on a background task. Only after the server answers with status "OK"
 * are the local slots updated. The slots are indexed keys in two SharedPreferences files, and they
 * are written through the shared myTeammate_name and myTeammate_boxId buffer fields.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.dto.PartnerDto;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

import org.json.JSONObject;

public class EditteamateContactActivity extends BaseActivity implements View.OnClickListener{
	private TextView titleTextView;
	private EditText boxidEditText;
	private EditText nameEditText;
	private Button deleteButton;
	
	/**
	 * Progress dialog created in initViews and shown for the length of each upload, so initViews
	 * must run before SendUpData.
	 */
	AlertDialog dlg;

	private EditTeammateType editTeammateType;
	
	/**
	 * Names and box IDs live in separate preference files; slot n uses the key prefix followed by
	 * n, for example "myTeammate_name2".
	 */
	private SharedPreferences myTeammateName;
	private SharedPreferences myTeammateBoxID;
	private static final String SHAREDPREFERENCES_MYTEAMMATE_NAME = "myteammate_name";
	private static final String SHAREDPREFERENCES_MYTEAMMATE_BOXID = "myteammate_boxId";
	
	/**
	 * Buffer shared by the slot helpers: loadTeammateLocationData fills these fields, and
	 * saveTeammateLocationData writes whatever they hold.
	 */
	private String myTeammate_name;
	private String myTeammate_boxId;
	
	/**
	 * Position where a new teammate is inserted in the list and in the slots; it is 0 when the
	 * extra is absent.
	 */
	private int addDataIndex;
	/**
	 * Position of the edited or deleted teammate; the name and box ID are also reused to hold the
	 * text field contents during a save.
	 */
	private int upDataIndex;
	private String upDataName;
	private String upDataBoxId;
	
	//用于区分添加还是修改
	public enum EditTeammateType {
		//联系人add
		EDITTEAMMATE_ADD,
		//联系人修改edit
		EDITTEAMMATE_EDIT;

		/**
		 * Matches the enum constant names exactly. Unknown text returns null, so initViews takes
		 * neither branch, and a null argument throws a NullPointerException at equals.
		 */
		public static EditTeammateType getFromString(String str) {

			if (str.equals(EDITTEAMMATE_ADD.toString())) {
				return EDITTEAMMATE_ADD;
			} else if (str.equals(EDITTEAMMATE_EDIT.toString())) {
				return EDITTEAMMATE_EDIT;
			} else {
				return null;
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_edit_teammate_contact;
	}

	@Override
	protected void initViews() {
		titleTextView = (TextView) findViewById(R.id.editteammatecontact_textview_title);
		boxidEditText = (EditText) findViewById(R.id.editteammatecontact_edittext_boxid);
		nameEditText = (EditText) findViewById(R.id.editteammatecontact_edittext_name);
		
		deleteButton = (Button)findViewById(R.id.editteammatecontact_button_delete);
		deleteButton.setOnClickListener(this);
		Button saveButton = (Button)findViewById(R.id.editteammatecontact_button_save);
		saveButton.setOnClickListener(this);
		
		String editContactTypeStr = getIntent().getStringExtra("editTeammateType");
		editTeammateType = EditTeammateType.getFromString(editContactTypeStr);
		
		if (editTeammateType == EditTeammateType.EDITTEAMMATE_ADD)
		{
			titleTextView.setText("新增队友");
			addDataIndex = getIntent().getIntExtra("addDataIndex", 0);
			deleteButton.setVisibility(View.GONE);
		}else if (editTeammateType == EditTeammateType.EDITTEAMMATE_EDIT)
		{
			titleTextView.setText("编辑队友");
			deleteButton.setVisibility(View.VISIBLE);
			upDataIndex = getIntent().getIntExtra("upDataIndex", 0);
			upDataName = getIntent().getStringExtra("upDataName");
			upDataBoxId = getIntent().getStringExtra("upDataBoxId");
			nameEditText.setText(upDataName);
			boxidEditText.setText(upDataBoxId);
		}
		// Built once and reused, so repeated saves show the same dialog.
		dlg = new AlertDialog.Builder(getActivity()).setTitle("正在保存").setView(new ProgressBar(getActivity())).create();
	}

	@Override
	protected void initDatas() {
		
	}

	@Override
	protected void showContent() {
		
	}
	
	//读取队友和ID
	private void loadTeammateLocationData(int index){
		//取出队友名字
		myTeammateName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_NAME,Context.MODE_PRIVATE);
		// Null when the slot has never been written or has been cleared.
		myTeammate_name = myTeammateName.getString("myTeammate_name"+index, null);
		//取出队友ID
		myTeammateBoxID = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_BOXID,Context.MODE_PRIVATE);
		myTeammate_boxId = myTeammateBoxID.getString("myTeammate_boxId"+index, null);
	}
	
	//储存队友和ID
	private void saveTeammateLocationData(int index){
		//存入队友名字
		myTeammateName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_NAME,Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is stored before the next slot is read.
		Editor editorName = myTeammateName.edit();
		editorName.putString("myTeammate_name"+index,myTeammate_name);
		editorName.commit();
		//存入队友ID
		myTeammateBoxID = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_BOXID,Context.MODE_PRIVATE);
		Editor editorBoxId = myTeammateBoxID.edit();
		editorBoxId.putString("myTeammate_boxId"+index,myTeammate_boxId);
		editorBoxId.commit();
	}
		//清除指定位置的队友名字与ID
			private void savefillLastLocationData(int index)
			{
				//清除队友名字
				myTeammateName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_NAME,Context.MODE_PRIVATE);
				Editor editorName = myTeammateName.edit();
				// A null value removes the key, so a later load returns null for this slot.
				editorName.putString("myTeammate_name"+index,null);
				editorName.commit();
				//清除队友ID
				myTeammateBoxID = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_BOXID,Context.MODE_PRIVATE);
				Editor editorBoxId = myTeammateBoxID.edit();
				editorBoxId.putString("myTeammate_boxId"+index,null);
				editorBoxId.commit();
			}
	
	/**
	 * Checks every partner in list order and reports only the first failure. Name length is
	 * counted in GBK bytes: 5 Chinese characters take 10 bytes and pass, 6 take 12 and fail. An
	 * empty list returns true, and any exception is reported to CrashReport and returns false with
	 * no message.
	 */
	private Boolean isValid(List<PartnerDto> partnerDtos) {
		try {
			for (PartnerDto item : partnerDtos) {
				if (item.getName().equals("")) {
					showMsg("队友的名称不得为空");
					return false;
				}
				
				if (item.getName().getBytes("GBK").length > 10) {
					showMsg("队友的名称不得大于10个字符");
					return false;
				}
				
				if (item.getBoxSerialNumber().equals("")) {
					showMsg("队友的盒子ID不得为空");
					return false;
				}
				
				if (item.getBoxSerialNumber().length() > 6) {
					showMsg("队友的盒子ID输入有误");
					return false;
				}
			}

			return true;
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			return false;
		}
	}
	/**
	 * Validates a single entry from the input fields, and isshowMsg decides whether a toast
	 * explains the failure. Box ID examples: "123456" passes, "099999" parses to 99999 and fails,
	 * and "12a" throws NumberFormatException, which the catch turns into false.
	 */
	private Boolean isPass(String name ,String boxId ,boolean isshowMsg)
	{
		try {
				if (name.equals("")) {
					if(isshowMsg)
						{
							showMsg("队友的名称不得为空");
						}
					return false;
				}
				
				if (name.getBytes("GBK").length > 10) {
					if(isshowMsg)
					{
						showMsg("队友的名称不得大于10个字符");
					}
					return false;
				}
				
				if (boxId.equals("")) {
					if(isshowMsg)
					{
						showMsg("队友的盒子ID不得为空");
					}
					return false;
				}
				
				// A non-numeric ID, or one beyond int range, throws. It is caught below and
				// returns false with the same message.
				if (Integer.valueOf(boxId) < 100000) {
					if(isshowMsg)
					{
						showMsg("队友的盒子ID输入有误");
					}
					return false;
				}
			
			return true;
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			if(isshowMsg)
			{
				showMsg("队友的盒子ID输入有误");
			}
			return false;
		}
	}
	
	/**
	 * 保存联系人数据
	 */
	private void saveTeammate(){
		// Tag 0 tells onPostExecute to write one slot instead of compacting all of them.
		int  saveTag = 0;
		upDataName = nameEditText.getText().toString();
		upDataBoxId = boxidEditText.getText().toString();
		//修改后的所有队友
		List<PartnerDto> partnerDtos = new SetteammateContactActivity().getPartnerDto();
		
		if(editTeammateType == EditTeammateType.EDITTEAMMATE_ADD)
		{
			myTeammate_name = upDataName;
			myTeammate_boxId = upDataBoxId;
			if(!isPass(myTeammate_name,myTeammate_boxId,true)) return ;
			
			PartnerDto partnerDto= new PartnerDto();
			partnerDto.setName(upDataName);
			partnerDto.setBoxSerialNumber(upDataBoxId);
			// Inserting shifts later entries up by one; addDataIndex must lie between 0 and the
			// list size.
			partnerDtos.add(addDataIndex, partnerDto);
		}else if (editTeammateType == EditTeammateType.EDITTEAMMATE_EDIT) {
			myTeammate_name = upDataName;
			myTeammate_boxId = upDataBoxId;
			if(!isPass(myTeammate_name,myTeammate_boxId,true)) return ;
			
			PartnerDto partnerDto= new PartnerDto();
			partnerDto.setName(upDataName);
			partnerDto.setBoxSerialNumber(upDataBoxId);
			// Replaces the entry in place; upDataIndex must be below the list size.
			partnerDtos.set(upDataIndex, partnerDto);
		}
		// The whole list is checked again, so an invalid existing entry also blocks the upload.
		if (isValid(partnerDtos)) {
			if(editTeammateType == EditTeammateType.EDITTEAMMATE_ADD)
			{
				// This toast appears before the server replies; the result toast comes later from
				// onPostExecute.
				showMsg("添加完成");
			}else if (editTeammateType == EditTeammateType.EDITTEAMMATE_EDIT) {
				showMsg("修改完成");
			}
			SendUpData(partnerDtos,saveTag);
		}
	}
	
	private void deleteTeamma()
	{
		// Tag 1 makes onPostExecute compact the local slots once the server has accepted the
		// shorter list.
		int deleteTag =1;
		//修改后的所有队友
		List<PartnerDto> partnerDtos = new SetteammateContactActivity().getPartnerDto();

		// Removes by position, so the entries after it move down by one.
		partnerDtos.remove(upDataIndex);
		//非烂了才上传
		if (isValid(partnerDtos)) {
			showMsg("删除完毕");
			SendUpData(partnerDtos,deleteTag);
		}
	}

	
	/**
	 * doInBackground runs updatePartners off the UI thread, and onPostExecute runs on the UI
	 * thread, where it closes the dialog and touches views.
	 */
	private void SendUpData(final List<PartnerDto> partnerDtos,final int tag) {
		dlg.show();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return MainApp.getInstance().updatePartners(partnerDtos);
			}

			@Override
			protected void onPostExecute(String result) {
				dlg.cancel();

				JSONObject jsonObject;
				try {
					// A null result only closes the dialog; no toast appears and the screen stays
					// open.
					if (result != null) {
						jsonObject = new JSONObject(result);
						// A missing "status" or "message" key throws JSONException, which the
						// catch reports as a failed save.
						if (jsonObject.getString("status").equals("OK")) {
							// In add or edit mode, the buffer fields still hold the values that
							// saveTeammate validated, and they are written to the chosen slot.
							if(tag == 0)
							{
								if(editTeammateType == EditTeammateType.EDITTEAMMATE_ADD)
								{
									saveTeammateLocationData(addDataIndex);
								}else if (editTeammateType == EditTeammateType.EDITTEAMMATE_EDIT) {
									saveTeammateLocationData(upDataIndex);
								}
							}else
							{
								// The slots still hold the list before the delete.
								List<PartnerDto> stored = new SetteammateContactActivity().getPartnerDto();
								//删除后队友的新位置
								int newIndex = 0;
								// Example with 3 slots and upDataIndex 1: i=0 is copied to slot 0;
								// i=1 is cleared; i=2 is loaded, saved to slot 1, and then, being
								// last, its own slot 2 is cleared, which leaves slots 0 and 1
								// filled.
								int i =0;
								for(i=0;i<stored.size();i++)
								{
									loadTeammateLocationData(i);
									//不等于要删除的就储存
									if(i!=upDataIndex)
									{
										saveTeammateLocationData(newIndex);
										newIndex++;
										if(i==stored.size()-1)
											{
												savefillLastLocationData(i);
											}
									}else
									{
										//还要把i处的名字与ID清除
										savefillLastLocationData(i);
									}
								}
							}
							Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
							// The screen closes only after a confirmed save; on failure it stays
							// open so the user can retry.
							finish();
						} else {
							Toast.makeText(getActivity(), jsonObject.getString("message") + "，保存失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					CrashReport.postCatchedException(e);
					Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute((Void) null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editteammatecontact_button_save:
			saveTeammate();
			break;
		case R.id.editteammatecontact_button_delete:
			deleteTeamma();
			break;
		default:
			break;
		}
	}
	
}
