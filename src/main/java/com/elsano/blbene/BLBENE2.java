/*
 * Finds a Bluetooth device by name, connects to it over GATT and keeps the latest value it
 * notifies, for JavaScript to poll. CONNECT stores the name and starts discovery. The broadcast
 * receiver connects to the first found device whose name contains it. mGattCallback then discovers
 * services, turns on notifications through displayGattServices and setCharacteristicNotification,
 * and hands each notified value to parse. parse writes TYPE, VALU, UNIT and TIME into the shared
 * result object, and GETSTATUS returns that object together with i_DEVICE_STATUS, which the
 * receiver and the GATT callback keep updating.
 */
package com.elsano.blbene;

import android.Manifest;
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova sends CONNECT, DISCONNECT and GETSTATUS to execute, while the other methods run from
 * Android callbacks on this same instance, so they all read and write the same fields.
 */
public class BLBENE2 extends CordovaPlugin {

    // 状态值， 99 - 正在搜索  100 - 正在连接 101 - 已连接 102- 已断开(默认) 103-连接超时 104-正在断开连接
    /**
     * 正在搜索
     */
    static final int STATE_SCANNING = 99;

    /**
     * 正在连接
     */
    static final int STATE_CONNECTTING = 100;

    /**
     * 已连接
     */
    static final int STATE_CONNECTED = 101;

    /**
     * 已断开
     */
    static final int STATE_DISCONNECTED = 102;

    /**
     * 连接超时
     */
    static final int STATE_TIMEOUT = 103;

    /**
     * 正在断开连接
     */
    static final  int STATE_DISCONNECTING = 104;

    static final  int STATE_CONNECTFAIL = 105;

    /**
     * 蓝牙状态扫描仪器
     */
    BluetoothLeScanner btScanner;

    /**
     *  回掉js
     */
    CallbackContext callback;

    /**
     * 写入特征
     */
    BluetoothGattCharacteristic gattCharacteristicWrite;

    //蓝牙适配器
    BluetoothAdapter mBluetoothAdapter;

    //蓝牙连接GATT
    BluetoothGatt mBluetoothGatt;

    //蓝牙设备状态
    int i_DEVICE_STATUS = STATE_DISCONNECTED;

    String s_DEVICE_DATA = null;

    //json
    JSONObject result = new JSONObject();

    //当前连接蓝牙信息
    String CURR_DV_NAME = null;

    /**
     * Set by the receiver when a matching device turns up and cleared when a discovery starts, so
     * a discovery that ends with it still false marks the state as timed out.
     */
    boolean isFinded = false;

    /**
     * Set once CONNECT has registered receiver, which onDestroy then unregisters.
     */
    boolean bReg = false;

