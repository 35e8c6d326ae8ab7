/*
 * Drives the home screen: it shows the box's connection and satellite signal state, a compass
 * needle, the GPS position with sunrise and sunset, and the buttons for safety, SOS and
 * partner-position messages. A background loop posts refreshStatus to the UI thread about once a
 * second; each pass reads the shared fields of MainApp and switches between the connect panel and
 * the function buttons. The orientation sensor sets a target angle, and mCompassViewUpdater eases
 * the needle toward it every 20 ms while the fragment is resumed. InitViews has to run before
 * InitDatas and onResume, because they use the dialogs, views and sensor it sets up. onPause stops
 * the needle loop and both listeners, and onResume starts them again.
 */
package com.quaritix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.activity.CompassViewActivity;
import com.quaritix.service.BeidouHandler;
import com.quaritix.util.SunRiseSet;
import com.quaritix.view.BleLinkPopupwindow;
import com.quaritix.view.CompassView;
import com.quaritix.view.CountdownPopuWindow;
import com.quaritix.view.GuideStpePopuWinodow;
import com.quaritix.view.SafetyPopuWindow;
import com.quaritix.view.SosPopuWindow;
import com.valledex.util.CommonMethod;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements View.OnClickListener for the compass view and the connect button; the other buttons
 * use their own listeners.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

	private ImageView signal1ImageView, signal2ImageView, signal3ImageView, boxConnectStateImageView;// 蓝牙构造信号灯
	private TextView boxConnectStateTextView, boxStateTextView,// 蓝牙连接状态，北斗信号状态
			boxPowerTextView, boxFreqTextView, boxSerialNumberTextView,// 主机芯片电量，发射频率，主机SN
			degreeTextView, directionTextView, longitudeTextView,// 航向角，方向，经度
			latitudeTextView, altitudeTextView, sunriseTextView, sunsetTextView;// 纬度，海拔，日出时间，日落时间
	/**
	 * Checked by mCompassViewUpdater; once true the runnable stops reposting itself, so onResume
	 * must clear it and post the runnable again.
	 */
	private boolean mStopDrawing;// 暂停绘制指针
	private float mDirection;// 当前角度
	/**
	 * Written by the sensor listener as the negated azimuth normalized into [0, 360); the needle
	 * angle mDirection moves toward it.
	 */
	private float mTargetDirection;// 目标角度
	private AccelerateInterpolator mInterpolator;// 插补值
	private LinearLayout functionLayout;
	private Button connectBleButton, saySafeButton, saySosButton, positionButton;// 连接蓝牙按键，报平安，报SOS，获取伙伴位置
	private ViewGroup connectViewGroup;// 未连接时的基本显示
	private SafetyPopuWindow safetyWindow;// 安全
	private SosPopuWindow sosWindow;// sos
	private CountdownPopuWindow contdownWindow;// 获取伙伴位置倒数

	public GuideStpePopuWinodow guideStepPopuWinodow;
	private CompassView compassImageView;

	/**
	 * Caps the value of distance in mCompassViewUpdater at one degree either way; that capped
	 * value only chooses the interpolation input, while the step itself uses the full difference.
	 */
	private final float MAX_ROATE_DEGREE = 1.0f;// 指针最大转动角度
	private SensorManager mSensorManager;// 感应器
	private Sensor mOrientationSensor;// 感应器对象，带方向的那个
	/**
	 * Set when the connect button turns Bluetooth on; enable() only starts turning it on, so the
	 * device popup is not shown on that tap.
	 */
	boolean waitForBlutooth;// 等待蓝牙打开！
	private BleLinkPopupwindow bleLinkPopupwindow;
	private ListView listViewDevices;// 蓝牙设备列表
	private AlertDialog bluetoothDeviceDlg, waitProgressDlg;// 搜索设备对话框，等待进度对话框
	private boolean isFirstLinkble = false, isFirstInStep = false, isFirstStep = false;// 是否是第一次连接ble。第一次手机步骤，第一次显示指针,用于弹出步骤指南
	private static View guideStepView;// 伙伴指针/拍照/指南针/
	private static final String SHAREDPREFERENCES_LINKBLE = "first_linkble", SHAREDPREFERENCES_GUIDESTEP = "guide_step",
													SHAREDPREFERENCES_FIRSTSTEP = "first_step";
	/**
	 * Static, so one refresh loop runs at a time; onDestroy clears it, and a loop ends when its
	 * fragment has left its activity.
	 */
	private static boolean isRefreshing = false;
	// the one location listener registered while the screen is in front
	private LocationListener locationListener;
	private ArrayAdapter<String> deviceAdapter;// 蓝牙设备列表的adapter
	/**
	 * Must stay in the same order as the entries of deviceAdapter, since the position of a tapped
	 * row indexes this list.
	 */
	private List<BluetoothDevice> devices = new ArrayList<>();// 蓝牙设备列表

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_home;
	}

	@Override
	protected void InitViews() {
    // Shown while a connection is under way; refreshStatus also reopens it while MainApp reports a
    // repeated attempt, and closes it once connected.
    waitProgressDlg = new AlertDialog.Builder(getActivity())
        .setTitle("正在连接")
        .setView(new ProgressBar(getActivity()))
        .create();
		waitProgressDlg.setCanceledOnTouchOutside(false);
		connectBleButton = (Button) rootView.findViewById(R.id.home_button_connect);
		connectViewGroup = (LinearLayout) rootView.findViewById(R.id.home_layout_connect);
		// connectBleButton has to be found before BleToothLinkinitViews sets its click listener,
		// and initPopuView must run before the first refreshStatus, which uses positionButton and
		// both message popups.
		initBeiDouStatusView();
		initCompassView();
		initGPSViews();
		BleToothLinkinitViews();
		initPopuView();
	}

	@Override
	protected void InitDatas() {
		refreshGPSState();
		// The key listener returns true for every key, so back never closes the dialog by itself;
		// releasing back cancels the connection through cancelLink instead.
		waitProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					cancelLink();
				}
				return true;
			}
		});
	}

	@Override
	public void showContent() {
		// autoRefresh does nothing while a loop is already running.
		autoRefresh();
	}

	@Override
	public void onBeidouLocationReceived(String serverNumber, String freq) {

	}

	@Override
	public void onBeidouConnectSuccess() {// 连接蓝牙
		// The base handling runs only while the refresh loop is active; the dialogs below are
		// closed either way.
		if (isRefreshing) {
			super.onBeidouConnectSuccess();
		}
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SHAREDPREFERENCES_LINKBLE, Activity.MODE_PRIVATE);
		isFirstLinkble = sharedPreferences.getBoolean("isFirstLinkble", true);
		// Only on the first guided run and first link: the guide popup is anchored to the main
		// layout, so the runnable waits 300 ms, then checks every 100 ms until the layout has a
		// width, and opens the guide only if none is open yet.
		if (isFirstInStep && isFirstLinkble) {
			guideStepView = rootView.findViewById(R.id.home_layout_main_id);
			final Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (guideStepView.getWidth() > 0) {
						if (guideStepPopuWinodow == null) {
							initGuideStpeView();
						}
					} else {
						mHandler.postDelayed(this, 100);
					}
				}
			}, 300);
		}
		waitProgressDlg.cancel();
		bleLinkPopupwindow.dismiss();
	}

	/**
	 * 取消连接ble
	 */
	public void cancelLink() {
		if (waitProgressDlg.isShowing()) {
			waitProgressDlg.cancel();
		}
		Toast.makeText(getActivity(), "连接已取消", Toast.LENGTH_SHORT).show();
		// Clearing this flag keeps refreshStatus from showing the wait dialog again on its next
		// pass.
		MainApp.getInstance().isRepeatConnecting = false;
		BeidouHandler.getInstance().disConnectBle();
	}

	private void creatDisconnectDialog() {
		// Only reached while connected; the link is dropped only after the user confirms.
		new AlertDialog.Builder(getActivity())
				.setMessage("确定断开蓝牙?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BeidouHandler.getInstance().disConnectBle();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// SENSOR_DELAY_GAME gives frequent orientation events to feed the 20 ms needle loop.
		if (mOrientationSensor != null) {// 方向传感器不空的时候，注册传感器监听
			mSensorManager.registerListener(mOrientationSensorEventListener, mOrientationSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		mStopDrawing = false;
		// The updater stopped reposting itself when onPause set mStopDrawing, so it is posted
		// again here.
		mHandler.postDelayed(mCompassViewUpdater, 20);
		// Registers a fresh location listener, replacing any earlier one.
		refreshGPSState();
		SharedPreferences preferences = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_GUIDESTEP,
				Activity.MODE_PRIVATE);
		isFirstInStep = preferences.getBoolean("isFirstInStep", true);
		SharedPreferences sharedPreferences = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_FIRSTSTEP,
				Activity.MODE_PRIVATE);
		isFirstStep = sharedPreferences.getBoolean("isFirstStep", true);
		// The guide is shown on resume only while both stored flags are still at their default of
		// true.
		if (isFirstInStep && isFirstStep) {// 如果第一次打开，弹出指南针
			setGuidStepLinkBLE();// 改变isFirstLinkBLE状态为false
			initGuideStpeView();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mStopDrawing = true;
		if (mOrientationSensor != null) {
			mSensorManager.unregisterListener(mOrientationSensorEventListener);
		}
		// onResume registers it again
		if (locationListener != null) {
			((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static flag makes a running loop exit after its current sleep and lets the
		// next autoRefresh start a new one.
		isRefreshing = false;
	}

	private void initBeiDouStatusView() {
		signal1ImageView = (ImageView) rootView.findViewById(R.id.home_imageview_signal1);
		signal2ImageView = (ImageView) rootView.findViewById(R.id.home_imageview_signal2);
		signal3ImageView = (ImageView) rootView.findViewById(R.id.home_imageview_signal3);
		boxConnectStateImageView = (ImageView) rootView.findViewById(R.id.home_imageview_boxconnectstate);
		boxConnectStateTextView = (TextView) rootView.findViewById(R.id.home_textview_boxconnectstate);
		boxStateTextView = (TextView) rootView.findViewById(R.id.home_textview_boxsignalstate);
		boxPowerTextView = (TextView) rootView.findViewById(R.id.home_textview_boxPower);
		boxFreqTextView = (TextView) rootView.findViewById(R.id.home_textview_freq);
		boxSerialNumberTextView = (TextView) rootView.findViewById(R.id.home_textview_boxSerialNumber);
	}

	private void autoRefresh() {// 刷新ui数据
		// Starts a loop only when none is running; the flag is static, so it covers every instance
		// of this fragment.
		if (!isRefreshing) {
			isRefreshing = true;
			new AsyncTask<String, Integer, String>() {
				@Override
				protected void onPostExecute(String result) {
				}

				@Override
				protected String doInBackground(String... params) {
					// The loop runs while isRefreshing is set, also after a disconnect, so the
					// panel shows it; each pass posts refreshStatus to the UI thread, then sleeps
					// about one second.
					while (isRefreshing) {
						try {
							Activity activity = getActivity();
							if (activity == null) {
								break; // the screen was closed
							}
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshStatus();
								}
							});
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// An interrupt only cuts this sleep short; the loop carries on while
							// isRefreshing is still set.
							CrashReport.postCatchedException(e);
							e.printStackTrace();
						}
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void refreshStatus() {
		// Each pass repaints every field from MainApp, so nothing here depends on the previous
		// pass.
		if (!MainApp.getInstance().isBeidouConnectNormal) {// 如果不是蓝牙正常连接
			if (MainApp.getInstance().isRepeatConnecting) {
				waitProgressDlg.show();
			}
			boxConnectStateImageView.setImageResource(R.drawable.link_out); // 盒子状态显示未连接
			boxConnectStateTextView.setText("盒子未连接");
			boxStateTextView.setText("未知");
			boxStateTextView.setTextColor(getResources().getColor(R.color.unlink));

			boxPowerTextView.setText("未知");
			boxFreqTextView.setText("未知");
			boxSerialNumberTextView.setText("未知");
			boxStateTextView.setText("未知");
			// 信号格显示"暂无信号"模式
			signal1ImageView.setImageResource(R.drawable.signal_bad0);
			signal2ImageView.setImageResource(R.drawable.signal_bad0);
			signal3ImageView.setImageResource(R.drawable.signal_bad0);
			// 信号格数目清零
			MainApp.getInstance().beidouSignal1 = 0;
			MainApp.getInstance().beidouSignal2 = 0;
			MainApp.getInstance().beidouSignal3 = 0;
			// 获取伙伴位置按键暗
			positionButton.setBackgroundResource(R.drawable.shape_round3_gray);
			positionButton.setEnabled(false);
			// 使连接蓝牙界面出现
			connectViewGroup.setVisibility(View.VISIBLE);
			// 使功能按键界面消失
			functionLayout.setVisibility(View.GONE);
			
			//报平安SOS弹框消失
			safetyWindow.dismiss();
			// Both message popups are closed while the link is down, even if the user had one
			// open.
			sosWindow.dismiss();

		} else {
			if (waitProgressDlg.isShowing()) {
				waitProgressDlg.cancel();
			}
			boxConnectStateImageView.setImageResource(R.drawable.link_on);
			boxConnectStateTextView.setText("盒子已连接");
			boxStateTextView.setText("空闲");
			boxStateTextView.setTextColor(getResources().getColor(R.color.islink));
			// A serial number that is null or empty has not been read yet and shows 正在读取.
			if (MainApp.getInstance().boxSerialNumber == null || MainApp.getInstance().boxSerialNumber.equals("")) {
				boxSerialNumberTextView.setText("正在读取");
			} else {
				boxSerialNumberTextView.setText(MainApp.getInstance().boxSerialNumber);
			}

			// Enabled here, then disabled again further down when the signal is weak or a send is
			// pending; both changes happen in the same pass.
			positionButton.setEnabled(true);

			connectViewGroup.setVisibility(View.GONE);
			functionLayout.setVisibility(View.VISIBLE);
			// 信号格图片按信号强度依次排列的资源id
			signal1ImageView.setImageResource(R.drawable.signal_bad0 + MainApp.getInstance().beidouSignal1);
			signal2ImageView.setImageResource(R.drawable.signal_bad0 + MainApp.getInstance().beidouSignal2);
			signal3ImageView.setImageResource(R.drawable.signal_bad0 + MainApp.getInstance().beidouSignal3);

			boxPowerTextView.setText(MainApp.getInstance().kwh+" %");
			boxFreqTextView.setText(String.valueOf(MainApp.getInstance().sendFreq) + " s");
      boxStateTextView.setText(MainApp.getInstance().sentWaitSec == 0 ? "空闲" : "忙碌("+String.valueOf(MainApp.getInstance().sentWaitSec)+")");

      // The three counts must total more than 7, for example 3 + 3 + 2 = 8, before the normal
      // signal icons replace the bad-signal ones and sending is allowed; a total of 7 or less
      // shows 无信号 on both send buttons.
      if(MainApp.getInstance().beidouSignal1 + MainApp.getInstance().beidouSignal2 + MainApp.getInstance().beidouSignal3 > 7) {
        signal1ImageView.setImageResource(R.drawable.signal0 + MainApp.getInstance().beidouSignal1);
        signal2ImageView.setImageResource(R.drawable.signal0 + MainApp.getInstance().beidouSignal2);
        signal3ImageView.setImageResource(R.drawable.signal0 + MainApp.getInstance().beidouSignal3);
        // A positive sentWaitSec means the box is still busy after a send; both send buttons show
        // the remaining seconds and stay disabled, as does the position button.
        if(MainApp.getInstance().sentWaitSec > 0) {
          sosWindow.sendSosMsgButton.setEnabled(false);
          safetyWindow.sendSafetyMsgButton.setEnabled(false);
          safetyWindow.sendSafetyMsgButton.setText(MainApp.getInstance().sentWaitSec + "s");
          sosWindow.sendSosMsgButton.setText(MainApp.getInstance().sentWaitSec + "s");
          positionButton.setBackgroundResource(R.drawable.shape_round3_gray);
          positionButton.setEnabled(false);
        } else {
          sosWindow.sendSosMsgButton.setEnabled(true);
          safetyWindow.sendSafetyMsgButton.setEnabled(true);
          safetyWindow.sendSafetyMsgButton.setText("发送");
          sosWindow.sendSosMsgButton.setText("发送");
          positionButton.setBackgroundResource(R.drawable.shape_round3);
          positionButton.setEnabled(true);
        }
      } else {
        sosWindow.sendSosMsgButton.setEnabled(false);
        safetyWindow.sendSafetyMsgButton.setEnabled(false);
        safetyWindow.sendSafetyMsgButton.setText("无信号");
        sosWindow.sendSosMsgButton.setText("无信号");
        positionButton.setBackgroundResource(R.drawable.shape_round3_gray);
        positionButton.setEnabled(false);
      }
		}
	}

	private void initCompassView() {// 初始化指南针信息
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		directionTextView = (TextView) rootView.findViewById(R.id.home_textview_direction);
		degreeTextView = (TextView) rootView.findViewById(R.id.home_textview_degree);
		compassImageView = (CompassView) rootView.findViewById(R.id.hopme_imageview_compass);
		compassImageView.setOnClickListener(this);

		mDirection = 0f;
		mTargetDirection = 0f;
		mInterpolator = new AccelerateInterpolator();
		mStopDrawing = true;
		initServer();
	}

	private void initServer() {
		// getDefaultSensor returns null when the device has no such sensor; mOrientationSensor
		// then stays null, and onResume and onPause skip the listener.
		mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);// 确定方向感应器
	}

	private SensorEventListener mOrientationSensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// values[0] is the azimuth in degrees; negating it turns the compass face the other
			// way, so azimuth 90 becomes -90, which normalizes to 270.
			float direction = event.values[0] * -1.0f;
			mTargetDirection = normalizeDegree(direction);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	protected final Handler mHandler = new Handler();

	protected Runnable mCompassViewUpdater = new Runnable() {
		@Override
		public void run() {
			// While stopped, or before the view exists, the runnable returns without reposting,
			// which ends the 20 ms chain.
			if (compassImageView != null && !mStopDrawing) {
				// Float equality: the needle approaches the target in shrinking steps and stops
				// redrawing only once the two values match exactly.
				if (mDirection != mTargetDirection) {
					float to = mTargetDirection;
					// Picks the shorter way round: from 350 to 10 the raw difference of -340
					// becomes 370 - 350 = 20.
					if (to - mDirection > 180) {
						to -= 360;
					} else if (to - mDirection < -180) {
						to += 360;
					}
					float distance = to - mDirection;
					if (Math.abs(distance) > MAX_ROATE_DEGREE) {
						distance = distance > 0 ? MAX_ROATE_DEGREE : (-1.0f * MAX_ROATE_DEGREE);
					}
					// After the clamp distance is at most one degree, so the input is 0.3 and the
					// default AccelerateInterpolator gives 0.3 * 0.3 = 0.09; the needle moves 9%
					// of the remaining difference, so 20 degrees gives a step of 1.8, from 350 to
					// 351.8.
					mDirection = normalizeDegree(mDirection
							+ ((to - mDirection) * mInterpolator.getInterpolation(Math.abs(distance) > MAX_ROATE_DEGREE ? 0.4f : 0.3f)));
					compassImageView.updateDirection(mDirection);
				}
				// The letter and degree text are refreshed on every tick, even when the needle has
				// not moved.
				updateDirection();
				mHandler.postDelayed(mCompassViewUpdater, 20);
			}
		}
	};

	private void updateDirection() {// 更新指南针方向

		// Undoes the negation from the sensor listener to get back the azimuth, so a stored 270
		// gives 90.
		float direction = normalizeDegree(mTargetDirection * -1.0f);
		// The ranges overlap and the first match wins, so only four letters appear: 45 gives E,
		// 180 gives S, 300 gives W and 10 gives N, while an exact 22.5 falls through to N.
		if (direction > 22.5f && direction < 157.5f) {
			directionTextView.setText("E");
		} else if (direction > 202.5f && direction < 337.5f) {
			directionTextView.setText("W");
		} else if (direction > 112.5f && direction < 247.5f) {
			directionTextView.setText("S");
		} else if (direction < 67.5f || direction > 292.5f) {
			directionTextView.setText("N");
		}
		// The cast truncates, so 359.9 shows 359.
		int intDire = (int) direction;
		degreeTextView.setText(String.valueOf(intDire));
	}

	private float normalizeDegree(float degree) {
		// Adding 720 keeps the dividend positive for inputs down to -720, since Java's % keeps the
		// sign of the dividend; -90 gives 630 % 360 = 270.
		return (degree + 720f) % 360f;
	}

	private void initGPSViews() {// gps初始化
		longitudeTextView = (TextView) rootView.findViewById(R.id.home_textview_longitude);
		latitudeTextView = (TextView) rootView.findViewById(R.id.home_textview_latitude);
		altitudeTextView = (TextView) rootView.findViewById(R.id.home_textview_altitude);
		sunriseTextView = (TextView) rootView.findViewById(R.id.home_textview_sunrise);
		sunsetTextView = (TextView) rootView.findViewById(R.id.home_textview_sunset);
	}

	private void refreshGPSState() {

		// Called from InitDatas and from each onResume.
		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		// The second argument limits the choice to enabled providers; the criteria ask for fine
		// accuracy with altitude and bearing.
		String providerName = lm.getBestProvider(criteria, true);
		// With every provider off there is nothing to ask; the GPS prompt tells the user.
		if (providerName == null) {
			return;
		}
		// One listener at a time: the one asked for before is replaced.
		if (locationListener != null) {
			lm.removeUpdates(locationListener);
		}
		locationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {// 发生变化，重设经纬度等信息
				// A null fix only shows a toast and leaves the earlier values on screen.
				if (location == null) {
					Toast.makeText(getActivity(), "没有位置", Toast.LENGTH_SHORT).show();
				} else {
					String longitude = CommonMethod.convertToSexagesimal(location.getLongitude());
					String latitude = CommonMethod.convertToSexagesimal(location.getLatitude());
					double altitude_num = location.getAltitude();
					// The same myRound(altitude, 1) value goes to the label and to MainApp, while
					// MainApp receives longitude and latitude as raw doubles.
					String altitude = String.valueOf(CommonMethod.myRound(altitude_num, 1));
					// Sunrise and sunset are worked out again from this fix and the current time
					// on every update.
					String sunRiseTime = SunRiseSet.getSunrise(location, Calendar.getInstance());
					String sunSetTime = SunRiseSet.getSunset(location, Calendar.getInstance());
					longitudeTextView.setText(longitude);
					latitudeTextView.setText(latitude);
					altitudeTextView.setText(altitude + " m");
					sunriseTextView.setText(sunRiseTime);
					sunsetTextView.setText(sunSetTime);
					MainApp.getInstance().gpsAltitude = CommonMethod.myRound(altitude_num, 1);
					MainApp.getInstance().gpsLongitude = location.getLongitude();
					MainApp.getInstance().gpsLatitude = location.getLatitude();
					MainApp.getInstance().gpsSpeed = (float) CommonMethod.myRound(location.getSpeed(), 2);
				}
			}
		};
		// Updates are asked for at 1 ms and 1 m, so almost every fix is delivered.
		lm.requestLocationUpdates(providerName, 1, 1, locationListener);
	}

	@Override
	public void onClick(View v) {// 处理点击指南针/位置信息的点击事件
		switch (v.getId()) {
		case R.id.hopme_imageview_compass:
			Intent intent = new Intent();
			intent.setClass(getActivity(), CompassViewActivity.class);
			startActivity(intent);
			break;
		case R.id.home_button_connect:// 连接蓝牙
			// When not connected, the tap either turns Bluetooth on or opens the link popup; when
			// connected, it asks before disconnecting.
			if (!MainApp.getInstance().isBeidouConnectNormal) {
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {// 检查蓝牙是否打开
					// enable() only starts turning the adapter on and returns at once, so this tap
					// ends here with waitForBlutooth set.
					BluetoothAdapter.getDefaultAdapter().enable();// 打开蓝牙
					waitForBlutooth = true;
				} else {
					BleToothLinkPopuView();
				}
			} else {
				creatDisconnectDialog();
			}
			break;
		default:
			break;
		}
	}

	private void openGPSSetting() {
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// The prompt appears only when the GPS provider itself is off; other location providers
		// are not checked.
		boolean gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		if (!gpsEnabled) {
			new AlertDialog.Builder(getActivity())
					.setMessage("检测到GPS未开启，建议打开，以获取位置信息")
					.setPositiveButton("打开", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// Opens the system location settings with request code 0.
							startActivityForResult(intent, 0);
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	/**
	 * The same listener goes to every popup built in this class; its onClick is empty.
	 */
	View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * onBackPressed returns the opposite of this flag, so while it is true the fragment answers
	 * false.
	 */
	private boolean hadIntercept = true;

	private void initPopuView() {
		functionLayout = (LinearLayout) rootView.findViewById(R.id.home_layout_function);
		safetyWindow = new SafetyPopuWindow(getActivity(), itemsOnClick);// 报平安弹框
		saySafeButton = (Button) rootView.findViewById(R.id.home_button_saysafe);
		saySafeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dims the whole activity window to half opacity while the popup is up; the
				// dismiss listener below sets it back to 1.
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 0.5f;
				getActivity().getWindow().setAttributes(lp);
				safetyWindow.showAtLocation((View) getActivity().findViewById(R.id.home_layout_main_id), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				safetyWindow.update();
				safetyWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
						lp.alpha = 1f;
						getActivity().getWindow().setAttributes(lp);
					}
				});
			}

		});

		sosWindow = new SosPopuWindow(getActivity(), itemsOnClick);// SOS弹框
		saySosButton = (Button) rootView.findViewById(R.id.home_button_saysos);
		saySosButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 0.5f;
				getActivity().getWindow().setAttributes(lp);
				sosWindow.showAtLocation((View) getActivity().findViewById(R.id.home_layout_main_id), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				sosWindow.update();
				sosWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
						lp.alpha = 1f;
						getActivity().getWindow().setAttributes(lp);
					}
				});
			}

		});

		positionButton = (Button) rootView.findViewById(R.id.home_button_getpartner);

		positionButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Toast.makeText(getActivity(), "长按3秒获得队友位置信息", Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
		// Returning false leaves the event to the button, so its long-click listener still fires;
		// lifting the finger or moving outside closes the countdown popup opened by that long
		// press.
		positionButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Toast.makeText(getActivity(), "长按2秒获得队友位置信息", Toast.LENGTH_SHORT).show();
				} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
					if (contdownWindow != null) {// 倒数框
						contdownWindow.dismiss();
					}
				}
				return false;
			}
		});
		positionButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 0.5f;
				getActivity().getWindow().setAttributes(lp);
				// A new countdown popup is built on each long press and kept in contdownWindow, so
				// the touch listener can close it.
				contdownWindow = new CountdownPopuWindow(getActivity(), itemsOnClick);
				contdownWindow.showAtLocation((View) getActivity().findViewById(R.id.home_layout_main_id), Gravity.CENTER, 0, 0);

				contdownWindow.update();
				contdownWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
						lp.alpha = 1f;
						getActivity().getWindow().setAttributes(lp);
					}
				});
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}

		});
	}

	/**
	 * Clearing the reference lets onBeidouConnectSuccess open the guide again, since it shows one
	 * only while this field is null.
	 */
	public void setNull() {
		guideStepPopuWinodow = null;
	}

	/**
	 * 步骤指南
	 */
	private void GuideStepPopuView() {
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.alpha = 0.5f;
		getActivity().getWindow().setAttributes(lp);

		guideStepPopuWinodow = new GuideStpePopuWinodow(getActivity(), this, itemsOnClick);

		guideStepPopuWinodow.showAtLocation((View) getActivity().findViewById(R.id.home_layout_main_id), Gravity.CENTER, 0, 0);

		guideStepPopuWinodow.update();
		guideStepPopuWinodow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 1f;
				getActivity().getWindow().setAttributes(lp);
				// The flag is read again on dismiss, so a value stored while the guide was open is
				// seen; once it is false, the GPS prompt follows.
				SharedPreferences preferences = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_GUIDESTEP,
						Activity.MODE_PRIVATE);
				isFirstInStep = preferences.getBoolean("isFirstInStep", true);
				if (!isFirstInStep) {
					openGPSSetting();
				}
			}
		});
	}

	private void initGuideStpeView() {
		guideStepView = rootView.findViewById(R.id.home_layout_main_id);
		final Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The popup is anchored to the main layout, so it is shown only after that layout
				// has been measured; the check repeats every 100 ms after a first delay of 300 ms.
				if (guideStepView.getWidth() > 0) {
					GuideStepPopuView();
				} else {
					mHandler.postDelayed(this, 100);

				}
			}
		}, 300);
	}

	private void setGuidStepLinkBLE() {
		SharedPreferences sharedPreferencesLinkBLE = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_LINKBLE,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferencesLinkBLE.edit();
		editor.putBoolean("isFirstLinkBLEble", false);
		// commit writes synchronously before it returns.
		editor.commit();
	}

	/**
	 * 蓝牙连接
	 */

	// 连接蓝牙
	private void BleToothLinkinitViews() {
		listViewDevices = new ListView(getActivity());
		// Device picker dialog: tapping outside does not close it, and its cancel button goes
		// through cancelLink.
		bluetoothDeviceDlg = new AlertDialog.Builder(getActivity())
				.setTitle("搜索设备")
				.setView(listViewDevices)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelLink();
					}
				}).create();
		deviceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		bluetoothDeviceDlg.setCanceledOnTouchOutside(false);

		connectBleButton.setOnClickListener(this);

		listViewDevices.setAdapter(deviceAdapter);

		listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the chosen device's address in MainApp before connecting, then swaps the
				// picker for the wait dialog.
				MainApp.getInstance().bleaddress = devices.get(position).getAddress();
				bluetoothDeviceDlg.cancel();
				waitProgressDlg.show();
				MainApp.getInstance().startConnectBle();
			}
		});

	}

	private void BleToothLinkPopuView() {// 蓝牙连接弹框
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.alpha = 0.5f;
		getActivity().getWindow().setAttributes(lp);

		// A new popup is built on each call; onBeidouConnectSuccess dismisses the latest one.
		bleLinkPopupwindow = new BleLinkPopupwindow(getActivity(), itemsOnClick);

		bleLinkPopupwindow.showAtLocation((View) getActivity().findViewById(R.id.home_layout_main_id), Gravity.CENTER, 0, 0);

		bleLinkPopupwindow.update();
		bleLinkPopupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 1f;
				getActivity().getWindow().setAttributes(lp);
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		return !hadIntercept;
	}

}
