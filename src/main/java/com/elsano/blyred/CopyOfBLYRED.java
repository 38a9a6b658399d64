/*
 * Cordova plugin that finds a blood-pressure meter over Bluetooth LE by name, sends it measurement
 * commands and keeps the latest reading for JavaScript. CONNECT starts a scan. The scan callback
 * stops at the first device with a matching name and opens a GATT connection. The GATT callback
 * then discovers services, turns on notifications for the notify characteristic and keeps the
 * write characteristic. COLLECT writes a command through that characteristic, and every
 * notification goes to parse, which stores systolic, diastolic and pulse values or an error flag
 * in the shared result object. GETSTATUS returns that same object with the connection state added,
 * so JavaScript polls it to pick up readings, and COLLECT is refused unless a notification arrived
 * in the last five seconds.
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
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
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

public class CopyOfBLYRED extends CordovaPlugin {
    /**
     * Kept from the latest CONNECT call so the scan callback can report a failed connect request
     * back to that same JavaScript caller.
     */
    CallbackContext callback;//js回调上下文

    private static final int ANDROID_50_API = 21;

    /**
     * Codes reported to JavaScript under STATUS, all within 99 to 105, with scanning the lowest.
     */
    static final int STATE_CONNECTED = 101;
    static final int STATE_CONNECTFAIL = 105;
    static final int STATE_CONNECTTING = 100;
    static final int STATE_DISCONNECTED = 102;
    static final int STATE_DISCONNECTING = 104;
    static final int STATE_SCANNING = 99;
    static final int STATE_TIMEOUT = 103;

    BluetoothManager bluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothGatt mBluetoothGatt;
    /**
     * Set during service discovery in displayGattServices and null until then; Request2YRE walks
     * the cached services again while it is still null.
     */
    BluetoothGattCharacteristic gattCharacteristicWrite;
    BluetoothLeScanner btScanner;
    BluetoothDevice currDevice;

    /**
     * Starts as disconnected. CONNECT sets it to scanning, onConnectionStateChange and GETSTATUS
     * update it, and GETSTATUS reports it.
     */
    int i_DEVICE_STATUS = STATE_DISCONNECTED;

    /**
     * One reply object shared across calls: parse writes readings into it, COLLECT removes the
     * reading keys, and GETSTATUS adds STATUS and returns it.
     */
    JSONObject result = new JSONObject();

    /**
     * 记录characteric_changed 的时间戳
     */
    long characteristic_changed_timestamp = 0;

    /**
     * Name the scan looks for, taken from the part of the CONNECT argument before the first pipe;
     * isFinded makes the scan callback act on only the first match.
     */
    String CURR_DV_NAME = null;
    boolean isFinded = false;
    Handler mHandler = new Handler();

    /**
     * Handles CONNECT, DISCONNECT, GETSTATUS and COLLECT; any other action returns false so
     * Cordova reports it as unknown.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Resetting isFinded and the target name first lets a repeated CONNECT match a device
        // again.
        if (action.equals("CONNECT")) {
            isFinded = false;
            CURR_DV_NAME = null;
            callback = callbackContext;
            // The split is on a literal pipe, so "BP01|x" gives ["BP01","x"] and only "BP01" is
            // used; an argument of "|" gives an empty array because split drops trailing empty
            // strings, which fails the length check.
            String[] arr = args.getString(0).split("\\|");
            if (arr.length < 1) {
                callbackContext.error("该设备名称设定，无法启用！");
                return false;
            }
            CURR_DV_NAME = arr[0];

            //获取系统蓝牙连接管理器
            bluetoothManager = (BluetoothManager) this.cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                callbackContext.error("您的移动设备不支持蓝牙功能！");
                return false;
            }

            // When Bluetooth is off, the system enable prompt is shown and the call ends with an
            // error, so JavaScript has to call CONNECT again once the user has turned it on.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.cordova.getActivity().startActivityForResult(enableBtIntent, 1);
                callbackContext.error("已开启蓝牙功能，请重新连接！");
                return false;
            }

            // mScanCallback connects to the first device named CURR_DV_NAME and keeps it as currDevice.
            btScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // No success reply is sent here; JavaScript follows progress by polling GETSTATUS,
            // which reads 99 while the scan runs.
            btScanner.startScan(mScanCallback);
            i_DEVICE_STATUS = STATE_SCANNING;
            return true;

        } else if (action.equals("DISCONNECT")) {
            // disconnect() only asks to drop the link and keeps the GATT object; the status turns
            // to disconnected when onConnectionStateChange fires, while success is returned at
            // once.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
            callbackContext.success("success");
            return true;
        } else if (action.equals("GETSTATUS")) {
            if (mBluetoothGatt != null&&currDevice!=null) {
                int connState = bluetoothManager.getConnectionState(currDevice,  BluetoothGatt.GATT);
                // Maps the platform states (disconnected, connecting, connected,
                // disconnecting) onto the plugin's codes, and any other value keeps the previous
                // status. Without a GATT and a device, the status last set by
                // onConnectionStateChange is reported.
                switch ( connState){
                    case BluetoothProfile.STATE_DISCONNECTED:
                        i_DEVICE_STATUS = STATE_DISCONNECTED;
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        i_DEVICE_STATUS = STATE_CONNECTTING;
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        i_DEVICE_STATUS = STATE_CONNECTED;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        i_DEVICE_STATUS = STATE_DISCONNECTING;
                        break;
                }
            }
            // result is one shared object, so this reply also carries whatever SBP, DBP, PUL, TIME
            // or ERR parse has stored.
            result.put("STATUS", i_DEVICE_STATUS);
            callbackContext.success(result);
            return true;
        } else if ( action.equals( "COLLECT")) {

            // 在此判断是否处于可用状态
            boolean isAvaliable = checkAvaliable();
            // Fails with -1 before any write when checkAvaliable finds no recent notification, so
            // the meter must already be sending data.
            if (!isAvaliable) {
                callbackContext.error(-1);
                return false;
            }

            // Clearing the old reading, error and time here means a later GETSTATUS shows only
            // values from notifications after this command, and lets parse stamp a fresh TIME.
            result.remove( "ERR");
            result.remove( "SBP");
            result.remove( "DBP");
            result.remove( "PUL");
            result.remove( "TIME");
            // Both arguments arrive as numeric strings: the first picks the command (1 for the
            // timed frame, anything else for the fixed frame), the second is the interval; text
            // that is not a number makes Integer.parseInt throw NumberFormatException.
            String device_mode = args.getString(0);
            int i_devmode = Integer.parseInt(device_mode);

            String tm_interval = args.getString(1);
            int i_tm = Integer.parseInt(tm_interval);

            // The reply says whether the command was written; the reading comes later through GETSTATUS.
            if (Request2YRE(i_devmode, i_tm)) {
                callbackContext.success("success");
            } else {
                callbackContext.error(-1);
            }
            return true;
        }
        return false;
    }

    /**
     * Compares the current time with the last notification time. For example, a notification at
     * 10000 ms and a call at 14000 ms gives 4000, which counts as available; a call at 15001 gives
     * 5001, which does not. A timestamp still at 0 means no notification has arrived since the
     * plugin was created, which also counts as unavailable.
     */
    private boolean  checkAvaliable() {
        long cmd_timestamp = System.currentTimeMillis();

        long charac_changed_tm = characteristic_changed_timestamp;

        if (charac_changed_tm != 0) {
            long timeLong = cmd_timestamp - charac_changed_tm;
            if (timeLong > 5000) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Walks every service and, inside the one matching SERVICE_UU, turns on notifications for the
     * NOTIFY_UU characteristic and keeps the WRITE_UU characteristic for Request2YRE. The service
     * match uses equals on the lowercase text that UUID.toString produces; the characteristic
     * matches ignore case.
     */
    public void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        Iterator<BluetoothGattService> serviceIterator = gattServices.iterator();
        while (serviceIterator.hasNext()) {
            BluetoothGattService gattService = serviceIterator.next();
            uuid = gattService.getUuid().toString();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            if (uuid.equals(GattAttributes.SERVICE_UU)) {
                Iterator<BluetoothGattCharacteristic> characteristicIterator = gattCharacteristics.iterator();
                while (characteristicIterator.hasNext()) {
                    BluetoothGattCharacteristic gattCharacteristic = characteristicIterator.next();
                    uuid = gattCharacteristic.getUuid().toString();

                    if (uuid.equalsIgnoreCase(GattAttributes.NOTIFY_UU)) {
                        setCharacteristicNotification(gattCharacteristic, true);
                    }
                    if (uuid.equalsIgnoreCase(GattAttributes.WRITE_UU)) {
                        gattCharacteristicWrite = gattCharacteristic;
                    }
                }
            }
        }
    }

    /**
     * setCharacteristicNotification only lets Android pass notifications through; the meter itself
     * starts sending them after the client configuration descriptor is written with
     * ENABLE_NOTIFICATION_VALUE, which is done here only for NOTIFY_UU.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enabled) {
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (GattAttributes.NOTIFY_UU.equalsIgnoreCase(characteristic.getUuid().toString())) {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }

    }

    // 内部类，用于处理连接一切事宜
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // BluetoothGattCallback methods run on a Binder thread rather than the main thread, and
        // Toast.makeText needs a Looper on the calling thread, hence the Looper.prepare check.
        // Only the connected and disconnected states change the status; other states leave it as
        // it was.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("scan", "设备连接状态:"+newState);
            if (Looper.myLooper() == null) Looper.prepare();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Toast.makeText(cordova.getActivity(), "设备已连接", Toast.LENGTH_SHORT).show();
                i_DEVICE_STATUS = STATE_CONNECTED;
                // The characteristics can only be found after discovery completes, and that
                // continues in onServicesDiscovered.
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Toast.makeText(cordova.getActivity(), "连接已断开", Toast.LENGTH_SHORT).show();
                i_DEVICE_STATUS = STATE_DISCONNECTED;
            }

        }

        // Every notification refreshes the timestamp that checkAvaliable reads, including packets
        // parse ignores, so a meter sending any data keeps COLLECT enabled.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // 记录收到数据的时间戳
            characteristic_changed_timestamp = System.currentTimeMillis();
            parse(characteristic);
        }

        // 发现服务后执行的callback
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // This is where the write characteristic used by COLLECT is first set and
            // notifications are switched on.
            displayGattServices(gatt.getServices());
        }
    };


    /**
     * Compares names with CURR_DV_NAME ignoring case, and acts only once per CONNECT because
     * isFinded is set before the scan is stopped; any results still delivered after that are
     * ignored.
     */
    @SuppressLint("NewApi")
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String dv_name = device.getName();

            Log.d( "scan", "回调函数类型 :" + callbackType);
            Log.d( "scan", "设备名称 :" + dv_name + ",寻找对象：" + CURR_DV_NAME);

            if (dv_name != null && dv_name.equalsIgnoreCase(CURR_DV_NAME)&&isFinded==false) {
                //查找到设备，停止扫描
                isFinded = true;
                Log.d( "scan", "指定设备已找到（" + CURR_DV_NAME + "），停止扫描");
                btScanner.stopScan(mScanCallback);
                // A GATT left from an earlier CONNECT is closed before connectGatt replaces the
                // field, so the old client is released.
                if (mBluetoothGatt != null) mBluetoothGatt.close();
                // autoConnect false requests a direct connection; the outcome arrives later in
                // onConnectionStateChange.
                mBluetoothGatt = device.connectGatt(cordova.getActivity(), false, mGattCallback);
                // A false return from connect() means the request could not be started, and that
                // is the only connect failure sent back to the CONNECT caller.
                if (!mBluetoothGatt.connect()) {
                    callback.error("该设备当前无法连接");
                }
                // GETSTATUS passes this device to getConnectionState.
                currDevice = device;

            }

        }

        // Only the error code is logged; the status stays at scanning (99) and nothing is sent to
        // JavaScript.
        @Override
        public void onScanFailed(int errorCode) {
            Log.d( "scan", "scan error:" + errorCode);
        }
    };

    /**
     * Callback for the older BluetoothAdapter LE scan API. It matches when the device name
     * contains CURR_DV_NAME as a case-sensitive substring, stops that scan and opens a GATT with
     * the same mGattCallback; it does not set currDevice.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d("scan","设备名称:"+device);

            String dv_name = device.getName();
            if (dv_name.contains(CURR_DV_NAME)) {
                //查找到设备，停止扫描
                isFinded = true;
                Log.d( "scan", "指定设备已找到（" + CURR_DV_NAME + "），停止扫描");
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mBluetoothGatt = device.connectGatt(cordova.getActivity(), false, mGattCallback);
                if (!mBluetoothGatt.connect()) {
                    callback.error("该设备当前无法连接");
                }

            }
        }
    };


    /************************
     * 血压计用的全局常量和方法
     ***********************************/
    public static class GattAttributes {
        /**
         * These strings are compared with UUID.toString output, so SERVICE_UU has to stay
         * lowercase, because displayGattServices compares it with equals.
         */
        public static String SERVICE_UU = "0000fff0-0000-1000-8000-00805f9b34fb";
        public static String NOTIFY_UU = "0000fff1-0000-1000-8000-00805f9b34fb";
        public static String WRITE_UU = "0000fff2-0000-1000-8000-00805f9b34fb";
        /**
         * Standard client characteristic configuration descriptor, written to turn notifications
         * on at the device.
         */
        public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    }

    // 向血压计写入测量指令，type为1时带上时间间隔
    public boolean Request2YRE(int type, int tm) {
        // True only when the value was set and writeCharacteristic accepted the request, which
        // means the write was queued, not that the meter answered.
        boolean send_result = false;
        // Both frames begin with the same two header bytes and end with 0d 0a; type 1 sends an
        // 8-byte frame with the interval in byte 5 and byte 4 left at Java's default 0, any other
        // type sends a fixed 6-byte frame.
        if (type == 1) {
            byte[] byteArray = new byte[8];
            byteArray[0] = (byte) 0xfd;
            byteArray[1] = (byte) 0xfd;
            byteArray[2] = (byte) 0xfa;
            byteArray[3] = 0x05;
            // The cast keeps only the low 8 bits, so an interval of 300 is sent as 44 (300 minus
            // 256).
            byteArray[5] = (byte) tm;
            byteArray[6] = 0x0d;
            byteArray[7] = 0x0a;

            // If discovery has not yet supplied the write characteristic, the services already
            // cached on the GATT are walked again.
            if (gattCharacteristicWrite == null) {
                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
                displayGattServices(gattServices);
            }

            if (gattCharacteristicWrite.setValue(byteArray)) {
                send_result = mBluetoothGatt.writeCharacteristic(gattCharacteristicWrite);
            }
        } else {
            byte[] byteArray = new byte[6];
            byteArray[0] = (byte) 0xfd;
            byteArray[1] = (byte) 0xfd;
            byteArray[2] = (byte) 0xfe;
            byteArray[3] = 0x06;
            byteArray[4] = 0x0d;
            byteArray[5] = 0x0a;

            if (gattCharacteristicWrite == null) {
                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
                displayGattServices(gattServices);
            }

            if (gattCharacteristicWrite.setValue(byteArray)) {
                send_result = mBluetoothGatt.writeCharacteristic(gattCharacteristicWrite);
            }
        }
        return send_result;
    }

    /**
     * Handles only NOTIFY_UU packets. A result packet stores SBP, DBP and PUL as strings, and an
     * error packet sets ERR to 1 and leaves any earlier values in place.
     */
    public void parse(BluetoothGattCharacteristic characteristic) {
        if (GattAttributes.NOTIFY_UU.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] data = characteristic.getValue();
            String value_str = doWithData_YRE(data);
            // doWithData_YRE returns an empty string for short packets and for types other than
            // result or error, such as a pressure packet of type 0xfb.
            if (value_str.isEmpty()) {
                // 非结果数据包，无测量值
                return;
            }
            if (!value_str.equals( "error")) {
                // 有数值接测到
                String[] arr_value = value_str.split(",");
                String sbp = arr_value[0];
                String dbp = arr_value[1];
                String pul = arr_value[2];

                try {
                    result.put( "SBP", sbp);
                    result.put( "DBP", dbp);
                    result.put( "PUL", pul);

                } catch (JSONException e) {
                }
                try {
                    // JSONObject.get throws JSONException when the key is missing; that is how the
                    // code detects that TIME is not set, so TIME records the first result since
                    // COLLECT last cleared it.
                    result.get( "TIME");
                } catch (JSONException e) {
                    try {
                        result.put( "TIME", System.currentTimeMillis());
                    } catch (JSONException e1) {
                    }
                }

            } else {
                // 出现错误
                try {
                    result.put( "ERR", 1);
                } catch (JSONException e) {

                }
            }

        }
    }

    /**
     * Reads the packet type from byte 2: 0xfd gives "error", 0xfc with at least 6 bytes gives
     * "sys,dia,pul" from bytes 3 to 5, and any other packet gives "". For example, the packet fd
     * fd fc 7b 4a 90 0d 0a has type 0xfc and gives "123,74,144".
     */
    public String doWithData_YRE(byte[] bData) {
        String res = "";
        int type;
        // Packets shorter than 3 bytes have no type byte and return the empty string.
        if (bData.length < 3){
            //异常数据包，跳过
        }else{
            Head head = new Head();
            head.analysis(bData);
            type = head.getType();
            if(type==Head.TYPE_ERROR){
                res = "error";
            }else if (type == Head.TYPE_RESULT && bData.length >= 6){
                Data data = new Data();
                data.analysis(bData);
                data.setHead(head);
                int sys = data.getSys();
                int dia = data.getDia();
                int pul = data.getPul();
                res = new StringBuilder().append(sys).append(",").append(dia).append(",").append(pul).toString();
            }
        }

        return res;
    }

    // ---------------------以下为YRE血压计的数据解析----------------------------------
    public class Head implements Parcelable {

        /**
         * Compared with the unsigned third byte of a packet; only TYPE_RESULT and TYPE_ERROR lead
         * to any action in doWithData_YRE.
         */
        public final static int TYPE_MESSAGE = 0x06;
        public final static int TYPE_PRESSURE = 0xfb;
        public final static int TYPE_RESULT = 0xfc;
        public final static int TYPE_ERROR = 0xfd;

        private int head1;//固定包头
        private int head2;//固定包头
        private int type;//命令类型

        public void analysis(byte[] bData){
            // The & 0xFF turns Java's signed byte into 0 to 255, so 0xfc reads as 252, not -4, and
            // matches TYPE_RESULT.
            this.head1 = bData[0] & 0xFF;
            this.head2 = bData[1] & 0xFF;
            this.type = bData[2] & 0xFF;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: head1, head2, type.
         */
        private Head(Parcel in) {
            head1 = in.readInt();
            head2 = in.readInt();
            type = in.readInt();

        }

        public Head() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(head1);
            out.writeInt(head2);
            out.writeInt(type);
        }

        /**
         * Rebuilds a Head from a parcel through the private constructor and makes typed arrays for
         * Parcelable.
         */
        public Parcelable.Creator<Head> CREATOR = new Creator<Head>() {
            @Override
            public Head createFromParcel(Parcel in) {
                return new Head(in);
            }

            @Override
            public Head[] newArray(int size) {
                return new Head[size];
            }

        };

        public int getHead1() {
            return head1;
        }

        public void setHead1(int head1) {
            this.head1 = head1;
        }

        public int getHead2() {
            return head2;
        }

        public void setHead2(int head2) {
            this.head2 = head2;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Base for parsed packet beans: each subclass fills its fields from the raw bytes in analysis
     * and can carry the packet's Head.
     */
    public abstract class IBean implements Parcelable {

        // 接收数据
        public static final int DATA = 0;
        // 接收消息
        public static final int MESSAGE = 1;
        // 接收异常
        public static final int ERROR = 2;
        // 接收连续压力值
        public static final int PRESSURE = 3;

        public Head head = null;

        public abstract void analysis(byte[] bData);

        public Head getHead() {
            return head;
        }

        public void setHead(Head head) {
            this.head = head;
        }

    }

    public class Data extends IBean {


        /**
         * value is filled only by the constructors and setValue; analysis fills only sys, dia and
         * pul.
         */
        private String value;
        private int sys;
        private int dia;
        private int pul;

        @Override
        public void analysis(byte[] bData){
            // Offsets 3 to 5 follow the three-byte head, read as unsigned, so 0x90 gives 144.
            this.sys = bData[3] & 0xFF;
            this.dia = bData[4] & 0xFF;
            this.pul = bData[5] & 0xFF;
        }

        /**
         * Reads the same three fields one byte later, from offsets 4 to 6, so the array must hold
         * at least 7 bytes.
         */
        public void analysis2(byte[] bData){
            this.sys = bData[4] & 0xFF;
            this.dia = bData[5] & 0xFF;
            this.pul = bData[6] & 0xFF;
        }

        /**
         * Reads in the order writeToParcel writes: value first, then sys, dia and pul.
         */
        private Data(Parcel in) {
            value = in.readString();
            sys = in.readInt();
            dia = in.readInt();
            pul = in.readInt();
        }

        public Data(String value, int type, int sys, int dia, int pul) {
            this.value = value;
            this.sys = sys;
            this.dia = dia;
            this.pul = pul;
        }

        public Data(String value) {
            this.value = value;
        }

        public Data() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(value);
            out.writeInt(sys);
            out.writeInt(dia);
            out.writeInt(pul);
        }

        public Parcelable.Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }

        };

        public int getSys() {
            return sys;
        }

        public void setSys(int sys) {
            this.sys = sys;
        }

        public int getDia() {
            return dia;
        }

        public void setDia(int dia) {
            this.dia = dia;
        }

        public int getPul() {
            return pul;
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

    }

       /*
		fd fd fc 7b 4a 90 0d 0a  最终结果数据包，第3，4，5字节为收缩压，舒张压，脉率
*/

    @Override
    public void onRequestPermissionResult (int requestCode, String[] permissions,int[] grantResults) throws JSONException{
        // Hands the permission result to CordovaPlugin and adds no handling of its own.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
