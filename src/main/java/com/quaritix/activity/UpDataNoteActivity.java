/*
 * Screen that only shows the activity_up_data_note layout. Its setup hooks are all empty.
 */
package com.quaritix.activity;

import com.quaritix.R;

public class UpDataNoteActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_up_data_note;
	}

	@Override
	protected void initViews() {
		
	}

	@Override
	protected void initDatas() {

	}

	@Override
	protected void showContent() {
		
	}
	
}
