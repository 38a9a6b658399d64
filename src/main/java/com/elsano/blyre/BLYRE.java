/*
 * Runs a Cordova plugin that finds a Bluetooth LE blood-pressure device by name, connects to it
 * over GATT, starts a measurement and collects the readings it sends back. CONNECT scans for up to
 * 10 seconds, and the first scan result with a matching name opens the GATT connection. The
 * connection callback starts service discovery, and displayGattServices then turns on
 * notifications and caches the write characteristic. COLLECT writes one of two command packets,
 * and each notification goes through parse and doWithData_YRE into the shared result object.
 * GETSTATUS returns that object together with the connection status, so the calls must come in the
 * order CONNECT, COLLECT, then repeated GETSTATUS.
 */
package com.elsano.blyre;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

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
*
* [功能描述]：蓝牙采集
*/
@SuppressLint("NewApi")
public class BLYRE extends CordovaPlugin {

	//状态
	static final int STATE_CONNECTTING = 100;
	static final int STATE_CONNECTED = 101;
	static final int STATE_DISCONNECTED = 102;
	static final int STATE_DISCONNECTING = 104;
	static final int STATE_TIMEOUT = 103;
	static final int STATE_SCANNING = 99;
	static final int STATE_CONNECTFAIL = 105;
	/**
	 * Current STATE_* code; the scan timeout, the GATT callback and GETSTATUS all update it, and
	 * GETSTATUS reports it as STATUS.
	 */
	int i_DEVICE_STATUS = STATE_DISCONNECTED;
	
	//回调固定参数变量
    private static final int ANDROID_50_API =21;
	/**
	 * Holds the latest SBP, DBP, PUL, TIME and ERR values written by parse, which COLLECT clears;
	 * GETSTATUS adds STATUS and returns the whole object.
	 */
	JSONObject result=new JSONObject();
	/**
	 * Context of the latest CONNECT; the scan callbacks use it to report a device that matched but
	 * could not connect.
	 */
	CallbackContext callback;
	String CURR_DV_NAME = null;
	/**
	 * Set by the first matching scan result so later hits are ignored; the timeout runnable stops
	 * the scan only while it is still false.
	 */
	boolean isFinded = false;
	Handler mHandler = new Handler();
	
	//连接固定参数
	BluetoothManager bluetoothManager;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothGatt mBluetoothGatt;
	BluetoothLeScanner btScanner;//蓝牙扫描
	private ScanCallback mScanCallback;//蓝牙扫描回调（API 21+）
	/**
	 * Cached by displayGattServices; Request2YRE cannot send anything while this is null.
	 */
	BluetoothGattCharacteristic gattCharacteristicWrite;//操作属性
	/**
	 * Needed by GETSTATUS to ask BluetoothManager for the real connection state.
	 */
	BluetoothDevice currDevice;//当前设备
	

	/**
	 * 蓝牙执行
	 */
	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
		// Returned to Cordova; it stays false for any unrecognised action, which Cordova reports
		// back to the caller as an invalid action.
		boolean bSts = false;
		
