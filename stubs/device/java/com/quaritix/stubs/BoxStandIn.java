/*
 * A STAND-IN for the BeiDou short-message box (a Bluetooth LE device), not the real box: it lives
 * on Robolectric's Bluetooth shadows. It shows up in an LE scan, accepts the GATT connection
 * (service 0000ffe0, characteristic 0000ffe1; it notifies once the app has enabled the
 * characteristic's client configuration descriptor 2902), reassembles the frames the app writes in 20-byte
 * pieces and answers them with frames computed from them and from its own state (BeiDou user
 * protocol 4.0 frames: 5-byte header, 2-byte whole-frame length, 3-byte user address, fields,
 * XOR check byte):
 *   $ICJC -> $ICXX   $ZDZJ -> $ZDXX   $IDSZ -> $IDXX   $WZSB -> $WZCS   $TXSQ -> $FKXX
 * and it can hand the app an incoming message ($TXXX) with deliverMessage(...).
 * Replies go to the app's GATT callback (onCharacteristicChanged, 20-byte pieces) posted on the
 * main looper, so a test idles the main looper to let them in.
 *
 * In a Robolectric test:
 *   BoxStandIn box = new BoxStandIn();            // enables the phone's adapter
 *   ... open the scan list (BleLinkPopupwindow) ...
 *   box.advertise();                              // the box appears in the list
 *   ... tap it: the app connects on a worker thread ...
 *   box.awaitConnectRequest(2000); shadowOf(getMainLooper()).idle();   // linked, onConnectBleSuccess
 *   ... the app writes commands; box.awaitFrames("$ZDZJ", 1, 2000); idle() ...
 *   box.deliverMessage("20180002", "李四", "平安"); idle();
 *   box.setAnswering(false);   // stays linked but goes silent (heartbeat loss)
 *   box.loseLink(); idle();    // the link drops; it stays away until setInRange(true)
 */
