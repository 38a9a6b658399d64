/*
 * Cordova plugin that connects to one Bluetooth LE device by address, turns on notifications from
 * its notify characteristic, writes a measurement command on request, and gathers the decoded SBP,
 * DBP and PUL values into one shared JSON object. JavaScript calls CONNECT first. The GATT
 * callback then marks the state connected and starts service discovery, and displayGattServices
 * turns on notifications and keeps the write characteristic. COLLECT sends a command built by
 * Request2YRE, but only if a notification arrived recently. Each later notification goes through
 * parse and doWithData_YRE, which read the frame with Head and Data. GETSTATUS returns the shared
 * object with the connection state, so JavaScript polls for readings rather than having them
 * pushed.
 */
package com.elsano.blyred;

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
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLYRED2 extends CordovaPlugin{

	/**
	 * These plugin states are reported through GETSTATUS and are numbered apart from the
	 * BluetoothProfile constants that the callback maps onto them.
	 */
	final static int STATE_CONNECTTING = 100;
	final static int STATE_CONNECTED = 101;
	final static int STATE_DISCONNECTED = 102;
	
	
	BluetoothAdapter mBluetoothAdapter;
	BluetoothGatt mBluetoothGatt;
	/**
	 * Written on the Bluetooth callback thread and read by execute; it starts as disconnected.
	 */
	int i_DEVICE_STATUS = STATE_DISCONNECTED;
	String s_DEVICE_DATA = null;
	/**
	 * One object shared across calls: COLLECT clears the reading keys, parse fills them from
	 * notifications, and GETSTATUS adds STATUS and returns the whole object.
	 */
	JSONObject result = new JSONObject();
	
	/**
	 * Set during service discovery; stays null until displayGattServices has seen the WRITE_UU
	 * characteristic.
	 */
	BluetoothGattCharacteristic gattCharacteristicWrite;
	
	/**
	 * Time of the last notification in milliseconds; zero means none has arrived yet, which
	 * checkAvaliable treats as unavailable.
	 */
	long characteristic_changed_timestamp = 0;

	
	/**
	 * Dispatches on the action name. Returning false tells Cordova the action was not handled; the
	 * failing branches also return false after they have already sent an error.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		

		if(action.equals("CONNECT")){
			String DEVICE_ID = args.getString(0);
			
			// Validates the argument before using the adapter; checkBluetoothAddress accepts only
			// upper-case colon-separated form, such as "00:11:22:AA:BB:CC".
			boolean addressResult = BluetoothAdapter.checkBluetoothAddress(DEVICE_ID);
			if(! addressResult){
				callbackContext.error("该设备当前无法识别");
				return false;
			}
			
			// Marked connecting before the attempt; onConnectionStateChange later moves it to
			// connected or disconnected.
			i_DEVICE_STATUS = STATE_CONNECTTING;
			
			
			
			final BluetoothManager bluetoothManager =
					(BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				callbackContext.error("您的移动设备不支持蓝牙功能！");
				return false;
			}
			// This only asks the user to turn Bluetooth on; it does not wait for the answer, so
			// connectGatt below runs straight away.
			if (!mBluetoothAdapter.isEnabled()) {
			    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    int REQUEST_ENABLE_BT = 1;
				cordova.getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			
			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(DEVICE_ID);
		      
			 boolean autoConnect = false;
			 // Closes any earlier GATT client so only one connection is held; the new client
			 // replaces mBluetoothGatt.
			 if (mBluetoothGatt != null) mBluetoothGatt.close();
			 mBluetoothGatt = device.connectGatt(cordova.getActivity(), autoConnect, mGattCallback);
			  
			// Success here means only that the request was accepted; the actual link state arrives
			// later in onConnectionStateChange.
			if(!mBluetoothGatt.connect()){
				callbackContext.error("该设备当前无法连接");
				return false;
			}
			callbackContext.success("success");
			return true;
		}
		
		if(action.equals("DISCONNECT")){
			String DEVICE_ID = args.getString(0);
			
			boolean addressResult = BluetoothAdapter.checkBluetoothAddress(DEVICE_ID);
			if(! addressResult){
				callbackContext.error("该设备当前无法识别");
				return false;
			}
			
			// The address is only validated, not compared with the connected device; the GATT
			// object is kept until the next CONNECT closes it.
			if(mBluetoothGatt != null){
				mBluetoothGatt.disconnect();
			}
			callbackContext.success("success");
			return true;
		}
		
		if(action.equals("GETSTATUS")){
			// The returned object also carries any reading keys that parse has stored, not only
			// STATUS.
			result.put("STATUS", i_DEVICE_STATUS);
			callbackContext.success(result);
			return true;
		}
		
		if(action.equals("COLLECT")){
			 
			if(! checkAvaliable()){
				callbackContext.error(-1);
				return false;
			}
			
			// Clears the previous reading, ERR included, so GETSTATUS shows only values from
			// notifications that follow this command.
			result.remove("ERR");
			result.remove("SBP");
			result.remove("DBP");
			result.remove("PUL");
			result.remove("TIME");
			
			String device_mode = args.getString(0);
			
			// Mode 1 sends the timed command and any other number sends the simple one;
			// non-numeric text makes Integer.parseInt throw NumberFormatException.
			int intval = Integer.parseInt(device_mode);
			
			
			String tm_interval = args.getString(1);
			// Only the low byte reaches the frame, so 300 is sent as 44.
			int tm_interval_val = Integer.parseInt(tm_interval);
			
			// The reply says whether the command was written; the reading comes later through GETSTATUS.
			if(Request2YRE(intval, tm_interval_val)){
				callbackContext.success("success");
			}else{
				callbackContext.error(-1);
			}
			return true;
		}
		
		
		return false;
	}
	
	// The device counts as available only if it sent a notification within the last 5 seconds
	private boolean	checkAvaliable(){
		// Example: a last notification at 10000 ms gives 4000 ms elapsed when checked at 14000 ms,
		// so the device is available; when checked at 16000 ms, 6000 ms have elapsed, which is
		// over the limit, so it is not.
		long cmd_timestamp = System.currentTimeMillis();
		
		long prev = characteristic_changed_timestamp;
		
		if(prev == 0){
			return false;
		}
		if( cmd_timestamp - prev > 5*1000){
			return false;
		}
		
		return true;
	}

	/**
	 * These callbacks run on a Bluetooth thread, not on the thread that calls execute, and they
	 * share the plugin's fields with it.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // Notifications and the write characteristic become usable only after discovery
            // completes in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

            	i_DEVICE_STATUS = STATE_CONNECTED;
			    mBluetoothGatt.discoverServices();
			    
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            	
            	i_DEVICE_STATUS = STATE_DISCONNECTED;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            
            // The services are scanned whatever the status is.
            displayGattServices(gatt.getServices());
            
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Every notification refreshes the timestamp, including frames that parse ignores, and
            // this is what keeps COLLECT allowed.
            characteristic_changed_timestamp = System.currentTimeMillis();
        	
        	String deviceAddress = gatt.getDevice().getAddress();
			parse(deviceAddress, characteristic);
        }
        
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
        	super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }
    };
    
    /**
     * Looks only inside SERVICE_UU, turns on notifications for NOTIFY_UU, and stores WRITE_UU for
     * Request2YRE. The service UUID is matched case-sensitively; UUID.toString yields lower case,
     * which matches the constants.
     */
    public void displayGattServices(List<BluetoothGattService> gattServices){
    	if(gattServices == null) {
    		return;
    	}
    	
    	for(BluetoothGattService gattService : gattServices){
    		String uuid = gattService.getUuid().toString();
    		List<BluetoothGattCharacteristic> collect_characteristic_list = gattService.getCharacteristics();
    		
    		Log.d("debug", "测试服务："+uuid);
    		if(uuid.equals(BLYRED2.GattAttributes.SERVICE_UU)){
    			for(BluetoothGattCharacteristic gattCharacteristic : collect_characteristic_list){
    				String UUID_TR = gattCharacteristic.getUuid().toString();
    				Log.d("debug", "测试特征："+UUID_TR);
    				
    				if(UUID_TR.equalsIgnoreCase(GattAttributes.NOTIFY_UU)){
    					setCharacteristicNotification(gattCharacteristic,true);
    		    	}
    				
    				if(UUID_TR.equalsIgnoreCase(GattAttributes.WRITE_UU)){
    		    		gattCharacteristicWrite=gattCharacteristic;
    				}
    				
    			}
    			
    		}
    	}
    }
    
	 /**
     * 设定 特征通知
     *
     * @param characteristic 特征值
     * @param enabled 是否开启通知
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enabled){
    		
         // Enabling it locally only routes notifications to the callback; the descriptor write
         // below asks the device itself to send them.
         mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

         if (GattAttributes.NOTIFY_UU.equalsIgnoreCase(
                 characteristic.getUuid().toString())) {
             BluetoothGattDescriptor descriptor =
                     characteristic.getDescriptor(UUID.fromString(
                             GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
             // Writing ENABLE_NOTIFICATION_VALUE to the configuration descriptor turns
             // notifications on at the device.
             descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

             mBluetoothGatt.writeDescriptor(descriptor);
         }
    }
   
	/**
     * 数据解析接口
     *
     * @param deviceAddress 设备地址
     * @param characteristic 收到通知的特征
     */
    public void parse(String deviceAddress, BluetoothGattCharacteristic characteristic) {

        // Frames from any other characteristic are ignored.
        if (GattAttributes.NOTIFY_UU
                .equalsIgnoreCase(characteristic.getUuid().toString())) {
                    //解析方法

                    
                    byte[] bytes = characteristic.getValue();
                    // The result is "error", an empty string, or "sbp,dbp,pul".
                    String result = doWithData_YRE(bytes); 
                    
                    if(result.equals("error")){
                    	//error
                    	try {
							// ERR is set while any SBP, DBP and PUL stored earlier remain.
							this.result.put("ERR", 1);
						} catch (JSONException e) {
						}
                    	return;
                    }
                    
                    // Frames that carry no measurement result
                    if(result.isEmpty()){
                    	return;
                    }
                    
                    // For example, "120,80,72" is split into three parts that are stored as
                    // strings, not numbers.
                    String[] newresult=result.split(",");
                    String SBP=newresult[0];
                    String DBP=newresult[1];
                    String PUL=newresult[2];
                    try{
						this.result.put("SBP", SBP);
	                	this.result.put("DBP", DBP);
	                	this.result.put("PUL", PUL);
                    }catch(JSONException e){
                    }
                    
                    // Keep the time of the first result; only set it when missing
                    try{
						this.result.get("TIME");
					}catch(JSONException e){
	                    try{
	                    	// JSONObject.get throws JSONException when TIME is absent, and that
	                    	// exception is what leads here.
	                    	this.result.put("TIME", System.currentTimeMillis());
	                    }catch(JSONException e2){
	                    }
					}
        }
    }
	
	public boolean Request2YRE(int intval, int tm_val){

		// tm_val is placed at index 5; the other bytes are fixed.
		byte[] msg = {(byte)0xfd,(byte)0xfd,(byte)0xfa,0x05,0x00,(byte)tm_val,0x0d,0x0a};
    
		//简单命令模式
		byte[] msg_s_mode ={(byte)0xfd,(byte)0xfd,(byte)0xfe,0x06,0x0d,0x0a}; 
		// If discovery has not yet stored the write characteristic, the cached services are
		// scanned again, which also writes the notification descriptor again.
		if(gattCharacteristicWrite==null){
			displayGattServices(mBluetoothGatt.getServices());
		}
		
		boolean status = false;
		
		if(intval == 1){
			status = gattCharacteristicWrite.setValue(msg);
		}else{
			status = gattCharacteristicWrite.setValue(msg_s_mode);
		}
		
		if(status){
			// writeCharacteristic reports whether the write was started, not whether the device
			// accepted the command.
			status = mBluetoothGatt.writeCharacteristic(gattCharacteristicWrite);
		}
		
		return status;
	}
    /**
     * 解析血压值的方法
     * @param datas 接受的血压数据
     * @return "sbp,dbp,pul"，错误数据返回 "error"，其他返回空串
     */
    public String doWithData_YRE(byte[] datas) {
    	String result="";
		// A frame shorter than three bytes cannot hold a header, so the result is empty.
		if(datas.length<3){
			return result;
		}
		Head head = new Head();
		head.analysis(datas);
		// The type is byte 2. Pressure, message and any other types give the empty string.
		if(head.getType()==Head.TYPE_ERROR){//错误数据
			return "error";
		}else if(head.getType()==Head.TYPE_RESULT){//测量结果
			Data data = new Data();
			// Reads bytes 3, 4 and 5 as unsigned values.
			data.analysis(datas);
			data.setHead(head);
			int sbp = data.getSys();
			int dbp = data.getDia();
			int pul = data.getPul();
			result=sbp+","+dbp+","+pul;
		}
    return result;
    }
   
	    /**
	     * Base for decoded frames: a Head plus an analysis method that fills fields from raw
	     * bytes. The inner classes are non-static, so each instance is tied to a plugin object.
	     */
	    public abstract class IBean implements Parcelable{
			public static final int DATA = 0;
			public static final int MESSAGE = 1;
			public static final int ERROR = 2;
			public static final int PRESSURE = 3;
			public Head head = null;
			
			/**
			 * 获取头信息
			 * @return
			 */
			public Head getHead() {
				return head;
			}
			/**
			 * 设置头信息
			 * @param head
			 */
			public void setHead(Head head) {
				this.head = head;
			}
			
			public abstract void analysis(byte[] datas);
	    }
	    
	    /**
	     * Decoded result frame: three unsigned byte readings plus an optional raw value string.
	     */
	    public class Data extends IBean{
	  
	        public  Data(){
	        	
	        }
	        
	        /**
	         * The read order must match writeToParcel: value, sys, dia, pul.
	         */
	        private Data(Parcel in) {
	            value = in.readString();
	            sys = in.readInt();
	            dia = in.readInt();
	            pul = in.readInt();
	        }
	        
	        public Data(String value){//原始数据
	            this.value = value;
	        }
	        
	        /**
	         * 血压数据对应的构造函数
	         * @param value 十六进制的数据
	         * @param reserved 未使用
	         * @param sys 
	         * @param dia
	         * @param pul
	         */
	        public Data(String value, int reserved, int sys, int dia, int pul) {
	            this.value = value;
	            this.sys = sys;
	            this.dia = dia;
	            this.pul = pul;
	        }
	        private String value;//原始数据
	        private int sys;
	        private int dia;
	        private int pul;
	        @Override
	        public int describeContents() {
	            return 0;
	        }

	        @Override
	        public void writeToParcel(Parcel dest, int flags) {
	            dest.writeString(value);
	            dest.writeInt(sys);
	            dest.writeInt(dia);
	            dest.writeInt(pul);
	        }

	        public  Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
	            @Override
	            public Data createFromParcel(Parcel in) {
	                return  new Data(in);
	            }

	            @Override
	            public Data[] newArray(int size) {
	                return new Data[size];
	            }
	        };
	        /**
	         * 获取血压原始数据
	         * @return
	         */
			public String getValue() {
				return value;
			}
			/**
			 * 血压原始数据
			 * @param value
			 */
			public void setValue(String value) {
				this.value = value;
			}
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
			
			/**
			 * 解析测量结果（血压）
			 * @param data
			 */
			@Override
			public void analysis(byte[] data) {
				Data baseData = this;
				// Masking with 0xFF turns a signed byte into 0–255, so byte 0x96 (-106) gives 150.
				baseData.sys = (data[3]&0xFF);
				baseData.dia = (data[4]&0xFF);
				baseData.pul = (data[5]&0xFF);
				
			}
	        
			/**
			 * 解析测量结果（血压），数据从第 4 字节开始
			 * @param data
			 */
			public void analysis2(byte[] data) {
				// Same as analysis but one byte further along; doWithData_YRE calls analysis
				// instead.
				Data baseData = this;
				baseData.sys = (data[4]&0xFF);
				baseData.dia = (data[5]&0xFF);
				baseData.pul = (data[6]&0xFF);
			}
	    }
	
	
	    /**
		 * 头信息
		 */
		public class Head implements Parcelable{
			/**
			 * These values are compared with the unsigned byte 2.
			 */
			public static final int TYPE_PRESSURE =0xfb;//压强值
			public static final int TYPE_RESULT    =0xfc;//测量结果
			public static final int TYPE_ERROR    =0xfd;//异常
			public static final int TYPE_MESSAGE =6;//消息
			
			private int head1;
			private int head2;
			private int type;
			/**
			 * 分析头信息
			 * @param data
			 */
			public void analysis(byte[] data) {
				// head1 and head2 are stored, but doWithData_YRE does not check them.
				this.head1 = (data[0] & 0xFF);
				this.head2 = (data[1] & 0xFF);
				this.type = (data[2] & 0xFF);
			}
			/**
			 * The read order must match writeToParcel: head1, head2, type.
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
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeInt(head1);
				dest.writeInt(head2);
				dest.writeInt(type);
			}
			public  Parcelable.Creator<Head> CREATOR = new Parcelable.Creator<Head>() {
	            @Override
	            public Head createFromParcel(Parcel in) {
	                return  new Head(in);
	            }
	            @Override
	            public Head[] newArray(int size) {
	                return new Head[size];
	            }
	        };
			/**
			 * 获取头信息标志1
			 * @return
			 */
			public int getHead1() {
				return head1;
			}
			/**
			 * 设置头信息标志1
			 * @param head1
			 */
			public void setHead1(int head1) {
				this.head1 = head1;
			}
			/**
			 * 获取头信息标志2
			 * @return
			 */
			public int getHead2() {
				return head2;
			}
			/**
			 * 设置头信息标志2
			 * @param head2
			 */
			public void setHead2(int head2) {
				this.head2 = head2;
			}
			/**
			 * 获取数据类型
			 * @return
			 */
			public int getType() {
				return type;
			}
			/**
			 * 设置类型
			 * @param type
			 */
			public void setType(int type) {
				this.type = type;
			}
		}

    
    /**
     * Lower-case UUID strings, compared with UUID.toString output.
     */
    public static class GattAttributes {

        //血压服务
        public static String SERVICE_UU = "0000fff0-0000-1000-8000-00805f9b34fb";
        //血压数据通知
        public static String NOTIFY_UU = "0000fff1-0000-1000-8000-00805f9b34fb";
        
        public static String WRITE_UU = "0000fff2-0000-1000-8000-00805f9b34fb";

        /**
         * Standard Client Characteristic Configuration descriptor (0x2902), used to turn
         * notifications on.
         */
        public static String CLIENT_CHARACTERISTIC_CONFIG ="00002902-0000-1000-8000-00805f9b34fb";
    }

}