		/**
		 * [action定义]
		 * CONNECT=连接
		 * DISCONNECT=断开连接
		 * COLLECT=开始采集
		 * GETSTATUS=获取状态
		 */
	    //连接
		if (action.equals("CONNECT")) {
			//采集连接
			isFinded = false;
			CURR_DV_NAME = null;
			callback = callbackContext;
			//获取传递的设备名称
			String params = args.getString(0);
			// Splits on a literal pipe and keeps only the first part as the device name, so
			// "BP01|x" looks for "BP01"; the scan callbacks match it ignoring case.
			String[] arr = params.split("\\|");
			if (arr.length<1) {
				callbackContext.error("该设备名称设定，无法启用！");
				return false;
			}
			CURR_DV_NAME = arr[0];
			//获取蓝牙控制对象
			bluetoothManager = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			//支持检查
			if (mBluetoothAdapter==null) {
				callbackContext.error("您的移动设备不支持蓝牙功能！");
				return false;
			}
			//启用检查
			if (!mBluetoothAdapter.isEnabled()) {
				//开启系统级蓝牙配置页面
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Returns an error instead of waiting for the user's answer, so the caller has to
				// send CONNECT again once Bluetooth is on.
				cordova.getActivity().startActivityForResult(enableBtIntent, 1);
				callbackContext.error("已开启蓝牙功能，请重新连接！");
				return false;
			}else {
                // A timeout left by an earlier CONNECT must not end this scan.
                mHandler.removeCallbacksAndMessages(null);
                // API 21 and later use BluetoothLeScanner with mScanCallback, which initialize
                // builds only on those versions; older systems use the adapter's startLeScan.
                if(Build.VERSION.SDK_INT >= ANDROID_50_API){
                    // The permission request is asynchronous, and scanning starts right away
                    // whether or not it has been granted.
                    if(ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(cordova.getActivity(), new String []{ Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                    }
                    Log.d("scan", "开始扫描.");
                    btScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    btScanner.startScan(mScanCallback);
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(cordova.getActivity(), "扫描中...", Toast.LENGTH_SHORT).show();
                        }
                    });
                    i_DEVICE_STATUS=STATE_SCANNING;
                    // After 10000 ms with no matching device, the status becomes STATE_TIMEOUT and
                    // the scan stops; if a device was found, the scan callback has already stopped
                    // it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinded) {
                    			 Toast.makeText(cordova.getActivity(), "扫描超时", Toast.LENGTH_SHORT).show();
                    			 i_DEVICE_STATUS=STATE_TIMEOUT;
                              Log.d("scan", "扫描超时.");
                              btScanner.stopScan(mScanCallback);
							}
                        }
                    }, 10000);
                }else {
                    Log.d("scan", "开始扫描.");
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(cordova.getActivity(), "扫描中...", Toast.LENGTH_SHORT).show();
                        }
                    });
                    i_DEVICE_STATUS=STATE_SCANNING;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinded) {
                    			 Toast.makeText(cordova.getActivity(), "扫描超时", Toast.LENGTH_SHORT).show();
                    			 i_DEVICE_STATUS=STATE_TIMEOUT;
                              Log.d("scan", "扫描超时.");
                              mBluetoothAdapter.stopLeScan(mLeScanCallback);
							}
                        }
                    }, 10000);
				}
			}
			// CONNECT returns while the scan is still running; the result shows up later through
			// GETSTATUS or an error on the saved callback.
			bSts = true;
		   //断开连接
		} else if (action.equals("DISCONNECT")) {
			if (mBluetoothGatt != null) {
				// Disconnects but keeps the GATT object, so GETSTATUS can still query it. close()
				// happens when a later CONNECT replaces it, or in onDestroy().
				mBluetoothGatt.disconnect();
			}
			// Replies success whether or not a connection existed.
			callbackContext.success("success");
			bSts = true;
		}else if (action.equals("GETSTATUS")) {
			//已初始化时查询实际连接状态
			if (mBluetoothGatt!=null && currDevice!=null) {
				// Each of the four BluetoothProfile connection states maps to its STATE_* code. Any
				// other value leaves i_DEVICE_STATUS unchanged.
				int _sts = bluetoothManager.getConnectionState(currDevice, BluetoothProfile.GATT);
				//断开连接
				if (_sts==BluetoothProfile.STATE_DISCONNECTED) {
					i_DEVICE_STATUS = STATE_DISCONNECTED;
				}
				//连接中
				if (_sts==BluetoothProfile.STATE_CONNECTING) {
					i_DEVICE_STATUS = STATE_CONNECTTING;
				}
				//已连接
				if (_sts==BluetoothProfile.STATE_CONNECTED) {
					i_DEVICE_STATUS = STATE_CONNECTED;
				}
				//断开中
				if (_sts==BluetoothProfile.STATE_DISCONNECTING) {
					i_DEVICE_STATUS = STATE_DISCONNECTING;
				}
			}
			// With no GATT object yet, this reports the last stored status, such as STATE_SCANNING
			// or STATE_TIMEOUT, next to any readings already held.
			result.put("STATUS",i_DEVICE_STATUS);
			callbackContext.success(result);
			bSts = true;
		}else if (action.equals("COLLECT")) {
			//重置返回变量
			result.remove("ERR");
			result.remove("SBP");
			result.remove("DBP");
			result.remove("PUL");
			result.remove("TIME");
			
			String device_mode = args.getString(0);
			// parseInt throws on text that is not a number; 1 chooses the first command packet and
			// any other value the second.
			int mode=Integer.parseInt(device_mode);
			// The reply says whether the command was written. Readings come back through
			// notifications and GETSTATUS, not through this callbackContext.
			if (Request2YRE(mode)) {
				callbackContext.success("success");
			} else {
				callbackContext.error(-1);
			}
			bSts = true;
		}
		
		return bSts;
	}

	/**
	 * Matches the service UUID exactly, which works because UUID.toString() is lowercase, and
	 * matches characteristic UUIDs ignoring case. Called after service discovery and again from
	 * Request2YRE when no write characteristic is cached.
	 */
	public void displayGattServices(final List<BluetoothGattService> gattServices){
		if (gattServices == null) return;
		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices){
			final String serviceUUID = gattService.getUuid().toString();
			final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();//获取特征
			Log.d("debug", "测试服务："+serviceUUID);

			if (serviceUUID.equals(GattAttributes.SERVICE_UU)) {
				//遍历特征值
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					final String charUUID = gattCharacteristic.getUuid().toString();
					Log.d("debug", "测试特征："+charUUID);

					if (charUUID.equalsIgnoreCase(GattAttributes.NOTIFY_UU)) {//找到指定了订阅特征，开启notify
						setCharacteristicNotification(gattCharacteristic, true);
					}
					if (charUUID.equalsIgnoreCase(GattAttributes.WRITE_UU)) {
						gattCharacteristicWrite=gattCharacteristic;
					}
				}
			}
		}
	}

	/**
	 * Enabling the notification locally is not enough; writing ENABLE_NOTIFICATION_VALUE to the
	 * client configuration descriptor is what makes the peripheral send notifications. The
	 * descriptor write is done only for NOTIFY_UU.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
	{
		this.mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		if (GattAttributes.NOTIFY_UU.equalsIgnoreCase(characteristic.getUuid().toString()))
		{
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			this.mBluetoothGatt.writeDescriptor(descriptor);
		}
	}
	
	/**
	 * Links the GATT steps: a connection starts discovery, discovery sets up the characteristics,
	 * and every notification is handed to parse.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			//连接状态
			if (newState==BluetoothProfile.STATE_CONNECTED) {
				i_DEVICE_STATUS = STATE_CONNECTED;
				// Characteristics can be used only after discovery finishes, which then leads to
				// onServicesDiscovered.
				mBluetoothGatt.discoverServices();
			}
			//断开状态
			else if (newState==BluetoothProfile.STATE_DISCONNECTED) {
				i_DEVICE_STATUS = STATE_DISCONNECTED;
			}
		}

        @Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			displayGattServices(gatt.getServices());
		}

        @Override
		public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {

		}
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
		}
		
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            parse(characteristic);
		}
	};

	/**
	 * Service and characteristic UUIDs built on the Bluetooth base UUID; 2902 is the standard
	 * client characteristic configuration descriptor. SERVICE_UU must stay lowercase because it is
	 * compared with equals.
	 */
	public static class GattAttributes
	{
		public static String SERVICE_UU = "0000fff0-0000-1000-8000-00805f9b34fb";
		public static String NOTIFY_UU = "0000fff1-0000-1000-8000-00805f9b34fb";
		public static String WRITE_UU = "0000fff2-0000-1000-8000-00805f9b34fb";
		public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	}

    /**
     * 解析返回信息
     *
     */
	public void parse(BluetoothGattCharacteristic characteristic) {
		String SBP;
		String DBP;
		String PUL;
		String result;
		// doWithData_YRE returns "" for a packet to ignore, "error" for an error packet, or
		// "sys,dia,pul"; for example "120,80,72" stores SBP "120", DBP "80", PUL "72" as strings.
		if (GattAttributes.NOTIFY_UU.equalsIgnoreCase(characteristic.getUuid().toString()))
		{
			byte[] data = characteristic.getValue();
			result = doWithData_YRE(data);
			// An empty result leaves the stored values untouched.
			if (result!="") {
				//采集成功
				if (!result.equals("error")) {
					String [] newresult=result.split(",");
					SBP=newresult[0];
					DBP=newresult[1];
					PUL=newresult[2];
					try {
						this.result.put("SBP",SBP);
						this.result.put("DBP",DBP);
						this.result.put("PUL",PUL);
					} catch (JSONException e) {
					}
					
					// get throws JSONException when TIME is missing, so the timestamp is set only
					// on the first reading after COLLECT cleared it and later notifications keep
					// it.
					try {
						this.result.get("TIME");
					} catch (JSONException e) {
						try {
							this.result.put("TIME",System.currentTimeMillis());
						} catch (JSONException e1) {
						}
					}
				} else {
					try {
						// Marks an error packet; readings already stored stay in place.
						this.result.put("ERR",1);
					} catch (JSONException e) {
					}
				}
			}
		}
	}
	
    /**
     * 请求开始采集
     *
     */
	public boolean Request2YRE(int type) {
		boolean bSts = false;
		// Two fixed six-byte commands; type 1 sends typeONE and any other value sends typeTWO.
		byte typeONE[]= new byte[]{(byte) 0xFD,(byte) 0xFD,(byte)0xFA,0x05,0x0D,0x0A};
		byte typeTWO[]= new byte[]{(byte) 0xFD,(byte) 0xFD,(byte)0xFE,0x06,0x0D,0x0A};
		// Covers a COLLECT issued before onServicesDiscovered has cached the write characteristic.
		// With no connection, or none found yet, nothing is sent.
		if (gattCharacteristicWrite==null && mBluetoothGatt!=null) {
			List<BluetoothGattService> serviceList = mBluetoothGatt.getServices();
			displayGattServices(serviceList);
		}
		if (gattCharacteristicWrite==null) {
			return bSts;
		}
		boolean status;
		if (type==1) {
			status = gattCharacteristicWrite.setValue(typeONE);
		}else {
			status = gattCharacteristicWrite.setValue(typeTWO);
		}
		// When setValue fails nothing is written and false is returned; writeCharacteristic's
		// result only says whether the write was started.
		if (status) {
			bSts = mBluetoothGatt.writeCharacteristic(gattCharacteristicWrite);
		}
		return bSts;
	}
	
    /**
     *  1.	解析并分类
     */
	public String doWithData_YRE(byte[] buffer) {
		// Packets shorter than 3 bytes return "" at once. Head reads bytes 0 to 2, and the type
		// byte at index 2 decides the outcome: 0xFD gives "error", 0xFC makes Data read bytes 3 to
		// 5, and any other type gives "". For example, a packet whose bytes 2 to 5 are FC 78 50 48
		// gives "120,80,72". A result packet needs at least 6 bytes.
		String result="";
		//数据长度不规范
		if (buffer.length < 3) {return result;}

		// 1.按包头分类
		IBean iBean = null;

		Head head = new Head();
		head.analysis(buffer);

		// 2.按类型分类
		if (head.getType() == Head.TYPE_ERROR) {
			result="error";
		}
		if (head.getType() == Head.TYPE_RESULT) {
			iBean = new Data();
			((Data) iBean).analysis(buffer);
		}
		// An error packet leaves iBean null and returns "error" here, so the switch below is
		// reached only for result packets.
		if (iBean == null) {
			return result;
		}
		iBean.setHead(head);

		switch (head.getType()) {
			case Head.TYPE_ERROR:
				break;
				
			case Head.TYPE_RESULT:
				int sys = ((Data) iBean).getSys();
				int dia = ((Data) iBean).getDia();
				int pul = ((Data) iBean).getPul();
				result=sys + "," + dia + "," + pul;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Abstract base for a decoded packet: analysis fills the fields from raw bytes, and the Head
	 * is attached after parsing.
	 */
	public abstract class IBean implements Parcelable {
		/** 血压体征 */
		public static final int DATA = 0x00;
		/** 提示信息 */
		public static final int MESSAGE = 0x01;
		/** 错误信息 */
		public static final int ERROR = 0x02;
		/** 激温与压力 */
		public static final int PRESSURE = 0x03;

		public Head head = null;

		public abstract void analysis(byte[] bytes);

		public Head getHead() {
			return head;
		}

		public void setHead(Head head) {
			this.head = head;
		}
	}

	/**
	 * Holds one reading. analysis is the layout doWithData_YRE uses; analysis2 reads a longer
	 * layout that adds date and time bytes.
	 */
	public class Data extends IBean {
		private String value;
		private int time;// 测量时间
		private int sys;// 收缩压
		private int dia;// 舒张压
		private int pul;// 脉搏

		private int year1;// 年(高
		private int year2;// 年(低
		private int month;// 月
		private int day;// 日
		private int hour;// 时
		private int min;// 分

		public int getYear1() {
			return year1;
		}

		public void setYear1(int year1) {
			this.year1 = year1;
		}

		public int getYear2() {
			return year2;
		}

		public void setYear2(int year2) {
			this.year2 = year2;
		}

		public int getMonth() {
			return month;
		}

		public void setMonth(int month) {
			this.month = month;
		}

		public int getDay() {
			return day;
		}

		public void setDay(int day) {
			this.day = day;
		}

		public int getHour() {
			return hour;
		}

		public void setHour(int hour) {
			this.hour = hour;
		}

		public int getMin() {
			return min;
		}

		public void setMin(int min) {
			this.min = min;
		}

		public Data() {

		}

		public Data(String value) {
			this.value = value;
		}

		public Data(String value, int time, int sys, int dia, int pul) {
			super();
			this.value = value;
			this.time = time;
			this.sys = sys;
			this.dia = dia;
			this.pul = pul;
		}

		@Override
		public void analysis(byte[] bytes) {
			// Masking with 0xFF turns a signed byte into 0 to 255, so 0xB4 reads as 180 and not
			// -76.
			sys = bytes[3] & 0xFF;
			dia = bytes[4] & 0xFF;
			pul = bytes[5] & 0xFF;
			System.out.println("SYS:" + sys + " DIA:" + dia + " PUL:" + pul);
		}

		/**
		 * Needs at least 13 bytes, since it reads up to index 12.
		 */
		public void analysis2(byte[] bytes) {
			sys = bytes[4] & 0xFF;
			dia = bytes[5] & 0xFF;
			pul = bytes[6] & 0xFF;
			year1 = bytes[7] & 0xFF;
			year2 = bytes[8] & 0xFF;
			month = bytes[9] & 0xFF;
			day = bytes[10] & 0xFF;
			hour = bytes[11] & 0xFF;
			min = bytes[12] & 0xFF;
			System.out.println("SYS:" + sys + " DIA:" + dia + " PUL:" + pul);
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

		public int getTime() {
			return time;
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

		public void setTime(int time) {
			this.time = time;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * The order here must match the private Data(Parcel) constructor; the date fields are not
		 * written.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(value);
			dest.writeInt(time);
			dest.writeInt(sys);
			dest.writeInt(dia);
			dest.writeInt(pul);
		}

		/**
		 * Rebuilds a Data by reading the parcel in the order writeToParcel wrote it.
		 */
		public Creator<Data> CREATOR = new Creator<Data>() {
			@Override
			public Data createFromParcel(Parcel source) {
				return new Data(source);
			}

			@Override
			public Data[] newArray(int size) {
				return new Data[size];
			}
		};

		private Data(Parcel source) {
			value = source.readString();
			time = source.readInt();
			sys = source.readInt();
			dia = source.readInt();
			pul = source.readInt();
		}

	}

	/**
	 * 包头
	 * 
	 *
	 */
	public class Head implements Parcelable {

		/** 类型：提示信息 */
		public static final int TYPE_MESSAGE = 0x06;
		/** 类型：压力数据 */
		public static final int TYPE_PRESSURE = 0xFB;
		/** 类型：血压体征 */
		public static final int TYPE_RESULT = 0xFC;
		/** 类型：包头错误 */
		public static final int TYPE_ERROR = 0xFD;

		/**
		 * The first two packet bytes and the type byte, each stored as 0 to 255.
		 */
		private int head1;
		private int head2;
		private int type;

		public Head() {
		}

		/**
		 * Masking lets type compare equal to constants like TYPE_RESULT (0xFC); the caller must
		 * first make sure the packet has at least 3 bytes.
		 */
		public void analysis(byte[] bytes) {
			head1 = bytes[0] & 0xFF;
			head2 = bytes[1] & 0xFF;
			type = bytes[2] & 0xFF;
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

		/**
		 * Must stay in the same order as the Head(Parcel) constructor reads.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(head1);
			dest.writeInt(head2);
			dest.writeInt(type);
		}

		public Creator<Head> CREATOR = new Creator<Head>() {
			@Override
			public Head createFromParcel(Parcel source) {
				return new Head(source);
			}

			@Override
			public Head[] newArray(int size) {
				return new Head[size];
			}
		};

		private Head(Parcel source) {
			head1 = source.readInt();
			head2 = source.readInt();
			type = source.readInt();
		}

	}
	
	/**
	 * Scan callback for systems below API 21, with the same matching and connecting steps as
	 * mScanCallback.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = 
			 new BluetoothAdapter.LeScanCallback() {
				 @Override
				 public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					 Log.d("scan", "设备名称:"+device);
			    	//找到指定的设备,则立马停止扫描过程
			    	 String dv_name = device.getName();
			    	 if (dv_name!=null && dv_name.equalsIgnoreCase(CURR_DV_NAME)) {
			    		 if (!isFinded) {
			    			 isFinded = true;
			    			 Log.d("scan","指定设备已找到（"+CURR_DV_NAME+"），停止扫描");
			    			 mBluetoothAdapter.stopLeScan(mLeScanCallback);
			    			 //进行连接
			    			 if (mBluetoothGatt!=null) mBluetoothGatt.close();
			    			 mBluetoothGatt = device.connectGatt(cordova.getActivity(), false, mGattCallback);
			        		// Opens the connection with autoConnect false; if connect() fails, the
			        		// CONNECT caller gets an error.
			        		if (!mBluetoothGatt.connect()) {
			        			callback.error("该设备当前无法连接");
							}
			        		// GETSTATUS can query the real connection state only after this is
			        		// set.
			        		currDevice = device;
						}
			        }
			    }
			};

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// mScanCallback exists only on API 21 and later, the same versions the CONNECT branch uses
		// it on.
		if (Build.VERSION.SDK_INT >= ANDROID_50_API) {
			initCallbackAPI21More();
		}
	}


	@TargetApi(ANDROID_50_API)
	public void initCallbackAPI21More() {
		// Stops the scan and connects on the first result whose name matches CURR_DV_NAME,
		// ignoring case.
		mScanCallback=new ScanCallback() {
	         @Override
	         public void onScanResult(int callbackType, ScanResult result) {
	             BluetoothDevice device = result.getDevice();
	             String dv_name = device.getName();
	             Log.d("scan", "回调函数类型 :"+callbackType);

	             Log.d("scan", "设备名称 :"+dv_name +",寻找对象："+CURR_DV_NAME);
	             //找到指定的设备,则立马停止扫描过程
	             if (dv_name!=null && dv_name.equalsIgnoreCase(CURR_DV_NAME)) {
	            	 if (!isFinded) {
	            		 isFinded = true;
	            		 Log.d("scan","指定设备已找到（"+CURR_DV_NAME+"），停止扫描");
	            		 btScanner.stopScan(mScanCallback);
	            		 //进行连接
	            		 if (mBluetoothGatt!=null) mBluetoothGatt.close();
	            		 mBluetoothGatt = device.connectGatt(cordova.getActivity(), false, mGattCallback);
	            		if (!mBluetoothGatt.connect()) {
	            			callback.error("该设备当前无法连接");
						}
	            		currDevice = device;
					}
	             }
	         }

	         @Override
	         public void onScanFailed(int errorCode) {
	             // A failed scan is only logged; the 10-second timeout still sets STATE_TIMEOUT
	             // because isFinded stays false.
	             Log.d("scan", "scan error:" + errorCode);
	         }
	     };
		}

	//销毁操作
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disconnects and then closes to release the GATT client; setting the field to null makes
		// later checks see no connection.
		if (mBluetoothGatt!=null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt=null;
		}
	}
	
	
	
}
