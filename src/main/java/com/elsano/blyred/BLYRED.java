/*
 * Connects a Cordova page to a Bluetooth LE device found by advertised name, and keeps the
 * readings it sends in one shared JSON object. CONNECT starts a 10-second scan. The first matching
 * scan result opens a GATT connection, and onConnectionStateChange then starts service discovery.
 * displayGattServices turns on notifications and keeps the write characteristic. COLLECT writes a
 * command frame, but only if a notification arrived within the last 5 seconds. Notifications run
 * through parse and doWithData_YRE into result, which GETSTATUS returns together with
 * i_DEVICE_STATUS. CONNECT must therefore come before COLLECT.
 */
package com.elsano.blyred;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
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

/**
 * Lint's API-level check is switched off for the whole class. The API 21 scanner classes are
 * guarded at run time by comparing SDK_INT with ANDROID_50_API.
 */
@SuppressLint("NewApi")
public class BLYRED extends CordovaPlugin {

	/**
	 * Plugin status codes kept in i_DEVICE_STATUS and sent to the page as STATUS. GETSTATUS maps
	 * BluetoothProfile states onto these values, so the page sees only these codes.
	 */
	static final int STATE_SCANNING = 99;
	static final int STATE_CONNECTTING = 100;
	static final int STATE_CONNECTED =101;
	static final int STATE_DISCONNECTED = 102;
	static final int STATE_TIMEOUT = 103;
	static final int STATE_DISCONNECTING = 104;
	static final int STATE_CONNECTFAIL = 105;
	/**
	 * Written by CONNECT, the scan timeout, onConnectionStateChange and GETSTATUS. It starts as
	 * disconnected.
	 */
	int i_DEVICE_STATUS = STATE_DISCONNECTED;

	/**
	 * From this API level on, scanning uses BluetoothLeScanner and mScanCallback instead of
	 * startLeScan.
	 */
	private final static int ANDROID_50_API = 21;

	/**
	 * Shared reply object holding STATUS, SBP, DBP, PUL, TIME and ERR. parse writes it from the
	 * GATT callback, COLLECT clears the reading keys, and GETSTATUS sends the whole object.
	 */
	JSONObject result = new JSONObject();

	/**
	 * Wall-clock milliseconds of the last notification. It stays zero until the first one arrives,
	 * which makes checkAvaliable refuse commands.
	 */
	long characteristic_changed_timestamp = 0;
	BluetoothManager bluetoothManager;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothLeScanner btScanner;
	
	/**
	 * Set when a scan match connects. GETSTATUS asks BluetoothManager for the live state of this
	 * device.
	 */
	BluetoothDevice currDevice;

	/**
	 * The one open GATT client. A new match closes the old client before it replaces it, and
	 * onDestroy releases it.
	 */
	BluetoothGatt mBluetoothGatt;
	
    /**
     * The scan callbacks use it to report a failed connect after execute has already returned.
     */
    CallbackContext callback;      //全局回调变量，保存前端回调句柄，用于向前端返回错误信息

