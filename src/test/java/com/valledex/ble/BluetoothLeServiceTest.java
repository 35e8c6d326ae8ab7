/*
 * Creates BluetoothLeService with Robolectric, reaches it through its LocalBinder, and records
 * every broadcast of its five actions as the action name plus any "data" extra. After connecting
 * to the box it checks, in order: a frame split over two notifications, an unknown header, two
 * frames in one notification, and a link failing with an error status. Broadcasts are delivered on
 * the main looper, so each check runs idle() first.
 */
package com.valledex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.quaritix.stubs.BoxStandIn;
import com.valledex.util.BdCommonMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bound service connects, reassembles the box's frames and broadcasts them, and tears
 * down a failed link.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

	final List<String> received = new ArrayList<String>();

	@Test
	public void boundServiceBroadcastsWholeFramesAndBadOnesAsErrors() throws Exception {
		BoxStandIn box = new BoxStandIn();
		Context app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList(BluetoothLeService.BROCAST_ACTION_GATT_CONNECTED(),
				BluetoothLeService.BROCAST_ACTION_GATT_DISCONNECTED(),
				BluetoothLeService.BROCAST_ACTION_GATT_SERVICES_DISCOVERED(),
				BluetoothLeService.BROCAST_ACTION_DATA_AVAILABLE(), BluetoothLeService.BROCAST_ACTION_DATA_ERROR())) {
			filter.addAction(action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the action, then the hex data after one space. Later checks strip that
				// prefix.
				received.add(intent.getAction() + (intent.hasExtra("data") ? " " + intent.getStringExtra("data") : ""));
			}
		}, filter);

		Intent bind = new Intent(app, BluetoothLeService.class);
		ServiceController<BluetoothLeService> controller = Robolectric.buildService(BluetoothLeService.class, bind).create();
		// onBind is called directly on the created service, not through bindService.
		BluetoothLeService service = ((BluetoothLeService.LocalBinder) controller.get().onBind(bind)).getService();
		assertTrue(service.initialize());
		assertTrue(service.connect(box.getDevice().getAddress()));
		assertTrue(box.awaitConnectRequest(2000));
		idle();
		// Connecting must give both broadcasts, connected before services discovered.
		assertEquals(Arrays.asList("BROCAST_ACTION_GATT_CONNECTED", "BROCAST_ACTION_GATT_SERVICES_DISCOVERED"), received);

		// $ZDXX is 23 bytes: the box sends it in two notifications, 20 + 3
		received.clear();
		service.WriteValue(BdCommonMethod.castHexStringToByte(BaseHandler.CMD_ZDZJ_OUT));
		assertTrue(box.awaitFrames("$ZDZJ", 1, 2000));
		idle();
		assertEquals(1, received.size());
		String zdxx = received.get(0).substring("BROCAST_ACTION_DATA_AVAILABLE ".length());
		// 46 hex digits are 23 bytes, matching the 0x0017 in the length field. So the 20-byte and
		// 3-byte pieces came out as one broadcast.
		assertEquals(46, zdxx.length());
		assertTrue(zdxx.startsWith("245A445858" + "0017" + "034AFE"));

		// an unknown header: the error broadcast carries the buffer, which is then dropped
		received.clear();
		List<BluetoothGatt> gatts = shadowOf(box.getDevice()).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		BluetoothGattCharacteristic piece = new BluetoothGattCharacteristic(BoxStandIn.DATA_UUID, 0, 0);
		// These are 11 bytes with a length field of 0x000B. The length agrees, so it is the header
		// that the service does not know.
		piece.setValue(BdCommonMethod.castHexStringToByte("2458585858000B00000000"));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, piece);
		service.WriteValue(BdCommonMethod.castHexStringToByte(BaseHandler.CMD_CARDINFO_OUT));
		assertTrue(box.awaitFrames("$ICJC", 1, 2000));
		idle();
		assertEquals(2, received.size());
		assertEquals("BROCAST_ACTION_DATA_ERROR 2458585858000B00000000", received.get(0));
		// The 22-byte $ICXX reply (0x0016) comes through whole, which shows the bad buffer was
		// dropped.
		assertTrue(received.get(1).startsWith("BROCAST_ACTION_DATA_AVAILABLE 24494358580016"));

		// two whole frames in one notification: two broadcasts
		received.clear();
		// Two 16-byte frames (length 0x0010), back to back.
		piece.setValue(BdCommonMethod.castHexStringToByte("2449445858001003" + "4AFE0001312D0100"
				+ "2449445858001003" + "4AFE0001312D0200"));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, piece);
		idle();
		assertEquals(2, received.size());

		// a link that fails with an error status (133) is closed and reported as disconnected
		received.clear();
		// A nonzero status together with STATE_DISCONNECTED must give one disconnected broadcast
		// and a closed gatt.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals(Arrays.asList("BROCAST_ACTION_GATT_DISCONNECTED"), received);
		assertTrue(shadowOf(gatt).isClosed());
		controller.unbind().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
