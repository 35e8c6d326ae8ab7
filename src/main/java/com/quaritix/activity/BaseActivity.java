/*
 * Base class for the app's screens. The final onCreate sets the layout from getLayoutId, then
 * calls initViews and then initDatas, once each. showContent runs on every onStart. While a screen
 * is resumed it sits in BeidouHandler.agentListeners, so Beidou callbacks reach it. Most callbacks
 * do nothing here, but a disconnect triggers a reconnect and a connect clears the reconnecting
 * flag.
 */
package com.quaritix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.AgentListener;
import com.quaritix.service.BeidouHandler;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardZdxxDto;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends FragmentActivity implements
		AgentListener {
	public InputMethodManager mInputMethodManager;
	protected Handler delayHandler = new Handler();

	public void back(View v) {
		finish();
	}

	/**
	 * Opens the home screen in a new task, which sends the app to the background without finishing
	 * this activity.
	 */
	protected void performHomePress() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so a screen only hears Beidou callbacks between
		// onResume and onPause.
		BeidouHandler.agentListeners.add(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return from another screen. On the first start it runs
		// after initDatas.
		showContent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		BeidouHandler.agentListeners.remove(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void finish() {
		hideKeyboard();
		super.finish();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// Fetched before initViews so subclasses can call hideKeyboard from their setup code.
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initDatas();
	}

	protected abstract int getLayoutId();

	protected abstract void initViews();

	protected abstract void initDatas();

	protected abstract void showContent();

	/**
	 * Gives anonymous inner classes the activity as a Context, where a plain this would be the
	 * inner object.
	 */
	public Activity getActivity() {
		return this;
	}

	public void hideKeyboard() {
		// Does nothing when the window's soft input mode is the hidden state or when no view has
		// focus, since the focused view supplies the window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected void showMsg(final String text) {
		// Posting to the UI thread lets worker threads and Beidou callbacks show toasts.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onReceiveUserMessage(UserMessage userMessage) {
	}

	@Override
	public void onReceiveBeidouCardInfo(CardInfoDto cardInfoDto) {
	}

	@Override
	public void onReceiveBeidouUserId(String userId) {
	}

	@Override
	public void onReceiveBeidouZdxx(CardZdxxDto cardZdxxDto) {
	}

	@Override
	public void onReceiveBeidouFkxx(CardFkxxDto cardFkxxDto) {
	}

	@Override
	public void onAppUpdate() {
	}

	@Override
	public void onBeidouLocationReceived(String serverNumber, String freq) {
	}

	@Override
	public void onBeidouDisconnectSuccess() {
		showMsg("北斗盒子连接断开，正在尝试重连");
		// Without braces, the flag guards only the reconnect, so the toast always shows. The flag
		// is cleared in onBeidouConnectSuccess, not set here.
		if(!MainApp.getInstance().isRepeatConnecting)
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MainApp.getInstance().startConnectBle();
			}
		});
	}

	@Override
	public void onBeidouConnectSuccess() {
		// Unlike showMsg, this makes the toast directly, so it expects to be called on the main
		// thread.
		Toast.makeText(this, "成功连接北斗盒子", Toast.LENGTH_SHORT).show();
		MainApp.getInstance().isRepeatConnecting = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			
		}
		return super.onKeyDown(keyCode, event);
	}

	private void creatExitDialog() {
		new AlertDialog.Builder(getActivity()).setMessage("确定退出?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								System.exit(0);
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
