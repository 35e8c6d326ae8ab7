/*
 * Runs a BDBLEHandler against the box through Robolectric's Bluetooth shadows and records each
 * listener call by its method name. One connection carries the whole test, so its steps run in
 * this order: connect, then commands the box answers, then notifications injected into the newest
 * GATT's callback, then a refused write. Listener calls are posted to the main looper, so each
 * check runs idle() before it.
 */
package com.valledex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.quaritix.stubs.BoxStandIn;
import com.valledex.listener.BDBLEListener;
import com.valledex.util.BdCommonMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * BDBLEHandler's receiving rules (a repeated frame, a frame with a wrong length, frames split or
 * joined across notifications) and its sending after a refused write.
 */
@RunWith(RobolectricTestRunner.class)
public class BDBLEHandlerTest {

	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The proxy answers every listener method with null. That works only while no method returns a
	 * primitive, because a primitive return would make the call throw NullPointerException.
	 */
	final BDBLEListener listener = (BDBLEListener) Proxy.newProxyInstance(BDBLEListener.class.getClassLoader(),
			new Class<?>[] { BDBLEListener.class }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] a) {
					calls.add(method.getName());
					return null;
				}
			});

	@Test
	public void repeatedFrameWithinASecondIsDroppedAndAWrongLengthIsAnError() throws Exception {
		BoxStandIn box = new BoxStandIn();
		BDBLEHandler handler = new BDBLEHandler(RuntimeEnvironment.getApplication(), listener);
		assertTrue(handler.initialize());
		handler.connectDevice(box.getDevice().getAddress());
		assertTrue(box.awaitConnectRequest(2000));
		idle();
		assertEquals(Arrays.asList("onConnectBleSuccess"), calls);

		// the box answers both asks with the same $ICXX: the second copy is dropped
		calls.clear();
		handler.checkCardInfo();
		assertTrue(box.awaitFrames("$ICJC", 1, 2000));
		handler.checkCardInfo();
		// Both answers must have arrived before idle() runs. The second, identical $ICXX then
		// gives no call.
		assertTrue(box.awaitFrames("$ICJC", 2, 2000));
		idle();
		assertEquals(Arrays.asList("onBeidouCardInfoReceived"), calls);

		// a known header with a wrong length field: the error callback, and the buffer is
		// emptied so the next frame comes through
		calls.clear();
		List<BluetoothGatt> gatts = shadowOf(box.getDevice()).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		BluetoothGattCharacteristic piece = new BluetoothGattCharacteristic(BoxStandIn.DATA_UUID, 0, 0);
		// Bytes 5 and 6 give a length of 21, while a whole $ICXX is 22 bytes (0x0016). So the
		// length field is what fails, not a missing tail.
		piece.setValue(new byte[] { '$', 'I', 'C', 'X', 'X', 0, 21, 0, 0, 0 });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, piece);
		// This is checked without idle(), so the error call is expected straight from the
		// notification.
		assertEquals(Arrays.asList("onBeidouErrorReceived"), calls);
		handler.checkCardZdxx();
		assertTrue(box.awaitFrames("$ZDZJ", 1, 2000));
		idle();
		assertEquals(Arrays.asList("onBeidouErrorReceived", "onBeidouCardZdxxReceived"), calls);

		// a notification shorter than a header waits; one that ends a frame and holds the whole
		// next one gives both
		calls.clear();
		// Both are whole 16-byte $IDXX frames (length 0x0010). They differ in one field byte, so
		// the second is not taken as a repeat.
		String first = "2449445858" + "0010" + "034AFE" + "0001312D01" + "00";
		String second = "2449445858" + "0010" + "034AFE" + "0001312D02" + "00";
		// This is only 5 bytes, fewer than the 7 of header and length, so nothing can be parsed
		// yet.
		piece.setValue(BdCommonMethod.castHexStringToByte(first.substring(0, 10)));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, piece);
		piece.setValue(BdCommonMethod.castHexStringToByte(first.substring(10) + second));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, piece);
		idle();
		assertEquals(Arrays.asList("onBeidouUserIdReceived", "onBeidouUserIdReceived"), calls);

		// a write the phone refuses does not hold up the next command
		shadowOf(gatt).setWriteCharacteristicResult(1);
		handler.checkCardInfo();
		Thread.sleep(300);
		shadowOf(gatt).setWriteCharacteristicResult(0);
		handler.checkCardZdxx();
		assertTrue(box.awaitFrames("$ZDZJ", 2, 2000));
		handler.disconnect();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
