/*
 * A popup that lists nearby Bluetooth LE devices and starts a connection to the one the user taps.
 * The constructor starts a scan right away. The scan callback adds each new address to devices and
 * to deviceAdapter together, so a row index also indexes devices. A tap stores that device's
 * address in MainApp.bleaddress and calls startConnectBle. dismiss stops the scan. The public
 * waitProgressDlg is built here; pressing back on it calls cancelLink, which clears
 * MainApp.isRepeatConnecting.
 */
package com.quaritix.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;

import java.util.ArrayList;
import java.util.List;

public class BleLinkPopupwindow extends PopupWindow implements View.OnClickListener {
    private Activity context;
    private View mMenuView;
    private ListView listViewDevices;
    private ArrayAdapter<String> deviceAdapter;
    public AlertDialog waitProgressDlg;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept in step with deviceAdapter's rows: entry i is the device shown in row i.
     */
    List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    public BleLinkPopupwindow(final Activity context, View.OnClickListener itemOnClick) {

        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.popupwindow_ble_link_panel, null);

        mMenuView.findViewById(R.id.popupwindow_ble_link_button_cancle).setOnClickListener(this);

        waitProgressDlg = new AlertDialog.Builder(mMenuView.getContext()).setTitle("正在连接").setView(new ProgressBar(mMenuView.getContext())).create();
        waitProgressDlg.setCanceledOnTouchOutside(false);
        waitProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Acts only on key release, so one back press triggers cancelLink once. Returning
                // false leaves the dialog's normal back handling in place.
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() ==  KeyEvent.ACTION_UP){
                    cancelLink();
                }
                return false;
            }
        });

        // Taken from the application-wide MainApp rather than the activity. The adapter is needed
        // by both findBleDevice and dismiss.
        BluetoothManager bm = (BluetoothManager) MainApp.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bm.getAdapter();
        listViewDevices = new ListView(mMenuView.getContext());
        deviceAdapter = new ArrayAdapter<String>(mMenuView.getContext(), R.layout.listviewcell_for_blelink_popupwindow, new ArrayList<String>());

        listViewDevices = (ListView) mMenuView.findViewById(R.id.popupwindow_ble_link_listview);
        listViewDevices.setAdapter(deviceAdapter);

        // 查找蓝牙设备
        findBleDevice();

        listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // 开始连接
                MainApp.getInstance().bleaddress = devices.get(i).getAddress();
                MainApp.getInstance().startConnectBle();

            }
        });

        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.PopupBleLinkAnimation);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        // 设置输入法模式
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Together with setFocusable(true), touches outside do not close the popup, so it closes
        // through the cancel button or dismiss.
        this.setOutsideTouchable(false);

        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

    }

    /**
     * Empties both lists before scanning, so a new scan never shows stale rows.
     */
    protected void findBleDevice() {
        devices.clear();
        deviceAdapter.clear();
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * The toast and the flag change are posted to the UI thread.
     */
    public void cancelLink(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,"连接已取消",Toast.LENGTH_SHORT).show();
                MainApp.getInstance().isRepeatConnecting = false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popupwindow_ble_link_button_cancle:
                // The wait dialog is cancelled first; dismiss then stops the scan.
                waitProgressDlg.cancel();
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Scan results can arrive many times for the same device, so each one is posted to the UI
     * thread before the lists are touched.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    // The first device is added here. The loop below then finds its address, so it
                    // is not added a second time. Later results with a known address are ignored.
                    if (devices.size() == 0) {
                        devices.add(device);
                        // String concatenation turns a null name into "null", giving rows such as
                        // "null:" plus the address.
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

    @Override
    public void dismiss() {
        // The scan is stopped before the window closes, so the callback no longer adds rows.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        super.dismiss();
    }
}
