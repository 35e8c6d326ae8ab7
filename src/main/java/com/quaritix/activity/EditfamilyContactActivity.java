/*
 * Lets the user add one family contact at a chosen list position, or edit or delete the contact at
 * a given position, picking the mode from the intent extra editfamilycontactType in initViews.
 * Save and delete both take the contact list from SetfamilyContactActivity.getFamilyDto, validate
 * it, and send the whole list through MainApp.updateFamily in a background task while a progress
 * dialog shows. Only after the server answers with status OK does the activity copy the change
 * into three SharedPreferences files (name, phone, mail) keyed by list index, then finish. The
 * myFamily_* fields carry values between validation, slot loads and slot writes, so whatever they
 * last held is what gets stored.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.dto.FamilyDto;
import com.valledex.util.CommonMethod;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EditfamilyContactActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Each contact field has its own preferences file, and inside it the key is a prefix plus the
	 * list index, such as myFamily_phone2 for the third contact.
	 */
	private static final String SHAREDPREFERENCES_MYFAMILY_NAME = "myfamily_name",
								SHAREDPREFERENCES_MYFAMILY_PHONE = "myfamily_phone",
								SHAREDPREFERENCES_MYFAMILY_MAIL = "myfamily_mail";
	private TextView titleTextView;
	private EditText nameEditText,phoneEditText,mailEditText;
	private Button deleteButton;
	AlertDialog dlg;
	private SharedPreferences myFamilyName,myFamilyPhone,myFamilyMail;
	/**
	 * myFamily_* are the working values that the slot load and save methods read and write;
	 * upData* first hold the edited contact's incoming values and later the current field text.
	 */
	private String myFamily_name,myFamily_phone,myFamily_mail,
								upDataName,upDataPhone,upDataMail;
	/**
	 * addDataIndex is the insert position in ADD mode and upDataIndex the edited or deleted
	 * position in EDIT mode; each is 0 if its extra is absent.
	 */
	private int addDataIndex,upDataIndex;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_edit_family_contact;
	}
	@Override
	protected void initViews() {
		titleTextView = (TextView) findViewById(R.id.editfamilycontact_textview_title);
		mailEditText = (EditText) findViewById(R.id.editfamilycontact_edittext_mail);
		nameEditText = (EditText) findViewById(R.id.editfamilycontact_edittext_name);
		phoneEditText = (EditText) findViewById(R.id.editfamilycontact_edittext_phone);
		deleteButton = (Button) findViewById(R.id.editfamilycontact_button_delete);
		deleteButton.setOnClickListener(this);
		findViewById(R.id.editfamilycontact_button_save).setOnClickListener(this);
		findViewById(R.id.editfamilycontact_button_add_contact).setOnClickListener(this);
		
		// saveFamily and SendUpData both branch on editfamilycontactType, so it must be set here
		// before either runs.
		String editfamilycontactTypeStr = getIntent()
				.getStringExtra("editfamilycontactType");
			editfamilycontactType = EditfamilycontactType.getFromString(editfamilycontactTypeStr);
		if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_ADD) {
			titleTextView.setText("新增联系人");
			addDataIndex = getIntent().getIntExtra("addDataIndex", 0);
			// Nothing is stored at the new position yet, so delete is hidden, which also keeps
			// deleteFamily from running with an unset upDataIndex.
			deleteButton.setVisibility(View.GONE);
		}else if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_EDIT) {
			titleTextView.setText("编辑联系人");
			deleteButton.setVisibility(View.VISIBLE);
			upDataIndex = getIntent().getIntExtra("upDataIndex", 0);
			upDataName = getIntent().getStringExtra("upDataName");
			upDataPhone = getIntent().getStringExtra("upDataPhone");
			upDataMail = getIntent().getStringExtra("upDataMail");
			// The fields are prefilled with the contact's current values, so pressing save without
			// edits sends them back unchanged.
			nameEditText.setText(upDataName);
			phoneEditText.setText(upDataPhone);
			mailEditText.setText(upDataMail);
		}	
		
		// The dialog is built once and reused by every SendUpData call, so initViews must run
		// before any save or delete.
		dlg = new AlertDialog.Builder(getActivity()).setTitle("正在保存").setView(new ProgressBar(getActivity())).create();
	}

	@Override
	protected void initDatas() {
		
	}

	@Override
	protected void showContent() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not checked; any returned intent with both name and mob
		// extras fills name and phone and leaves mail as it was.
		if(data != null) {
			Bundle bundle = data.getExtras();
			String name = bundle.getString("name");
			String mob  = bundle.getString("mob");
			if (name != null && mob != null) {
				nameEditText.setText(name);
				phoneEditText.setText(mob);
			}
		}
	}
	
	/**
	 * Reads slot i from all three files into the myFamily_* fields and overwrites what they held;
	 * a missing key yields null.
	 */
	private void loadFamilyLocationData(int i){
		//加载数据
		myFamilyName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_NAME, Context.MODE_PRIVATE);
		myFamily_name = myFamilyName.getString("myFamily_name"+i, null);
		
		myFamilyPhone = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_PHONE, Context.MODE_PRIVATE);
		myFamily_phone = myFamilyPhone.getString("myFamily_phone"+i, null);
		
		myFamilyMail = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_MAIL, Context.MODE_PRIVATE);
		myFamily_mail = myFamilyMail.getString("myFamily_mail"+i, null);
		
	}
	
	/**
	 * Writes the current myFamily_* fields into slot i and commits each file synchronously in
	 * turn; a null field removes that key, because putString with null acts as remove.
	 */
	private void saveFamilyLocationData(int i){
		//保存数据
		myFamilyName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorName = myFamilyName.edit();
		editorName.putString("myFamily_name"+i, myFamily_name);
		editorName.commit();
		
		myFamilyPhone = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_PHONE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorPhone = myFamilyPhone.edit();
		editorPhone.putString("myFamily_phone"+i, myFamily_phone);
		editorPhone.commit();
		
		myFamilyMail = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_MAIL, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorMail = myFamilyMail.edit();
		editorMail.putString("myFamily_mail"+i, myFamily_mail);
		editorMail.commit();
		
	}
	
	/**
	 * Clears slot i in all three files by putting null, which removes each key, so a later load of
	 * i yields null.
	 */
	private void savefillLastLocationData(int i){
		//清除数据
		myFamilyName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorName = myFamilyName.edit();
		editorName.putString("myFamily_name"+i, null);
		editorName.commit();
		
		myFamilyPhone = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_PHONE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorPhone = myFamilyPhone.edit();
		editorPhone.putString("myFamily_phone"+i, null);
		editorPhone.commit();
		
		myFamilyMail = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_MAIL, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorMail = myFamilyMail.edit();
		editorMail.putString("myFamily_mail"+i, null);
		editorMail.commit();
		
	}
	
	/**
	 * Applies the same rules as isPass to each contact, always showing the message, and stops at
	 * the first failure. A null name, phone or mail throws inside the loop; the exception is
	 * reported to CrashReport and the list counts as invalid.
	 */
	private Boolean isValid(List<FamilyDto> familyDtos) {
		try {
			for (FamilyDto familyDto : familyDtos) {
				if (familyDto.getName().equals("")) {
					showMsg("家人的名称不得为空");
					return false;
				}
				// GBK encodes a Chinese character in two bytes and ASCII in one, so the limit
				// allows five Chinese characters or ten Latin letters; for example 张三丰 is 6 bytes
				// and passes.
				if (familyDto.getName().getBytes("GBK").length > 10) {
					showMsg("家人的名称不得大于10个字符");
					return false;
				}

				if (familyDto.getPhone().equals("")) {
					showMsg("家人的手机号码不得为空");
					return false;
				}
				if (!CommonMethod.isMobile(familyDto.getPhone())) {
					showMsg("家人的手机号码不正确");
					return false;
				}
				// An empty mail is accepted, and only a non-empty one has to match checkEmail.
				if (!checkEmail(familyDto.getMail())&&!familyDto.getMail().equals("")) {
					showMsg("邮箱的格式不正确，并不能为空");
					return false;
				}
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			return false;
		}
		return true;
	}
	
	/**
	 * Validates one contact's name, phone and mail in that order; isshowMsg decides whether the
	 * first failing rule is shown, and any failure or exception returns false.
	 */
	private Boolean isPass(String familyName,String familyPhone,String familyMail, boolean isshowMsg) {
		try {
			if (familyName.equals("")) {
				if (isshowMsg) {
					showMsg("家人的名称不得为空");
				}
				return false;
			}
			if (familyName.getBytes("GBK").length > 10) {
				if (isshowMsg) {
					showMsg("家人的名称不得大于10个字符");
				}
				return false;
			}

			if (familyPhone.equals("")) {
				if (isshowMsg) {
					showMsg("家人的手机号码不得为空");
				}
				return false;
			}
			if (!CommonMethod.isMobile(familyPhone)) {
				if (isshowMsg) {
					showMsg("家人的手机号码不正确");
				}
				return false;
			}
			if (!checkEmail(familyMail)&&!familyMail.equals("")) {
				if (isshowMsg) {
					showMsg("邮箱的格式不正确，并不能为空");
				}
				return false;
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			return false;
		}
		return true;
	}
	
	private static boolean checkEmail(String email) {
		  boolean flag = false;
		    try{
		    String check = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\." +
		           "[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\" +
		           ".)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		    Pattern regex = Pattern.compile(check);
		    Matcher matcher = regex.matcher(email);
		    flag = matcher.matches();
		    }catch(Exception e){
		     flag = false;
		    }
		    return flag;
		}
	
	
	private EditfamilycontactType editfamilycontactType;

	public enum EditfamilycontactType{
		Editfamilycontact_ADD,
		Editfamilycontact_EDIT;
		
		/**
		 * Compares against the constant names. An unknown string gives null, and then none of the
		 * mode branches in this class run; a null str throws NullPointerException.
		 */
		public static EditfamilycontactType getFromString(String str){
			return  str .equals(Editfamilycontact_ADD.toString())?  Editfamilycontact_ADD:
				str .equals(Editfamilycontact_EDIT.toString())?  Editfamilycontact_EDIT:null;
		}
	}
	
	
	/**
	 * Reads the three fields, validates the single contact with messages, puts it into the list
	 * fetched for this save, validates the whole list, and only then starts the upload with tag 0.
	 */
	private void saveFamily() {
		int saveTag = 0;
		upDataName = nameEditText.getText().toString();
		upDataPhone = phoneEditText.getText().toString();
		upDataMail = mailEditText.getText().toString();
		List<FamilyDto> families = new SetfamilyContactActivity().getFamilyDto();
		//本地数据保存
		if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_ADD) {
			// These are copied into myFamily_* now because the slot write after a successful
			// upload reads these fields.
			myFamily_name = upDataName;
			myFamily_phone = upDataPhone;
			myFamily_mail = upDataMail;
			if (!isPass(myFamily_name, myFamily_phone, myFamily_mail,true)) {
				return;
			}
			FamilyDto familyDto = new FamilyDto();
			familyDto.setName(upDataName);
			familyDto.setPhone(upDataPhone);
			familyDto.setMail(upDataMail);
			// add shifts later entries up one place; addDataIndex must lie between 0 and the list
			// size, or this throws.
			families.add(addDataIndex, familyDto);
			
		}else if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_EDIT) {
			myFamily_name = upDataName;
			myFamily_phone = upDataPhone;
			myFamily_mail = upDataMail;
			if (!isPass(myFamily_name, myFamily_phone, myFamily_mail,true)) {
				return;
			}
			FamilyDto familyDto = new FamilyDto();
			familyDto.setName(upDataName);
			familyDto.setPhone(upDataPhone);
			familyDto.setMail(upDataMail);
			// set replaces the entry in place, so upDataIndex must be below the list size.
			families.set(upDataIndex, familyDto);
		}
		
		if (isValid(families)) {
			if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_ADD) {
				showMsg("添加完成");
			}else if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_EDIT) {
				showMsg("修改完成");
			}
			SendUpData(families,saveTag);
		}
	}
	
	/**
	 * Removes the entry at upDataIndex from the list fetched here and uploads the rest with tag 1;
	 * the local slots are compacted only after the server answers OK.
	 */
	private void deleteFamily() {
		int deleteTag = 1;
		List<FamilyDto> families = new SetfamilyContactActivity().getFamilyDto();
		families.remove(upDataIndex);
		if (isValid(families)) {
			showMsg("删除完毕");
			SendUpData(families,deleteTag);
		}
		
	}
	
	/**
	 * tag 0 means save and 1 means delete. It decides how the local slots follow the list once the
	 * server answers OK.
	 */
	private void SendUpData(final List<FamilyDto> familyDtos,final int tag) {
		dlg.show();
		
		// doInBackground runs the network call off the UI thread, and onPostExecute runs back on
		// it, where the dialog and views can be used.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return MainApp.getInstance().updateFamily(familyDtos);
			}

			@Override
			protected void onPostExecute(String result) {
				dlg.cancel();
				// A null result only closes the dialog, and the activity stays open with no
				// message.
				if (result != null) {
					try {
						JSONObject obj = new JSONObject(result);
						if (obj.getString("status").equals("OK")) {
							if (tag==0) {
								if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_ADD) {
									// Writes the slot from the myFamily_* fields, which still
									// hold the values set in saveFamily.
									saveFamilyLocationData(addDataIndex);
								}else if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_EDIT) {
									saveFamilyLocationData(upDataIndex);
								}
							}else {
								// The slots still hold the list before the delete.
								List<FamilyDto> stored = new SetfamilyContactActivity().getFamilyDto();
								// j is the next slot to write: each kept contact i moves down to
								// slot j, the deleted one is cleared, and the old last slot is
								// cleared once its entry has moved. With three stored contacts and
								// upDataIndex 1, slot 0 is rewritten in place, slot 1 is cleared,
								// contact 2 moves to slot 1, and then slot 2 is cleared.
								int j =0;
								for (int i = 0; i < stored.size(); i++) {
									loadFamilyLocationData(i);
									if (i!=upDataIndex) {
										saveFamilyLocationData(j);
										j++;
										if (i==stored.size()-1) {
											savefillLastLocationData(i);
										}
									}else {
										savefillLastLocationData(i);
									}
								}
							}
							Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
							// The activity finishes only on status OK, so after a failed save the
							// form stays open for another try.
							finish();
						}else {
							// The server's message field is shown with a failure suffix; a missing
							// status or message key throws and is reported to CrashReport.
							Toast.makeText(getActivity(), obj.getString("message")+"，保存失败", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						CrashReport.postCatchedException(e);
					}
				}
			}
		}.execute((Void) null);
	}
	
	@Override
	public void onClick(View v) {
		// Routes the three buttons: save, pick a phone contact whose answer arrives in
		// onActivityResult, and delete.
		switch (v.getId()) {
		case R.id.editfamilycontact_button_save:
			saveFamily();
			break;
			
		case R.id.editfamilycontact_button_add_contact:
			Intent mobContactsIntent = new Intent(this,AddContactActivity.class);  
	        startActivityForResult(mobContactsIntent,0);
			break;
			
		case R.id.editfamilycontact_button_delete:
			deleteFamily();
			break;

		default:
			break;
		}
	}
}
