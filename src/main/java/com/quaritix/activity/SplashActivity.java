/*
 * Opening screen that waits one second and then opens either the guide or the main tabs. Before
 * that it compares the stored version code with the installed one. On a mismatch it resets three
 * first-run flags and saves the new code, so after an update the guide shows again. The choice of
 * target is then read from the "isFirstIn" flag, and a delayed handler message performs the
 * switch.
 */
package com.quaritix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.util.GetVersionCode;

public class SplashActivity extends Activity {

	/**
	 * The delay in milliseconds before moving on from the splash screen.
	 */
	private static final long SPLASH_DELAY_MILLIS = 1000;
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;

	boolean isFirstIn = false;

	private static final String SHAREDPREFERENCES_NAME = "first_pref"; // 存入本地文件的标志
	private static final String SHAREDPREFERENCES_GUIDESTEP = "guide_step"; // 管理是否是最新 一步
	private static final String SHAREDPREFERENCES_LINK = "first_link"; // 设备是否首次连接
	private static final String SHAREDPREFERENCES_VERSIONCODE = "version_code";
	int versionCode;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Back during the delay leaves the app: the screen it would have opened is not opened.
		mHandler.removeCallbacksAndMessages(null);
	}

	private void init() {
		versionCode = getSharedPreferences(SHAREDPREFERENCES_VERSIONCODE,
				MODE_PRIVATE).getInt("versionCode", 0);
		// The stored default of 0 differs from the installed code on a first install, so the flags
		// are reset then as well.
		if (versionCode != GetVersionCode.getVersionCode(this)) {
			goBack();
			setVersionCode();
		}
		// This is read after any reset above. A fresh or updated install therefore sees true and
		// goes to the guide.
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		isFirstIn = preferences.getBoolean("isFirstIn", true);

		if (!isFirstIn) { // 非首次启动
			// After one second, GO_HOME reaches handleMessage, which calls goHome.
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS); // 跳转到主页
		} else {
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS); // 新手指导界面
		}
	}

	private void goHome() {
		Intent intent = new Intent(SplashActivity.this, MainTabActivity.class);
		SplashActivity.this.startActivity(intent);
		// The splash is finished, so Back from the next screen does not return here.
		SplashActivity.this.finish();
	}

	private void goGuide() {
		Intent intent = new Intent(SplashActivity.this, GuideViewActivity.class);
		SplashActivity.this.startActivity(intent);
		SplashActivity.this.finish();
	}
	
	// 某些数据回到初始状态
	private void goBack(){
		// Sets the first-run, first-link and guide-step flags back to true. commit writes them
		// before init reads isFirstIn.
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isFirstIn", true);
		editor.commit();  // 提交本地文件

		SharedPreferences linkPreferences = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_LINK, MODE_PRIVATE);
		SharedPreferences.Editor linkEditor = linkPreferences.edit();
		linkEditor.putBoolean("isFirstLink", true);
		linkEditor.commit(); // 提交本地文件
		
		SharedPreferences guideStepPreferences = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_GUIDESTEP, MODE_PRIVATE);
		SharedPreferences.Editor guideStepEditor = guideStepPreferences.edit();
		guideStepEditor.putBoolean("isFirstInStep", true);
		guideStepEditor.commit(); // 提交本地文件
	}

	private void setVersionCode() {
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_VERSIONCODE, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("versionCode", GetVersionCode.getVersionCode(this));
		// The current code is stored, so the reset happens only once for each version.
		editor.commit();
	}
}
