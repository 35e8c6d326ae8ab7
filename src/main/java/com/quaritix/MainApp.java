/*
 * Holds the state every screen shares about the box link, runs the timers that act on it, and
 * talks to the server. onCreate stores the instance that getInstance returns and reads the server
 * base and version name. startConnectBle retries through reconnectRunnable until a listener clears
 * isRepeatConnecting. startHeartBeat, called on each connect, polls the box through BeidouHandler
 * and derives isBeidouConnectNormal from lastBeidouDataUpdateTime. The send cooldown and the
 * per-msgId delivery timeout run on mainHandler, and a timeout rewrites the stored UserMessage and
 * sends a feedback to every entry in BeidouHandler.agentListeners.
 */
package com.quaritix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quaritix.activity.AboustusActivity;
import com.quaritix.constant.DataStatusType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.dto.FamilyDto;
import com.quaritix.dto.PartnerDto;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.AgentListener;
import com.quaritix.service.BeidouHandler;
import com.quaritix.util.GetVersionCode;
import com.valledex.ble.BDBLEHandler;
import com.valledex.dto.CardFkxxDto;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: the state shared by every screen (box link, card and signal values, GPS fix),
 * the database, the timers (heartbeat, send cooldown, delivery timeout, reconnect) and the calls to
 * the server. Timers run on the main looper, so their work and the listener calls they make happen
 * on the main thread.
 */
public class MainApp extends Application {

	/**
	 * Set in onCreate, so getInstance returns null before the application has been created.
	 */
	private static MainApp instance;

	private static final String DB_NAME = "beidou_box.db";
	/**
	 * Name of the preferences file that keeps the last handed-out id under the key "msgId".
	 */
	private static final String SHAREDPREFERENCES_MSGID = "msg_id";
	/**
	 * Heartbeat: one step a second, a round of HEART_BEAT_STEPS steps. The box counts as answering
	 * while its last frame is younger than HEART_BEAT_TIMEOUT_MS (three rounds).
	 */
	private static final long HEART_BEAT_STEP_MS = 1000;
	private static final int HEART_BEAT_STEPS = 5;
	private static final long HEART_BEAT_TIMEOUT_MS = 15 * 1000;
	/**
	 * A connect not done after this long is tried again, while isRepeatConnecting stays true.
	 */
	private static final long RECONNECT_INTERVAL_MS = 15 * 1000;
	/**
	 * A sent message with no box feedback after this long becomes FAIL_TIMEOUT.
	 */
	private static final long SENT_STATUS_WAIT_MS = 60 * 1000;
	/**
	 * Message what of a delivery timeout is this base plus the msgId, so a resend of the same
	 * msgId replaces its pending timeout.
	 */
	private static final int WHAT_SENT_STATUS_TIMEOUT = 1000;

	/**
	 * Written by the heartbeat on each step and cleared by BeidouHandler on a lost link;
	 * reconnectRunnable stops retrying once it is true.
	 */
	public boolean isBeidouConnectNormal = false;// 北斗盒子是否正常连接（盒子有应答）
	/**
	 * While true, reconnectRunnable keeps rescheduling itself; listeners clear it in
	 * onBeidouConnectSuccess, as BaseFragment does.
	 */
	public boolean isRepeatConnecting = false;// 是否正在（重新）连接
	public String bleaddress;// 北斗盒子蓝牙地址
	public String boxSerialNumber;// 盒子的用户ID
	public String userCardNumber;// 北斗卡号
	public String versionName;// app版本名
	public int beidouSignal1, beidouSignal2, beidouSignal3;// 信号格
	public int kwh;// 电量
	/**
	 * Counted down by sentWaitSecRunnable; 0 means the cooldown is over.
	 */
	public int sentWaitSec;// 距下次可发送的秒数
	public int sendFreq;// 发送频度（秒）
	public int cardType;// 卡类型
	/**
	 * Compared with the current time on every heartbeat step; null means the box has not answered
	 * yet, which counts as not connected.
	 */
	public Calendar lastBeidouDataUpdateTime;// 最后收到盒子数据的时间
	public double gpsLatitude, gpsLongitude, gpsAltitude;
	public float gpsSpeed, gpsDirection;

