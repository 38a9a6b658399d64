/*
 * A Cordova plugin that finds a BLE device by name, connects over GATT and subscribes to one
 * notifying characteristic. It also collects ECG samples and vital-sign results for the web layer.
 * CONNECT starts a scan, and the scan callback that matches the name opens the GATT connection.
 * onConnectionStateChange then starts service discovery, and displayGattServices enables
 * notifications. Each notification goes through parse and HandleBleData to mBleOperateCallback,
 * which stores the ECG value, feeds SmctShare and draws it. SmctShare reports algorithm results
 * back through algoData. Both callbacks post to the UI thread. GETSTATUS snapshots the shared
 * fields into result, and COLLECT toggles whether algoData records.
 */
package com.elsano.brimedex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.brimedex.smct.ISmctAlgoCallback;
import com.brimedex.smct.SmctConstant;
import com.brimedex.smct.SmctShare;
import com.brimedex.smct.ble.EncryptDecode;
import com.brimedex.smct.ble.HandleBleData;
import com.brimedex.smct.ble.IBleOperateCallback;
import com.elsano.blecg.EcgCollectView;
import com.elsano.patient.R;

import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BLHB extends CordovaPlugin implements ISmctAlgoCallback {

	/**
	 * Static, so all plugin instances share one decoder; parse runs every notification payload
	 * through it before anything reads the bytes.
	 */
	private static EncryptDecode encryptDecode = new EncryptDecode(); 
	/**
	 * The standard Client Characteristic Configuration descriptor. Writing it tells the peripheral
	 * to send notifications, which the local setCharacteristicNotification call alone does not do.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Compared with UUID.toString(), which yields lowercase text, so this constant must stay
	 * lowercase for equals to match.
	 */
	public static final String UUID_KEY_DATA_FFE2 = "0000ffe2-0000-1000-8000-00805f9b34fb";
	/**
	 * The characteristic currently subscribed. displayGattServices unsubscribes it before reading
	 * a readable characteristic.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic; 

	BluetoothManager bluetoothManager;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothLeScanner btScanner;

	/**
	 * The context of the most recent CONNECT; the scan callbacks use it later to report a failed
	 * connect.
	 */
	CallbackContext callback;

	/**
	 * X position of the next ECG point drawn; showDialog resets it to 0 and bleData advances it by
	 * one per sample.
	 */
	int index = 0;
	Boolean bDraw = false;

	/**
	 * Set by whichever scan callback matches first, so later results and the timeout runnable do
	 * nothing; CONNECT resets it.
	 */
	boolean isFinded = false;

	Handler mHandler = new Handler();

	/**
	 * BluetoothLeScanner and ScanCallback exist from this API level; below it the adapter's
	 * startLeScan path is used.
	 */
	private static final int ANDROID_50_API = 21;

	private SmctShare mSmctShare;

	/**
	 * Latest value per reading. All except tvEcgData are written only by algoData while bRec is
	 * true, and all are zeroed by cleanData.
	 */
	private int tvEcgData, tvHeartRate, tvRespRate, tvHrv, tvArr, tvPbeat, tvMbeat;

	private EcgCollectView theCollectView;
	private Button positiveButton;

	//状态
	static final int STATE_SCANNING=99;
	/**
	 * Plugin status codes, 99 to 105, reported as STATUS. They are kept apart from
	 * BluetoothProfile's own small state values, which GETSTATUS translates into these.
	 */
	static final int STATE_CONNECTTING=100;
	static final int STATE_CONNECTED=101;
	static final int STATE_DISCONNECTED=102;
	
	static final int STATE_TIMEOUT=103;
	static final int STATE_DISCONNECTING=104;
	static final int STATE_CONNECTFAIL=105;
	
	/**
	 * Written by CONNECT, the scan timeout, onConnectionStateChange and GETSTATUS.
	 */
	int i_DEVICE_STATUS=STATE_DISCONNECTED;

	/**
	 * Reused across GETSTATUS calls, so STIME and ETIME put by Request2HB stay in every later
	 * snapshot until cleanData removes them.
	 */
	JSONObject result = new JSONObject();
	BluetoothGatt mBluetoothGatt;
	BluetoothDevice currDevice;
    BluetoothGattCharacteristic gattCharacteristicWrite;

	/**
	 * -1 marks that no sample has been recorded yet, so the first reading always becomes the
	 * minimum.
	 */
	private int tvHeartRate_min=-1;
	private int tvRespRate_min=-1;
	private int tvHrv_min=-1;

	/**
	 * Start at 0, so the first positive reading becomes the maximum.
	 */
	private int tvHeartRate_max=0;
	private int tvRespRate_max=0;
	private int tvHrv_max=0;

	/**
	 * Gates algoData: results are recorded only between a COLLECT with mode 1 and the next COLLECT
	 * with any other mode.
	 */
	boolean bRec=false;
	@Override
	public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
		// Each handled action returns true. Unknown actions return false, which Cordova reports as
		// an invalid action.
		boolean bResult=false;
		if (action.equals("CONNECT")) {
			isFinded = false;
			this.CURR_DV_NAME=null;

			this.callback = callbackContext;
			// A scan timeout still pending from an earlier CONNECT would end this call's scan.
			mHandler.removeCallbacksAndMessages(null);
			// Argument 0 is a '|'-separated list of names, of which only the first is used; "A|B"
			// makes CURR_DV_NAME "A".
			String cur_deviceNames=data.getString(0);

			// The bar is escaped because split takes a regex, and a bare | would split between
			// every character.
			String[] devceNames = cur_deviceNames.split("\\|");
			if (devceNames.length < 1) {
				callbackContext.error("该设备名称设定，无法启用！");
				bResult=false;
			} else {
				CURR_DV_NAME = devceNames[0];
				this.bluetoothManager = (BluetoothManager) this.cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				if (mBluetoothAdapter == null) {
					callbackContext.error("您的移动设备不支持蓝牙功能！");
					bResult=false;
				} else {
					// When Bluetooth is off, the system prompt is launched and this call fails at
					// once; the caller has to send CONNECT again after the user enables it.
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						this.cordova.getActivity().startActivityForResult(enableBtIntent, 1);
						callbackContext.error("已开启蓝牙功能，请重新连接！");
						bResult=false;
					} else {
						///5.0及以上
						if (Build.VERSION.SDK_INT >= ANDROID_50_API) {
							// The permission request is asynchronous; execution goes on to the
							// scan without waiting for the answer.
							if (ContextCompat.checkSelfPermission(this.cordova.getActivity(),
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {  ////如果没有授予该权限就去提示用户请求
								ActivityCompat.requestPermissions(this.cordova.getActivity(),
										new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
							}

							Log.d("scan", "开始扫描.");
							
							btScanner = mBluetoothAdapter.getBluetoothLeScanner();
							// mScanCallback exists here because initialize builds it on the same
							// API-level condition that chose this branch.
							btScanner.startScan(mScanCallback);
							// Toasts must be shown on the UI thread, and execute is not called
							// there.
							cordova.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(cordova.getActivity(), "扫描中...", Toast.LENGTH_SHORT).show();
								}
							});
							i_DEVICE_STATUS=STATE_SCANNING;
							//10秒后超时
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!isFinded) {
										Toast.makeText(BLHB.this.cordova.getActivity(), "扫描超时", Toast.LENGTH_SHORT).show();
										i_DEVICE_STATUS=STATE_TIMEOUT;

										Log.d("scan", "扫描超时.");
										btScanner.stopScan(mScanCallback);
									}
								}
							}, 10 * 1000);
						} else {
							Log.d("scan", "开始扫描.");
							// Pre-21 path: the adapter-level scan delivers results to
							// mLeScanCallback.
							mBluetoothAdapter.startLeScan(mLeScanCallback);
							cordova.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(cordova.getActivity(), "扫描中...", Toast.LENGTH_SHORT).show();
								}
							});

							i_DEVICE_STATUS=STATE_SCANNING;
							//10秒后超时
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!isFinded) {
										Toast.makeText(BLHB.this.cordova.getActivity(), "扫描超时", Toast.LENGTH_SHORT).show();
										i_DEVICE_STATUS=STATE_TIMEOUT;
										Log.d("scan", "扫描超时.");
										mBluetoothAdapter.stopLeScan(mLeScanCallback);
									}
								}
							}, 10 * 1000);
						}
						// True means the scan started, not that a device connected; the kept
						// callback is used only if the connect attempt fails.
						bResult=true;
					}
				}
			}
		} else if (action.equals("DISCONNECT")) {
			// Only disconnects. The GATT object stays until the next match closes it or onDestroy
			// does, and the status change arrives later through onConnectionStateChange.
			if(mBluetoothGatt!=null)
				mBluetoothGatt.disconnect();

			callbackContext.success("success");
			bResult=true;
		}
		else if (action.equals("GETSTATUS")) {  //{STATUS:STATE_SCANNING,STIME:NOW_TIME}
			///结果对象返回之前，如果蓝牙连接不上了，先更新下状态
			if(mBluetoothGatt!=null&&currDevice!=null) {
				int status=this.bluetoothManager.getConnectionState(currDevice, BluetoothProfile.GATT);
				// These cases are BluetoothProfile's connection states. They are remapped to this
				// plugin's own codes before being reported as STATUS.
				switch (status) {
					case BluetoothProfile.STATE_DISCONNECTED:
						i_DEVICE_STATUS=STATE_DISCONNECTED;
						break;
					case BluetoothProfile.STATE_CONNECTING:
						i_DEVICE_STATUS=STATE_CONNECTTING;
						break;
					case BluetoothProfile.STATE_CONNECTED:
						i_DEVICE_STATUS=STATE_CONNECTED;
						break;
					case BluetoothProfile.STATE_DISCONNECTING:
						i_DEVICE_STATUS=STATE_DISCONNECTING;
						break;
				}
			}

			result.put("STATUS",i_DEVICE_STATUS);
			result.put("tvEcgData",tvEcgData);
			result.put("tvHeartRate",tvHeartRate);
			result.put("tvRespRate",tvRespRate);
			result.put("tvHrv",tvHrv);

			// A minimum of -1 tells the caller that no reading was recorded in the current
			// session.
			result.put("tvHeartRate_min",tvHeartRate_min);
			result.put("tvRespRate_min",tvRespRate_min);
			result.put("tvHrv_min",tvHrv_min);

			result.put("tvHeartRate_max",tvHeartRate_max);
			result.put("tvRespRate_max",tvRespRate_max);
			result.put("tvHrv_max",tvHrv_max);

			result.put("tvArr",tvArr);
			result.put("tvPbeat",tvPbeat);
			result.put("tvMbeat",tvMbeat);
			
			callbackContext.success(result);
			bResult=true;

		} else if (action.equals("COLLECT")) {
			String device_mode = data.getString(0);
			// Throws NumberFormatException for non-numeric text. "1" starts a recording session,
			// and any other number ends it.
			int mode = Integer.parseInt(device_mode);
			Request2HB(mode);
			bResult=true;

		} else if (action.equals("SHOWCANVAS")) {
			// showDialog builds views, so it runs on the UI thread; success is sent before the
			// dialog actually appears.
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog();
				}
			});
			callbackContext.success("call success");
			bResult=true;
		}
		else {
			bResult=false;
		}
		return bResult;
	}

	/**
	 * Resets every reading and its min/max sentinels, empties the ECG buffer and drops both
	 * timestamps. It needs mSmctShare, which initialize sets.
	 */
	private void cleanData(){
		tvEcgData=0;
		tvHeartRate=0;
		tvRespRate=0;
		tvHrv=0;
		tvArr=0;
		tvPbeat=0;
		tvMbeat=0;

		tvHeartRate_min=-1;
		tvRespRate_min=-1;
		tvHrv_min=-1;

		tvHeartRate_max=0;
		tvRespRate_max=0;
		tvHrv_max=0;
		mSmctShare.clearEcgData();

		result.remove("STIME");
		result.remove("ETIME");
	}

	/**
	 * Start and stop times are epoch milliseconds. Starting at 1000 and stopping at 61000 leaves
	 * STIME 1000 and ETIME 61000 in result, and the next start removes both before writing a new
	 * STIME.
	 */
	private void Request2HB(int mode){
		if(mode==1) {
			cleanData();
			bRec = true;
			try {
				result.put("STIME", System.currentTimeMillis());   //开始时间
			} catch (JSONException e) {
			}
		}
		else{
			bRec = false;
			try {
				result.put("ETIME",System.currentTimeMillis());   //结束时间
			} catch (JSONException e) {
			}
		}
	}
	
	private void showDialog(){
		bDraw=true;
		index=0;
		
		
		// The dialog is shown before setContentView so the custom layout replaces the dialog's
		// default content instead of being overwritten when it is created.
		final AlertDialog dialog = new AlertDialog.Builder(this.cordova.getActivity()).create();
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		dialog.show();
		
		window.setContentView(R.layout.dialog_normal_layout);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.AnimBottom);
		
		theCollectView=window.findViewById(R.id.collectview);
		positiveButton=window.findViewById(R.id.positiveButton);
		// Touch outside is disabled, so this button is the dialog's way to close. Clearing bDraw
		// stops bleData from drawing into the dismissed view.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				bDraw=false;
			}
		});
	}    

	
	/**
	 * GATT events arrive here off the UI thread and drive the chain from connect to service
	 * discovery to subscription to data.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				i_DEVICE_STATUS = STATE_CONNECTED;
				// Discovery is started on every connect; its result arrives in
				// onServicesDiscovered below.
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				i_DEVICE_STATUS = STATE_DISCONNECTED;
			}
		};

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			parse(characteristic);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			List<BluetoothGattService> gattServices = gatt.getServices();
			// Looks only for the data characteristic whose UUID string is given, and subscribes to
			// it there.
			displayGattServices(gattServices, UUID_KEY_DATA_FFE2);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status)
        {
            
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
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            
        }
		
	};
	/**
	 * 当前指定设备的名称
	 */
	String CURR_DV_NAME=null;

	/**
	 * 注册了外部蓝牙BLE登录的设备（指定了名称的设备），处理扫描结果
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
					Log.d("scan", "设备名称:" +device);
					final String dv_name = device.getName();
					if (dv_name!=null&&dv_name.equalsIgnoreCase(CURR_DV_NAME)&&!isFinded) {
						isFinded=true;

						Log.d("scan", "指定设备已找到（"+CURR_DV_NAME+"），停止扫描");
						mBluetoothAdapter.stopLeScan(mLeScanCallback);

						if(mBluetoothGatt!=null)
							mBluetoothGatt.close();
						mBluetoothGatt = device.connectGatt(BLHB.this.cordova.getActivity(), false, mGattCallback);
						boolean bconnected=mBluetoothGatt.connect();
						
						if(!bconnected) {
							callback.error("该设备当前无法连接");
						}

						currDevice=device;
					}
				}
			};

	/**
	 * 注册了外部蓝牙BLE登录的设备（指定了名称的设备）
	 */

	private ScanCallback mScanCallback;
	@TargetApi(ANDROID_50_API)
	public void initCallbackAPI21More() {
		mScanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				final BluetoothDevice device = result.getDevice();
				final String dv_name = device.getName();

				Log.d("scan", "回调函数类型 :" + callbackType);
				Log.d("scan", "设备名称 :" + dv_name+",寻找对象："+CURR_DV_NAME);

				if (dv_name!=null&&dv_name.equalsIgnoreCase(CURR_DV_NAME)&&!isFinded) {
					isFinded=true;
					Log.d("scan", "指定设备已找到（"+CURR_DV_NAME+"），停止扫描");
					 btScanner.stopScan(mScanCallback);

					if(mBluetoothGatt!=null)
						mBluetoothGatt.close();
					mBluetoothGatt = device.connectGatt(BLHB.this.cordova.getActivity(), false, mGattCallback);
					boolean bconnected=mBluetoothGatt.connect();

					if(!bconnected) {
						callback.error("该设备当前无法连接");
					}

					currDevice=device;
				}
			}

			@Override
			public void onScanFailed(int errorCode) {
				Log.d("scan", "scan error:" + errorCode);
			}
		};
	}


	/**
	 * Walks every characteristic of every service and acts on those whose UUID string equals uuid.
	 * A readable one triggers a read after any earlier subscription is dropped; a notifying one
	 * becomes the new subscription. A null service list returns at once.
	 */
	public void displayGattServices(List<BluetoothGattService> gattServices,
			String uuid) {
		if (gattServices == null)
			return;
		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					if (gattCharacteristic.getUuid().toString().equals(uuid)) { //判断我们要的通道开始
					final BluetoothGattCharacteristic characteristic = gattCharacteristic;
					final int charaProp = characteristic.getProperties();
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) { // Read
																							// 读
						// If there is an active notification on a
						// characteristic, clear
						// it first so it doesn't update the data field
						// on the user
						// interface.
						if (mNotifyCharacteristic != null) {
							setCharacteristicNotification(
									mNotifyCharacteristic, false);
							mNotifyCharacteristic = null;
						}
						readCharacteristic(characteristic);
					}
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						mNotifyCharacteristic = characteristic;
						setCharacteristicNotification(characteristic, true);
					}
				}
			}
		}
	}
	
	

	/**
	 * Does nothing before a GATT connection exists; the read result arrives in
	 * onCharacteristicRead.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Returns true only when local notification is set, the config descriptor exists, its value is
	 * set and the write is queued. Without the descriptor it returns false, even though local
	 * notification has already changed.
	 */
	public boolean setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enable) {
		boolean value =false;
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return false;
        }
        if (mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            BluetoothGattDescriptor clientConfig = characteristic .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (clientConfig != null) {
				if (enable) {
					value = clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				}else{
					value = clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				}
                if(value){
					value=mBluetoothGatt.writeDescriptor(clientConfig);
				}
				
            }
        }
        return value;
	}

	/**
	 * Every notification is decrypted, but only the data characteristic's non-null result is
	 * handed to HandleBleData.
	 */
	public void parse(BluetoothGattCharacteristic characteristic) {
		byte[] data = characteristic.getValue();
		data = encryptDecode.Decrypts(data);
		if (UUID_KEY_DATA_FFE2.equals(characteristic.getUuid().toString())) {
            if(data != null){
            	HandleBleData.HandleData(data, mBleOperateCallback);
            }
		}
	}
	
	/**
	 * HandleBleData reports decoded values here; only ECG samples are used, on the UI thread.
	 */
	private IBleOperateCallback mBleOperateCallback=new IBleOperateCallback() {    
		@Override
		public void bleData(final int key,final int value) {    
			cordova.getActivity().runOnUiThread(new Runnable() {    
				@Override
				public void run() {    
					switch (key) {    
					case SmctConstant.BLE_ECG_DATA:    // ECG 数据
						tvEcgData=value;
						mSmctShare.addEcgData(value);     
						
						if(bDraw){
							// Integer division scales the sample: 1234 is drawn at height 123 and
							// point index, and each sample moves one step right.
							theCollectView.start(index, tvEcgData/10);  //跳一个点
							index++;
						}			
						 
						break;    
					default:    
						break;    
					}    
				}    
			});    
		}    
	};    
	
	@Override
	public void algoData(final int key,final int value) {
		cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (key) {
						case SmctConstant.ALGO_HEART_RATE:  // 心率
							if(bRec) {
								tvHeartRate = value;

								////最小值
								if (tvHeartRate < tvHeartRate_min||tvHeartRate_min==-1)
									tvHeartRate_min = tvHeartRate;

								////最大值
								if (tvHeartRate > tvHeartRate_max)
									tvHeartRate_max = tvHeartRate;
							}
							break;
						case SmctConstant.ALGO_RESP_RATE:  // 呼吸率
							if(bRec) {
								tvRespRate = value;

								if (tvRespRate < tvRespRate_min||tvRespRate_min==-1)
									tvRespRate_min = tvRespRate;

								if (tvRespRate > tvRespRate_max)
									tvRespRate_max = tvRespRate;
							}
							break;
						case SmctConstant.ALGO_HRV:  // HRV
							if(bRec) {
								tvHrv = value;
								if (tvHrv < tvHrv_min||tvHrv_min==-1)
									tvHrv_min = tvHrv;
								if (tvHrv > tvHrv_max)
									tvHrv_max = tvHrv;
							}
							break;
						case SmctConstant.ALGO_ARRHYTHMIA:  // ARR
							// Arrhythmia and beat counts keep only their latest value, with no min
							// or max.
							if(bRec)
								tvArr = value;
							break;
						case SmctConstant.ALGO_PREMATURE_BEAT:  // PBEAT
							if(bRec)
								tvPbeat = value;
							break;
						case SmctConstant.ALGO_MISSED_BEAT:  // MBEAT
							if(bRec)
								tvMbeat = value;
							break;
						default:
							break;
					}
				}
		 	});
		}

	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		mSmctShare = SmctShare.getInstance(cordova.getActivity());
		mSmctShare.setSmctAlgoCallback(this);

		///5.0及以上
		if (Build.VERSION.SDK_INT >= ANDROID_50_API) {
			this.initCallbackAPI21More();
		}
	}
  
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disconnects, then releases the GATT client; nulling it makes the later null checks in
		// execute skip the released object.
		if(mBluetoothGatt!=null){
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}   
	}		
	
}
