/*
 * Scans for a Bluetooth LE device by name, opens a GATT connection to it, subscribes to its notify
 * characteristic, writes command bytes to its write characteristic and turns incoming packets into
 * readings for a Cordova caller. CONNECT starts the scan, and the scan callbacks connect to the
 * first matching device. The GATT callback then discovers services, and displayGattServices
 * enables notifications and keeps the write characteristic. Each notification goes through parse
 * and doWithData_YRE into the shared JSONObject result, which GETSTATUS returns together with
 * i_DEVICE_STATUS. COLLECT only writes a command if checkAvaliable sees a notification within the
 * last five seconds, so it needs a live, notifying connection made by an earlier CONNECT.
 */
package com.elsano.blyred;

import android.annotation.SuppressLint;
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
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

@SuppressLint("NewApi")
public class BLYRED_OK extends CordovaPlugin {

    /**
     * API level 21 is the split between the BluetoothLeScanner path and the older
     * BluetoothAdapter.startLeScan path in CONNECT.
     */
    private final static int ANDROID_50_API = 21;

    /**
     * Status codes that GETSTATUS reports under the key STATUS; the scan paths, the timeout
     * runnables and the GATT callback each assign some of them.
     */
    static final int STATE_SCANNING = 99; //正在扫描
    static final int STATE_CONNECTTING = 100; //正在连接
    static final int STATE_CONNECTED = 101; //已连接
    static final int STATE_DISCONNECTED = 102;//已断开连接
    static final int STATE_TIMEOUT = 103;//扫描超时
    static final int STATE_DISCONNECTING = 104;//断开连接中
    static final int STATE_CONNECTFAIL = 105; //连接失败
    /**
     * Written from execute, the scan callbacks, the delayed timeout runnables and
     * onConnectionStateChange, and read only by GETSTATUS; it starts as DISCONNECTED before any
     * CONNECT.
     */
    int i_DEVICE_STATUS = STATE_DISCONNECTED;
    String s_DEVICE_DATA = null;
    /**
     * One object is reused for every GETSTATUS reply, so the SBP, DBP, PUL, TIME and ERR keys
     * written by parse travel with STATUS until COLLECT removes them.
     */
    JSONObject result = new JSONObject();
    /**
     * Time in milliseconds of the last notification; 0 means none has arrived since the plugin was
     * created, which checkAvaliable treats as not available.
     */
    long characteristic_changed_timestamp = 0L;

    BluetoothManager bluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothLeScanner btScanner;
    /**
     * Context of the most recent CONNECT; the scan callbacks use it to report a failed connect
     * after CONNECT has already answered.
     */
    CallbackContext callback;
    BluetoothDevice currDevice;
    /**
     * At most one GATT client is kept; each scan match closes the previous one before connecting
     * again.
     */
    BluetoothGatt mBluetoothGatt;
    /**
     * Stays null until displayGattServices finds the write characteristic in the discovered
     * services; Request2YRE writes through it.
     */
    BluetoothGattCharacteristic gattCharacteristicWrite;

    /**
     * First name from the CONNECT argument; both scan callbacks compare advertised device names
     * against it.
     */
    String CURR_DV_NAME = null;
    /**
     * Set by the first matching scan result; it makes later results in the same scan be ignored
     * and tells the timeout runnable not to stop the scan.
     */
    boolean isFinded = false;
    /**
     * Delayed scan timeouts are posted here so CONNECT can cancel any pending one with
     * removeCallbacksAndMessages.
     */
    Handler mHandler = new Handler(); //延时Handler