package com.quaritix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BoxStandIn {

	private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID DATA_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final String DEFAULT_NAME = "BDBOX";
	public static final String DEFAULT_ADDRESS = "00:15:83:BD:00:01";

	private static final Charset GBK = Charset.forName("GBK");
	private static final Charset ASCII = Charset.forName("US-ASCII");

	// fixed parts of its replies
	private static final String CARD_NUMBER = "215806"; // BeiDou card = user address (3 bytes)
	private static final String RELAY_CARD_NUMBER = "306329"; // the sender address on incoming $TXXX
	// $ICXX: user feature 00, communication level 03; $ZDXX: power status 00 (battery)

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());

	// the box's state
	private String serialNumber = "20180001"; // the box's user id ($IDXX, 5 bytes)
	private int sendFreq = 60; // service frequency, seconds ($ICXX)
	private int battery = 80; // percent ($ZDXX)
	private int[] beams = { 4, 3, 4, 2, 3, 3 }; // beam signal levels 1..6, 0..4 each ($ZDXX)
	private String locationServer = "306329"; // position report: server card ($WZCS)
	private int locationFreq = 0; // position report period, seconds ($WZCS)
	private int feedbackFlag = 0; // $FKXX flag for a $TXSQ (0 success); negative: no $FKXX
	private boolean inRange = true;
	private boolean answering = true;

	// the link
	private BluetoothGatt gatt; // the latest the app asked for
	private BluetoothGatt answered; // the latest it answered
	private DataCharacteristic data;
	private Thread connectThread;
	private boolean linked;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final List<String> frames = new ArrayList<String>();
	private final List<String> sentTexts = new ArrayList<String>();
	private int nextMsgId = 1;

	public BoxStandIn() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(DEFAULT_ADDRESS);
		shadowOf(device).setName(DEFAULT_NAME);
		shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				connectRequested(newGatt);
			}
		});
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	// ---- scan ----

	/** Shows the box to every LE scan now running; returns how many scans saw it. */
	public int advertise() {
		if (!inRange) {
			return 0;
		}
		List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks());
		for (BluetoothAdapter.LeScanCallback scan : scans) {
			// the app reads neither the signal strength nor the scan record
			scan.onLeScan(device, -60, new byte[0]);
		}
		return scans.size();
	}

	// ---- connection ----

	/** On the app's thread inside connectGatt: offer the service, answer once connectGatt returned. */
	private synchronized void connectRequested(final BluetoothGatt newGatt) {
		gatt = newGatt;
		linked = false;
		pending.reset();
		data = new DataCharacteristic();
		BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(data);
		shadowOf(newGatt).addDiscoverableService(service);
		shadowOf(newGatt).allowCharacteristicNotification(data);
		connectThread = Thread.currentThread();
		if (inRange) {
			main.post(new Runnable() {
				@Override
				public void run() {
					accept(newGatt);
				}
			});
		}
	}

	/**
	 * Waits until the app has asked to connect and its connectGatt call has returned; the answer
	 * then waits on the main looper. Also true when the box is already linked.
	 */
	public boolean awaitConnectRequest(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		Thread t = null;
		while (t == null) {
			synchronized (this) {
				if (isLinked()) {
					return true;
				}
				if (gatt != null && gatt != answered) {
					t = connectThread;
				}
			}
			if (t == null) {
				if (System.currentTimeMillis() > end) {
					return false;
				}
				Thread.sleep(10);
			}
		}
		if (t != Thread.currentThread()) {
			t.join(Math.max(1, end - System.currentTimeMillis()));
		}
		return t == Thread.currentThread() || !t.isAlive();
	}

	/**
	 * Reports the connection to the app's callback. Not through ShadowBluetoothGatt.notifyConnection:
	 * that marks the shadow connected, and then the app's disconnect() never ends (gatt.disconnect()
	 * calls the callback at once, which calls disconnect() again). Without it gatt.disconnect()
	 * calls nothing back, as on a real phone after disconnect() and close().
	 */
	private void accept(BluetoothGatt g) {
		Thread t;
		synchronized (this) {
			if (g != gatt || g == answered || !inRange || shadowOf(g).isClosed()) {
				return;
			}
			t = connectThread;
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000); // the app holds the gatt only once connectGatt has returned
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (this) {
			answered = g;
			linked = true;
		}
		shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_CONNECTED);
	}

	/** linked, and the app has not closed the connection */
	public synchronized boolean isLinked() {
		return linked && !shadowOf(gatt).isClosed();
	}

	/**
	 * The link drops (the box is switched off or carried away): the app's callback hears
	 * STATE_DISCONNECTED now, and the box stays out of reach until setInRange(true).
	 */
	public void loseLink() {
		BluetoothGatt g;
		synchronized (this) {
			inRange = false;
			if (!isLinked()) {
				return;
			}
			linked = false;
			g = gatt;
		}
		shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_DISCONNECTED);
	}

	/** Back in reach: a connection the app asked for meanwhile is answered (on the main looper). */
	public void setInRange(boolean inRange) {
		final BluetoothGatt g;
		synchronized (this) {
			this.inRange = inRange;
			g = gatt;
			if (!inRange || g == null || g == answered) {
				return;
			}
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				accept(g);
			}
		});
	}

	/** false: stays linked and keeps reading frames, but answers nothing */
	public synchronized void setAnswering(boolean answering) {
		this.answering = answering;
	}

	// ---- frames written by the app ----

	/** the ffe1 characteristic: every setValue is one piece the app writes */
	private class DataCharacteristic extends BluetoothGattCharacteristic {
		DataCharacteristic() {
			super(DATA_UUID, PROPERTY_READ | PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE | PROPERTY_NOTIFY,
					PERMISSION_READ | PERMISSION_WRITE);
			addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}

		boolean notifying() {
			return Arrays.equals(getDescriptor(CLIENT_CONFIG_UUID).getValue(),
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		}

		@Override
		public boolean setValue(byte[] value) {
			boolean ok = super.setValue(value);
			if (value != null) {
				written(this, value.clone());
			}
			return ok;
		}
	}

	private synchronized void written(DataCharacteristic ch, byte[] piece) {
		if (ch != data) {
			return;
		}
		pending.write(piece, 0, piece.length);
		byte[] buf = pending.toByteArray();
		int start = 0;
		while (buf.length - start >= 7) {
			int len = ((buf[start + 5] & 0xFF) << 8) | (buf[start + 6] & 0xFF);
			if (buf.length - start < len) {
				break;
			}
			byte[] frame = new byte[len];
			System.arraycopy(buf, start, frame, 0, len);
			start += len;
			frameWritten(frame);
		}
		pending.reset();
		pending.write(buf, start, buf.length - start);
	}

	private void frameWritten(byte[] f) {
		frames.add(hex(f));
		notifyAll();
		String cmd = new String(f, 0, 5, ASCII);
		byte[] reply = null;
		if (cmd.equals("$ICJC")) {
			// frame number as asked (byte 10), broadcast id, user feature, frequency, level,
			// encryption flag, subordinate users
			reply = frame("$ICXX", hex(address()) + hex(f[10]) + "000000" + "00" + num(sendFreq, 2) + "03" + "00"
					+ "0000");
		} else if (cmd.equals("$ZDZJ")) {
			// IC status 00 (all normal), hardware status 00, battery, inbound status 02 (not
			// restrained, not silent as BaseHandler reads it), six beams, power status, bluetooth on
			StringBuilder b = new StringBuilder(hex(address()) + "00" + "00" + num(battery, 1) + "02");
			for (int beam : beams) {
				b.append(num(beam, 1));
			}
			reply = frame("$ZDXX", b + "00" + "01");
		} else if (cmd.equals("$IDSZ")) {
			if (f[10] == 1) {
				serialNumber = dcm(f, 11, 5); // set, then report
			}
			reply = frame("$IDXX", hex(address()) + num(Long.parseLong(serialNumber), 5));
		} else if (cmd.equals("$WZSB")) {
			if (f[10] == 1) {
				locationServer = dcm(f, 11, 3);
				locationFreq = Integer.parseInt(dcm(f, 14, 2));
			}
			reply = frame("$WZCS", hex(address()) + num(Long.parseLong(locationServer), 3) + num(locationFreq, 2));
		} else if (cmd.equals("$TXSQ")) {
			// sender 7-9, category 10, recipient 11-13, length in bits 14-15, answer flag 16,
			// content from 17: the app's message id, type, recipients, time 6, box id 5,
			// location 14, GBK text
			int n = f.length - 18;
			sentTexts.add(new String(f, 17 + 28, n - 28, GBK));
			if (feedbackFlag >= 0) {
				reply = frame("$FKXX", hex(address()) + num(feedbackFlag, 1) + hex("TXSQ".getBytes(ASCII)));
			}
		}
		if (reply != null && answering) {
			push(reply);
		}
	}

	/** all whole frames the app wrote, as upper-case hex, oldest first */
	public synchronized List<String> getWrittenFrames() {
		return new ArrayList<String>(frames);
	}

	/** how many frames with this header (e.g. "$TXSQ") the app wrote */
	public synchronized int countFrames(String header) {
		String h = hex(header.getBytes(ASCII));
		int n = 0;
		for (String fr : frames) {
			if (fr.startsWith(h)) {
				n++;
			}
		}
		return n;
	}

	/** Waits until the app has written at least count frames with this header. */
	public synchronized boolean awaitFrames(String header, int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (countFrames(header) < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			wait(left);
		}
		return true;
	}

	/** the texts of the messages the app sent ($TXSQ), oldest first */
	public synchronized List<String> getSentTexts() {
		return new ArrayList<String>(sentTexts);
	}

	// ---- incoming message ----

	/** A safety message (F4) without position from another box. */
	public boolean deliverMessage(String fromNumber, String fromName, String text) {
		return deliverMessage(0xF4, fromNumber, fromName, text, 0, 0, 0, 0, 0);
	}

	/**
	 * Hands the app a $TXXX carrying a box message: type 0xF4 safety, 0xF5 SOS, 0xF6 location;
	 * fromNumber is the sender box's user id. Returns false when not linked.
	 */
	public synchronized boolean deliverMessage(int type, String fromNumber, String fromName, String text,
			double longitude, double latitude, double altitude, float speed, float direction) {
		if (!isLinked()) {
			return false;
		}
		// content: message id, type, send time yyMMddHHmmss as 6 BCD bytes, sender id 5 bytes,
		// sender name (GBK) ended by 00, location 14 bytes, text (GBK)
		String time = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
		String content = num(nextMsgId++ & 0xFF, 1) + num(type, 1) + time + num(Long.parseLong(fromNumber), 5)
				+ hex(fromName.getBytes(GBK)) + "00" + location(longitude, latitude, altitude, speed, direction)
				+ hex(text.getBytes(GBK));
		int n = content.length() / 2;
		Calendar now = Calendar.getInstance();
		// receiver 7-9, category 60 (communication, code), sender 11-13, hour, minute, length in
		// bits, content, CRC flag 00
		push(frame("$TXXX", hex(address()) + "60" + num(Long.parseLong(RELAY_CARD_NUMBER), 3)
				+ num(now.get(Calendar.HOUR_OF_DAY), 1) + num(now.get(Calendar.MINUTE), 1) + num(n * 8, 2)
				+ content + "00"));
		return true;
	}

	/** longitude, latitude (signed, degrees x 10^7), altitude (metres, F and 3 digits below 0), speed x 100, direction */
	private static String location(double lon, double lat, double alt, float speed, float dir) {
		long a = Math.round(alt);
		String altHex = a < 0 ? "F" + String.format("%03X", Math.min(-a, 0xFFE)) : num(Math.min(a, 0xEFFF), 2);
		return String.format("%08X", (int) Math.round(lon * 10000000)) + String.format("%08X", (int) Math.round(lat * 10000000))
				+ altHex + num(Math.round(speed * 100), 2) + num(Math.round(dir), 2);
	}

	// ---- pushing frames to the app ----

	private void push(final byte[] frame) {
		final BluetoothGatt g = gatt;
		main.post(new Runnable() {
			@Override
			public void run() {
				BluetoothGattCallback callback;
				synchronized (BoxStandIn.this) {
					if (g != gatt || !isLinked() || !data.notifying()) {
						return;
					}
					callback = shadowOf(g).getGattCallback();
				}
				for (int i = 0; i < frame.length; i += 20) {
					byte[] piece = new byte[Math.min(20, frame.length - i)];
					System.arraycopy(frame, i, piece, 0, piece.length);
					// a characteristic of its own, so the app's writes on its worker thread never
					// change the value it reads here
					BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(DATA_UUID,
							BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
					notified.setValue(piece);
					callback.onCharacteristicChanged(g, notified);
				}
			}
		});
	}

	// ---- frame helpers ----

	private static byte[] address() {
		return unhex(num(Long.parseLong(CARD_NUMBER), 3));
	}

	/** header + whole length + body + XOR of all bytes before it */
	private static byte[] frame(String header, String bodyHex) {
		int len = 5 + 2 + bodyHex.length() / 2 + 1;
		byte[] f = unhex(hex(header.getBytes(ASCII)) + num(len, 2) + bodyHex + "00");
		f[len - 1] = (byte) xor(f, len - 1);
		return f;
	}

	private static int xor(byte[] b, int n) {
		int x = 0;
		for (int i = 0; i < n; i++) {
			x ^= b[i] & 0xFF;
		}
		return x;
	}

	/** a number as big-endian hex of that many bytes */
	private static String num(long v, int bytes) {
		StringBuilder s = new StringBuilder(Long.toHexString(v).toUpperCase(Locale.US));
		while (s.length() < bytes * 2) {
			s.insert(0, '0');
		}
		return s.substring(s.length() - bytes * 2);
	}

	/** bytes [from, from+n) as an unsigned decimal */
	private static String dcm(byte[] b, int from, int n) {
		long v = 0;
		for (int i = from; i < from + n; i++) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return String.valueOf(v);
	}

	private static String hex(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(hex(x));
		}
		return s.toString();
	}

	private static byte[] unhex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	// ---- state setters and getters ----

	public synchronized String getSerialNumber() {
		return serialNumber;
	}

	/** the box's user id, reported by $IDXX (decimal, up to 5 bytes) */
	public synchronized void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/** service frequency in seconds ($ICXX) */
	public synchronized void setSendFreq(int sendFreq) {
		this.sendFreq = sendFreq;
	}

	/** battery percent ($ZDXX) */
	public synchronized void setBattery(int battery) {
		this.battery = battery;
	}

	/** the six beam levels (0..4 each; the app shows the larger of each pair) ($ZDXX) */
	public synchronized void setSignals(int bs1, int bs2, int bs3, int bs4, int bs5, int bs6) {
		beams = new int[] { bs1, bs2, bs3, bs4, bs5, bs6 };
	}

	public synchronized int getLocationFreq() {
		return locationFreq;
	}

	/** position report period in seconds and server card ($WZCS) */
	public synchronized void setLocationReport(String server, int freq) {
		this.locationServer = server;
		this.locationFreq = freq;
	}

	/** the $FKXX flag answered to a $TXSQ (0 success, 1 failed, 4 frequency not reached ...); negative: no $FKXX */
	public synchronized void setFeedbackFlag(int feedbackFlag) {
		this.feedbackFlag = feedbackFlag;
	}
}
