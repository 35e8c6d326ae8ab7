/*
 * Shows how much an EditText can still take, counting by GBK bytes and trimming input beyond the
 * limit. updateParams attaches the watcher and draws the first count, and each later edit
 * recomputes it.
 */
package com.quaritix.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class CalculateUtil {
	private TextView textViewCount;
	private int limitCount;
	private EditText editTextInput;
	/**
	 * Each call to updateParams adds this watcher again, so two calls on the same EditText run the
	 * count twice per edit.
	 */
	private TextWatcher inputtextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				updateTextViewCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void updateParams(TextView textViewCount, int limitCount,
							  EditText editTextInput) {
		this.textViewCount = textViewCount;
		this.limitCount = limitCount;
		this.editTextInput = editTextInput;
		this.editTextInput.addTextChangedListener(inputtextWatcher);
		try {
			updateTextViewCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 按GBK字节数计算剩余字数，超出限制时删除最后一个字符
	private void updateTextViewCount() throws Exception{
		String gbkText = editTextInput.getText().toString();
		int remainCount = limitCount - gbkText.getBytes("GBK").length;
		// Shown as bytes halved with integer division: a limit of 140 with 142 bytes gives -2 and
		// shows -1. Deleting the last character re-triggers afterTextChanged until the text is
		// within the limit.
		textViewCount.setText(String.valueOf(remainCount/2));
		if(remainCount<0){
			int deletIndex = editTextInput.getText().toString().length();
			editTextInput.getEditableText().delete(deletIndex-1, deletIndex);
		}
	}
}