	/**
	 * Handles CONNECT, DISCONNECT, GETSTATUS and COLLECT. Any other action returns false, which
	 * Cordova reports to the page as an invalid action.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("CONNECT")) {
			// Clearing the match flag lets the scan callback accept a device again on a new
			// CONNECT.
			isFinded = false;
			CURR_DV_NAME = null;
			this.callback = callbackContext;    //全局回调函数赋值

			String DEV_NAME_LIST = args.getString(0);
			// The pipe is escaped because split takes a regex. Only the first name is used, so
			// "A|B" gives CURR_DV_NAME "A". An input made only of pipes, such as "|", splits to an
			// empty array and is refused.
			String[] arr = DEV_NAME_LIST.split("\\|");
			if (arr.length < 1) {
				callbackContext.error("该设备名称设定，无法启用！");
				return false;
			}

			CURR_DV_NAME = arr[0];

			bluetoothManager = (BluetoothManager) this.cordova
					.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

			if (mBluetoothAdapter == null) {
				callbackContext.error("您的移动设备不支持蓝牙功能！");
				return false;
			} else if (!mBluetoothAdapter.isEnabled()) {
				// The enable request is not awaited. CONNECT fails right away, and the page must
				// call it again once Bluetooth is on.
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				this.cordova.getActivity().startActivityForResult(
						enableBtIntent, Activity.RESULT_FIRST_USER);
				callbackContext.error("已开启蓝牙功能，请重新连接！");
				return false;
			} else {
				// A timeout left by an earlier CONNECT must not end this scan.
				mHandler.removeCallbacksAndMessages(null);
				// Android 5.0 and later scan with BluetoothLeScanner through the callback built in
				// initialize. Older versions use the adapter's startLeScan.
				if (Build.VERSION.SDK_INT >= ANDROID_50_API) {
					int permissionCheck = ContextCompat.checkSelfPermission(this.cordova.getActivity(),
							Manifest.permission.ACCESS_COARSE_LOCATION);
					// The permission request is asynchronous, so the scan below starts without
					// waiting for the user's answer.
					if (permissionCheck != PermissionChecker.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(this.cordova.getActivity(), new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 200);


					}
					Log.d("scan", "开始扫描.");
					btScanner = mBluetoothAdapter.getBluetoothLeScanner();
					// No scan filter is given, so every advertisement reaches onScanResult, which
					// matches by name.
					btScanner.startScan(mScanCallback);
					// The Toast is posted to the UI thread because Cordova does not run execute on
					// the UI thread.
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(cordova.getActivity(), "扫描中...", Toast.LENGTH_SHORT).show();
						}
					});
					i_DEVICE_STATUS = STATE_SCANNING;
					// After 10000 ms the scan stops and the status becomes STATE_TIMEOUT, unless a
					// match has already set isFinded.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!isFinded) {
								Toast.makeText(BLYRED.this.cordova.getActivity(),
										"扫描超时", Toast.LENGTH_SHORT).show();
								i_DEVICE_STATUS = STATE_TIMEOUT;
								Log.d("scan", "扫描超时.");
								btScanner.stopScan(mScanCallback);
							}
						}
					}, 10000);

				} else {
					Log.d("scan", "开始扫描.");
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
							if (!isFinded) {
								Toast.makeText(BLYRED.this.cordova.getActivity(),
										"扫描超时", Toast.LENGTH_SHORT).show();
								i_DEVICE_STATUS = STATE_TIMEOUT;
								Log.d("scan", "扫描超时.");
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
							}
						}
					}, 10000);
				}

			}
			// CONNECT reports no success of its own. The page learns the outcome by polling
			// GETSTATUS, and only a failed connect() uses the saved callback.
			return true;
		}

		if (action.equals("DISCONNECT")) {
			// Only a disconnect is requested. The status changes later in onConnectionStateChange.
			// The client stays open, and the next match closes it.
			if (mBluetoothGatt!=null) {
				mBluetoothGatt.disconnect();
			}
			
			callbackContext.success("success");
			return true;
		}

		if (action.equals("GETSTATUS")) {

			// With no connection attempt yet, the stored status is reported unchanged.
			if (mBluetoothGatt != null && currDevice!=null) {
				// Each of BluetoothProfile's four connection states maps to its STATE_* code. Any other
				// value leaves the stored status unchanged.
				int i_state = bluetoothManager.getConnectionState(currDevice, BluetoothGatt.GATT);
				switch (i_state) {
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

			// Because result also holds the latest SBP, DBP, PUL, TIME and ERR, GETSTATUS delivers
			// the readings as well.
			result.put("STATUS", i_DEVICE_STATUS);
			callbackContext.success(result);
			return true;
		}

		if (action.equals("COLLECT")) {
			// A command is refused unless the device has sent a notification recently. The reply says
			// whether the command was written; the reading arrives later through parse.
			if(!checkAvaliable()){
				callbackContext.error(-1);
				return false;
			}else{
				// Removing the old reading keys stops GETSTATUS from showing stale values until
				// the next notification. Removing TIME makes parse stamp a fresh time.
				result.remove("ERR");
				result.remove("SBP");
				result.remove("DBP");
				result.remove("PUL");
				result.remove("TIME");
				String device_mode = args.getString(0);
				// A non-numeric argument throws NumberFormatException out of execute.
				int mode = Integer.parseInt(device_mode);
				String tm_interval = args.getString(1);
				int interval = Integer.parseInt(tm_interval);
				// Mode 1 sends the frame that carries the interval, and any other mode sends the
				// short frame.
				if (Request2YRE(mode,interval)) {
					callbackContext.success("success");
				} else {
					callbackContext.error(-1);
				}
				return true;
			}

		}

		return false;
	}

	/**
	 * Returns true only if a notification arrived no more than 5000 ms ago. For example, with the
	 * last one at 10000, a call at 14999 passes (4999 ms) and a call at 15001 fails. A zero
	 * timestamp always fails.
	 */
	private boolean checkAvaliable(){
		long cmd_timestamp = System.currentTimeMillis();
		long prev_charactic_changed_tm = characteristic_changed_timestamp;
		if(prev_charactic_changed_tm!=0){
			if(cmd_timestamp - prev_charactic_changed_tm <= 5*1000){

				return true;
			}else{

				return false;
			}
		}else{
			return false;
		}


	}