	/**
	 * Base address of the server, from R.string.server_url; paths are appended to it.
	 */
	public String serverUrl;

	private FinalDb db;
	/**
	 * Only stored and read here; nothing in this class sets it to true.
	 */
	private boolean hasNewMessage = false;

	/**
	 * The value modulo HEART_BEAT_STEPS picks the query, so steps 0, 1 and 2 ask the box and steps
	 * 3 and 4 only check the link.
	 */
	private int heartBeatStep;
	/**
	 * The handler the heartbeat was started for, and the last value it wrote to
	 * isBeidouConnectNormal; used to see a disconnect.
	 */
	private BDBLEHandler heartBeatBleHandler;
	private boolean heartBeatSetNormal;

	/**
	 * Tied to the main looper, so timers and the listener calls they make run on the UI thread.
	 * The callback handles only delivery timeouts: what 1042 maps back to msgId 42. A lower what
	 * returns false and is left to Handler.handleMessage. Runnables posted with post or
	 * postDelayed never reach this callback.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what >= WHAT_SENT_STATUS_TIMEOUT) {
				onSentStatusTimeout(msg.what - WHAT_SENT_STATUS_TIMEOUT);
				return true;
			}
			return false;
		}
	});

	public static MainApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Read once; post joins it directly with paths such as "box/get", so it must end with the
		// separator.
		serverUrl = getString(R.string.server_url);
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
	}

	/**
	 * The database, opened on the first call.
	 */
	public synchronized FinalDb getDb() {
		// Synchronized so that two threads never create two FinalDb objects for the same file.
		if (db == null) {
			db = FinalDb.create(this, DB_NAME);
		}
		return db;
	}

	/**
	 * The user id of the connected box; null when no box has told it yet.
	 */
	public String getUsername() {
		return boxSerialNumber;
	}

	public boolean isHasNewMessage() {
		return hasNewMessage;
	}

	public void setHasNewMessage(boolean hasNewMessage) {
		this.hasNewMessage = hasNewMessage;
	}