    /**
     * Dispatches the four plugin actions; CONNECT and COLLECT also reset shared state before they
     * start work.
     */
    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        boolean action_sta = false;
        if (action.equals("CONNECT")) { //开始扫描指定设备并连接
            isFinded = false;
            CURR_DV_NAME = null;
            callback = callbackContext;
            String deviceNames = args.getString(0);
            // split takes a regex, so the pipe is escaped. "A|B" gives ["A","B"] and only "A" is
            // used, while "|" gives an empty array because trailing empty strings are dropped,
            // which hits the length check below.
            String[] arr_dvName = deviceNames.split("\\|");
            if (arr_dvName.length < 1) {
                callbackContext.error("该设备名称设定，无法启用！");
                return false;
            }
            CURR_DV_NAME = arr_dvName[0];

            bluetoothManager = (BluetoothManager) this.cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // 检测当前设备是否支持蓝牙功能
            if (mBluetoothAdapter == null) {
                callbackContext.error("您的移动设备不支持蓝牙功能！");
                return false;
            }

            //检查是否启用当前蓝牙设备
            if (!mBluetoothAdapter.isEnabled()) {
                // When the adapter is off, the system prompt to turn it on is shown and this call
                // fails; the caller has to send CONNECT again once Bluetooth is on.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.cordova.getActivity().startActivityForResult(enableBtIntent, 1);
                callbackContext.error("已开启蓝牙功能，请重新连接！");
                return false;
            }
            // A timeout left by an earlier CONNECT must not end this scan.
            mHandler.removeCallbacksAndMessages(null);
            //不同安卓版本扫描请求
            if (android.os.Build.VERSION.SDK_INT >= ANDROID_50_API) {//android 5.0以上版本

                // The permission request is asynchronous, so the scan below starts in the same
                // call whether or not permission has been granted yet.
                if (ContextCompat.checkSelfPermission(this.cordova.getActivity(), ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this.cordova.getActivity(), new String[]{ACCESS_COARSE_LOCATION},
                            200);
                }
                //使用新版蓝牙api接口
                Log.d("scan", "开始扫描.");
                // The scan runs without a filter; every result reaches mScanCallback, which does
                // the name matching.
                btScanner = mBluetoothAdapter.getBluetoothLeScanner();
                btScanner.startScan(mScanCallback);
                // The Toast is posted with runOnUiThread so that it is shown on the main thread.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(cordova.getActivity(), "扫描中...", Toast.LENGTH_SHORT).show();
                    }
                });
                // Status moves to SCANNING only after the scan has been started.
                i_DEVICE_STATUS = STATE_SCANNING;
                //10s后停止扫描
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 10000 ms after the scan starts. If nothing matched, the scan is
                        // stopped and the status becomes TIMEOUT; if a device was found, the scan
                        // was already stopped by the callback and nothing happens here.
                        if (!isFinded) {
                            Toast.makeText(cordova.getActivity(), "扫描超时", Toast.LENGTH_SHORT).show();
                            i_DEVICE_STATUS = STATE_TIMEOUT;
                            Log.d("scan", "扫描超时.");
                            btScanner.stopScan(mScanCallback);
                        }
                    }
                }, 10000);

            } else {
                //使用旧版接口
                Log.d("scan", "开始扫描.");
                // The legacy scan delivers results to mLeScanCallback, which matches names by
                // containment instead of by case-insensitive equality.
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(cordova.getActivity(), "扫描中...", Toast.LENGTH_SHORT).show();
                    }
                });
                i_DEVICE_STATUS = STATE_SCANNING;
                //10s后停止扫描
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Same 10000 ms timeout as the newer path, stopping the legacy scan
                        // instead.
                        if (!isFinded) {
                            Toast.makeText(cordova.getActivity(), "扫描超时", Toast.LENGTH_SHORT).show();
                            i_DEVICE_STATUS = STATE_TIMEOUT;
                            Log.d("scan", "扫描超时.");
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                    }
                }, 10000);

            }
            // Success is sent as soon as scanning starts, before any device is found or connected;
            // the outcome shows up later through GETSTATUS.
            callbackContext.success("success");
            action_sta = true;
        } else if (action.equals("DISCONNECT")) { //断开链接
            String deviceAddress = args.getString(0);
            // Only the address format is checked; the disconnect below always acts on the current
            // GATT connection, whatever address was passed.
            final boolean result_flag = BluetoothAdapter.checkBluetoothAddress(deviceAddress);
            if (!result_flag) {
                callbackContext.error("该设备当前无法识别");
                return false;
            }
            if (mBluetoothGatt != null) {
                // disconnect is asynchronous; the status becomes DISCONNECTED only when
                // onConnectionStateChange reports it, and the GATT client stays open until the
                // next scan match closes it.
                mBluetoothGatt.disconnect();
            }
            callbackContext.success("success");
            action_sta = true;
        } else if (action.equals("GETSTATUS")) { //查询当前蓝牙链接状态
            // put replaces any earlier STATUS, and the reply also carries any reading or ERR left
            // by parse.
            this.result.put("STATUS", i_DEVICE_STATUS);
            callbackContext.success(this.result);
            action_sta = true;
        } else if (action.equals("COLLECT")) {
            // Needs a notification received within the last 5000 ms; otherwise the caller gets -1
            // and no command is written.
            if(!checkAvaliable()){
                callbackContext.error(-1);
                return false;
            }
            // Clearing these keys keeps GETSTATUS from showing the previous reading, and lets
            // parse stamp a fresh TIME for the next result.
            this.result.remove("ERR");
            this.result.remove("SBP");
            this.result.remove("DBP");
            this.result.remove("PUL");
            this.result.remove("TIME");
            String device_mode = args.getString(0);
            // Both arguments arrive as strings; a non-numeric value makes parseInt throw
            // NumberFormatException out of execute.
            int int_mode = Integer.parseInt(device_mode);
            String int_time = args.getString(1);
            int int_interval = Integer.parseInt(int_time);
            // The reply says whether the command was written. The reading shows up later in result,
            // through GETSTATUS.
            if (this.Request2YRE(int_mode,int_interval)) {
                callbackContext.success("success");
            } else {
                callbackContext.error(-1);
            }
            // COLLECT returns true to Cordova whether the write worked or not; the outcome goes
            // through the callback.
            return true;
        }
        // Any other action name falls through with false.
        return action_sta;
    }



    /**
     * 扫描回调函数，不同版本设备调用的扫描结果函数不一样，
     */
    @SuppressLint("NewApi") private ScanCallback mScanCallback = new ScanCallback() {
        //扫描结果在该函数中返回
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Handles every scan result; only a name equal to CURR_DV_NAME, ignoring case, while
            // nothing has been found yet, leads to a connection.
            BluetoothDevice device = result.getDevice();
            String dv_name = device.getName();
            Log.d("scan", "回调函数类型 :" + callbackType);
            Log.d("scan", "设备名称 :" + dv_name + ",寻找对象：" + CURR_DV_NAME);
           // isFinded blocks results that arrive after the match but before stopScan takes effect,
           // so a second connectGatt is not started.
           if (dv_name != null && dv_name.equalsIgnoreCase(CURR_DV_NAME) && isFinded == false) {
                //当前搜索到的设备为指定设备
                isFinded = true;
                Log.d("scan", "指定设备已找到（" + CURR_DV_NAME + "），停止扫描");
                // The scan is stopped before connecting so no more results arrive for this
                // CONNECT.
                btScanner.stopScan(mScanCallback);

                // 连接该设备
                if (mBluetoothGatt != null) mBluetoothGatt.close();
                // With autoConnect set to false, connectGatt makes a direct connection attempt;
                // connection events go to mGattCallback.
                mBluetoothGatt = device.connectGatt(cordova.getActivity(), false, mGattCallback);

                // CONNECT has already answered, so GETSTATUS is where the failure shows.
                if (mBluetoothGatt.connect() == false) {
                    callback.error("该设备当前无法连接");
                    i_DEVICE_STATUS = STATE_CONNECTFAIL;
                }
                // Remembers the matched device after the connect attempt, whether it succeeded or
                // not.
                currDevice = device;
            }
        }

        /**
         * 扫描错误回调
         * @param errorCode
         */
        @Override
        public void onScanFailed(int errorCode) {
            // A scan failure is only logged; the status stays SCANNING until the 10 s timeout sets
            // TIMEOUT.
            Log.d("scan", "scan error:" + errorCode);
        }
    };


    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Log.d("scan", "设备名称:" + device);
                    String dv_name = device.getName();

                    // contains makes a partial name match: with CURR_DV_NAME "BP-01", the name
                    // "BP-01X" matches here but not in the newer callback. Unlike that callback,
                    // this one is case-sensitive.
                    if (dv_name != null && dv_name.contains(CURR_DV_NAME) && isFinded == false) {
                        //当前搜索到的设备为指定设备
                        isFinded = true;
                        Log.d("scan", "指定设备已找到（" + CURR_DV_NAME + "），停止扫描");
                        // Stops the legacy scan, closes any earlier GATT client and connects, as
                        // the newer callback does.
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        if (mBluetoothGatt != null) mBluetoothGatt.close();
                        mBluetoothGatt = device.connectGatt(cordova.getActivity(), false, mGattCallback);
                        if (mBluetoothGatt.connect() == false) {
                            callback.error("该设备当前无法连接");
                            i_DEVICE_STATUS = STATE_CONNECTFAIL;
                        }
                        currDevice = device;
                    }
                }
            };

    // 各个回调方法都是在此参数mGattCallback中重写
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        /**
         * 连接状态的回调方法：如果连接成功，则可以进行服务发现，调用
         * BluetoothGatt.discovoverServices()返回连接状态
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // On connection the status becomes CONNECTED and service discovery starts, whose
            // result arrives in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                i_DEVICE_STATUS = STATE_CONNECTED;
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Intermediate states such as connecting or disconnecting leave i_DEVICE_STATUS
                // unchanged.
                i_DEVICE_STATUS = STATE_DISCONNECTED;
            }
        }

        /**
         * callback of discoverServices()
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status argument is not checked; whatever services the GATT object holds are
            // walked.
            displayGattServices(gatt.getServices());
        }

        /**
         * 对应读操作回掉的方法
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

        }

        /**
         * 当从BLE(低功耗蓝牙)设备中获取的特征值发生变化的时候，回调
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // The timestamp is set for every notification, including pressure packets that parse
            // ignores, so those also keep COLLECT available.
            characteristic_changed_timestamp = System.currentTimeMillis();

            String address = gatt.getDevice().getAddress();
            parse(address, characteristic);
        }

        // Write completion is not tracked; COLLECT reports only whether the write was queued.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {


        }


        /**
         * 当获取一个BLE设备的descriptor的时候，调用
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            // Descriptor reads and writes are passed on to the base class, which does nothing with
            // them here.
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }
    };


    /**
     * @param gattServices return by getServices()
     */
    public void displayGattServices(List<BluetoothGattService> gattServices) {
        // A null list ends the walk with nothing set up.
        if (gattServices == null)
            return;

        String uuid;
        Iterator<BluetoothGattService> iterator = gattServices.iterator();
        BluetoothGattService gattService;
        while (iterator.hasNext()) {
            gattService = iterator.next();
            uuid = gattService.getUuid().toString();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            Log.d("debug", "测试服务：" + uuid);
            // UUID.toString yields lowercase hex, so the case-sensitive equals matches the
            // lowercase constant; characteristics are compared ignoring case.
            if (uuid.equals(GattAttributes.SERVICE_UU)) {
                //如果遍历到SERVICE_UU则获取操作
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    uuid = gattCharacteristic.getUuid().toString();
                    Log.d("debug", "测试特征：" + uuid);
                    //通知
                    if (uuid.equalsIgnoreCase(GattAttributes.NOTIFY_UU)) {
                        // Only the notify characteristic is subscribed; its packets then reach
                        // onCharacteristicChanged.
                        setCharacteristicNotification(
                                gattCharacteristic, true);
                    }
                    //写
                    if (uuid.equalsIgnoreCase(GattAttributes.WRITE_UU)) {
                        // If several characteristics match, the last one in the list is kept.
                        gattCharacteristicWrite = gattCharacteristic;
                    }
                }

            }
        }
    }


    /**
     * 该函数等效于设置一个观察者，当BLE设备的特征值发生变化时，mGattCallback
     * 对应的onCharacteristicChanged函数
     *
     * @param characteristic 监听该特征中的特征值的变化
     * @param enabled        设备是否启动
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {

        // 重新定向到操作系统，调用onCharacteristicchanged
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // 只解析这个特定的UUID
        if (GattAttributes.NOTIFY_UU
                .equalsIgnoreCase(characteristic.getUuid().toString())) {
            // 写入Client Characteristic Configuration描述符以开启通知
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID
                            .fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            // setCharacteristicNotification only enables delivery on the phone; the device starts
            // sending once the client configuration descriptor gets ENABLE_NOTIFICATION_VALUE.
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // 使用写方法写入数据
            mBluetoothGatt.writeDescriptor(descriptor);
        }

    }

    /**
     * 定义
     */

    public static class GattAttributes {
        /**
         * Lowercase UUID strings, compared with UUID.toString results during service discovery and
         * parsing.
         */
        public static String SERVICE_UU = "0000fff0-0000-1000-8000-00805f9b34fb";
        public static String NOTIFY_UU = "0000fff1-0000-1000-8000-00805f9b34fb";
        public static String WRITE_UU = "0000fff2-0000-1000-8000-00805f9b34fb";
        public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    }


    /**
     * 特定设备数据解析
     *
     * @param deviceAddress 设备地址
     * @param characteristic 发生变化的特征
     */
    public void parse(String deviceAddress, BluetoothGattCharacteristic characteristic) {

        // Packets from any other characteristic are ignored.
        if (GattAttributes.NOTIFY_UU.equalsIgnoreCase(characteristic
                .getUuid().toString())) {
            byte[] data = characteristic
                    .getValue();

            // The result is an empty string for short, pressure or unknown packets, "error" for an
            // error packet, or "sys,dia,pul".
            String result = doWithData_YRE(data);
            // 非结果数据（如压力值）不处理
            if (result.isEmpty()) {
                return;
            }
            if(!result.equals("error")){
                // Example: bytes [h1, h2, 0xFC, 120, 80, 72] give "120,80,72", which is stored as
                // the strings SBP "120", DBP "80" and PUL "72".
                String[] newresult = result.split(",");
                String SBP = newresult[0];
                String DBP = newresult[1];
                String PUL = newresult[2];
                try{
                    this.result.put("SBP",SBP);
                    this.result.put("DBP",DBP);
                    this.result.put("PUL",PUL);
                }catch (JSONException e){

                }
                try{
                   // get throws JSONException when TIME is missing, so TIME is stamped only for
                   // the first result after COLLECT cleared it; later results keep the earlier
                   // time.
                   this.result.get("TIME");
                }catch (JSONException e){
                    try{
                        this.result.put("TIME", System.currentTimeMillis());
                    }catch (JSONException ex){

                    }
                }
            }else{
                try{
                    // An error packet sets ERR to 1 and leaves the reading keys as they were,
                    // which COLLECT has cleared.
                    this.result.put("ERR", 1);
                }catch (JSONException e){

                }
            }
        }



    }





    //激烈请求
    /**
     *
     * @param model 模式
     * @param interval 时间间隔
     * @return
     */
    public boolean Request2YRE(int model, int interval) {
        // Builds both commands and sends one: model 1 sends the 8-byte one carrying the interval,
        // any other model sends the 6-byte one.
        boolean bFlag = false;

        byte[] hexCmdData = new byte[8];
        hexCmdData[0] = (byte) 0xFD;
        hexCmdData[1] = (byte) 0xFD;
        hexCmdData[2] = (byte) 0xFA;
        hexCmdData[3] = 0X05;
        // The cast keeps the low 8 bits, so an interval of 300 is sent as 44 (300 - 256).
        hexCmdData[5] = (byte) interval;
        // 结尾
        hexCmdData[6] = 0x0D;
        hexCmdData[7] = 0x0A;

        /* 不需要显示屏显示血压测量结果代码 */
        byte[] byteNoResult = new byte[6];
        byteNoResult[0] = (byte) 0xFD;
        byteNoResult[1] = (byte) 0xFD;
        byteNoResult[2] = (byte) 0xFE;
        byteNoResult[3] = 0X06;
        byteNoResult[4] = 0x0D;
        byteNoResult[5] = 0x0A;



        // If discovery has not yet stored the write characteristic, the GATT client's service list
        // is walked again to find it.
        if (gattCharacteristicWrite == null) {
            this.displayGattServices(mBluetoothGatt.getServices());
        }
        //不断请求
        if (model == 1) {
            bFlag = gattCharacteristicWrite.setValue(hexCmdData);
        } else {
            bFlag = gattCharacteristicWrite.setValue(byteNoResult);
        }
        // writeCharacteristic is tried only after setValue has stored the bytes.
        if (bFlag) {
            //监听端口中写一个地址数据过去
            bFlag = mBluetoothGatt.writeCharacteristic(gattCharacteristicWrite);
        }

        // False if either setValue or writeCharacteristic fails. COLLECT answers the caller with
        // this value.
        return bFlag;
    }




    /**
     * Reads the packet type from the third byte and decodes only result packets into
     * "sys,dia,pul"; packets shorter than three bytes give an empty string.
     */
    public String doWithData_YRE(byte[] data) {
            if(data.length < 3)
                return "";
            Head head = new Head();
            head.analysis(data);
            // Data.analysis reads indices 3 to 5, so a result packet has to be at least six bytes
            // long.
            switch (head.getType()) {
                //结果
                case Head.TYPE_RESULT:
                    Data bean = new Data();
                    bean.analysis(data);
                    bean.setHead(head);
                    int sysYre = bean.getSys();
                    int diaYre = bean.getDia();
                    int pulYre = bean.getPul();
                    return (sysYre+","+diaYre+","+pulYre);
                    //压力值
                case Head.TYPE_PRESSURE:
                    // Pressure packets, and any type without a case such as TYPE_MESSAGE, end in
                    // the empty string, which parse ignores.
                    break;
                //错误
                case Head.TYPE_ERROR:
                    return "error";
            }
            return "";
    }


    /**
     * Holds the first three packet bytes as unsigned values; type drives the switch in
     * doWithData_YRE.
     */
    public class Head implements Parcelable { //基类


        /**
         * Compared with the unsigned type byte: (byte) 0xFC is -4 as a signed byte, and -4 & 0xFF
         * gives 252, which equals TYPE_RESULT.
         */
        public final static int TYPE_RESULT                        = 0xFC;

        public final static int TYPE_PRESSURE                      = 0XFB;

        public final static int TYPE_ERROR                         = 0XFD;

        public final static int TYPE_MESSAGE                       = 0x06;

        private int head1;      //头部第一个byte
        private int head2;      //头部第二个byte
        private int type;       //类型



        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes head1, head2 and type in the order that Head(Parcel) reads them back; the two
         * must stay in step.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(head1);
            dest.writeInt(head2);
            dest.writeInt(type);
        }

        /**
         * Rebuilds a Head from a parcel through the private constructor and makes typed arrays for
         * the platform.
         */
        public Parcelable.Creator<Head> CREATOR = new Parcelable.Creator<Head>() {

            @Override
            public Head createFromParcel(Parcel source) {
                return new Head(source);
            }

            @Override
            public Head[] newArray(int size) {
                return new Head[size];
            }
        };

        private Head(Parcel in) {
            head1 = in.readInt();
            head2 = in.readInt();
            type = in.readInt();
        }

        public Head() {

        }

        /**
         * 解析byte数组
         * @param data 用来解析的字符数组
         */
        public void analysis(byte[] data) {
            // Masking with 0xFF keeps each byte in 0 to 255 rather than -128 to 127; the caller
            // must pass at least three bytes.
            head1 = data[0]&0xFF;
            head2 = data[1]&0xFF;
            type = data[2]&0xFF;
        }

        public int getHead1() {
            return head1;
        }

        public int getHead2() {
            return head2;
        }



        public int getType() {
            return type;
        }

        public void setHead1(int head1) {
            this.head1 = head1;
        }

        public void setHead2(int head2) {
            this.head2 = head2;
        }



        public void setType(int type) {
            this.type = type;
        }
    }


    /**
     * Base for decoded packets: it carries the parsed Head and leaves the byte decoding to
     * subclasses.
     */
    public abstract class IBean implements Parcelable {

        public final static int DATA            = 0;//跳转到血压测量结果界面

        /** 主要是根据数据类型来区分 */
        public final static int MESSAGE         = 1;//提示信息

        public final static int ERROR           = 2;//跳转到错误界面

        public final static int PRESSURE        = 3;//压力值

        /**
         * Null until setHead is called; doWithData_YRE sets it after analysis.
         */
        public Head head                        = null;

        public Head getHead() {
            return head;
        }

        public void setHead(Head head) {
            this.head = head;
        }

        public abstract void analysis(byte[] data);
    }


    /**
     * Decoded result packet holding the three readings that doWithData_YRE joins into its
     * "sys,dia,pul" string.
     */
    public class Data extends IBean {

        private String value;

        private int sys;//收缩压
        private int dia;//舒张压
        private int pul;//脉搏

        public int getSys() {
            return sys;
        }

        public int getDia() {
            return dia;
        }

        public int getPul() {
            return pul;
        }

        public void setSys(int sys) {
            this.sys = sys;
        }

        public void setDia(int dia) {
            this.dia = dia;
        }

        public void setPul(int pul) {
            this.pul = pul;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Data(String value) {
            super();
            this.value = value;
        }

        public Data(String value, int sys, int dia, int pul, int hour) {
            super();
            this.value = value;
            this.sys = sys;
            this.dia = dia;
            this.pul = pul;
        }

        public Data() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // value is written first, then sys, dia and pul, the same order that Data(Parcel)
            // reads them.
            dest.writeString(value);
            dest.writeInt(sys);
            dest.writeInt(dia);
            dest.writeInt(pul);
        }

        public Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {

            @Override
            public Data createFromParcel(Parcel source) {
                return new Data(source);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };

        private Data(Parcel in) {
            value = in.readString();
            sys = in.readInt();
            dia = in.readInt();
            pul = in.readInt();
        }

        /**
         * 解析byte数组
         *
         * @param data
         */
        public void analysis(byte[] data) {
            //多下标取值
            sys =  data[3]&0xFF;
            // Each reading is one unsigned byte from 0 to 255: sys comes from index 3, dia from
            // index 4 and pul from index 5.
            dia =  data[4]&0xFF;
            pul = data[5]&0xFF;
        }

        /**
         * Reads the same three readings one byte further along, from indices 4 to 6;
         * doWithData_YRE calls analysis rather than this method.
         */
        public void analysis2(byte[] data) {
            //多下标取值
            sys = data[4]&0xFF;
            dia = data[5]&0xFF;
            pul = data[6]&0xFF;
        }

    }


    /**
     * True only if a notification has arrived and no more than 5000 ms ago. Example: last
     * notification at 10000 ms, check at 14000 gives 4000 and true; check at 16000 gives 6000 and
     * false; exactly 5000 still gives true.
     */
    private boolean checkAvaliable(){
        long cmd_timestamp = System.currentTimeMillis();
        long prev_charactic_changed_tm = characteristic_changed_timestamp;
        if(prev_charactic_changed_tm == 0)
            return false;
        if(cmd_timestamp - prev_charactic_changed_tm > 5000)
            return false;
        else
            return true;
    }


}
