/*
 * Manages a Bluetooth Low Energy link to one device. initialize() gets the adapter, and
 * connectDevice() opens a GATT connection on a worker thread. The callbacks then run connection
 * state, service discovery and notification setup, which ends with the data characteristic stored
 * in mNotifyCharacteristic and the connected hook posted to the main thread. send() splits
 * outgoing bytes into 20-byte writes issued one at a time, paced by the volatile isSending flag
 * that the write callback clears. Incoming notifications are added as hex text to dataHex, cut
 * into frames by a command and length header, and checked against each known command's expected
 * length. Each frame is then posted to the main thread unless it repeats the previous one within a
 * second.
 */
package com.valledex.ble;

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
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valledex.listener.BDBLEListener;
import com.valledex.util.BdCommonMethod;
import com.valledex.util.CommonMethod;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * 北斗蓝牙通讯协议
 *
 */
public class BDBLEHandler extends BaseHandler {

    private final static String TAG = BDBLEHandler.class.getSimpleName();

    // Written by the GATT callback thread, read by the sending thread.
    private volatile boolean isSending = false;
    // One frame is written at a time, whichever thread asked for it.
    private final Object sendLock = new Object();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced on each connectDevice() call and set to null by disconnect(); it is read without
     * locking from the worker thread, the GATT callback thread and the caller's thread.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Stays null until service discovery finds the characteristic whose UUID is UUID_KEY_DATA;
     * that one characteristic carries both writes and incoming notifications.
     */
    public BluetoothGattCharacteristic mNotifyCharacteristic;

    private Context mContext;

    /**
     * Compared as text against UUID.toString(), which yields lowercase hex digits, so this
     * constant must stay lowercase to match.
     */
    private static final String UUID_KEY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";
    // the client configuration descriptor that tells the device to notify
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Only stores the context and passes the listener to BaseHandler; no Bluetooth object is
     * fetched until initialize().
     */
    public BDBLEHandler(Context mContext, BDBLEListener mIObserver) {
        super(mIObserver);

        this.mContext = mContext;
    }

    /**
     * 初始化蓝牙协议栈
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            // When the system service is unavailable, false is returned and the adapter stays
            // null, so connectDevice() will do nothing.
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        // The adapter is fetched again on every call, even when the manager is already cached.
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            return false;
        }

        return true;
    }

    /**
     * 根据MAC地址连接设备
     */
    public void connectDevice(final String address) {
        // Each call starts a new thread and returns at once; the outcome arrives only through
        // mGattCallback. With a null adapter (initialize() not run or failed) or a null address,
        // nothing happens and no callback follows.
        new Thread() {
            public void run() {
                if (mBluetoothAdapter == null || address == null) {
                    return;
                }
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                if (device != null) {
                    // An existing client is closed first, so only the newest connection stays
                    // registered with mGattCallback.
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                    /**
                     * 此处为蓝牙链接回调 对于onConnectionStateChange回调执行
                     */
                    // 2.connect device
                    mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                }
            }
        }.start();
    }

    /**
     * 断开当前链接
     */
    @Override
    public void disconnect() {
        // This is a no-op if nothing was initialised or connected. close() unregisters the
        // callback, so no state or write callback follows: mConnected and a write still waiting
        // for its callback are cleared here.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnected = false;
        isSending = false;
    }

    /**
     * 发送信息
     */
    @Override
    protected synchronized void send(final byte[] bytes) {
        // The synchronized modifier only covers starting the thread; sendLock, taken inside each
        // thread, keeps the chunks of different calls from interleaving, though which call's
        // thread gets the lock first is not fixed.
        new Thread() {
            public void run() {
                synchronized (sendLock) {
                    try {
                        // The same 20-byte array is refilled for each chunk, only after the
                        // previous write's callback has cleared isSending.
                        byte[] byte20 = new byte[20];
                        int i, j;
                        // Example: 45 bytes give 45 / 20 = 2 full chunks (bytes 0 to 39) in this
                        // loop, leaving i = 2 for the remainder.
                        for (i = 0; i < bytes.length / 20; i++) {
                            for (j = 0; j < 20; j++) {
                                byte20[j] = bytes[i * 20 + j];
                            }
                            // isSending is set before the write and cleared in onCharacteristicWrite,
                            // or when the write is refused or the link drops. This keeps one write
                            // outstanding at a time.
                            isSending = true;
                            WriteValue(byte20);
                            // Polls every 100 ms with no timeout; the loop ends only when the
                            // write callback, a refused write in WriteValue or disconnect() clears
                            // the flag.
                            while (isSending) {
                                sleep(100);
                            }
                        }

                        // Continuing the example, 45 - 2 * 20 = 5 bytes, indices 40 to 44. When
                        // the length is an exact multiple of 20, this array is empty and a
                        // zero-length write is still issued and awaited.
                        byte[] remainBytes = new byte[bytes.length - i * 20];
                        for (j = 0; j < remainBytes.length; j++) {
                            remainBytes[j] = bytes[i * 20 + j];
                        }
                        isSending = true;
                        WriteValue(remainBytes);
                        while (isSending) {
                            sleep(100);
                        }

                    } catch (Exception e) {
                        // Any exception, including an interrupted sleep, ends the whole send:
                        // chunks already written stay sent and the rest are dropped.
                        Log.e(TAG, "sendingException:" + CommonMethod.getTrace(e));
                    }
                }
            }
        }.start();
    }