    /**
     * Shows a toast on the UI thread. The GATT callbacks come on a binder thread, which has no
     * Looper to make one on.
     */
    void toast(final String text) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(cordova.getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each connection state change is copied into i_DEVICE_STATUS, and reaching the connected
     * state starts service discovery, which leads on to notifications being enabled.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                toast("设备已连接");
                i_DEVICE_STATUS = STATE_CONNECTED;
                // Service discovery can only run once the link is up; its result arrives in
                // onServicesDiscovered.
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                toast("连接已断开");
                i_DEVICE_STATUS = STATE_DISCONNECTED;
            }else if (newState == BluetoothProfile.STATE_CONNECTING) {
                toast("建立连接中...");
                i_DEVICE_STATUS = STATE_CONNECTTING;
            }else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                toast("断开连接中...");
                i_DEVICE_STATUS = STATE_DISCONNECTING;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Picks the notify and write characteristics out of the discovered services; the
            // status argument is not checked.
            displayGattServices(gatt.getServices());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
        }

        // Each reading overwrites the previous one in result.
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            //收到数据回调
            String addr = gatt.getDevice().getAddress();//蓝牙设备MAC地址
            // parse acts only on characteristics whose UUID matches NOTIFY_UU, and drops anything
            // else.
            parse(addr, characteristic);//解析
        };

        /* (non-Javadoc)
         * @see android.bluetooth.BluetoothGattCallback#onDescriptorRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattDescriptor, int)
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        /* (non-Javadoc)
         * @see android.bluetooth.BluetoothGattCallback#onDescriptorWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattDescriptor, int)
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

        }

        /* (non-Javadoc)
         * @see android.bluetooth.BluetoothGattCallback#onReliableWriteCompleted(android.bluetooth.BluetoothGatt, int)
         */
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }
    };

    //用于搜索当前设备名称是否存在
    BroadcastReceiver receiver = new BroadcastReceiver() {

        // Handles the three actions that CONNECT registers: a found device, discovery started and
        // discovery finished.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LOG.d("ACTION","current action is " + action);
            System.out.println("current action is " + action);

            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Devices without a known name report null and are skipped. The match is a
                // substring test, so a stored name of "ABC" also picks a device named "ABC-01".
                String dv_name = device.getName();
                // If it's the device you want to connect...
                if(dv_name != null && dv_name.contains(CURR_DV_NAME)){
                    //是否已经找到设备的标志
                    isFinded = true;
                    //取消搜索
                    if (mBluetoothAdapter.isDiscovering()){
                        // isFinded is set before this cancel, so the ACTION_DISCOVERY_FINISHED
                        // that the cancel brings does not mark a timeout.
                        mBluetoothAdapter.cancelDiscovery();
                    }
                    // Specify that autoconnect should not be used. The client of an earlier CONNECT
                    // is closed first, so clients do not pile up in the stack.
                    if (mBluetoothGatt != null)
                        mBluetoothGatt.close();
                    // With autoConnect false this makes a direct connection attempt, and state
                    // changes then arrive in mGattCallback.
                    mBluetoothGatt = device.connectGatt(cordova.getActivity(), false, mGattCallback);
                    //开启连接!
                    boolean connected = mBluetoothGatt.connect();
                    //连接失败弹出信息
                    if(!connected){
                        // callback is the context saved by the latest CONNECT; on the success path
                        // nothing is sent through it.
                        callback.error("该设备当前无法连接");
                    }

                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                // The receiver runs on the main thread, so it can make toasts directly instead of
                // going through toast.
                Toast.makeText(cordova.getActivity(), "扫描中...", Toast.LENGTH_SHORT).show();
                // A new discovery resets the found flag, so a later discovery can report a timeout
                // again.
                i_DEVICE_STATUS = STATE_SCANNING;
                isFinded = false;
            }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                if(!isFinded){
                    Toast.makeText(cordova.getActivity(), "扫描超时", Toast.LENGTH_SHORT).show();
                    // Only a discovery that ended without a match changes the status here; after a
                    // match, the status is left to the GATT callback.
                    i_DEVICE_STATUS = STATE_TIMEOUT;
                }
            }

        }
    };

    /**
     * Receives the LE scan started in CONNECT; results and failures are only logged, so nothing
     * here affects the connection.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            LOG.d("scan", "scan error:" + result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            LOG.d("scan", "scan error:"+errorCode);
        }
    };

    /**
     * Returns true only for a handled action that went ahead; on the error paths a message goes to
     * callbackContext and false is returned.
     */
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        if (action.equals("CONNECT")) {
            callback = callbackContext;
            String aru = args.getString(0);
            // Only the part before the first '|' is used as the name, so "ABC|x" gives "ABC". An
            // argument of "|" splits to an empty array, because trailing empty strings are
            // dropped, and is rejected below.
            String[] arr = aru.split("\\|");
            if(arr.length < 1){
                callbackContext.error("该设备名称设定，无法启用！");
                return false;
            }
            CURR_DV_NAME = arr[0];
            // Clear
            result.remove("TIME");
            // Together with the line above, this drops the reading from an earlier session, so
            // GETSTATUS shows none until parse stores a new one.
            result.remove("TYPE");
            result.remove("VALU");
            result.remove("UNIT");
            final BluetoothManager bluetoothManager = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // With no adapter or with Bluetooth off, the else branch asks the user to turn it on,
            // and the call ends with an error, so JavaScript must send CONNECT again.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // A missing location permission is requested, but the answer is not awaited:
                    // scanning and discovery start right away.
                    if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(cordova.getActivity(),
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                200);

                    }

                    btScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    // LE scan results go to mScanCallback, which only logs them. The meter is found
                    // by the discovery started here, whose ACTION_FOUND the receiver handles.
                    btScanner.startScan(mScanCallback);
                    mBluetoothAdapter.startDiscovery();
                } else {
                    // sdkVersion < 21
                    boolean bDiscover = mBluetoothAdapter.isDiscovering();
                    // Below API 21 only classic discovery is used, and a discovery that is already
                    // running is left to continue.
                    if (!bDiscover){
                        mBluetoothAdapter.startDiscovery();
                    }
                }
                // Register the BroadcastReceiver
                //注册 Receiver 来获取蓝牙设备相关的结果
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); // 用 BroadcastReceiver 来取得搜索结果
                // One receiver serves all three actions. Every CONNECT registers it again, so an
                // earlier CONNECT's registration is dropped first.
                if (bReg)
                    cordova.getActivity().unregisterReceiver(receiver);
                cordova.getActivity().registerReceiver(receiver, filter);
                // Register for discovery start / finish broadcasts
                IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                // Each action is registered with its own filter on the same receiver, so onReceive
                // sees all three.
                cordova.getActivity().registerReceiver(receiver, stateFilter);
                IntentFilter stateFilter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                cordova.getActivity().registerReceiver(receiver, stateFilter1);
                // Records the registration, so the next CONNECT and onDestroy know to unregister
                // the receiver.
                bReg = true;
                // No success is sent here; results are read later through GETSTATUS.
                return true;
            }else{
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                cordova.getActivity().startActivityForResult(enableBtIntent, 1);
            }
            callbackContext.error("已开启蓝牙功能，请重新连接！");
            return false;
        }else if(action.equals("DISCONNECT")){
            String addr = args.getString(0);
            // The address is only checked for format. It is not compared with the connected
            // device, and the current GATT link is dropped either way.
            boolean validAddress = BluetoothAdapter.checkBluetoothAddress( addr);
            if(!validAddress){
                callbackContext.error("该设备当前无法识别");
                return false;
            }
            // disconnect leaves the client open; the next CONNECT that finds a device closes it
            // before making a new one.
            if (mBluetoothGatt != null)
                mBluetoothGatt.disconnect();
            callbackContext.success("success");
            return true;
        }else if(action.equals("GETSTATUS")){
            // STATUS sits beside whatever reading parse last stored, so one call returns both the
            // state code and the latest value.
            result.put("STATUS",i_DEVICE_STATUS);
            callbackContext.success(result);
            return true;
        }
        return false;
    }

    /**
     * 查找目标服务中的通知特征和写入特征
     */
    public void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;

        // UUID.toString gives lower case. SERVICE_UU is lower case, so equals matches it, while
        // NOTIFY_UU and WRITE_UU contain upper-case letters and need equalsIgnoreCase.
        for (BluetoothGattService gattService : gattServices) {
            String uuid = gattService.getUuid().toString();//UUID
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            if(uuid.equals(GattAttributes.SERVICE_UU)){
                for (BluetoothGattCharacteristic gattCharacteristic:gattCharacteristics) {
                    String uuidchara = gattCharacteristic.getUuid().toString();
                    if(uuidchara.equalsIgnoreCase(GattAttributes.NOTIFY_UU)){
                        setCharacteristicNotification(gattCharacteristic, true);
                    }
                    if(uuidchara.equalsIgnoreCase(GattAttributes.WRITE_UU)){
                        gattCharacteristicWrite = gattCharacteristic;
                    }
                }
            }
        }
    }


    /**
     * 开启特征通知，并写入通知描述符
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Enabling this locally only lets Android pass notifications on; the device begins sending
        // them once the descriptor write below reaches it.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (GattAttributes.NOTIFY_UU.equalsIgnoreCase(characteristic.getUuid()
                .toString())) {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID
                            .fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // writeDescriptor is asynchronous, and its outcome arrives in onDescriptorWrite.
            mBluetoothGatt.writeDescriptor(descriptor);
        }

    }

    /**
     * UUID strings matched against discovered services and characteristics; the last names the
     * descriptor whose write turns notifications on.
     */
    public static  class GattAttributes{
        public static String SERVICE_UU = "00001808-0000-1000-8000-00805f9b34fb";
        public static String NOTIFY_UU = "00002A18-0000-1000-8000-00805f9b34fb";
        public static String WRITE_UU = "00002A34-0000-1000-8000-00805f9b34fb";
        public  static java.lang.String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    }

    /*
     * 解析收到的数据
     */
    public void parse(String deviceAddress, BluetoothGattCharacteristic characteristic){
        if(GattAttributes.NOTIFY_UU.equalsIgnoreCase(characteristic.getUuid()
                .toString())){
            // These hold -99 until set; when flag 0x02 is clear, the method returns before they
            // are used.
            float dataval = -99;
            int unit = -99;
            int mOffset = 0;
            // Byte 0 holds the flags: 0x01 adds a 2-byte field, 0x02 means a value follows, and
            // 0x04 selects the unit.
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,mOffset);
            boolean timeOffsetPresent = (flags & 0x01) > 0;
            boolean typeAndLocationPresent = (flags & 0x02) > 0;

            int concentrationUnit = (flags & 0x04) > 0 ? 1 : 0;
            mOffset += 1;
            // The 16-bit little-endian number at bytes 1 and 2 is stored as TYPE.
            int sequenceNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, mOffset);

            // Skips the sequence number and the 7 bytes after it, so the next field starts at byte
            // 10.
            mOffset +=9;

            if(timeOffsetPresent){
                // With flag 0x01 set, this 2-byte field is skipped, which moves the value from
                // byte 10 to byte 12.
                mOffset +=2;
            }

            // Without flag 0x02 the record holds no reading, and the last one stays.
            if(typeAndLocationPresent){
                //浓度
                dataval = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, mOffset);
                // For example, flags 0x03 read the value at byte 12 with unit 0, and flags 0x06
                // read it at byte 10 with unit 1.
                unit = concentrationUnit;
                mOffset += 3; // For sample location
            }else{
                return;
            }

            String sUnit;
            // Unit 0 scales by 100000 and is labelled mg/dl, and unit 1 scales by 1000 and is
            // labelled mmol/l. An SFLOAT of 0.00095 becomes about 95 mg/dl, and one of 0.0055
            // becomes about 5.5 mmol/l.
            if(unit == 0){
                //转换单位
                dataval = dataval*100000F;
                sUnit = "mg/dl";
            }else{
                dataval = dataval*1000F;
                sUnit = "mmol/l";
            }
            try {
                // Put data into result
                result.put("TYPE",sequenceNumber);
                result.put("VALU",dataval);
                result.put("UNIT", sUnit);
                result.put("TIME",System.currentTimeMillis());
            } catch (JSONException e) {

            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        // Nothing follows from the permission answer, because CONNECT has already started scanning
        // by the time it arrives.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering only after CONNECT has registered avoids the IllegalArgumentException that
        // unregisterReceiver throws for a receiver it does not know.
        if (bReg)
            cordova.getActivity().unregisterReceiver(receiver);
    }

}
