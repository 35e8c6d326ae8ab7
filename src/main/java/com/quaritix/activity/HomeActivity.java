/*
 * Runs the home screen: it shows the link state and readings of a box reached over Bluetooth LE,
 * the phone's GPS fix with sunrise and sunset, and a compass heading, and it opens the safety,
 * SOS, countdown and guide popups. A background loop started from showContent posts refreshStatus
 * to the UI thread once a second. refreshStatus reads connection, signal, battery and send-wait
 * values from the shared MainApp instance and swaps the connect panel for the function panel.
 * Tapping connect scans for LE devices into a dialog list, and picking one stores its address in
 * MainApp and starts the connection there. onResume starts the orientation sensor, a 20 ms compass
 * redraw loop and a location listener that also writes each fix back into MainApp, and onPause
 * stops all three.
 */
package com.quaritix.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.AgentListener;
import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.BeidouHandler;
import com.quaritix.util.SunRiseSet;
import com.quaritix.view.CompassView;
import com.quaritix.view.CountdownPopuWindow;
import com.quaritix.view.GuideStpePopuWinodow;
import com.quaritix.view.SafetyPopuWindow;
import com.quaritix.view.SosPopuWindow;
import com.valledex.dto.CardZdxxDto;
import com.valledex.util.CommonMethod;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements AgentListener so that box connect, disconnect, message and status callbacks reach
 * this screen; most of what it shows is read from MainApp.getInstance() rather than kept here.
 */
@SuppressLint("NewApi")
public class HomeActivity extends BaseActivity implements OnClickListener, AgentListener {

	private ViewGroup mymessageLineLayout, settingLineLayout;
	private static final String TAG = null;

	private LinearLayout connectLayout, functionLayout;
	private ImageView unReadImageView;
	private TextView boxConnectStateTextView, boxPowerTextView, boxFreqTextView, boxSerialNumberTextView, boxStateTextView;
	private ImageView boxConnectStateImageView, signal1ImageView, signal2ImageView, signal3ImageView;
	private Button connectBleButton;

	private ViewGroup messagePagerLinearLayout, settingPagerLinearLayout;
	private BluetoothAdapter mBluetoothAdapter;
	private TextView longitudeTextView, latitudeTextView, speedTextView, altitudeTextView, sunriseTextView, sunsetTextView, directionTextView, degreeTextView;
	private Button saySafeButton, saySosButton, findPartnerButton;
	/**
	 * Holds scanned devices in the same order as the rows of deviceAdapter, so a position picked
	 * in the dialog indexes straight into this list; both are cleared and filled together.
	 */
	private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	private AlertDialog waitProgressDlg;
	private ArrayAdapter<String> deviceAdapter;
	private ListView listViewDevices;
	private AlertDialog bluetoothDeviceDlg;
	private AlertDialog countdownDlg;
	private AlertDialog canclebluetoohDlg;

	boolean waitForBlutooth = false;
	private SafetyPopuWindow safetyWindow;
	private SosPopuWindow sosWindow;
	private CountdownPopuWindow contdownWindow;
	private GuideStpePopuWinodow guideStpePopuWinodow;
	/**
	 * Milliseconds (21 s) after which an LE scan that is still running is stopped; the device
	 * dialog itself stays open.
	 */
	private static final int DLG_DELAY = 21000;

	/**
	 * Preference file names, each holding one boolean flag (isFirstInStep and isFirstLink) that
	 * reads as true when it was never written.
	 */
	private static final String SHAREDPREFERENCES_GUIDESTEP = "guide_step";
	private static final String SHAREDPREFERENCES_LINK = "first_link";
	private boolean isFirstLink = false;
	private boolean isFirstInStep = false;

	private CompassView compassImageView;
	private Sensor mOrientationSensor;

