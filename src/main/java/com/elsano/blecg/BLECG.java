/*
 * Scans for a Bluetooth device whose name matches the one passed to CONNECT, opens an RFCOMM
 * socket to it, and turns its 18-byte frames into ECG samples. The samples are filtered, drawn in
 * a dialog and, while recording, appended to a raw file that is zipped when recording stops.
 * Control runs from execute to the broadcast receiver, which picks the device, and then into
 * mHandler. The handler's CONNECT message starts a connecting thread, which posts CONNECT_SUCCEED
 * to start a reader thread. The Cordova calling thread, the UI thread, the handler and both worker
 * threads share plain fields such as btSocket, mmInStream, bConnect, bRead, theWriter and
 * i_DEVICE_STATUS. Recording can start only on a connected socket, and the zip result of a stop is
 * reported only after the handler has run the zip step.
 */
package com.elsano.blecg;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.elsano.patient.R;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLECG extends CordovaPlugin {
	
	/**
	 * @see BluetoothAdapter
	 */
	BluetoothAdapter btAdapt;
	/**
	 * @see BluetoothSocket
	 */
	BluetoothSocket btSocket = null;
	/**
	 * currDevice 当前需要连接的设备对象
	 */
	BluetoothDevice currDevice;
	String strAddress = null;
	/**
	 * 该字段用于标识前端唤起连接时，需要连接的指定设备名称，以辨认同一设备中，其功能相同，但控制部件不同的设备，
	 * （如：设备A，设备A1，设备B，设备B2），此字段将做过滤处理以便连接到指定设备
	 */
	String CURR_DV_NAME = null;
	/**
	 * Set by the receiver when a device with the wanted name is found, and reset by every CONNECT.
	 * The scan timeouts act only while it is false, and it keeps a second match from scheduling
	 * another connect.
	 */
	boolean isFinded = false;
	/**
	 * Stored by the connecting thread before CONNECT_SUCCEED is sent, read by the reader thread,
	 * and closed and nulled by the loss handling.
	 */
	private InputStream mmInStream;
	private Button positiveButton;
	private EcgCollectView theCollectView;
	/**
	 * 广播接收器是否已注册。
	 */
	boolean bReg = false;
	/**
	 * Unnamed devices seen in the current scan. If any are present at the first 10 s check, the
	 * timeout is put off by another 10 s.
	 */
	List<BluetoothDevice> unknown = new ArrayList<BluetoothDevice>();
	
	/**
	 * 设备状态码，通过GETSTATUS返回给前端
	 */
	static final int STATE_SCANNING = 99;
	static final int STATE_CONNECTTING = 100;
	static final int STATE_CONNECTED = 101;
	static final int STATE_DISCONNECTED = 102;
	static final int STATE_TIMEOUT = 103;
	static final int STATE_DISCONNECTING = 104;
	static final int STATE_CONNECTFAIL = 105;
	
	final int TIMEOUT_10 = 10000;
	/**
	 * Starts as DISCONNECTED. It becomes SCANNING when discovery starts and TIMEOUT when the scan
	 * expires. It becomes CONNECTED from an ACL event or when GETSTATUS sees a live socket, and
	 * DISCONNECTED again on loss.
	 */
	int i_DEVICE_STATUS = STATE_DISCONNECTED;
	String s_DEVICE_DATA = null;
	
	public class Common
	{
	    public static final int MESSAGE_STATE_CHANGE = 1;
	    public static final int MESSAGE_READ = 2;
	    public static final int MESSAGE_WRITE = 3;
	    public static final int MESSAGE_DEVICE_NAME = 4;
	    public static final int MESSAGE_TOAST = 5;
	    public static final int MESSAGE_CONNECT = 6;
	    public static final int MESSAGE_CONNECT_SUCCEED = 7;
	    public static final int MESSAGE_CONNECT_LOST = 8;
	    public static final int MESSAGE_EXCEPTION_RECV = 11;
	    public static final int MESSAGE_RECV = 10;
	    public static final int MESSAGE_RECORD_STOP = 12;
	    public static final int MESSAGE_RECORD_START = 13;
	}
	
	/**
	 * bConnect keeps the reader loop running and is cleared on loss or destroy. bRead decides
	 * whether the frames read by that loop are decoded, written and drawn.
	 */
	Boolean bConnect = false,bRead = false;
	byte[] bRecv = new byte[1024];
	int nRecved = 0,nNeed = 0;
	/**
	 * bDraw is set by showDialog and cleared by its button; while it is true the reader feeds lead
	 * 0 to theCollectView.
	 */
	Boolean bDraw = false,ifStart = false;
	
	/* 文件存储 */
	File tmp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	/**
	 * Each recording start deletes and recreates this file, so only the latest recording is kept.
	 */
	File file = new File(tmp, "sid365.raw");
	EcgWriter theWriter;
	// 采集数据压缩后的zip文件
	File zipFile = new File(tmp, System.currentTimeMillis()+".zip");
    /**
     * The zip name is fixed when the plugin object is created, so every stop rewrites the same
     * archive and reports the same path.
     */
    String FILE_SAVE_PATH = zipFile.getAbsolutePath();
    // The last zip step's error, or null when it wrote the archive.
    IOException zipError;
    JSONObject result = new JSONObject();
    
    /**
    *
    * @param action执行的动作
    * @param args安卓端要接收的值 如:["1|2"] CallbackContext 执行完成后回调的接口对象
    */    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	// Stays true unless a branch reports an error. An action that matches no branch returns
    	// true without invoking the callback.
    	boolean ok = true;
    	if(action.equals("CONNECT")) {
    		// 每次连接前重置扫描结果
    		isFinded = false;
        	CURR_DV_NAME = null;
        	unknown.clear();
            String dv_parent = args.getString(0);
            // Only the first part is used, so "A1|2" gives the name "A1". Java drops trailing
            // empty parts, so an input such as "|" yields no parts and takes the error branch
            // below.
            String[] arr = dv_parent.split("\\|");
            // 判定前端是否传入设备名称
            if(arr.length < 1) {
            	callbackContext.error("该设备名称设定，无法启用！");
            	ok = false;
            }
            else {
            	// Compared case-insensitively with each found device name, so "A" and "A1" remain
            	// distinct devices.
            	CURR_DV_NAME = arr[0];
            	// 首次调用时初始化心电界面
	        	if(first == 0) {
	        		// The first CONNECT builds the dialog once, so theCollectView exists before
	        		// any frame is drawn.
	        		cordova.getActivity().runOnUiThread(new Runnable() {
	        			@Override
	        			public void run() {
	        				showDialog();
	        			}
	        		});
	        	}
	        	btAdapt = BluetoothAdapter.getDefaultAdapter();
	        	if(btAdapt == null) {
	        		callbackContext.error("无法获取蓝牙适配器");
	        		ok = false;
	        	}
	        	else {
	        		// 在请求连接设备之前，检测蓝牙模块是否可用
	        		if(btAdapt.getState() != BluetoothAdapter.STATE_ON) {
	        			// enable() only starts turning the radio on, and only a false return stops
	        			// this call. That return skips the scan and the receiver registration.
	        			boolean isEnable = btAdapt.enable();
	        			if(!isEnable) {
	        				callbackContext.error("启动蓝牙失败");
	        				return false;
	        			}
	        		}
	        		// 请求定位权限（蓝牙扫描需要）
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						int hasCoarseLocationPermission = ContextCompat.checkSelfPermission(cordova.getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
						if(hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
							// Permission requests do not wait for the user; the scan below starts
							// in this same call whatever the answer.
							ActivityCompat.requestPermissions(cordova.getActivity(), new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
						}
					}
		        	// 获取存储设备的r/w/mount权限，用于读写zip压缩文件
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if((ContextCompat.checkSelfPermission(cordova.getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || 
						(ContextCompat.checkSelfPermission(cordova.getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
						(ContextCompat.checkSelfPermission(cordova.getActivity(), android.Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED)
						) {
							ActivityCompat.requestPermissions(cordova.getActivity(), new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
						}
					}
					// If a discovery is already running, no new one starts and no timeout is
					// scheduled, but the receiver below is still registered.
					if(!btAdapt.isDiscovering()) {
						if(btAdapt.startDiscovery()) {
							i_DEVICE_STATUS = STATE_SCANNING;
							cordova.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(cordova.getActivity(), "扫描中...", Toast.LENGTH_SHORT).show();
								}
							});
			        		// 扫描10s 后，如果没有发现指定名称的bluetoothDevice，则提示扫描超时
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(!isFinded) {
										// With unnamed devices seen, the check repeats 10 s later,
										// so the scan may run 20 s; without them it is cancelled
										// at 10 s. A match at 12 s sets isFinded, and the later
										// check then does nothing.
										if(unknown.size() > 0) {
						        			// 存在未命名设备时，再等待10s
						            		mHandler.postDelayed(new Runnable() {
						            			@Override
						                        public void run() {
													if(!isFinded) {
														Toast.makeText(cordova.getActivity(), "扫描超时", Toast.LENGTH_SHORT).show();
									            		i_DEVICE_STATUS = STATE_TIMEOUT;
									            		btAdapt.cancelDiscovery();
													}
						                        }
						                    }, TIMEOUT_10);
										}
										else {
											Toast.makeText(cordova.getActivity(), "扫描超时", Toast.LENGTH_SHORT).show();
											i_DEVICE_STATUS = STATE_TIMEOUT;
											btAdapt.cancelDiscovery();
										}
									}
								}
		        			}, TIMEOUT_10);
						}
					}
					IntentFilter filter = new IntentFilter();
					filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
					filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
					filter.addAction(BluetoothDevice.ACTION_FOUND);								
					cordova.getActivity().registerReceiver(connectDevices_ECG, filter);
					// Lets onDestroy know the receiver needs unregistering.
					bReg = true;
	        	}
            }
    	}
    	else if(action.equals("GETSTATUS")) {
    		// 返回当前设备状态
    		if(btSocket != null && btSocket.isConnected()) {
    			// Derives the state from the live socket, so CONNECTED is reported even if no ACL
    			// event arrived. This branch sets no other state.
    			i_DEVICE_STATUS = STATE_CONNECTED;
    		}
    		result.put("STATUS", i_DEVICE_STATUS);
    		result.put("DATA1", s_DEVICE_DATA);
    		callbackContext.success(result);
    	}
    	else if(action.equals("COLLECT")) {
    		String device_mode = args.getString(0);
    		// A non-numeric argument makes parseInt throw NumberFormatException, which is not
    		// caught here.
    		int mode = Integer.parseInt(device_mode);
    		boolean b = Request2ECG(mode);
    		// false comes only from a start request (a mode other than 2) made without a connected
    		// socket; a stop never fails here.
    		if(!b) {
    			callbackContext.error("当前设备未连接");
    			ok = false;
    		}
    		else {
    			// Mode 2 stops recording and posts the zip step; the path is reported after that step,
    			// and only if it wrote the archive. Any other mode starts recording, but only on a
    			// connected socket.
    			if(mode == 2) {
    				final JSONObject j = new JSONObject();
    				j.put("filePath", FILE_SAVE_PATH);
    				// Queued behind the RECORD_STOP message that Request2ECG just sent. By the
    				// time this runs, the zip step has set or cleared zipError.
    				mHandler.post(new Runnable() {
    					@Override
    					public void run() {
    						if(zipError == null) callbackContext.success(j);
    						else callbackContext.error(zipError.toString());
    					}
    				});
    			}
    		}
    	}
    	else if(action.equals("RMZIP")) {
    		// 删除zip压缩包的操作
    		boolean b = zipFile.delete();
    		// delete() returns false when the archive does not exist, for example on a second
    		// RMZIP or before any stop.
    		if(b) {
    			callbackContext.success("success");
    		}
    		else {
    			callbackContext.error("error");
    			ok = false;
    		}
    	}
    	else if(action.equals("SHOWCANVAS")) {
    		cordova.getActivity().runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				showDialog();
    			}
    		});
    		// Reported before the UI runnable has run. Before any CONNECT, first is still 0, so
    		// showDialog only builds the dialog and dismisses it.
    		callbackContext.success("call success");
    	}
    	return ok;
    }
    
    /**
     * SPP UUID
     */
    public static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Android 5.0 的API级别
     */
    private static final int ANDROID_50_API = 21;
    /**
     * 广播器，接收设备连接、断开及扫描发现事件
     */
    private BroadcastReceiver connectDevices_ECG = new BroadcastReceiver() {
        /**
         * 参数一：上下文
         * 参数二：广播 intent，发现设备时包含 bluetoothDevice 实体
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ACL events arrive for any remote device, so the state changes only when this
            // plugin's own socket agrees with the event.
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            	if(btSocket != null && btSocket.isConnected()) {
            		i_DEVICE_STATUS = STATE_CONNECTED;
                	bConnect = true;
            	}
            }
            else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            	// A disconnect of another device while this socket is up is ignored. Clearing
            	// bConnect ends the reader loop after its current read.
            	if(btSocket == null || (btSocket != null && !btSocket.isConnected())) {
            		i_DEVICE_STATUS = STATE_DISCONNECTED;
                	bConnect = false;
            	}
            }
            else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String dv_name = device.getName();
                if(dv_name == null) {
                	// 发现新设备事件时 将未命名的设备 存放到未识别的设备集合中。
                	unknown.add(device);
                }
                // Only the first match counts; isFinded stops later broadcasts from picking
                // another device.
                if (dv_name != null && dv_name.equalsIgnoreCase(CURR_DV_NAME) && !isFinded) {
                	/* 设置了指定扫描的 蓝牙名称时需要进行 不同属性设备的帅选 */
                	isFinded = true;
                    Log.d("scan", "指定设备已找到（" + CURR_DV_NAME + "），停止扫描");
                    btAdapt.cancelDiscovery();
                    currDevice = device;
                    // Discovery is cancelled first, and the connect is started on mHandler one
                    // second later.
                    mHandler.sendEmptyMessageDelayed(Common.MESSAGE_CONNECT, 1000);
                }
            }
        }
    };
    
    /**
     * 处理连接、数据接收及录制启停消息
     */
    public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case Common.MESSAGE_CONNECT:
					// connect() blocks, so the socket is opened on a worker thread. The result
					// comes back to mHandler as CONNECT_SUCCEED or CONNECT_LOST, and any failure,
					// including a null currDevice, lands in the catch.
					new Thread(new Runnable() {
						public void run() {
							InputStream tmpIn = null;
		                    try {
		                        UUID uuid = UUID.fromString(SPP_UUID);
		                        // 阻塞式 RFCOMM socket 连接
		                        BluetoothDevice btDev = currDevice;
		                        btSocket = btDev.createRfcommSocketToServiceRecord(uuid);
		                        btSocket.connect();
		                        tmpIn = btSocket.getInputStream();
		                    }
		                    catch(Exception e) {
		                    	// No half-open socket is left behind: it is closed and nulled,
		                    	// then CONNECT_LOST marks the state DISCONNECTED.
		                    	bConnect = false;
		                    	mmInStream = null;
		                    	try {
		                    		if(btSocket != null) btSocket.close();
		                    	} catch(IOException e1) {}
		                    	btSocket = null;
		                    	mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_LOST);
		                    	return;
		                    }
		                    // Stored before CONNECT_SUCCEED is sent, so the reader thread started
		                    // by that message finds it.
		                    mmInStream = tmpIn;
		                    mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_SUCCEED);
							
						}   		
		        	}).start();
					break;
				case Common.MESSAGE_CONNECT_SUCCEED:
					bConnect = true;
					// The reader keeps its own filter state and buffers, so each new connection
					// starts them from zero.
					new Thread(new Runnable() {
					@Override
					public void run() {
						int pos = 0;
						int nRecv = 0;
						// bufRecv holds one frame, theResult holds the 8 decoded values as
						// little-endian byte pairs, and theWrite holds the 8 filtered values in
						// the same layout.
						byte[] bufRecv = new byte[18];
						byte[] theResult = new byte[16];
						// Ring buffer of 12 leads. pos wraps at theLen = 5000, so the last two
						// slots of each row are never written.
						short[][] m_data = new short[12][5000+2];
						byte[] theWrite = new byte[16];
						EcgFilter theFilter = new EcgFilter();
						int theLen = 5000;
			            while(bConnect) {
			            	try 
			        		{
			        			// A read that returns fewer than 18 bytes is dropped whole, and
			        			// the loop reads again.
			        			nRecv = mmInStream.read(bufRecv);
			        			if(nRecv!=18)
			        				continue;
			        			// A valid frame has the high bit set in byte 0, byte 16 equal to 0
			        			// and byte 17 equal to 1. Otherwise the stream is resynchronised
			        			// on the next high-bit byte, and the 18 bytes read from there are
			        			// used without checking bytes 16 and 17.
			        			if((bufRecv[0]&0x80)!=0x80||bufRecv[17]!=1||bufRecv[16]!=0)
			        			{
			        				bufRecv = resetStart(mmInStream);
			        			}
			        			
			        			// While not recording, frames are still read and checked, which
			        			// keeps the stream drained, but nothing is decoded, written or
			        			// drawn.
			        			if(bRead)
			        			{
			        		    	String sData = bytesToString(bufRecv, nRecv); 
			        				
			        		        if (sData != ""){    			
			        		        	// Each decoded value is stored low byte first, so -2
			        		        	// (0xFFFE) becomes 0xFE, 0xFF.
			        		        	short[] theShort = decode(bufRecv, 16);
			        		        	for(int index = 0;index < 8;index++)
			        		        	{					
			        		        		theResult[2*index] = (byte)(theShort[index]&0xff);
			        		        		theResult[2*index+1] = (byte)((theShort[index]&0xff00)>>8);
			        		        	};
			        		        }			        		        
			        		        
			    			        // Values 0 and 1 become leads 0 and 1. Each sample is Filter's
			    			        // output delayed by 511 samples, minus the BaseLineFilter4
			    			        // smoothing of the raw sample, so a steady input settles near
			    			        // 0 once both filters have filled.
			    			        for(int index = 0,nData = 0;index < 2;index++)
			    			        {
			    			        	m_data[index][pos] = (short)(((theResult[2*index+1]&0xff)<<8) + (theResult[2*index]&0xff));			    			        	
			    			        	m_data[index][pos] = (short)(theFilter.BaseLineFilter3(index, theFilter.Filter(index, m_data[index][pos]))-theFilter.BaseLineFilter4(index, m_data[index][pos]));			    			        	
			    			        	nData = m_data[index][pos];
			    			        	theWrite[index*2] = (byte)(nData&0xff);
			    			        	theWrite[index*2+1] = (byte)((nData&0xff00)>>8);
			    			        }
			    			        // Values 2 to 7 become leads 6 to 11 through the index - 4
			    			        // offset. Lead 6 reads theResult[4] and [5] and writes
			    			        // theWrite[4] and [5]; lead 11 uses bytes 14 and 15.
			    			        for(int index = 6,nData = 0;index < 12;index++)
			    			        {
			    			        	m_data[index][pos] = (short)(((theResult[2*(index-4)+1]&0xff)<<8) + (theResult[2*(index-4)]&0xff));			    			        	
			    			        	m_data[index][pos] = (short)(theFilter.BaseLineFilter3(index, theFilter.Filter(index, m_data[index][pos]))-theFilter.BaseLineFilter4(index, m_data[index][pos]));			    			        	
			    			        	nData = m_data[index][pos];
			    			        	theWrite[2*(index-4)] = (byte)(nData&0xff);
			    			        	theWrite[(index-4)*2+1] = (byte)((nData&0xff00)>>8);
			    			        }
			    			        // Leads 2 to 5 are derived from leads 0 and 1 and kept only in
			    			        // m_data. With lead 0 = 100 and lead 1 = 300, they become 200,
			    			        // (1 - 400) >> 1 = -200, 100 - 150 = -50 and 300 - 50 = 250.
			    			        m_data[2][pos] = (short)(m_data[1][pos]-m_data[0][pos]);
			    			        m_data[3][pos] = (short)(((1-m_data[0][pos]-m_data[1][pos])>>1));
			    			        m_data[4][pos] = (short)(m_data[0][pos]-(m_data[1][pos]>>1));
			    			        m_data[5][pos] = (short)(m_data[1][pos]-(m_data[0][pos]>>1));
			    	        		// Appends 16 bytes per frame. Request2ECG creates theWriter
			    	        		// before RECORD_START sets bRead.
			    	        		theWriter.write(theWrite);

			    	        		pos = (pos+1)%(theLen);
			    	        		
				    	            if(bDraw){
				    	            	// & binds tighter than |, so this yields the signed lead 0
				    	            	// value: bytes 0xFE, 0xFF give (-1 << 8) | 0xFE = -2.
				    	            	// index here is the plugin field that showDialog resets.
				    	            	int nData = theWrite[1]<<8|theWrite[0]&0xff;
				    	            	theCollectView.start(index, nData);	
			            	            index++;
				    	            }
			        			}
			        		}
			        		catch(Exception e) 
			        		{
			        			// Any exception, including a failed read after the socket closes
			        			// or a missing view, ends the loop and leaves cleanup to the
			        			// handler.
			        			mHandler.sendEmptyMessage(Common.MESSAGE_EXCEPTION_RECV);
			        			break;
			        		}
			            }
					}
	        	}).start();
					break;
				case Common.MESSAGE_EXCEPTION_RECV:
				case Common.MESSAGE_CONNECT_LOST:
					// Shared cleanup for both kinds of loss. Closing the socket makes a read
					// blocked in the reader fail, which may send EXCEPTION_RECV once more; that
					// second pass finds only nulls.
					try {
						if(mmInStream != null) mmInStream.close();
						if(btSocket != null) btSocket.close();
					}
					catch(Exception e) {
						
					}
					finally {
						mmInStream = null;
	                	btSocket = null;
	                	bConnect = false;
					}
					i_DEVICE_STATUS = STATE_DISCONNECTED;
					break;
				case Common.MESSAGE_RECORD_START:
					bRead = true;
					break;
				case Common.MESSAGE_RECORD_STOP:
					bRead = false;
					if(theWriter != null) theWriter.close();
					// Cleared first, so an error from an earlier stop is not reported for this
					// one.
					zipError = null;
					try {
						// Throws FileNotFoundException when the raw file was never created, for
						// example on a stop before any start.
						ZipUtil.zip(file.getAbsolutePath(), zipFile.getAbsolutePath());
					} catch (IOException e) {
						zipError = e;
					}
					break;
			}
		}
    };

    /**
     * Must run on the UI thread, so callers post it with runOnUiThread. Each call builds a new
     * dialog, points theCollectView and positiveButton at its views and resets the drawing
     * position.
     */
    private void showDialog(){
    	bDraw = true;
    	index = 0;
        AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity()).create();
        dialog.setCanceledOnTouchOutside(false);
        
        Window window = dialog.getWindow();
        
        window.getAttributes(); 
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);        

        dialog.show();
        
        window.setContentView(R.layout.dialog_normal_layout);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        		WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.AnimBottom);// 添加动画 

        theCollectView = window.findViewById(R.id.collectview);
        
        positiveButton = window.findViewById(R.id.positiveButton);

        // On the first call the dialog is dismissed right after its views are found, and bDraw
        // stays true. first only ever moves from 0 to 1.
        if(first == 0) {
    		// 首次调用只做初始化，不显示对话框
    		dialog.dismiss();
    		first++;
    	}
        
        positiveButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			dialog.dismiss();
    			// Stops drawing but leaves recording running.
    			bDraw = false;
    		}
        });
    }
    /**
     * index is the next x position passed to theCollectView; the reader thread advances it for
     * each drawn frame.
     */
    int index = 0,first = 0;
    /**
     * Mode 2 only queues RECORD_STOP and succeeds even without a connection. Any other mode needs
     * a connected socket: the old writer is closed, a new one recreates the raw file, then
     * RECORD_START is queued. Without a socket it returns false and changes nothing.
     */
    private boolean Request2ECG(int mode) {
    	if(mode == 2) {
    		mHandler.sendEmptyMessage(Common.MESSAGE_RECORD_STOP);
    	}
    	else {
    		if(btSocket != null && btSocket.isConnected()) {
    			if(theWriter != null) theWriter.close();
                theWriter = new EcgWriter(file);
        		mHandler.sendEmptyMessage(Common.MESSAGE_RECORD_START);
    		}
            else {
            	return false;
            }
    	}
    	return true;
    }
    
    public static class ZipUtil {
        /**
         * Only a regular file is added, at the archive root under its own name. A missing source or
         * a failed copy throws, so the archive is not taken for a good one.
         */
        public static void zip(String src, String dest) throws IOException {
            ZipOutputStream out = null;
            try {
                File outFile = new File(dest);
                File file = new File(src);
                // The destination is opened, and truncated, before the source is checked, so the
                // archive file exists even when the call throws.
                out = new ZipOutputStream(new FileOutputStream(outFile));
                // 嵌套压缩包时，需要改变第三个参数 String curPath 值
                if (file.isFile()) {
                    zipFile(out, file, "");
                }
                else {
                    throw new FileNotFoundException(src);
                }
                // finish() writes the archive's central directory, and its failure propagates; a
                // failure on close is ignored.
                out.finish();
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException e) {
                    }
                }

            }
             
        }
 
        /**
         * Copies f into one entry named base plus the file name, in 4 KB chunks; with base "" the
         * entry is sid365.raw. A directory gets no entry.
         */
        private static void zipFile(ZipOutputStream out, File f, String base) throws IOException {
            FileInputStream in = null;
            try {
                byte[] buffer = new byte[4 * 1024];
                int bytes_read = 0;
                if (!f.isDirectory()) {
                    in = new FileInputStream(f);
                    ZipEntry entry = new ZipEntry(base + f.getName());
                    // Add ZIP entry to output stream.
                    out.putNextEntry(entry);
                    // Transfer bytes from the file to the ZIP file
                    while ((bytes_read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytes_read);
                    }
                    // Complete the entry
                    out.closeEntry();
                }
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }
    }
    
	@Override
    public void onDestroy() {
        super.onDestroy();
        // bReg is not cleared here. Clearing bConnect stops the reader only after its current read
        // returns; closing the socket below makes a blocked read fail.
        if(bReg) {
        	cordova.getActivity().unregisterReceiver(connectDevices_ECG);
        }
        // 停止读取并关闭连接
        bConnect = false;
        bRead = false;
        if(theWriter != null) theWriter.close();
        try {
			if(btSocket != null) btSocket.close();
		} catch (IOException e) {}
        btSocket = null;
    }
	
	/**
	 * Writes two uppercase, zero-padded hex digits per byte, so {0x8A, 0x05} gives "8A05". length
	 * must not exceed b.length.
	 */
	public static String bytesToString(byte[] b,int length) {
        StringBuffer result = new StringBuffer("");  
        for (int i = 0; i < length; i++) {  
            String str = Integer.toHexString(b[i]&0xFF);  
            if(str.length() == 1)  
                str = '0' + str;  
            result.append(str.toUpperCase(Locale.getDefault()));  
        }  
        return result.toString();  
    } 
	
	/**
	 * Accepts only a 16-byte buffer and returns null otherwise. Bytes are taken in pairs, and each
	 * pair yields (first << 6) plus the second byte shifted right by one, XORed with a constant
	 * chosen by the byte's position. That sum is masked to 13 bits and sign-extended, giving 8
	 * shorts.
	 */
	public static short[] decode(byte[] byteTemp,int buflen) {
		short result = 0;
		short tag = 0;
		short nLeft = 0;
		Boolean bLeft = false;
		if(buflen != 16)
			return null;

		short[] shortBuf = new short[buflen/2];
		int nCount = 0;
		for(int i = 0;i<buflen;i++)
		{
			if(bLeft)
			{
				if(tag < 8)
				{					
					result = (short)(nLeft<<6);
					// Read signed, so a second byte with its high bit set makes the shifted part
					// negative before the mask.
					nLeft = byteTemp[i];
					switch (i) {
					case 1:
						result += (short)(nLeft>>1);
						break;
					case 3:
						result += (short)((nLeft>>1)^2);
						break;
					case 5:
						result += (short)((nLeft>>1)^4);
						break;
					case 7:
						result += (short)((nLeft>>1)^6);
						break;
					case 9:
						result += (short)((nLeft>>1)^8);
						break;
					case 11:
						result += (short)((nLeft>>1)^0xa);
						break;
					case 13:
						result += (short)((nLeft>>1)^0xc);
						break;
					case 15:
						result += (short)((nLeft>>1)^0xe);
						break;
					default:
						break;
					}
					nLeft = 0;
					result &= 0x1fff;
					
					// 13位有符号数扩展为16位
					if((result&0x1000)!=0)
					{
						// A masked result of 0x1FFE has bit 0x1000 set, becomes 0xFFFE and reads
						// as -2.
						result |= 0xe000;
					}
					shortBuf[nCount++] = result;
				}
				bLeft = false;
				tag++;
			}
			else
			{
				// At tag 0, a byte without the high bit does not open a pair. Decoding therefore
				// starts at the first high-bit byte, and values it never reaches stay 0.
				nLeft = (short) (byteTemp[i]&0xff);
				switch (tag) {
				case 0:
					if(nLeft>=0x80)
					{
						bLeft = true;
						nLeft &= 0x70;
					}					
					break;
				case 1:
					bLeft = true;
					nLeft &= 0x70;
					break;
				case 2:
				case 3:
					bLeft = true;
					nLeft = (short)((nLeft&0x70)^0x10);
					break;
				case 4:
				case 5:
					bLeft = true;
					nLeft = (short)((nLeft&0x70)^0x20);
					break;
				case 6:
				case 7:
					bLeft = true;
					nLeft = (short)((nLeft&0x70)^0x30);
					break;
				case 8:
					bLeft = true;
					break;
				default:
					break;
				}
								
				if((tag&0x1)!=0)
				{
					nLeft += (byteTemp[i]&0xf^0xd);
				}
				else
				{
					nLeft += (byteTemp[i]&0xf^5);
				}
				
			}	
			
			// Within one 16-byte buffer tag reaches at most 8, so this reset does not fire there.
			if(tag > 8)
			{
				tag = 0;
			}
		}
		
		return shortBuf;
	}
	
	/**
	 * Each method shifts its history on every call, so it must be called once per sample and lead,
	 * in sample order.
	 */
	public class EcgFilter
	{
		float[][] BaseData3 = new float[12][511];
		float[][] BaseData4 = new float[12][1024];
		float ylead4[][] = new float[12][2];
		float[] y1= new float[12];
		float[] y2= new float[12];
		float[] y3= new float[12];
		float[] y4= new float[12];
		float[] y5= new float[12];
		float[] y6= new float[12];
		float[] y7= new float[12];
		float[] y8= new float[12];
		float[] y9= new float[12];
		float[] y10= new float[12];
		float[] y11= new float[12];
		
		public EcgFilter()
		{
		}
		
		/**
		 * A delay line: it returns the input from 511 calls earlier (0 during the first 511
		 * calls), truncated to a short, so the 512th call returns the first input.
		 */
		public short BaseLineFilter3(int lead,short nData)
		{
			short nFilterData = 0;
			nFilterData =(short) BaseData3[lead][510];

			for(int i = 510;i>0;i--)
			{
				BaseData3[lead][i] = BaseData3[lead][i-1];
			}
			BaseData3[lead][0] = nData;

			return nFilterData;
		}
		/**
		 * Computes y[n] = (x[n] - 2x[n-512] + x[n-1024]) / 262144 + 2y[n-1] - y[n-2]. Because
		 * 262144 = 512 × 512, this equals two cascaded 512-sample running averages. Their combined
		 * 511-sample delay matches BaseLineFilter3, and a constant input of 100 settles at about
		 * 100.
		 */
		public short BaseLineFilter4(int lead,short nData)
		{
			short nFilterData = 0;
			float fData = 0;
			// BaseData4[i] holds the input from i + 1 calls ago, so slot 1023 is x[n-1024] and
			// slot 511 is x[n-512].
			fData = (nData + BaseData4[lead][1023] - 
							 BaseData4[lead][511]*2)/262144;
			fData += (ylead4[lead][0]*2) - 
					 ylead4[lead][1];
			for(int i = 1023;i>0;i--)
			{
				BaseData4[lead][i] = BaseData4[lead][i-1];
			}
			BaseData4[lead][0] = nData;
			ylead4[lead][1] = ylead4[lead][0];
			ylead4[lead][0] = fData;
			nFilterData = (short)fData;		
			return nFilterData;
		}
		
		/**
		 * Returns 0.1 times the ten oldest of the last eleven inputs, plus 0.15 times (newest
		 * minus oldest); the current input only enters history. A steady input of 100 gives 0.1 ×
		 * 1000 + 0 = 100.
		 */
		public short Filter(int lead,short y)
		{
			float x;
			x = (float)(0.1*(y1[lead]+y2[lead]+y3[lead]+y4[lead]+y5[lead]
				+y6[lead]+y7[lead]+y8[lead]+y9[lead]+y10[lead])+0.15*(y11[lead]-y1[lead]));
			y1[lead]=y2[lead];
			y2[lead]=y3[lead];
			y3[lead]=y4[lead];
			y4[lead]=y5[lead];
			y5[lead]=y6[lead];
			y6[lead]=y7[lead];
			y7[lead]=y8[lead];
			y8[lead]=y9[lead];
			y9[lead]=y10[lead];
			y10[lead]=y11[lead];
			y11[lead] = y;
					
			return (short)x;
		}
	}
	
	public class EcgWriter
	{
		/**
		 * If deleting or creating the file fails, the error is only printed and os stays null, so
		 * later writes are dropped.
		 */
		public EcgWriter(File file)
		{
    		if(file.exists()){
    			file.delete();
    		}
            try {
    			file.createNewFile();
    			os = new FileOutputStream(file);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
		
		public void close()
		{
	        try {
				// os is not nulled, so writes after close fail and are ignored.
				if(os != null) os.close();
			} catch (IOException e) {
			}	
		}
		
		// os is null when the file could not be created; the frame is then not saved, and the
		// connection stays up.
		public void write(byte[] aByte)
		{
			try {
				if(os != null) os.write(aByte);
			} catch (IOException e) {
				
			}
		}
		
		public void write(short aShort)
		{
			try {
				// OutputStream.write(int) writes only the low 8 bits, so one byte of aShort is
				// stored.
				if(os != null) os.write(aShort);
			} catch (IOException e) {
				
			}
		}
		
		File file;
	    OutputStream os;
	}
	
	private byte[] resetStart(InputStream inputStream) throws IOException
	{
		byte[] cRead = new byte[18];
		// 逐字节读取，直到遇到最高位为1的帧头
		do {
			// Reads one byte at a time until one has the high bit set, then fills the other 17
			// bytes. A read error or the end of the stream is thrown to the reader, which then
			// drops the connection.
			if(inputStream.read(cRead,0,1) < 0) throw new EOFException();
		} while((cRead[0]&0x80)<=0);
    
    	// DataInputStream adds no buffering, so no bytes are held back from later direct reads of
    	// inputStream. readFully throws EOFException if the stream ends first.
    	new DataInputStream(inputStream).readFully(cRead,1,17);
    	return cRead;
	}
}