	/**
	 * Stays null until service discovery finds WRITE_UU. Request2YRE writes every command through
	 * it.
	 */
	BluetoothGattCharacteristic gattCharacteristicWrite;

	/**
	 * Walks the discovered services. In the service matching SERVICE_UU it turns on notifications
	 * for NOTIFY_UU and keeps WRITE_UU for writes. A null list does nothing.
	 */
	public void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		BluetoothGattCharacteristic characteristic;
		Iterator<BluetoothGattService> serviceIterator = gattServices.iterator();

		while (serviceIterator.hasNext()) {
			BluetoothGattService gattService = serviceIterator.next();
			String serviceUuid = gattService.getUuid().toString();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			Log.d("debug", "测试服务：" + serviceUuid);

			// UUID.toString returns lowercase text, which matches the lowercase constants. So the
			// exact equals here and the case-insensitive checks below behave alike.
			if (serviceUuid.equals(GattAttributes.SERVICE_UU)) {
				Iterator<BluetoothGattCharacteristic> characteristicIterator = gattCharacteristics.iterator();
				while (characteristicIterator.hasNext()) {
					characteristic = characteristicIterator.next();
					String characterUuid = characteristic.getUuid().toString();
					Log.d("debug", "测试特征：" + characterUuid);
					if (characterUuid.equalsIgnoreCase(GattAttributes.NOTIFY_UU))
						setCharacteristicNotification(characteristic, true);

					if (characterUuid.equalsIgnoreCase(GattAttributes.WRITE_UU)) {
						gattCharacteristicWrite = characteristic;

					}
				}
			}
		}
	}

	/**
	 * The local setting only routes notifications to the callback. The device starts sending them
	 * after its client configuration descriptor is written with ENABLE_NOTIFICATION_VALUE.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		this.mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		if (GattAttributes.NOTIFY_UU.equalsIgnoreCase(characteristic.getUuid().toString())) {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Holds the scan-timeout runnables. CONNECT clears them before it schedules a new one.
	 */
	Handler mHandler = new Handler();

	/**
	 * Ensures that only the first matching scan result connects, even if more results arrive
	 * before the scan stops.
	 */
	boolean isFinded = false;
    String CURR_DV_NAME = null;



	private android.bluetooth.BluetoothAdapter.LeScanCallback mLeScanCallback = new android.bluetooth.BluetoothAdapter.LeScanCallback() {
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.d("scan", "设备名称:" + device);
			String dv_name = device.getName();
			// Names are matched ignoring case, and devices that advertise no name are skipped.
			if (dv_name !=null && dv_name.equalsIgnoreCase(CURR_DV_NAME) && !isFinded) {
				isFinded = true;
				Log.d("scan", "指定设备已找到（"+ CURR_DV_NAME +"），停止扫描");
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				// The previous client is closed first so that replacing it does not leave a second
				// connection open.
				if (mBluetoothGatt != null) mBluetoothGatt.close();

				// autoConnect false makes a direct connection attempt rather than waiting in the
				// background.
				mBluetoothGatt = device.connectGatt(BLYRED.this.cordova.getActivity(), false, mGattCallback);
				if (!mBluetoothGatt.connect()) {
					callback.error("该设备当前无法连接");
				}
				currDevice = device;//赋给全局变量

			}
		}
	};


	/**
	 * Shared by both scan paths. Android calls it on a Binder thread, not the UI thread.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		//连接状态改变：连接成功后开始查找服务
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Setup continues in onServicesDiscovered, which finds the characteristics once
			// discovery completes.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				i_DEVICE_STATUS = STATE_CONNECTED;
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				i_DEVICE_STATUS = STATE_DISCONNECTED;
			}
		}

		//接受某一种属性改变的状态，即从蓝牙设备读取数据
		//当收到蓝牙设备提供的数据时调用，这个方法执行的前提是蓝牙设备支持NOTIFY或INDICATE方式发送数据，而NOTIFY方式需要先调用BluetoothGatt.setCharacteristicNotification()方法监听数据。收到数据后，通过BluetoothGattCharacteristic.getValue()获取数据值。
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The timestamp is set before parse, so any notification, even one parse ignores,
			// makes COLLECT available for 5 seconds.
			characteristic_changed_timestamp = System.currentTimeMillis();
			parse(characteristic);
		}



		//特征写的回调：
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		}



@Override
public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
}



		// The discovery status is not checked. Whatever services the client holds are searched.
		@Override
		//调用BluetoothGatt.discoverServices()后的回调
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			displayGattServices(gatt.getServices());
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
		}
	};

	/**
	 * UUIDs in lowercase canonical form, compared as text against UUID.toString results.
	 */
	public static class GattAttributes
	{
		public static String SERVICE_UU = "0000fff0-0000-1000-8000-00805f9b34fb";
		public static String NOTIFY_UU = "0000fff1-0000-1000-8000-00805f9b34fb";
		public static String WRITE_UU = "0000fff2-0000-1000-8000-00805f9b34fb";
		public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	}


	/**
	 * The first three bytes of a notification frame: two header bytes and a type byte.
	 * doWithData_YRE reads the type to choose between TYPE_ERROR and TYPE_RESULT.
	 */
	public class Head implements Parcelable {
		public static final int TYPE_PRESSURE = 0xFB;
		public static final int TYPE_MESSAGE = 0x06;
		public static final int TYPE_ERROR = 0xFD;
		public static final int TYPE_RESULT = 0xFC;

		private int head1;
		private int head2;
		private int type;

		public Head() {

		}

		private Head(Parcel in) {
			super();
			head1 = in.readInt();
			head2 = in.readInt();
			type = in.readInt();
		}

		public void analysis(byte[] data) {
			// Masking with 0xFF turns a signed byte into 0..255, so comparing with constants such
			// as 0xFD works. For example, byte -3 becomes 253, which equals 0xFD.
			head1 = data[0] & 0xFF;
			head2 = data[1] & 0xFF;
			type = data[2] & 0xFF;
		}

		@Override
		public int describeContents() {
			return 0;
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

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(head1);
			dest.writeInt(head2);
			dest.writeInt(type);
		}

		/**
		 * Rebuilds a Head from the three ints in the order writeToParcel wrote them.
		 */
		public Parcelable.Creator<BLYRED.Head> CREATOR = new Parcelable.Creator<BLYRED.Head>() {
			public BLYRED.Head createFromParcel(Parcel in) {
				return new BLYRED.Head(in);
			}

			public BLYRED.Head[] newArray(int size) {
				return new BLYRED.Head[size];
			}
		};
	}



	/**
	 * Base for parsed payloads. It keeps the Head, and each subclass decodes its own bytes in
	 * analysis.
	 */
	public abstract class IBean implements Parcelable {

		public static final int DATA = 0;
		public static final int MESSAGE = 1;
		public static final int ERROR = 2;
		public static final int PRESSURE = 3;

		public BLYRED.Head head = null;

		public BLYRED.Head getHead() {
			return head;
		}

		public abstract void analysis(byte[] data);

		public void setHead(BLYRED.Head head) {
			this.head = head;
		}
	}



	/**
	 * Holds one reading: the sys, dia and pul values, each taken from a single unsigned byte.
	 */
	public class Data extends IBean {

		private String value;
		private int sys;
		private int dia;
		private int pul;

		public Data() {

		}

		private Data(Parcel in) {
			super();
			this.value = in.readString();
			this.sys = in.readInt();
			this.dia = in.readInt();
			this.pul = in.readInt();
		}

		public Data(String value) {
			super();
			this.value = value;
		}

		public Data(String value, int status, int sys, int dia, int pul) {
			super();
			this.value = value;
			this.sys = sys;
			this.dia = dia;
			this.pul = pul;
		}

		/**
		 * Reads bytes 3 to 5, straight after the three header bytes, so the frame needs at least 6
		 * bytes. For example, bytes 120, 80 and 70 at offsets 3 to 5 give sys 120, dia 80 and pul
		 * 70.
		 */
		@Override
		public void analysis(byte[] data) {
			this.sys = data[3] & 0xFF;
			this.dia = data[4] & 0xFF;
			this.pul = data[5] & 0xFF;
		}

		/**
		 * Decodes the same three values shifted one byte later, at offsets 4 to 6.
		 */
		public void analysis2(byte[] data) {
			this.sys = data[4] & 0xFF;
			this.dia = data[5] & 0xFF;
			this.pul = data[6] & 0xFF;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public int getDia() {
			return dia;
		}

		public int getPul() {
			return pul;
		}

		public int getSys() {
			return sys;
		}

		public String getValue() {
			return value;
		}

		public void setDia(int dia) {
			this.dia = dia;
		}

		public void setPul(int pul) {
			this.pul = pul;
		}

		public void setSys(int sys) {
			this.sys = sys;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Writes the fields in the order the Parcel constructor reads them back.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(value);
			dest.writeInt(sys);
			dest.writeInt(dia);
			dest.writeInt(pul);
		}

		public Parcelable.Creator<BLYRED.Data> CREATOR = new Parcelable.Creator<BLYRED.Data>() {
			public BLYRED.Data createFromParcel(Parcel in) {
				return new BLYRED.Data(in);
			}

			public BLYRED.Data[] newArray(int size) {
				return new BLYRED.Data[size];
			}
		};

	}

	/**
	 * Handles only NOTIFY_UU notifications. An empty result is ignored, "error" sets ERR to 1, and
	 * any other result is split into the three reading fields.
	 */
	public void parse(BluetoothGattCharacteristic characteristic){
		//读取数据
		if (GattAttributes.NOTIFY_UU.equalsIgnoreCase(characteristic.getUuid().toString())) {
			byte[] value = characteristic.getValue();
			String result = doWithData_YRE(value);

			if (result!= "") {

				if(!result.equals("error")){

					String[] newresult = result.split(",");

					String SBP = newresult[0];
					String DBP = newresult[1];
					String PUL = newresult[2];
					String prev_TIM = null;
					try {
						// get throws when TIME is absent, which leaves prev_TIM null. This is the
						// case right after COLLECT removes TIME.
						Object o_TIM = this.result.get("TIME");
						prev_TIM = String.valueOf(o_TIM);
					} catch (JSONException e) {
					}

					try {
						this.result.put("SBP", SBP);
						this.result.put("DBP", DBP);
						this.result.put("PUL", PUL);
					} catch (JSONException e){
					}

					// TIME is replaced only when more than 5000 ms have passed since the stored
					// time. With TIME at 1000, a reading at 5500 keeps 1000, while one at 7000
					// stores 7000.
					try{
						long curr_time = System.currentTimeMillis();
						if (prev_TIM == null) {
							this.result.put("TIME", curr_time);
						}else{
							long prev_time = Long.parseLong(prev_TIM);
							if((curr_time - prev_time) > 5*1000){
								this.result.put("TIME", curr_time);
							}
						}
						Log.d("YRED","检测结果：" + SBP + "," + DBP + "," + PUL);
						Log.d("YRED","检测时间：" + this.result.get("TIME"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					try{
						this.result.put("ERR",1);
					} catch (JSONException e) {

					}
				}

			}
	}

	}

	/**
	 * Returns true only if both setValue and writeCharacteristic succeed. The write itself
	 * completes asynchronously in onCharacteristicWrite. If no write characteristic is known yet,
	 * the services already cached on the client are searched again first.
	 */
	public boolean Request2YRE(int type, int interval) {
		// The cast keeps only the low 8 bits of interval, so 300 is sent as 44.
		byte[] CODE01_YRE =
				{
						(byte) 0xFD, (byte) 0xFD, (byte) 0xFA,

						0x05, 0x00,
						(byte) interval,//00-FF间隔时间
						0x0D, 0x0A};

		// The short frame is sent for any type other than 1.
		byte[] CODE00_YRE =
				{
						(byte) 0xFD, (byte) 0xFD, (byte) 0xFE,
						0x06,
						0x0D, 0x0A};
		boolean rs = false;
		if (gattCharacteristicWrite == null) {
			displayGattServices(mBluetoothGatt.getServices());
		}
		boolean status = false;
		if(type==1){
			status = gattCharacteristicWrite.setValue(CODE01_YRE);
		}else{
			status = gattCharacteristicWrite.setValue(CODE00_YRE);
		}
		if (status) {
			rs = mBluetoothGatt.writeCharacteristic(gattCharacteristicWrite);
		}
		return rs;
	}

	/**
	 * Returns "" for frames shorter than 3 bytes or of another type, "error" for TYPE_ERROR, and
	 * "sys,dia,pul" text such as "120,80,70" for TYPE_RESULT.
	 */
	public String doWithData_YRE(byte[] data) {
		String rs = "";
		// 最小长度
		if (data.length < 3) {
			return rs;
		}

		Head head = new Head();
		head.analysis(data);
		// 分析数据域类型
		if (head.getType() == Head.TYPE_ERROR) {
			rs = "error";
		} else if (head.getType() == Head.TYPE_RESULT) {
			IBean bean = new Data();
			bean.analysis(data);
			bean.setHead(head);

			Data pulseData = (Data) bean;
			int sys = pulseData.getSys();
			int dia = pulseData.getDia();
			int pul = pulseData.getPul();

			rs = sys + "," + dia + "," + pul;

		}

		return rs;
	}

	/**
	 * The ScanCallback is built only on API 21 and later. Before that it stays null, and only the
	 * startLeScan path is used.
	 */
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        if (Build.VERSION.SDK_INT >= ANDROID_50_API) {
            this.initCallbackAPI21More();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initCallbackAPI21More(){
        // Uses the same name match and connect sequence as mLeScanCallback, but stops the scan
        // with BluetoothLeScanner.
        mScanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                BluetoothDevice bluetoothDevice = result.getDevice();
				String dv_name = bluetoothDevice.getName();
				Log.d("scan","回调函数类型 :" + callbackType);
				Log.d("scan","设备名称 :" + dv_name + ",寻找对象：" + CURR_DV_NAME);
				if (dv_name !=null && dv_name.equalsIgnoreCase(CURR_DV_NAME) && !isFinded) {
					isFinded = true;
					Log.d("scan", "指定设备已找到（"+ CURR_DV_NAME +"），停止扫描");
					btScanner.stopScan(mScanCallback);
					if (mBluetoothGatt != null) mBluetoothGatt.close();
					mBluetoothGatt = bluetoothDevice.connectGatt(BLYRED.this.cordova.getActivity(), false, mGattCallback);
					if (!mBluetoothGatt.connect()) {
						callback.error("该设备当前无法连接");
					}
					currDevice = bluetoothDevice;//赋给全局变量

				}

            }

            @Override
            public void onScanFailed(int errorCode) {
                // A scan failure is only logged. The pending 10-second timeout still sets
                // STATE_TIMEOUT later.
                Log.d("scan", "scan error:" + errorCode);
            }
        };

    }
    private ScanCallback mScanCallback;


	@Override
	public void onDestroy(){
		super.onDestroy();
		// Disconnect comes before close, and the field is set to null so no later call uses the
		// released client.
		if (this.mBluetoothGatt !=null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

}