	private static boolean isRefreshing = false;
	/**
	 * The root view the guide popup is anchored to; initGuideStpeView polls its width until layout
	 * has run.
	 */
	private static View guideStepView;
	// the one location listener registered while the screen is in front
	private LocationListener locationListener;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void initViews() {
		// Registers a location listener early; the fix arrives later on the main looper, after the
		// text views below are assigned, and the call in onResume replaces this listener.
		refreshGPSState();
		connectLayout = (LinearLayout) findViewById(R.id.home_layout_connect);
		functionLayout = (LinearLayout) findViewById(R.id.home_layout_function);
		mymessageLineLayout = (ViewGroup) findViewById(R.id.home_layout_mymessage);
		settingLineLayout = (ViewGroup) findViewById(R.id.home_layout_setting);

		boxConnectStateImageView = (ImageView) findViewById(R.id.home_imageview_boxconnectstate);
		boxConnectStateTextView = (TextView) findViewById(R.id.home_textview_boxconnectstate);
		boxStateTextView = (TextView) findViewById(R.id.home_textview_boxsignalstate);
		boxPowerTextView = (TextView) findViewById(R.id.home_textview_boxPower);
		boxFreqTextView = (TextView) findViewById(R.id.home_textview_freq);
		boxSerialNumberTextView = (TextView) findViewById(R.id.home_textview_boxSerialNumber);
		connectBleButton = (Button) findViewById(R.id.home_button_connect);
		messagePagerLinearLayout = (ViewGroup) findViewById(R.id.home_layout_mymessage);
		messagePagerLinearLayout.setOnClickListener(new MessagePagerListener());
		settingPagerLinearLayout = (ViewGroup) findViewById(R.id.home_layout_setting);
		settingPagerLinearLayout.setOnClickListener(new SettingPagerListener());
		unReadImageView = (ImageView) findViewById(R.id.home_imageview_unread);
		longitudeTextView = (TextView) findViewById(R.id.home_textview_longitude);
		latitudeTextView = (TextView) findViewById(R.id.home_textview_latitude);
		altitudeTextView = (TextView) findViewById(R.id.home_textview_altitude);
		directionTextView = (TextView) findViewById(R.id.home_textview_direction);
		degreeTextView = (TextView) findViewById(R.id.home_textview_degree);
		speedTextView = (TextView) findViewById(R.id.home_textview_speed);
		sunriseTextView = (TextView) findViewById(R.id.home_textview_sunrise);
		sunsetTextView = (TextView) findViewById(R.id.home_textview_sunset);
		signal1ImageView = (ImageView) findViewById(R.id.home_imageview_signal1);
		signal2ImageView = (ImageView) findViewById(R.id.home_imageview_signal2);
		signal3ImageView = (ImageView) findViewById(R.id.home_imageview_signal3);
		// Built in code and used as the body of the device dialog; its adapter and row click
		// handler are attached further down.
		listViewDevices = new ListView(getActivity());
		bluetoothDeviceDlg = new AlertDialog.Builder(getActivity()).setTitle("搜索设备").setView(listViewDevices).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Cancel stops the scan, which also closes this dialog if it is still showing,
				// then clears MainApp's reconnect flag through cancelLink.
				scanBLeDevice(false);
				cancelLink();

			}
		}).create();

		waitProgressDlg = new AlertDialog.Builder(getActivity()).setTitle("正在连接").setView(new ProgressBar(getActivity())).create();

		deviceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		findPartnerButton = (Button) findViewById(R.id.home_button_getpartner);
		// iniPopuView, called below, sets another touch listener on this same button, and a view
		// keeps only the last one set.
		findPartnerButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					Toast.makeText(getActivity(), "长按3秒获得队友位置信息", Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
		// Creates the safety, SOS and guide popups whose send buttons refreshStatus later enables
		// and labels.
		iniPopuView();
		// mSensorManager has to be set here, before initServer at the end of this method asks it
		// for the orientation sensor.
		mSensorManager = (SensorManager) getActivity().getSystemService(Service.SENSOR_SERVICE);
		compassImageView = (CompassView) findViewById(R.id.hopme_imageview_compass);
		compassImageView.setOnClickListener(this);
		findPartnerButton.setOnClickListener(this);
		BluetoothManager mBm = (BluetoothManager) getSystemService(Service.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBm.getAdapter();
		connectBleButton.setOnClickListener(this);

		bluetoothDeviceDlg.setCanceledOnTouchOutside(false);
		waitProgressDlg.setCanceledOnTouchOutside(false);
		waitProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Acts on key-up only, so one back press calls cancelLink once; returning false
				// lets the dialog's own back handling still cancel it.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

					cancelLink();

				}
				return false;
			}
		});

		listViewDevices.setAdapter(deviceAdapter);
		listViewDevices.setOnItemClickListener(new OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The address is written to MainApp before startConnectBle is called; the position
				// indexes devices because that list and the adapter rows are filled in step.
				MainApp.getInstance().bleaddress = devices.get(position).getAddress();
				// stops the scan too
				scanBLeDevice(false);
				// The wait dialog stays up until refreshStatus sees the link as normal and cancels
				// it, or the user backs out.
				waitProgressDlg.show();

				MainApp.getInstance().startConnectBle();

			}
		});
		// The compass starts at 0 degrees with drawing stopped; onResume clears mStopDrawing and
		// starts the redraw loop.
		mDirection = 0.0f;
		mTargetDirection = 0.0f;
		mInterpolator = new AccelerateInterpolator();
		mStopDrawing = true;
		// Looks up the orientation sensor; the lookup can give null, which onResume and onPause
		// check before using it.
		initServer();
	}

	@Override
	protected void initDatas() {
		MainApp.getInstance().updateApp(this);
		MainApp.getInstance().getDb();
		MainApp.getInstance().updateApp(this);
		refreshGPSState();

	}

	@Override
	protected void showContent() {
		// Starts the one-second status loop, which does nothing if a loop is already running, then
		// sets the unread marker once; later changes come through onReceiveUserMessage.
		autoRefresh();
		refreshUnreadStatus();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is still passed on to super after the exit dialog is shown, and the return value
		// comes from there.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			creatExitDialog();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void creatExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定退出?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {

				// Ends the whole process, not only this activity, so every screen and everything
				// MainApp holds in memory goes with it.
				System.exit(0);

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
			}
		});
		builder.show();// 显示退出对话框
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mOrientationSensor != null) {
			// Each sensor event only sets mTargetDirection; the 20 ms loop posted below moves the
			// drawn needle toward it.
			mSensorManager.registerListener(mOrientationSensorEventListener, mOrientationSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		mStopDrawing = false;
		mHandler.postDelayed(mCompassViewUpdater, 20);
		refreshGPSState();

		// Reads with a default of true, so the guide is shown on each resume until false is stored
		// under isFirstInStep.
		isFirstInStep = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_GUIDESTEP, Context.MODE_PRIVATE).getBoolean("isFirstInStep", true);
		if (isFirstInStep) {
			initGuideStpeView();
		}
		// Runs on every resume, so the prompt returns each time the screen comes back while the
		// GPS provider is off, including right after the settings screen it opens.
		openGPSSetting();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Once this is set, the compass runnable returns without posting itself again, which ends
		// the redraw loop.
		mStopDrawing = true;
		if (mOrientationSensor != null) {
			mSensorManager.unregisterListener(mOrientationSensorEventListener);
		}
		// onResume registers it again
		if (locationListener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ends this screen's refresh loop; a new HomeActivity starts its own
		isRefreshing = false;
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	public void onReceiveUserMessage(UserMessage userMessage) {
		refreshUnreadStatus();
	}

	@Override
	public void onBeidouConnectSuccess() {
		super.onBeidouConnectSuccess();
		// Read from the same preference file that setGuidStepLink sets to false, so the guide on
		// connect appears only on the first link, and only while isFirstInStep is still true.
		isFirstLink = getSharedPreferences(SHAREDPREFERENCES_LINK, Context.MODE_PRIVATE).getBoolean("isFirstLink", true);

		if (isFirstInStep && isFirstLink) {
			// The flag is stored before the guide is shown, so a second connect during the guide's
			// delay does not show it again.
			setGuidStepLink();
			initGuideStpeView();
		}
	}

	@Override
	public void onBeidouDisconnectSuccess() {
		super.onBeidouDisconnectSuccess();
	}

	@Override
	public void onReceiveBeidouZdxx(CardZdxxDto cardZdxxDto) {

	}

	private void refreshUnreadStatus() {
		// Shows the unread marker while MainApp reports a new message and removes it from the
		// layout otherwise.
		if (MainApp.getInstance().isHasNewMessage()) {
			unReadImageView.setVisibility(View.VISIBLE);
		} else {
			unReadImageView.setVisibility(View.GONE);
		}
	}

	private void autoRefresh() {

		// isRefreshing is private and static: while it is set, later calls return here without
		// starting a second loop. onDestroy clears it, and the loop ends with its activity.
		if (!isRefreshing) {
			isRefreshing = true;

			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params) {

					// Checked on each pass, so the loop ends within about a second of onDestroy;
					// runOnUiThread is needed because refreshStatus touches views.
					while (isRefreshing && !isDestroyed()) {
						try {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									refreshStatus();

								}
							});
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// An interrupt only cuts that sleep short; the loop goes on while its
							// conditions still hold.
							CrashReport.postCatchedException(e);
							e.printStackTrace();
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(String result) {
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Rebuilds the whole status panel from MainApp fields on every tick and keeps no state of its
	 * own between calls.
	 */
	private void refreshStatus() {
		if (!MainApp.getInstance().isBeidouConnectNormal) {
			// While MainApp is retrying a lost link, the wait dialog is shown again on every tick
			// until cancelLink clears isRepeatConnecting or the link comes back.
			if (MainApp.getInstance().isRepeatConnecting) {
				waitProgressDlg.show();
			}

			boxConnectStateImageView.setImageResource(R.drawable.link_out);
			boxConnectStateTextView.setText("盒子未连接");
			boxStateTextView.setText("未知");
			boxStateTextView.setTextColor(getResources().getColor(R.color.unlink));
			boxPowerTextView.setText("未知");
			boxFreqTextView.setText("未知");
			boxSerialNumberTextView.setText("未知");
			boxStateTextView.setText("未知");

			signal1ImageView.setImageResource(R.drawable.signal0);
			signal2ImageView.setImageResource(R.drawable.signal0);
			signal3ImageView.setImageResource(R.drawable.signal0);

			// Zeroes the shared signal levels, so the connected branch and anything else reading
			// them start from no signal after the link drops.
			MainApp.getInstance().beidouSignal1 = 0;
			MainApp.getInstance().beidouSignal2 = 0;
			MainApp.getInstance().beidouSignal3 = 0;

			findPartnerButton.setBackgroundResource(R.drawable.shape_round3_gray);
			findPartnerButton.setEnabled(false);

			connectLayout.setVisibility(View.VISIBLE);
			functionLayout.setVisibility(View.GONE);
		} else {

			// Closes the wait dialog, opened by a row pick or a reconnect, as soon as the link
			// reports normal.
			if (waitProgressDlg.isShowing()) {
				waitProgressDlg.cancel();
			}
			boxConnectStateImageView.setImageResource(R.drawable.link_on);
			boxConnectStateTextView.setText("盒子已连接");

			boxStateTextView.setText("空闲");
			boxStateTextView.setTextColor(getResources().getColor(R.color.islink));

			// A null or empty serial number shows the reading label until MainApp has one.
			if (MainApp.getInstance().boxSerialNumber != null && !MainApp.getInstance().boxSerialNumber.equals("")) {
				boxSerialNumberTextView.setText(MainApp.getInstance().boxSerialNumber);
			} else {
				boxSerialNumberTextView.setText("正在读取");
			}

			findPartnerButton.setEnabled(true);

			connectLayout.setVisibility(View.GONE);
			functionLayout.setVisibility(View.VISIBLE);
			// Offsets the drawable id from signal0 by the level, so level 0 shows signal0 and
			// level n uses the id n steps after it.
			signal1ImageView.setImageResource(R.drawable.signal0 + MainApp.getInstance().beidouSignal1);
			signal2ImageView.setImageResource(R.drawable.signal0 + MainApp.getInstance().beidouSignal2);
			signal3ImageView.setImageResource(R.drawable.signal0 + MainApp.getInstance().beidouSignal3);
			boxPowerTextView.setText(MainApp.getInstance().kwh + " %");
			boxFreqTextView.setText(String.valueOf(MainApp.getInstance().sendFreq) + " s");

			// A nonzero wait shows the busy label with the seconds, e.g. 12 gives 忙碌(12); zero
			// shows idle.
			boxStateTextView.setText(MainApp.getInstance().sentWaitSec == 0 ? "空闲" : "忙碌(" + String.valueOf(MainApp.getInstance().sentWaitSec) + ")");

			// Sending needs the three levels to add up to at least 7: levels 3, 2 and 2 pass,
			// while 3, 2 and 1 fall through to the no-signal labels below.
			if (MainApp.getInstance().beidouSignal1 + MainApp.getInstance().beidouSignal2 + MainApp.getInstance().beidouSignal3 >= 7) {
				// With enough signal, a pending wait still disables both send buttons and the
				// partner button, and the send buttons show the remaining seconds.
				if (MainApp.getInstance().sentWaitSec > 0) {
					sosWindow.sendSosMsgButton.setEnabled(false);
					safetyWindow.sendSafetyMsgButton.setEnabled(false);
					safetyWindow.sendSafetyMsgButton.setText(MainApp.getInstance().sentWaitSec + "s");
					sosWindow.sendSosMsgButton.setText(MainApp.getInstance().sentWaitSec + "s");
					findPartnerButton.setBackgroundResource(R.drawable.shape_round3_gray);
					findPartnerButton.setEnabled(false);
				} else {
					sosWindow.sendSosMsgButton.setEnabled(true);
					safetyWindow.sendSafetyMsgButton.setEnabled(true);
					safetyWindow.sendSafetyMsgButton.setText("发送");
					sosWindow.sendSosMsgButton.setText("发送");
					findPartnerButton.setBackgroundResource(R.drawable.shape_round3);
					findPartnerButton.setEnabled(true);
				}

			} else {
				sosWindow.sendSosMsgButton.setEnabled(false);
				safetyWindow.sendSafetyMsgButton.setEnabled(false);
				safetyWindow.sendSafetyMsgButton.setText("无信号");
				sosWindow.sendSosMsgButton.setText("无信号");
				findPartnerButton.setBackgroundResource(R.drawable.shape_round3_gray);
				findPartnerButton.setEnabled(false);
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hopme_imageview_compass:
			Intent intent = new Intent();
			intent.setClass(this, CompassViewActivity.class);
			startActivity(intent);
			break;
		case R.id.home_button_connect:
			// While unlinked, a tap either turns the adapter on or starts a scan; while linked, it
			// asks before disconnecting.
			if (!MainApp.getInstance().isBeidouConnectNormal) {
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					// Only switches the adapter on and sets waitForBlutooth; no scan starts on
					// this tap.
					BluetoothAdapter.getDefaultAdapter().enable();
					waitForBlutooth = true;
				} else {
					findDevice();
				}
			} else {
				creatDisconnectDialog();
			}
			break;
		default:
			break;
		}

	}

	protected void findDevice() {
		// Clears the device list and the rows together so positions keep matching, then opens the
		// dialog and starts a new scan.
		devices.clear();
		deviceAdapter.clear();
		scanBLeDevice(true);
	}

	public void cancelLink() {
		// Posts to the UI thread, so it can be called from any thread; it only clears MainApp's
		// reconnect flag and shows a toast.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), "连接已取消", Toast.LENGTH_SHORT).show();
				MainApp.getInstance().isRepeatConnecting = false;

			}
		});
	}

	private void creatDisconnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定断开蓝牙?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {

				// Once MainApp no longer reports the link as normal, the panels switch back on the
				// next refresh tick.
				BeidouHandler.getInstance().disConnectBle();

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void scanBLeDevice(final boolean enable) {
		if (enable) {

			bluetoothDeviceDlg.show();
			// The timed stop is scheduled before the scan starts; if a manual stop comes first,
			// mScanning is already false and the timed stop does nothing.
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mScanning) {
						mScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}
			}, DLG_DELAY);

			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			// Cancels the dialog only if it is still up, because this branch is also reached from
			// the dialog's own cancel button.
			if (bluetoothDeviceDlg.isShowing()) {
				bluetoothDeviceDlg.cancel();
			}
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

	}

	/**
	 * True from the start of an LE scan until it is stopped; the timed stop reads it so it does
	 * not stop the scan a second time.
	 */
	boolean mScanning = false;
	private LeScanCallback mLeScanCallback = new LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			// The device list and the adapter are only touched on the UI thread, so the scan
			// callback posts its work there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// An empty list takes the first device at once, then the address loop below
					// finds it and skips it. Matching is by address, so two devices with the same
					// name both appear, and a device with no name shows as null before the colon.
					if (devices.size() == 0) {
						devices.add(device);
						deviceAdapter.add(device.getName() + ":" + device.getAddress());
						deviceAdapter.notifyDataSetChanged();
					}

					boolean isExist = false;
					for (int i = 0; i < devices.size(); i++) {
						if (device.getAddress().equals(devices.get(i).getAddress())) {
							isExist = true;
						}
					}

					if (!isExist) {
						devices.add(device);
						deviceAdapter.add(device.getName() + ":" + device.getAddress());
						deviceAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Opens the settings screen, starting a new activity on each tap of the setting area.
	 */
	class SettingPagerListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(HomeActivity.this, SettingActivity.class);
			startActivity(intent);
		}

	}

	class MessagePagerListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(HomeActivity.this, MessageActivity.class);
			startActivity(intent);

		}
	}

	/**
	 * Back goes to performHomePress from the base class; super is not called, so this activity is
	 * not finished here.
	 */
	@Override
	public void onBackPressed() {
		performHomePress();
	}

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {

			switch (v.getId()) {
			default:
				break;
			}
		}
	};

	private void iniPopuView() {

		safetyWindow = new SafetyPopuWindow(this, itemsOnClick);
		sosWindow = new SosPopuWindow(this, itemsOnClick);
		guideStpePopuWinodow = new GuideStpePopuWinodow(this, null, itemsOnClick);

		saySafeButton = (Button) findViewById(R.id.home_button_saysafe);
		saySafeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dims the whole window to half opacity behind the popup; the dismiss listener set
				// below puts the alpha back to 1.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 0.5f;
				getWindow().setAttributes(lp);

				safetyWindow.showAtLocation((View) findViewById(R.id.mainView), android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, 0, 0);
				safetyWindow.update();
				safetyWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 1f;
						getWindow().setAttributes(lp);
						// Only the safety popup's dismiss also hides the keyboard.
						hideKeyboard();
					}
				});
			}
		});

		saySosButton = (Button) findViewById(R.id.home_button_saysos);
		saySosButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 0.5f;
				getWindow().setAttributes(lp);
				sosWindow.showAtLocation((View) findViewById(R.id.mainView), android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, 0, 0);
				sosWindow.update();
				sosWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 1f;
						getWindow().setAttributes(lp);
					}
				});
			}
		});

		findPartnerButton = (Button) findViewById(R.id.home_button_getpartner);
		findPartnerButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false below lets long-press detection go on; lifting the finger
				// dismisses the countdown popup, so it stays up only while the press is held.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					Toast.makeText(getActivity(), "长按2秒获得队友位置信息", Toast.LENGTH_SHORT).show();
				} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
					if (contdownWindow != null) {
						contdownWindow.dismiss();
					}

				}
				return false;
			}
		});

		findPartnerButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returns true so the long press is consumed and no click follows; a new countdown
				// popup is built on every long press, and contdownWindow holds the latest one for
				// the touch listener to close.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 0.5f;
				getWindow().setAttributes(lp);
				contdownWindow = new CountdownPopuWindow(HomeActivity.this, itemsOnClick);
				contdownWindow.showAtLocation((View) findViewById(R.id.mainView), android.view.Gravity.CENTER, 0, 0);
				contdownWindow.update();
				contdownWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 1f;
						getWindow().setAttributes(lp);
					}
				});

				return true;
			}
		});
	}

	/**
	 * Builds a new guide popup on each call instead of reusing the one made in iniPopuView, dims
	 * the window, and restores it on dismiss.
	 */
	private void GuideStpePopuView() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		guideStpePopuWinodow = new GuideStpePopuWinodow(this, null, itemsOnClick);
		guideStpePopuWinodow.showAtLocation((View) findViewById(R.id.mainView), android.view.Gravity.CENTER, 0, 0);
		guideStpePopuWinodow.update();
		guideStpePopuWinodow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
	}

	private void initGuideStpeView() {

		guideStepView = findViewById(R.id.mainView);
		// The Handler is made on the UI thread, so its runnables run there; the first width check
		// comes after 1000 ms, then every 100 ms.
		final Handler mHandler = new Handler();
		// Wait until the main view has been laid out before showing the guide
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (guideStepView.getWidth() > 0) {
					GuideStpePopuView();
				} else {
					mHandler.postDelayed(this, 100);
				}
			}
		}, 1000);
	}

	private void setGuidStepLink() {
		SharedPreferences preferences = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_LINK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isFirstLink", false);
		// commit writes before returning, so the flag is stored before the guide is shown.
		editor.commit();

	}

	private SensorManager mSensorManager;
	private float mDirection;
	private float mTargetDirection;
	private AccelerateInterpolator mInterpolator;

	protected final Handler mHandler = new Handler();
	/**
	 * The compass updater clamps its step distance to this many degrees, and the same value picks
	 * the interpolation input.
	 */
	private final float MAX_ROATE_DEGREE = 1.0f;
	private boolean mStopDrawing;

	private void initServer() {

		// TYPE_ORIENTATION delivers the azimuth in degrees in values[0].
		mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	protected Runnable mCompassViewUpdater = new Runnable() {
		@Override
		public void run() {
			if (compassImageView != null && !mStopDrawing) {
				if (mDirection != mTargetDirection) {

					float to = mTargetDirection;
					// Takes the short way round the circle: going from 350 toward a target of 10,
					// the raw gap is -340, so the target becomes 370 and the gap 20.
					if (to - mDirection > 180) {
						to -= 360;
					} else if (to - mDirection < -180) {
						to += 360;
					}

					float distance = to - mDirection;
					if (Math.abs(distance) > MAX_ROATE_DEGREE) {
						distance = distance > 0 ? MAX_ROATE_DEGREE : -MAX_ROATE_DEGREE;
					}

					// distance was clamped to a size of at most 1, so this test always yields 0.3;
					// AccelerateInterpolator squares it, so each 20 ms tick covers 0.09 of the
					// gap, e.g. 350 toward 370 becomes 351.8.
					to = mDirection + ((to - mDirection) * mInterpolator.getInterpolation((Math.abs(distance) > MAX_ROATE_DEGREE) ?
							0.4f : 0.3f));

					mDirection = normalizeDegree(to);
					compassImageView.updateDirection(mDirection);
				}
				// The heading text is updated on every tick, even once the needle has reached its
				// target.
				updateDirection();
				mHandler.postDelayed(mCompassViewUpdater, 20);
			}

		}
	};
	private SensorEventListener mOrientationSensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {

			// The azimuth is stored negated, so the dial turns against the phone's heading; a
			// heading of 90 becomes a target of 270.
			float direction = event.values[0] * -1.0f;
			mTargetDirection = normalizeDegree(direction);

		}

		@Override
		public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
		}
	};

	private void updateDirection() {

		// Negating mTargetDirection again gives back the heading, e.g. a target of 270 reads as
		// 90.
		float direction = mTargetDirection * -1.0f;
		direction = normalizeDegree(direction);

		// The ranges overlap and the first match wins: E covers 22.5 to 157.5 and W covers 202.5
		// to 337.5, so S only gets 157.5 to 202.5 and N gets the rest; boundary values still land
		// in one branch, e.g. exactly 22.5 gives N.
		if (direction > 22.5f && direction < 157.5f) {
			directionTextView.setText("E");

		} else if (direction > 202.5 && direction < 337.5f) {
			directionTextView.setText("W");
		} else if (direction > 112.5f && direction < 247.5f) {
			directionTextView.setText("S");
		} else if (direction < 67.5f || direction > 292.5f) {
			directionTextView.setText("N");
		}

		// The int cast drops the fraction, so 89.9 shows as 89.
		degreeTextView.setText(String.valueOf((int) direction));

	}

	private float normalizeDegree(float degree) {

		// Adding 720 before % keeps the result in 0 up to 360 for any input above -720, since
		// Java's % keeps the sign of its left side; -90 gives 630 % 360 = 270.
		return (degree + 720) % 360;
	}

	private void refreshGPSState() {

		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		// Passing true limits the choice to providers that are currently enabled.
		String locationProvider = locationManager.getBestProvider(criteria, true);
		// With every provider off there is nothing to ask; the GPS prompt tells the user.
		if (locationProvider == null) {
			return;
		}
		// One listener at a time: the one asked for before is replaced.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				if (location == null) {
					Toast.makeText(getActivity(), "没有位置", Toast.LENGTH_SHORT).show();
				} else {
					String longitudeStr = CommonMethod.convertToSexagesimal(location.getLongitude());
					String latitudeStr = CommonMethod.convertToSexagesimal(location.getLatitude());
					double altitude = location.getAltitude();
					String altitudeStr = String.valueOf(CommonMethod.myRound(altitude, 1));
					// Sunrise and sunset are worked out from this fix and the current date and
					// time on each update.
					String sunriseStr = SunRiseSet.getSunrise(location, Calendar.getInstance());
					String sunsetStr = SunRiseSet.getSunset(location, Calendar.getInstance());
					// getSpeed is in metres per second, and times 3.6 gives km/h: 5 m/s shows as
					// 18 km/h. MainApp.gpsSpeed below keeps metres per second.
					String speedStr = String.valueOf(CommonMethod.myRound(location.getSpeed() * 3.6, 0));
					longitudeTextView.setText(longitudeStr);
					latitudeTextView.setText(latitudeStr);
					altitudeTextView.setText(altitudeStr + " m");
					sunriseTextView.setText(sunriseStr);
					sunsetTextView.setText(sunsetStr);
					speedTextView.setText(speedStr + " km/h");

					// The fix is also copied into MainApp: longitude and latitude as they are, and
					// altitude and speed after myRound.
					MainApp.getInstance().gpsAltitude = CommonMethod.myRound(altitude, 1);
					MainApp.getInstance().gpsLongitude = location.getLongitude();
					MainApp.getInstance().gpsLatitude = location.getLatitude();
					MainApp.getInstance().gpsSpeed = (float) CommonMethod.myRound(location.getSpeed(), 2);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}
		};
		// Asks for updates at least 1 ms and 1 m apart; with no looper given, they arrive on the
		// calling thread's looper, here the main one.
		locationManager.requestLocationUpdates(locationProvider, 1, 1, locationListener);

	}

	private void openGPSSetting() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked, so the prompt shows even when refreshGPSState found
		// another enabled provider.
		boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!gpsProvider) {
			new AlertDialog.Builder(this).setMessage("检测到GPS未开启，建议打开").setPositiveButton("打开", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Coming back from the settings screen resumes this one, and onResume
					// registers the location listener and checks GPS again.
					startActivityForResult(intent, 0);

				}
			}).setNegativeButton("取消", null).show();

		}

	}
}