    /**
     * 写数据
     */
    public void WriteValue(byte[] values) {
        // Precondition: discovery has set mNotifyCharacteristic and mBluetoothGatt is open. Called
        // directly rather than through send(), it does not set isSending, so it neither waits for
        // nor orders itself with other writes.
        mNotifyCharacteristic.setValue(values);
        if (!mBluetoothGatt.writeCharacteristic(mNotifyCharacteristic)) {
            // refused: no write callback will come
            isSending = false;
        }
    }

    /**
     * Listener hooks are posted to the main looper rather than called on the thread that delivers
     * these callbacks.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int oldStatus, int newStates) {
            Log.i(TAG, "oldStatus=" + oldStatus + " NewStates=" + newStates);
            // Service discovery must finish before the data characteristic can be found.
            if (newStates == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt.discoverServices();
            } else if (newStates == BluetoothProfile.STATE_DISCONNECTED) {
                // disconnect() closes and clears the client and resets mConnected and isSending,
                // which releases a send thread still waiting on a write.
                disconnect();
                mConnected = false;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDisConnectBleSuccess();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery stores no characteristic and posts no hook, so the link stays
            // open but send() cannot write.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered received: " + status);

                displayGattServices(gatt.getServices());
            }
        }

        // Reads, descriptor results, RSSI and reliable-write completions are ignored; only
        // connection, discovery, notification and write callbacks drive this class.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
        };

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e(TAG, "onCharacteristicChanged");
            // One notification may carry part of a frame or several frames; receiveData
            // reassembles them.
            receiveData(characteristic);
        };

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            Log.e(TAG, "OnCharacteristicWrite");
            // Ends the wait in send(); status is not checked, so the next chunk goes out whatever
            // the result.
            isSending = false;
        };

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }
    };

    /**
     * Scans every characteristic of every service. Each match repeats the setup, so when several
     * carry UUID_KEY_DATA, the last found is kept and onConnectBleSuccess is posted once per
     * match.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }

        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic.getUuid().toString().equals(UUID_KEY_DATA)) {

                    // Enables notification delivery locally and in the device's client
                    // configuration descriptor.
                    setCharacteristicNotification(gattCharacteristic, true);
                    mNotifyCharacteristic = gattCharacteristic;
                    mConnected = true;
                    // Inherited from BaseHandler; set to the moment the data characteristic is
                    // found.
                    lastDataTimeForBeat = Calendar.getInstance();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onConnectBleSuccess();
                        }
                    });
                }
            }
        }
    }

    /**
     * Buffer of not-yet-framed bytes as hex text, two characters per byte; it persists across
     * notifications and across reconnects, since disconnect() does not clear it.
     */
    String dataHex = "";

    /**
     * The last frame delivered and when it was delivered, used to drop an identical frame arriving
     * again within 1000 ms.
     */
    private String lastDataHex = "";
    private Calendar lastDataTime = Calendar.getInstance();

