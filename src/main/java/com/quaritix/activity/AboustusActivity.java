/*
 * Shows the app version and offers three actions: check for an update, open the update notes
 * screen, or call customer service after a confirm dialog. A long press on the version row starts
 * a one-second countdown on a main-thread Handler. countDown is the state shared by the press
 * listener, the handler and getCount. When it reaches zero, the card number is shown as a toast.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.R;

public class AboustusActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvVersion;
	private ViewGroup layoutVersion;
	/**
	 * Ticks left before the toast. Starting from 5 gives five ticks, so the toast appears about
	 * five seconds after the press.
	 */
	private int countDown = 5;
	@Override
	protected void initViews() {
		tvVersion = (TextView) findViewById(R.id.tv_current_version);
		findViewById(R.id.aboutus_layout_check_update).setOnClickListener(this);
		findViewById(R.id.aboutus_layout_check_updatenote).setOnClickListener(
				this);
		findViewById(R.id.aboutus_layout_call_number).setOnClickListener(this);
		layoutVersion = (ViewGroup) findViewById(R.id.aboutus_layout_check_version);
		layoutVersion.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The first tick comes one second after the press. A new long press starts the
				// count again, in place of a chain still running.
				countDownhander.removeMessages(0);
				countDownhander.sendEmptyMessageDelayed(0, 1000);
				// Resetting after posting is fine, because the first tick runs no sooner than one
				// second later on this same thread.
				countDown = 5;
				return true;
			}
		});
	}

	@Override
	protected void initDatas() {
		tvVersion.setText("版本号:" + MainApp.getInstance().versionName);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_aboutus;
	}

	@Override
	protected void showContent() {
	}

	// Counts down after a long press and then shows the current card number
	Handler countDownhander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Decrements first, then tests the new value. From 5 the ticks see 4, 3, 2, 1 and
				// then 0, which shows the toast and posts no further message, so the chain stops
				// until the next long press.
				getCount();
				if (countDown > 0) {
					countDownhander.sendEmptyMessageDelayed(0, 1000);
				} else if (countDown == 0) {
					showMsg("当前北斗卡号：" + MainApp.getInstance().userCardNumber);
				}
				break;
			}
		}
	};

	private int getCount() {
		return --countDown;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aboutus_layout_check_update:
			MainApp.getInstance().updateApp(this);
			break;
		case R.id.aboutus_layout_check_updatenote:
			startActivity(new Intent(this, UpDataNoteActivity.class));
			break;
		case R.id.aboutus_layout_call_number:
			callnumberDialog();
			break;
		default:
			break;
		}
	}

	private void callnumberDialog() {
		new AlertDialog.Builder(getActivity())
				.setMessage("客服QQ：4000000000\n客服电话：400-0000-000\n确定拨打客服电话 ?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// ACTION_CALL places the call at once rather than opening the
								// dialer, so this dialog is the only confirmation step.
								Intent intent = new Intent(Intent.ACTION_CALL,
										Uri.parse("tel:400-0000-000"));
								startActivity(intent);
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

}
