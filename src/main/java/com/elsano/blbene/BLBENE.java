/*
 * Finds a Bluetooth LE device by name, connects to it and collects the readings it sends, for a
 * Cordova page that calls CONNECT, DISCONNECT and GETSTATUS. CONNECT scans for up to ten seconds,
 * using the newer scanner on API 21 and up and the adapter's older scan below that, and connects
 * to the first device whose name contains the given text. The GATT callback then discovers
 * services and turns on notifications for the NOTIFY_UU characteristic. parse writes each notified
 * reading into the shared result object. GETSTATUS returns that object together with a status
 * code, so the page polls for readings instead of having them pushed.
 */
package com.elsano.blbene;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLBENE extends CordovaPlugin {
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager bluetoothManager;
    BluetoothGatt mBluetoothGatt;
    BluetoothGattCharacteristic gattCharacteristicWrite;
    /**
     * Starts at STATE_DISCONNECTED. Values 99 to 105 are this plugin's own codes, separate from
     * BluetoothProfile constants, and are what GETSTATUS returns.
     */
    int i_DEVICE_STATUS = STATE_DISCONNECTED;
    /**
     * Context of the latest CONNECT; the scan callbacks use it only to report a failed connect,
     * and no success is ever sent on it.
     */
    CallbackContext callback;
    /**
     * Shared by parse and GETSTATUS: parse sets TYPE, VALU, UNIT and TIME, GETSTATUS adds STATUS
     * and sends the whole object, and CONNECT clears every key except STATUS so a reading from an
     * earlier device is not returned.
     */
    JSONObject result = new JSONObject();
    /**
     * A device matches when its name contains this text anywhere, so "GL" matches both "GL-50" and
     * "XGL".
     */
    String CURR_DV_NAME = null;
    static final int STATE_CONNECTTING = 100;
    static final int STATE_CONNECTED = 101;
    static final int STATE_DISCONNECTED = 102;
    static final int STATE_SCANNING = 99;
    static final int STATE_DISCONNECTING = 104;
    static final int STATE_TIMEOUT = 103;
    static final int STATE_CONNECTFAIL = 105;
    /**
     * Set once a matching device is seen in the current scan; it stops later results from
     * connecting again and tells the timeout not to report failure. CONNECT resets it.
     */
    boolean isFinded = false;
    /**
     * Same level as Build.VERSION_CODES.LOLLIPOP, so initialize creates mScanCallback on exactly
     * the devices where execute takes the newer scan branch.
     */
    private static final int ANDROID_50_API = 21;
    BluetoothDevice currDevice;
    /**
     * Set only on the newer scan path; the timeout and onScanResult use it to stop that scan.
     */
    BluetoothLeScanner btScanner;
    // The main looper's, so the scan timeout and its toast run on the UI thread.
    Handler mHandler = new Handler(Looper.getMainLooper());

    public static class GattAttributes {
        public static String SERVICE_UU = "00001808-0000-1000-8000-00805f9b34fb";
        public static String NOTIFY_UU = "00002A18-0000-1000-8000-00805f9b34fb";
        public static String WRITE_UU = "00002A34-0000-1000-8000-00805f9b34fb";
        public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    }

    /**
     * Runs the steps after a connect in order: connection change starts discovery, discovery
     * enables notifications, and each notification goes to parse.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("scan", "设备连接状态:" + newState);
            // Only the connected and disconnected states change the code; connecting and
            // disconnecting reports leave it as it was. Discovery has to follow the connection,
            // because the characteristics displayGattServices looks for exist only after it.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                i_DEVICE_STATUS = STATE_CONNECTED;
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                i_DEVICE_STATUS = STATE_DISCONNECTED;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // parse ignores any characteristic other than NOTIFY_UU, so other notifications change
            // nothing.
            parse(characteristic);
        }

        // This call is made after the gatt services discovery
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            displayGattServices(gatt.getServices());

        }
    };

    /**
     * Used only below API 21 and keeps the same matching rule as onScanResult.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d("scan", "设备名称:" + device);
            String dv_name = device.getName();
            // Devices that advertise no name give null here and are skipped.
            if ((null != dv_name) && (dv_name.contains(CURR_DV_NAME)) && (!isFinded)) {
                // Flipped before the scan is stopped, so a further match that arrives before the
                // stop takes effect does not open a second connection.
                isFinded = !isFinded;
                Log.d("scan", "指定设备已找到（" + CURR_DV_NAME + "），停止扫描");
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // autoConnect false requests a direct connection to the found device. The client of
                // an earlier CONNECT is closed first, so clients do not pile up in the stack.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                mBluetoothGatt = device.connectGatt(cordova.getActivity(), false, mGattCallback);
                // A connect that cannot start is the only CONNECT outcome reported back, as an
                // error on the saved context.
                if (!mBluetoothGatt.connect()) {
                    callback.error("该设备当前无法连接");
                }
                // Kept so GETSTATUS can ask the manager for this device's live GATT state.
                currDevice = device;
            }
        }
    };
 
    /**
     * Dispatches on the action name; returning false for an unknown action lets Cordova report the
     * action as invalid.
     */
    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        if (action.equals("CONNECT")) {
            isFinded = false;
            CURR_DV_NAME = null;
            // Drops the previous reading so GETSTATUS shows nothing until the new device sends
            // one.
            result.remove("TIME");
            result.remove("TYPE");
            result.remove("VALU");
            result.remove("UNIT");
            callback = callbackContext;
            String str = args.getString(0);
            // "ABC|x" gives "ABC" and only that first part is used; "|" splits into zero parts and
            // is refused below.
            String[] arr = str.split("\\|");
            if (arr.length < 1) {
                callbackContext.error("该设备名称设定，无法启用！");
                return false;
            }
            CURR_DV_NAME = arr[0];

            bluetoothManager = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            if (mBluetoothAdapter == null) {
                callbackContext.error("您的移动设备不支持蓝牙功能！");
                return false;
            }
          
            // Starts the system enable request and ends this call with an error, so the page has
            // to call CONNECT again once Bluetooth is on.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                cordova.getActivity().startActivityForResult(enableBtIntent, 1);
                callbackContext.error("已开启蓝牙功能，请重新连接！");
                return false;
            }
            //启动蓝牙扫描动作
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Asks for coarse location but starts the scan right away without waiting for the
                // answer; onRequestPermissionResult only passes the result on.
                if (ContextCompat.checkSelfPermission(cordova.getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                	ActivityCompat.requestPermissions(cordova.getActivity(),new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            200);


                }
                Log.d("scan", "开始扫描.");
                btScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // mScanCallback is not null here, because initialize built it under the same API
                // level check.
                btScanner.startScan(mScanCallback);
                // execute runs off the UI thread, where a toast cannot be made.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(cordova.getActivity(), "扫描中...", Toast.LENGTH_SHORT).show();
                    }
                });
                i_DEVICE_STATUS = STATE_SCANNING;
                // After 10000 ms on the main looper, an unfound device sets STATE_TIMEOUT and
                // stops the scan. If the device was found, the runnable does nothing and the
                // connection callback moves the status on.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinded){
                            Toast.makeText(cordova.getActivity(), "扫描超时", Toast.LENGTH_SHORT).show();
                            i_DEVICE_STATUS = STATE_TIMEOUT;
                            Log.d("scan", "扫描超时.");
                            btScanner.stopScan(mScanCallback);
                        }
                    }
                }, 10000);
            } else {
                Log.d("scan", "开始扫描.");
                // Older scan path, stopped either by onLeScan on a match or by the timeout below.
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(cordova.getActivity(), "扫描中...", Toast.LENGTH_SHORT).show();
                    }
                });
                i_DEVICE_STATUS = STATE_SCANNING;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinded){
                            Toast.makeText(cordova.getActivity(), "扫描超时", Toast.LENGTH_SHORT).show();
                            i_DEVICE_STATUS = STATE_TIMEOUT;
                            Log.d("scan", "扫描超时.");
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                    }
                }, 10000);

            }
        } else if (action.equals("DISCONNECT")) {
            // Disconnects but keeps the client open; the next CONNECT or onDestroy closes it.
            // Success is sent at once, before the link has actually dropped, and the status
            // changes only when the callback reports the disconnect.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
            callbackContext.success("success");
        } else if (action.equals("GETSTATUS")) {
            // Once a device has been connected, the live state from the manager overrides the
            // stored code. Before that, the last stored code is returned: 99 while scanning, 103
            // after a timeout.
            if (mBluetoothGatt != null && currDevice != null) {
                int i_BolStatus = bluetoothManager.getConnectionState(currDevice, BluetoothProfile.GATT);
                switch (i_BolStatus) {
                    case BluetoothProfile.STATE_CONNECTED:
                        i_DEVICE_STATUS = STATE_CONNECTED;
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        i_DEVICE_STATUS = STATE_CONNECTTING;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        i_DEVICE_STATUS = STATE_DISCONNECTING;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        i_DEVICE_STATUS = STATE_DISCONNECTED;
                        break;
                    default:
                        break;
                }
            }
            // Overwrites any earlier STATUS, and any reading keys already set by parse go out in
            // the same object.
            result.put("STATUS", i_DEVICE_STATUS);
            callbackContext.success(result);
 
        }else {
            return false;
        }

        return true;
    }

    /**
     * Records the WRITE_UU characteristic and enables NOTIFY_UU, but only inside the service whose
     * UUID equals SERVICE_UU; matching characteristics in any other service are ignored.
     */
    public void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;

        // Loops through available GATT Services.
        Iterator<BluetoothGattService> it = gattServices.iterator();
        while (it.hasNext()) {
            BluetoothGattService gattService = it.next();
            uuid = gattService.getUuid().toString();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            // A plain equals is enough here because UUID.toString gives lowercase and SERVICE_UU
            // is lowercase. The characteristic constants use uppercase letters, so they need
            // equalsIgnoreCase.
            if (uuid.equals(GattAttributes.SERVICE_UU)) {
                Iterator<BluetoothGattCharacteristic> its = gattCharacteristics.iterator();

                while (its.hasNext()) {
                    BluetoothGattCharacteristic gattfe = its.next();
                    uuid = gattfe.getUuid().toString();
                    if (uuid.equalsIgnoreCase(GattAttributes.NOTIFY_UU)) {
                        setCharacteristicNotification(gattfe, true);
                    }
                    if (uuid.equalsIgnoreCase(GattAttributes.WRITE_UU)) {
                        gattCharacteristicWrite = gattfe;
                    }
                }
            }

        }
    }

    /**
     * Turning on notifications takes two steps: a local registration so callbacks are delivered,
     * and a write to the client configuration descriptor so the device starts sending.
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (GattAttributes.NOTIFY_UU.equalsIgnoreCase(characteristic.getUuid().toString())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Whenever data is read or received from the characteristic, this method is make the
     * result parse
     *
     * @param characteristic
     */
    public void parse(BluetoothGattCharacteristic characteristic) {

        // Record layout as read here: byte 0 holds the flags, bytes 1–2 the sequence number, then
        // 7 skipped bytes, then 2 more bytes when bit 0 is set, and after those the SFLOAT
        // concentration.
        if (GattAttributes.NOTIFY_UU.equalsIgnoreCase(characteristic.getUuid().toString())) {
            float glucoseConcentration=-99.0F;
            int glucoseConcentrationUnit=-99;
            int offset = 0;
            // Bit 0 adds the 2-byte field, bit 1 gates the concentration, and bit 2 picks mmol/l
            // over mg/dL.
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                    offset);
            offset += 1;

            boolean timeOffsetPresent = false;
            if ((flags & 0x01) > 0) // 1H
            {
                timeOffsetPresent = true;
            }
            boolean typeAndLocationPresent = false;
            if ((flags & 0x02) > 0) // 2H
            {
                typeAndLocationPresent = true;
            }
            int concentrationUnit = 0; // mg/dL
            if ((flags & 0x04) > 0) // 4H
            {
                concentrationUnit = 1; // mmol/l
            }

            // Stored under the TYPE key of the result.
            final int sequenceNumber = characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
            //先忽略这个时间...
            offset += 7;

            // Worked offsets: with flags 0x03 the concentration is read at 1+2+7+2 = 12; with
            // flags 0x02 or 0x06 it is read at 10.
            if (timeOffsetPresent) {
                offset += 2;
            }

            if (typeAndLocationPresent) {
                // Only flag bit 1 gates the concentration. Without it the record holds no reading,
                // and the last one stays.
                glucoseConcentration =characteristic.getFloatValue(
                        BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                glucoseConcentrationUnit = concentrationUnit;

                offset += 3;
            } else {
                return;
            }

            String sUnit = null;
            // Scaling by unit: a decoded 0.0055 with bit 2 clear becomes 550 mg/dl, and a decoded
            // 5.5 with bit 2 set becomes 5500 mmol/l.
            if (glucoseConcentrationUnit == 0) {
                sUnit="mg/dl";
                glucoseConcentration = glucoseConcentration * 100000.0F;
            } else {
                sUnit="mmol/l";
                glucoseConcentration = glucoseConcentration * 1000.0F;
            }

                    // JSONObject.put throws for NaN or infinite numbers. The error is dropped
                    // here, so TYPE can already be updated while VALU, UNIT and TIME still hold
                    // the previous reading.
                    try {
                        result.put("TYPE", sequenceNumber);
                        result.put("VALU",glucoseConcentration);
                        result.put("UNIT",sUnit);
                        result.put("TIME",System.currentTimeMillis());
                    } catch (JSONException e) {

                    }


        }
    }

    /**
     * Below API 21 no ScanCallback is made, and CONNECT uses the older adapter scan instead.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        //目前先只考虑5.0以上的情况
        if (Build.VERSION.SDK_INT >= ANDROID_50_API) {
            initCallbackAPI21More();
        }
    }

    @TargetApi(ANDROID_50_API)
    public void initCallbackAPI21More() {
        // Same matching and connect steps as onLeScan, but stops the scan through btScanner.
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String dv_name = device.getName();
                Log.d("scan", "回调函数类型 :" + callbackType);
                Log.d("scan", "设备名称 :" + dv_name + ",寻找对象：" + CURR_DV_NAME);
                if ((null != dv_name) && (dv_name.contains(CURR_DV_NAME)) && (!isFinded)) {
                    isFinded = !isFinded;
                    Log.d("scan", "指定设备已找到（" + CURR_DV_NAME + "），停止扫描");
                    btScanner.stopScan(mScanCallback);
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                    }
                    mBluetoothGatt = device.connectGatt(cordova.getActivity(), false, mGattCallback);
                    if (!mBluetoothGatt.connect()) {
                        callback.error("该设备当前无法连接");
                    }
                    currDevice = device;
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed scan is only logged; the status stays at scanning until the timeout
                // sets STATE_TIMEOUT.
                Log.d("scan", "scan error:" + errorCode);
            }
        };
    }

    private ScanCallback mScanCallback;

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException
    {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects and closes the client, then clears the field so nothing later tries to use a
        // closed client.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();

            mBluetoothGatt.close();

            mBluetoothGatt = null;
        }
        
    }
}
