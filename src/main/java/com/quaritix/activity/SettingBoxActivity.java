/*
 * Edits a box's name and saves it on a background thread. The current name arrives as the "name"
 * extra and fills the text field. Tapping save checks the field and shows a progress dialog. It
 * then calls MainApp.updateBox off the main thread and reads the JSON reply on the main thread to
 * report the result.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.dto.BoxDto;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;

public class SettingBoxActivity extends BaseActivity implements View.OnClickListener {

	private TextView boxNameTextView;
	AlertDialog dlg;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_setting_box;
	}

	@Override
	protected void initViews() {
		boxNameTextView = (TextView) findViewById(R.id.settingbox_edittext_boxname1);
		findViewById(R.id.setttingbox_button_save).setOnClickListener(this);
		dlg = new AlertDialog.Builder(getActivity()).setTitle("正在保存").setView(new ProgressBar(getActivity())).create();
	}

	@Override
	protected void initDatas() {
		// If the extra is absent, the field is set to null text.
		String name = getIntent().getStringExtra("name");
		boxNameTextView.setText(name);
	}

	@Override
	protected void showContent() {
	}
	
	private void saveBoxName(){
		final String name = boxNameTextView.getText().toString();
		BoxDto boxDto = new BoxDto();
		boxDto.setName(name);
		// An empty name stops here, before the dialog appears or the request is sent.
		if(name==null||name.equals("")){showMsg("名称不能为空");return;}
		dlg.show();
		// updateBox runs in doInBackground, and onPostExecute gets its returned string back on the
		// main thread.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return MainApp.getInstance().updateBox(name);
			}
			
			@Override
			protected void onPostExecute(String result) {
				// The dialog is closed first, whatever the outcome.
				dlg.cancel();
				// A null reply is reported as no response.
				if(result==null){
					Toast.makeText(getActivity(), "没有响应", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject obj = new JSONObject(result);
						// Only a status of "OK" closes the screen. Any other status shows the
						// server's message followed by a failure note.
						if(obj.getString("status").equals("OK")){
							Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
							finish();
						}else{
							Toast.makeText(getActivity(), obj.getString("message")+"，保存失败", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						// A malformed reply is reported to crash reporting and told as a failure.
						CrashReport.postCatchedException(e);
						Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}.execute((Void)null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setttingbox_button_save:
			saveBoxName();
			break;

		default:
			break;
		}
	}

}