    /**
     * Synchronized so notifications are appended and framed one at a time against the shared
     * buffer.
     */
    private synchronized void receiveData(BluetoothGattCharacteristic characteristic) {
        final byte[] currentData = characteristic.getValue();
        if (currentData != null && currentData.length > 0) {
            String currentDataHex = BdCommonMethod.castBytesToHexString(currentData);
            dataHex = dataHex + currentDataHex;

            // Every whole frame in the buffer is taken out, in order. A header and length need 7
            // bytes; fewer wait for the next notification.
            while (dataHex.length() >= 14) {
                // As read here, the first 5 bytes (10 hex characters) hold the command and the
                // next 2 bytes (4 characters) the frame length in bytes, header included. Matching
                // uses indexOf, so a known command anywhere in those 10 characters counts.
                String cmdStr = dataHex.substring(0, 10);
                String lenthHex = dataHex.substring(10, 14);
                // A card-info frame must give 22 here, so it spans 44 hex characters of dataHex.
                int lenth = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(lenthHex));

                try {
                    // 验证数据长度是否正确
                    if (cmdStr.indexOf(CMD_CARDINFO_IN) != -1) {
                        if (lenth != 22) {
                            throw new Exception("收到的北斗卡信息长度字段不正确，正确值为22，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_BLESETNAME_IN) != -1) {
                        if (lenth != 13) {
                            throw new Exception("收到的蓝牙信息长度字段不正确，正确值为13，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_CLOSE_IN) != -1) {
                        if (lenth != 12) {
                            throw new Exception("收到的关机执行信息长度字段不正确，正确值为12，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_FKXX_IN) != -1) {
                        if (lenth != 16) {
                            throw new Exception("收到的反馈信息长度字段不正确，正确值为16，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_GL_IN) != -1) {
                        if (lenth != 17) {
                            throw new Exception("收到的功率状况信息长度字段不正确，正确值为17，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_RDLOCATION_IN) != -1) {
                        if (lenth != 31) {
                            throw new Exception("收到的定位信息长度字段不正确，正确值为31，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_RDMESSAGE_IN) != -1) {
                        if (lenth > 230 || lenth < 20) {
                            throw new Exception("收到的短报文信息长度字段不正确，范围应该是20~230，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_OPENSOS_IN) != -1) {
                        if (lenth != 12) {
                            throw new Exception("收到的启动SOS反馈长度字段不正确，正确值是12，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_SETUSERID_IN) != -1) {
                        if (lenth != 16) {
                            throw new Exception("收到的用户ID信息长度字段不正确，正确值是16，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_SOS_IN) != -1) {
                        if (lenth != 16) {
                            throw new Exception("收到的SOS参数信息长度字段不正确，正确值是16，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_VERSION_IN) != -1) {
                        if (lenth < 11 || lenth > 80) {
                            throw new Exception("收到的硬件版本参数信息长度字段不正确，范围应该是11~80，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_ZDZJ_IN) != -1) {
                        if (lenth != 23) {
                            throw new Exception("收到的终端信息长度字段不正确，正确值是23，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_SETLOCATION_IN) != -1) {
                        if (lenth != 16) {
                            throw new Exception("收到的位置上报参数信息长度字段不正确，正确值是16，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_CWXX_IN) != -1) {
                        if (lenth != 13) {
                            throw new Exception("收到的错误信息长度字段不正确，正确值是13，当前为" + lenth);
                        }
                    } else if (cmdStr.indexOf(CMD_LZ_IN) != -1) {
                        if (lenth != 15) {
                            throw new Exception("收到的错误信息长度字段不正确，正确值是15，当前为" + lenth);
                        }
                    } else {
                        throw new Exception("收到未知类型的数");
                    }
                } catch (Exception e) {
                    // On any failed check, the whole buffer is reported to the listener and
                    // discarded, including any later frames already in it, so framing restarts
                    // with the next notification.
                    onErrorMessageReceivered(dataHex, e.getMessage());
                    dataHex = "";
                    return;
                }

                // Until the buffer holds the full frame, the bytes stay in dataHex and wait for the
                // next notification.
                if (lenth > dataHex.length() / 2) {
                    // Example: a 22-byte frame with only 15 bytes (30 hex characters) buffered
                    // stops here, keeping all of dataHex.
                    break;
                }

                // 截取出一段完整的数据
                final String intactDataHex = dataHex.substring(0, lenth * 2);
                // 将剩余部分放回dataHex
                dataHex = dataHex.substring(lenth * 2);

                // 冗余消除：两次数据完全一致且两次数据时间相差小于1秒，则第二次数据丢弃
                long diffTimeMillions = CommonMethod.CompareTimeToMillions(lastDataTime, Calendar.getInstance());
                // Example: the same frame at t and again at t + 400 ms is delivered once; a third
                // copy 1200 ms after the first delivery goes through, since lastDataTime moves
                // only when a frame is delivered.
                if (!intactDataHex.equals(lastDataHex) || diffTimeMillions > 1000) {
                    lastDataTime = Calendar.getInstance();
                    lastDataHex = intactDataHex;
                    // intactDataHex is final, so the posted Runnable delivers exactly this frame
                    // on the main thread after the loop has moved on.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onMessageReceivered(intactDataHex);
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing without an adapter or an open client. The descriptor write's result arrives in
     * onDescriptorWrite, which is empty, so its outcome is not checked.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // When the characteristic has no client configuration descriptor, only the local
        // notification setting is changed.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }
}
