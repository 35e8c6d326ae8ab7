package com.valledex.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.valledex.util.BdCommonMethod;

import java.util.List;
import java.util.UUID;

/**
 * 服务于Bluetooth 
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();
	/**
	 * Appended to every action name below. Changing it after receivers are registered changes the
	 * actions they would have to match.
	 */
	public static String BROCASTID = "";
	public static String BROCAST_ACTION_GATT_CONNECTED() {
		return "BROCAST_ACTION_GATT_CONNECTED" + BROCASTID;
	};

	public static String BROCAST_ACTION_GATT_DISCONNECTED() {
		return "BROCAST_ACTION_GATT_DISCONNECTED" + BROCASTID;
	};

	public static String BROCAST_ACTION_GATT_SERVICES_DISCOVERED() {
		return "BROCAST_ACTION_GATT_SERVICES_DISCOVERED" + BROCASTID;
	};

	public static String BROCAST_ACTION_DATA_AVAILABLE() {
		return "BROCAST_ACTION_DATA_AVAILABLE" + BROCASTID;
	};
	public static String BROCAST_ACTION_DATA_ERROR() {
		return "BROCAST_ACTION_DATA_ERROR" + BROCASTID;
	};
	
	public final static UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	// the client configuration descriptor that tells the device to notify
	public final static UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Set by findService. WriteValue also uses it as the write target, so notifications and writes
	 * share one characteristic.
	 */
	public  BluetoothGattCharacteristic mNotifyCharacteristic;
	
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	
	/**
	 * Requires that findService has set mNotifyCharacteristic and that mBluetoothGatt is open.
	 */
	public void WriteValue( byte[] data ){
		mNotifyCharacteristic.setValue(data);
		mBluetoothGatt.writeCharacteristic(mNotifyCharacteristic);
	}
	
	/**
	 * Only the first characteristic matching UUID_NOTIFY inside a service matching UUID_SERVICE is
	 * used. SERVICES_DISCOVERED is broadcast only when one is found, so with no match nothing is
	 * broadcast and mNotifyCharacteristic keeps its previous value.
	 */
	public void findService( List<BluetoothGattService> gattServices ){
		List<BluetoothGattCharacteristic> gattCharacteristics;
		Log.i(TAG, "Count is:" + gattServices.size());
		// Stops at the first matching service that has the notify characteristic
		serviceLoop:
		for (BluetoothGattService gattService : gattServices) {		
			Log.i(TAG, gattService.getUuid().toString());
			Log.i(TAG, UUID_SERVICE.toString());
			if(gattService.getUuid().toString().equalsIgnoreCase( UUID_SERVICE.toString() ) ){
				gattCharacteristics = gattService.getCharacteristics();
				Log.i(TAG, "Count is:" + gattCharacteristics.size());
				for( BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics ){
					if( gattCharacteristic.getUuid().toString().equalsIgnoreCase( UUID_NOTIFY.toString() ) ){
						Log.i(TAG, gattCharacteristic.getUuid().toString());
						Log.i(TAG, UUID_NOTIFY.toString());
						mNotifyCharacteristic = gattCharacteristic;						
						setCharacteristicNotification( gattCharacteristic, true );
						broadcastUpdate(BROCAST_ACTION_GATT_SERVICES_DISCOVERED() );
						break serviceLoop;
					}
				}
			}
				
		}
	}
	
	// Implements callback methods for GATT events that the app cares about.
	// For example, connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int oldStatus,
				int newStates) {
			Log.i(TAG, "oldStatus=" + oldStatus + " NewStates=" + newStates);
			// The first int is the operation status. A connection counts only with GATT_SUCCESS; a
			// failed one (timeout, error 133) is torn down like a disconnection.
			if (oldStatus == BluetoothGatt.GATT_SUCCESS && newStates == BluetoothProfile.STATE_CONNECTED) {
				// Service discovery starts only once the connection is reported, and its
				// result arrives in onServicesDiscovered.
				String intentAction = BROCAST_ACTION_GATT_CONNECTED();
				broadcastUpdate(intentAction);
				Log.i(TAG, "Connected to GATT server.");
				Log.i(TAG, "Attempting to start service discovery:"
						+ mBluetoothGatt.discoverServices());					
			} else if (newStates == BluetoothProfile.STATE_DISCONNECTED || oldStatus != BluetoothGatt.GATT_SUCCESS) {
				String intentAction = BROCAST_ACTION_GATT_DISCONNECTED();
				// Closing and nulling the handle makes later disconnect, read and notify calls
				// return early on their null checks. A partial frame of this link is dropped.
				mBluetoothGatt.close();
				mBluetoothGatt = null;
				dataHex = "";
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(intentAction);
			}
		}
 
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				findService( gatt.getServices() );
			} else {
				if (mBluetoothGatt.getDevice().getUuids() == null) {
					Log.w(TAG, "onServicesDiscovered received: " + status);
				}
			}
		}
	
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(BROCAST_ACTION_DATA_AVAILABLE(), characteristic );
			}
		}
	
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Each notification chunk goes through the same buffering as a read result.
			broadcastUpdate(BROCAST_ACTION_DATA_AVAILABLE(), characteristic );
		}
	
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			
		}
	
		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.e(TAG, "onDescriptorRead");
		}
	
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.e(TAG, "onDescriptorWrite");
		}
	
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.e(TAG, "onReadRemoteRssi");
		}
	
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Log.e(TAG, "onReliableWriteCompleted");
		}
	};
 
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	/**
	 * Hex text of bytes received but not yet emitted as a frame. It can hold a partial frame or
	 * the start of the next one.
	 */
	String dataHex = "";
	/**
	 * Synchronized so that appends to and slices of dataHex from overlapping callbacks happen one
	 * at a time.
	 */
	private synchronized void broadcastUpdate(final String action,final BluetoothGattCharacteristic characteristic) {
		// Accumulates the received bytes as hex and checks the length field of each command.
		final byte[] currentData = characteristic.getValue();
		if (currentData != null && currentData.length > 0) {
			String currentDataHex = BdCommonMethod.castBytesToHexString(currentData);
			dataHex += currentDataHex;
			// A frame starts with a 5-byte header and a 2-byte length, 14 hex characters in all.
			// Every whole frame is broadcast in order; shorter input waits for more data.
			while (dataHex.length() >= 14) {
				String cmdStr = dataHex.substring(0,10);
				String lenthHex = dataHex.substring(10, 14);  
				int lenth = Integer.valueOf( BdCommonMethod.castHexStringToDcmString( lenthHex ) );
				// Each known header has a fixed length or an allowed range. An unknown header or a
				// wrong length goes to the catch below.
				try {
					//收到的北斗卡信息
					if( cmdStr.indexOf(BaseHandler.CMD_CARDINFO_IN) != -1 ){
						if( lenth < 22 || lenth > 22 )
							throw new Exception("收到的北斗卡信息长度字段不正确，正确值为22，当前为" + lenth  );
					}else
					//收到的蓝牙信息
					if( cmdStr.indexOf(BaseHandler.CMD_BLESETNAME_IN) != -1 ){
						if( lenth < 13 || lenth > 13 )
							throw new Exception("收到的蓝牙信息长度字段不正确，正确值为13，当前为" + lenth );
					}else
					//收到的关机执行信息
					if( cmdStr.indexOf(BaseHandler.CMD_CLOSE_IN) != -1  ){
						if( lenth < 12 || lenth > 12 )
							throw new Exception("收到的关机执行信息长度字段不正确，正确值为12，当前为" + lenth );
					}else
					
					//收到的反馈信息
					if( cmdStr.indexOf(BaseHandler.CMD_FKXX_IN) != -1  ){
						if( lenth < 16 || lenth > 16 )
							throw new Exception("收到的反馈信息长度字段不正确，正确值为16，当前为" + lenth );
					}else
					//收到的功率状况信息
					if( cmdStr.indexOf(BaseHandler.CMD_GL_IN) != -1 ){
						if( lenth < 17 || lenth > 17 )
							throw new Exception("收到的功率状况信息长度字段不正确，正确值为17，当前为" + lenth );
					}else
					//收到的定位信息
					if( cmdStr.indexOf(BaseHandler.CMD_RDLOCATION_IN) != -1 ){
						if( lenth < 31 || lenth > 31 )
							throw new Exception("收到的定位信息长度字段不正确，正确值为31，当前为" + lenth );
					
					}else
					//收到的短报文信息
					if( cmdStr.indexOf(BaseHandler.CMD_RDMESSAGE_IN) != -1 ){
						if( lenth > 230 || lenth < 20 )
							throw new Exception("收到的短报文信息长度字段不正确，范围应该是20~230，当前为" + lenth );
					
					}else
					//收到的启动SOS反馈
					if( cmdStr.indexOf(BaseHandler.CMD_OPENSOS_IN) != -1 ){
						if( lenth < 12 || lenth > 12 )
							throw new Exception("收到的启动SOS反馈长度字段不正确，正确值是12，当前为" + lenth );
					
					}else
					//收到的用户ID信息
					if( cmdStr.indexOf(BaseHandler.CMD_SETUSERID_IN) != -1 ){
						if( lenth < 16 || lenth > 16 )
							throw new Exception("收到的用户ID信息长度字段不正确，正确值是16，当前为" + lenth );
					
					}else
					//收到的终端信息
					if( cmdStr.indexOf(BaseHandler.CMD_ZDZJ_IN) != -1 ){
						if( lenth < 23 || lenth > 23 )
							throw new Exception("收到的终端信息长度字段不正确，正确值是23，当前为" + lenth );
					
					}else
					//收到的位置上报参数信息
					if( cmdStr.indexOf(BaseHandler.CMD_SETLOCATION_IN) != -1 ){
						if( lenth < 16 || lenth > 16 )
							throw new Exception("收到的位置上报参数信息长度字段不正确，正确值是16，当前为" + lenth );
					
					}else
					
					//收到的SOS参数信息
					if( cmdStr.indexOf(BaseHandler.CMD_SOS_IN) != -1 ){
						if( lenth < 16 || lenth > 16 )
							throw new Exception("收到的SOS参数信息长度字段不正确，正确值是16，当前为" + lenth );
					
					}else
					
					//收到的硬件版本参数信息
					if( cmdStr.indexOf(BaseHandler.CMD_VERSION_IN) != -1 ){
						if( lenth < 11 || lenth > 80 )
							throw new Exception("收到的硬件版本参数信息长度字段不正确，范围应该是11~80，当前为" + lenth );
					
					}
					//收到的错误信息
					else if( cmdStr.indexOf(BaseHandler.CMD_CWXX_IN) != -1 ){
						if( lenth < 13 || lenth > 13 )
							throw new Exception("收到的错误信息长度字段不正确，正确值是13，当前为" + lenth );
					
					}
					else
						throw new Exception("收到未知类型的数");
				} catch (Exception e) {
					// On any mismatch the whole buffer, including bytes after the bad frame, goes out
					// in the error broadcast and is then discarded, so parsing restarts with the next
					// notification.
					Intent errorIntent = new Intent(BROCAST_ACTION_DATA_ERROR());
					errorIntent.putExtra("data", dataHex);
					errorIntent.putExtra("message", e.getMessage() );
					sendBroadcast( errorIntent );
					dataHex = "";
					return;
				}
				// The length counts the whole frame in bytes, header included. For example, a length
				// of 13 needs 26 hex characters: once dataHex holds that many, the first 26 are
				// broadcast and the rest are kept for the next frame.
				if( lenth > dataHex.length() / 2 ){
					break;
				}
				String intactDataHex = dataHex.substring( 0, lenth * 2 );
				dataHex = dataHex.substring( lenth * 2 );
				final Intent intent = new Intent(action);
				intent.putExtra("data", intactDataHex);
				sendBroadcast(intent);
			}
			
		}
	}
 
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}
 
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
 
	/**
	 * The connection ends here, so a later bind must call connect again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Release the GATT connection once the service is unbound.
		close();
		return super.onUnbind(intent);
	}
 
	private final IBinder mBinder = new LocalBinder();
 
	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
 
		// The adapter is fetched again on every call, even when the manager is already cached.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
 
		return true;
	}
 
	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG,"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
 
		final BluetoothDevice device = mBluetoothAdapter .getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		if( mBluetoothGatt != null ){
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		// The outcome arrives later in onConnectionStateChange. True means only that the attempt
		// started.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		return true;
	}
 
	/**
	 * Disconnects an existing connection or cancels a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Teardown finishes in onConnectionStateChange, which closes and clears the handle.
		mBluetoothGatt.disconnect();
	}
 
	/**
	 * After calling this method, applications should not make any further use of the BluetoothGatt
	 * object.
	 */
	public void close() {
		// Does nothing when no connection is held.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}
 
	/**
	 * Requests a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	 * asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}
 
	/**
	 * Enables or disables notification on a given characteristic.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}
 
	/**
	 * Retrieves a list of supported GATT services on the connected device.
	 * 
	 * @return A {@code List} of supported services, or null if not connected.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}
}
