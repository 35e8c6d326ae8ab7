/*
 * Collects feedback text, keeps it as a draft in SharedPreferences on every edit, and sends it to
 * MainApp.sendUpAdvice on a background AsyncTask while a dialog is shown. When a restored draft
 * exists, it is put back into the field when the views are set up. If the server reply is JSON
 * with status "OK", the field and the stored draft are cleared and the activity finishes.
 * Otherwise the reply's message is shown, and any parse failure is reported to CrashReport.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;

public class SendAdviceActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Preference file holding the draft under the key "adviceContent".
	 */
	private final static String SHAREPERFERENCES_ADVICE = "advice_content";
	
	private EditText adviceEditText;
	private String adviceContent;
	
	AlertDialog dlg;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_send_advice;
	}

	@Override
	protected void initViews() {
		
		findViewById(R.id.sendadvice_button_send_advice).setOnClickListener(this);
		
		adviceEditText = (EditText)findViewById(R.id.sendadvice_edittext_advice);
		adviceEditText.addTextChangedListener(textWatcher);
		adviceContent = MainApp.getInstance().getSharedPreferences(SHAREPERFERENCES_ADVICE, Context.MODE_PRIVATE).getString("adviceContent", null);
		if(adviceContent!=null){
			// setText fires textWatcher, which writes the same draft back into preferences.
			adviceEditText.setText(adviceContent);
		}
		dlg = new AlertDialog.Builder(getActivity())
        .setTitle("内容不能为空")
        .setView(new ProgressBar(getActivity()))
        .create();
	}

	@Override
	protected void initDatas() {

	}

	@Override
	protected void showContent() {

	}
	
	private void sendAdvice(){
		final String content = adviceEditText.getText().toString();
		// getText().toString() does not return null here, so the empty check is what blocks a
		// blank submission; text made only of spaces still gets through.
		if(content==null || content.equals("")){
			showMsg("内容不能为空");
		}else{
			dlg.show();

			new AsyncTask<Void, Void, String>(){

				@Override
				protected String doInBackground(Void... params) {
					// Runs off the UI thread; the returned string is handed to onPostExecute on
					// the UI thread.
					return MainApp.getInstance().sendUpAdvice(content);
				}
				@Override
				protected void onPostExecute(String result) {

					// The dialog is closed for every result; a null result then shows nothing more
					// and leaves the draft in place.
					dlg.cancel();
					if (result != null) {
						try {
							JSONObject obj = new JSONObject(result);
							// Only the exact status "OK" counts as success; any other status goes
							// to the else branch.
							if (obj.getString("status").equals("OK")) {
								adviceEditText.setText("");
								// Clearing the field has already fired textWatcher, and this call
								// stores the now empty text again, so the next visit starts blank.
								setAdviceContent();
								
								Toast.makeText(getActivity(), "感谢您提出的意见反馈", Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(getActivity(), obj.getString("message") + "系统错误，提交失败", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							// Bad JSON or a missing "status" or "message" key ends up here.
							CrashReport.postCatchedException(e);	
							Toast.makeText(getActivity(), "提交失败", Toast.LENGTH_SHORT).show();
						}
					}
				}

			}.execute((Void) null);


		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendadvice_button_send_advice:
			sendAdvice();
			break;
		}
	}
	
	private void setAdviceContent(){
		SharedPreferences preferences = MainApp.getInstance().getSharedPreferences(SHAREPERFERENCES_ADVICE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor  = preferences.edit();
		editor.putString("adviceContent", adviceEditText.getText().toString());
		editor.commit();
	}
	/**
	 * onTextChanged and afterTextChanged both save the whole text, so each edit writes the
	 * preferences twice, each time through a blocking commit.
	 */
	public TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			setAdviceContent();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			setAdviceContent();
		}
	};
}