	/**
	 * Shows a short Toast; may be called from any thread.
	 */
	public void showMsg(final String text) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainApp.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The next message id: 1 to 255, then 1 again (the frame keeps one byte). Kept across starts.
	 */
	public synchronized int getAutoIncreaseMsgID() {
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_MSGID, Context.MODE_PRIVATE);
		// A stored 0 (first run) gives 1 and 254 gives 255; 255 gives 255 % 255 + 1 = 1, so 0 is
		// never returned.
		int msgId = preferences.getInt("msgId", 0) % 255 + 1;
		// commit writes before returning, so the next call, even after a restart, continues from
		// this id.
		preferences.edit().putInt("msgId", msgId).commit();
		return msgId;
	}

	/**
	 * Connects to the box at bleaddress. isRepeatConnecting stays true until a listener clears it
	 * on success (or the user cancels); until then a connect not done is tried again every
	 * RECONNECT_INTERVAL_MS.
	 */
	public void startConnectBle() {
		// Set before the first try so that reconnectRunnable sees it when it fires.
		isRepeatConnecting = true;
		connectBle();
		// Removing first keeps at most one retry pending when startConnectBle is called again.
		mainHandler.removeCallbacks(reconnectRunnable);
		mainHandler.postDelayed(reconnectRunnable, RECONNECT_INTERVAL_MS);
	}

	private void connectBle() {
		// Closes an earlier link first, so only one GATT client reports to BeidouHandler.
		BeidouHandler.getInstance().disConnectBle();
		BeidouHandler.getInstance().connectBle();
	}

	private final Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			// The chain stops once a listener has cleared isRepeatConnecting or the heartbeat has
			// seen the box answer; otherwise it reconnects and schedules itself again.
			if (isRepeatConnecting && !isBeidouConnectNormal) {
				connectBle();
				mainHandler.postDelayed(this, RECONNECT_INTERVAL_MS);
			}
		}
	};

	/**
	 * Called on every connect. Each second one step: asks the box for its user id (while
	 * unknown), its card info (while unknown) and its terminal info (battery, signal), one per
	 * step; and sets isBeidouConnectNormal from how long ago the box last answered. Ends when the
	 * link is closed or lost, or another connect starts.
	 */
	public void startHeartBeat() {
		// Cancels the heartbeat of an earlier connect, so only one chain runs.
		mainHandler.removeCallbacks(heartBeatRunnable);
		heartBeatStep = 0;
		// Ties this heartbeat to the current handler; the runnable stops once
		// BeidouHandler.bdbleHandler is another object or null.
		heartBeatBleHandler = BeidouHandler.bdbleHandler;
		heartBeatSetNormal = false;
		// The first step runs at once on the caller's thread, and each later step is posted one
		// second after the previous one.
		heartBeatRunnable.run();
	}

	private final Runnable heartBeatRunnable = new Runnable() {
		@Override
		public void run() {
			// A closed link clears BeidouHandler.bdbleHandler, a new connect replaces it, and a lost
			// link makes BeidouHandler clear isBeidouConnectNormal after the heartbeat set it.
			if (BeidouHandler.bdbleHandler != heartBeatBleHandler || (heartBeatSetNormal && !isBeidouConnectNormal)) {
				isBeidouConnectNormal = false;
				heartBeatSetNormal = false;
				// Returning without reposting ends the chain until the next startHeartBeat.
				return;
			}
			// Example: a last frame 14 s old counts as answering and one 15 s old does not.
			isBeidouConnectNormal = lastBeidouDataUpdateTime != null
					&& Calendar.getInstance().getTimeInMillis() - lastBeidouDataUpdateTime.getTimeInMillis() < HEART_BEAT_TIMEOUT_MS;
			// Remembers that this heartbeat set true, so a later false written by BeidouHandler is
			// read as a lost link by the check above.
			heartBeatSetNormal = isBeidouConnectNormal;
			switch (heartBeatStep++ % HEART_BEAT_STEPS) {
			case 0:
				// Asked only until a reply fills boxSerialNumber; the card query below works the
				// same way with userCardNumber.
				if (boxSerialNumber == null) {
					BeidouHandler.getInstance().checkUserId();
				}
				break;
			case 1:
				if (userCardNumber == null) {
					BeidouHandler.getInstance().checkCardInfo();
				}
				break;
			case 2:
				BeidouHandler.getInstance().checkZdxx();
				break;
			default:
				break;
			}
			mainHandler.postDelayed(this, HEART_BEAT_STEP_MS);
		}
	};

	/**
	 * Starts the send cooldown: sentWaitSec goes from sendFreq down to 0, one a second.
	 */
	public void startNewSentWaitSecTimer() {
		mainHandler.removeCallbacks(sentWaitSecRunnable);
		// A sendFreq of 0 or less leaves sentWaitSec at that value and starts no countdown; 60
		// reaches 0 after 60 ticks.
		sentWaitSec = sendFreq;
		if (sentWaitSec > 0) {
			mainHandler.postDelayed(sentWaitSecRunnable, 1000);
		}
	}

	private final Runnable sentWaitSecRunnable = new Runnable() {
		@Override
		public void run() {
			// This guard keeps the value from going below zero.
			if (sentWaitSec > 0) {
				sentWaitSec--;
			}
			if (sentWaitSec > 0) {
				mainHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * After SENT_STATUS_WAIT_MS, the outgoing message msgId, if still SENT (no box feedback),
	 * becomes FAIL_TIMEOUT and the listeners are told as for a feedback.
	 */
	public void startSentStatusWaitSecTimer(int msgId) {
		// Removing the same what first means a resend of msgId restarts the 60 s wait instead of
		// adding a second timeout.
		mainHandler.removeMessages(WHAT_SENT_STATUS_TIMEOUT + msgId);
		mainHandler.sendEmptyMessageDelayed(WHAT_SENT_STATUS_TIMEOUT + msgId, SENT_STATUS_WAIT_MS);
	}

	private void onSentStatusTimeout(int msgId) {
		// When the DAO finds no message for this id, the method returns without touching anything.
		UserMessage userMessage = UserMessageDao.getInstance().getUserMessageByMsgId(msgId);
		if (userMessage == null) {
			return;
		}
		userMessage.setDataStatusType(DataStatusType.FAIL_TIMEOUT);
		UserMessageDao.getInstance().updateUserMessage(userMessage);
		// A feedback carrying only its description, so listeners handle the timeout on the same
		// path as a real box feedback.
		CardFkxxDto dto = new CardFkxxDto();
		dto.setDescrition(DataStatusType.FAIL_TIMEOUT.str());
		// Loops over a copy, so a listener that registers or unregisters during the call cannot
		// break the loop with a ConcurrentModificationException.
		for (AgentListener agentListener : new ArrayList<AgentListener>(BeidouHandler.agentListeners)) {
			agentListener.onReceiveBeidouFkxx(dto);
		}
	}

	/**
	 * Asks the server, off the main thread, for the newest app version. A newer versionCode than
	 * this build's is told to the user and to every listener's onAppUpdate (main thread); nothing
	 * is downloaded. On the about screen, where the user asked, "newest" and "no answer" are told
	 * too.
	 */
	public void updateApp(final Context context) {
		// Read on the calling thread before the worker starts.
		final int currentVersionCode = GetVersionCode.getVersionCode(context);
		// Only the about screen gets the "latest version" and failure toasts; other callers hear
		// nothing unless an update exists.
		final boolean userAsked = context instanceof AboustusActivity;
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> body = new HashMap<String, Object>();
				body.put("userId", getUsername());
				// The blocking call is made here because this code runs on the new thread.
				String json = post("app/version", body);
				try {
					JSONObject answer = json == null ? null : new JSONObject(json);
					// A null answer or a status other than "OK" ends here; JSON that cannot be
					// parsed, or a missing result or versionCode, ends in the catch below.
					if (answer == null || !"OK".equals(answer.optString("status"))) {
						if (userAsked) {
							showMsg("检查更新失败，请稍后再试");
						}
						return;
					}
					JSONObject result = answer.getJSONObject("result");
					// Example: server 12 against build 11 is told to the user; 11 against 11 is
					// not newer.
					if (result.getInt("versionCode") > currentVersionCode) {
						String note = result.optString("note", "");
						showMsg("发现新版本" + result.optString("versionName", "") + (note.length() > 0 ? "：" + note : ""));
						// Posted rather than called here so that listeners are only called on the
						// main thread.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								for (AgentListener agentListener : new ArrayList<AgentListener>(BeidouHandler.agentListeners)) {
									agentListener.onAppUpdate();
								}
							}
						});
					} else if (userAsked) {
						showMsg("当前已是最新版本");
					}
				} catch (Exception e) {
					if (userAsked) {
						showMsg("检查更新失败，请稍后再试");
					}
				}
			}
		}.start();
	}

	/*
	 * Server calls. Each posts JSON to serverUrl + path and returns the server's JSON answer
	 * (status, message, result), or null when there is no answer. They block: call them off the
	 * main thread.
	 */

	public String getBox() {
		return post("box/get", userBody());
	}

	public String updateBox(String name) {
		Map<String, Object> body = userBody();
		body.put("name", name);
		return post("box/update", body);
	}

	public String getFamily() {
		return post("family/get", userBody());
	}

	public String updateFamily(List<FamilyDto> familyDtos) {
		Map<String, Object> body = userBody();
		body.put("family", familyDtos);
		return post("family/update", body);
	}

	public String getPartner() {
		return post("partner/get", userBody());
	}

	public String updatePartners(List<PartnerDto> partnerDtos) {
		Map<String, Object> body = userBody();
		body.put("partners", partnerDtos);
		return post("partner/update", body);
	}

	public String sendUpAdvice(String content) {
		Map<String, Object> body = userBody();
		body.put("content", content);
		return post("advice", body);
	}

	/**
	 * Every request carries the box's user id, which is null until the box reports it.
	 */
	private Map<String, Object> userBody() {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("userId", getUsername());
		return body;
	}

	/**
	 * POSTs body as JSON (UTF-8) to serverUrl + path. Returns the answer's body, or null when there
	 * is no answer.
	 */
	private String post(String path, Map<String, Object> body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			// Gson turns the whole map into JSON, including DTO lists, with field names as keys.
			out.write(new Gson().toJson(body).getBytes("UTF-8"));
			out.close();
			// getInputStream throws IOException for HTTP statuses of 400 and above, so those
			// return null just like a network failure.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				answer.write(buffer, 0, count);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return answer.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				// Runs on both the success path and the failure path.
				connection.disconnect();
			}
		}
	}
}
