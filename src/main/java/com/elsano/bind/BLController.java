/*
 * Cordova plugin that lets script code list bonded Bluetooth devices, run classic discovery and
 * request pairing, choosing the operation by the action string passed to execute. pluginInitialize
 * registers one broadcast receiver for discovery start, device found, discovery finish and
 * bond-state change. That receiver rebuilds the unpaired list and updates the status fields that
 * later polling actions read. A typical sequence is: DEVICELIST returns bonded devices and starts
 * a scan, the script polls DISCOVERSTATUS and FETCHUNPAIRED, then it calls EXECPAIR and polls
 * BONDSTATUS. The adapter is fetched again on every execute call.
 */
package com.elsano.bind;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLController extends CordovaPlugin {

	BluetoothAdapter bluetoothAdapter;
	// 存放扫描得到的未配对的设备
	JSONArray unpaired = new JSONArray();

	// 已发现设备的地址与名称，用于去重
	Map<String, String> uniqueDevice = new HashMap<String, String>();

	/**
	 * Only the receiver writes these two status fields, and the polling actions read them; no
	 * shown path sets the discovery status back to -1 once a scan has begun.
	 */
	int DISCOVER_STATUS = -1;// 当前蓝牙搜索状态 0 正在搜索 1搜索完成 -1未搜索
	/**
	 * One value for whichever device last changed bond state, not one value per address.
	 */
	int BOND_STATUS = -1;// 当前蓝牙配对状态 0 配对中 1配对成功 -1未配对
	int DV_STATUS = 0;// 当前蓝牙连接状态

	BluetoothSocket mBTSocket;

	// 蓝牙连接到GATT设备
	private BluetoothGatt mBluetoothGatt;

	// The discovery and pairing receiver; onDestroy unregisters it.
	private BroadcastReceiver mReceiver;

	@Override
	public boolean execute(String action, JSONArray args,
						   CallbackContext callbackContext) throws JSONException {
		// An unknown action string matches no branch, so execute returns false to Cordova.
		boolean bResult = false;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (action.equals(Actions.ACTION_DEVICELIST)) {
			// 1. check device support
			boolean bSupport = checkBTSupport(bluetoothAdapter);
			if (!bSupport) {
				callbackContext.error(Messages.NOT_SUPPORT);
			} else {
				// 2. check BT enable
				boolean bEnabled = checkBTEnabled(bluetoothAdapter);
				if (!bEnabled) {
					callbackContext.error(Messages.ENABLE_NG);
				} else {
					// 3. get paired devices
					JSONArray paired = getPairedDevices(bluetoothAdapter);
					// default start discover raw devices
					discover(Constant.DISCOVER_START, bluetoothAdapter);
					callbackContext.success(paired);
					bResult = true;
				}
			}
		} else if (action.equals(Actions.ACTION_FETCH_DISCOVER_STATUS)) {
			// The script has to poll here, because the plugin sends no notification when discovery
			// starts or finishes.
			callbackContext.success(DISCOVER_STATUS);
			bResult = true;
		} else if (action.equals(Actions.ACTION_FETCH_UNPAIRED)) {
			// The receiver fills the list on the main thread while this runs on the bridge thread.
			synchronized (this) {
				callbackContext.success(unpaired);
			}
			bResult = true;
		} else if (action.equals(Actions.ACTION_DISCOVER_START)) {
			bResult = discover(Constant.DISCOVER_START, bluetoothAdapter);
			if (bResult) {
				callbackContext.success(Messages.DISCOVER_START_OK);
			} else {
				callbackContext.error(Messages.DISCOVER_START_NG);
			}
		} else if (action.equals(Actions.ACTION_DISCOVER_STOP)) {
			bResult = discover(Constant.DISCOVER_STOP, bluetoothAdapter);
			if (bResult) {
				callbackContext.success(Messages.DISCOVER_STOP_OK);
			} else {
				callbackContext.error(Messages.DISCOVER_STOP_NG);
			}
		} else if (action.equals(Actions.ACTION_EXECPAIR)) {
			// getString throws JSONException when no address argument is passed, and that
			// exception propagates out of execute.
			final String addr = args.getString(0);
			// True means only that bonding was requested or was already under way; the real
			// outcome has to be polled through BONDSTATUS.
			bResult = execPair(addr, bluetoothAdapter);
			if (bResult) {
				callbackContext.success(Messages.EXECPAIR_OK);
			} else {
				callbackContext.error(Messages.EXECPAIR_NG);
			}
		} else if (action.equals(Actions.ACTION_FETCH_BOND_STATUS)) {
			callbackContext.success(BOND_STATUS);
			bResult = true;
		}
		return bResult;
	}

	private boolean execPair(String addr, BluetoothAdapter adapter) {
		// The address must use upper-case hex with colons: "00:11:22:AA:BB:CC" passes, while the
		// same address in lower case is rejected.
		boolean bPair = BluetoothAdapter.checkBluetoothAddress(addr);
		if (bPair) {
			BluetoothDevice device = adapter.getRemoteDevice(addr);
			// Only unbonded devices get createBond, and a device already bonding or bonded still
			// returns true; an invalid address returns false.
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				try {
					// createBond 通过反射调用
					Method createBondMethod = BluetoothDevice.class
							.getMethod("createBond");
					createBondMethod.invoke(device);
					BOND_STATUS = 0;// status 0 pairing
				} catch (Exception e) {
					bPair = false;
				}
			}
		}
		return bPair;
	}

	@Override
	public void pluginInitialize() {
		super.pluginInitialize();
		// Broadcast events for discovery and pairing
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// 检查是否重复
					if (device.getBondState() != BluetoothDevice.BOND_BONDED
							&& !uniqueDevice.containsKey(device.getAddress())) {
						JSONObject obj = new JSONObject();
						try {
							String dv_name = device.getName();
							if (dv_name == null
									|| dv_name.equalsIgnoreCase("")) {
								// A nameless device gets the fixed prefix followed by its address
								// in parentheses, so every entry has a displayable name.
								dv_name = "未知设备(" + device.getAddress() + ")";
							}
							obj.put(Constant.KEY_DEVICE_NAME, dv_name);
							obj.put(Constant.KEY_DEVICE_ADDR, device.getAddress());
							// Bond flag 0 marks the device as unpaired, against 1 in
							// getPairedDevices.
							obj.put(Constant.KEY_DEVICE_BOND, 0);
						} catch (JSONException e) {
						}
						synchronized (BLController.this) {
							unpaired.put(obj);
						}
					}
					// Every address seen this scan is recorded here, bonded or repeated, and a
					// later name overwrites an earlier one for the same address.
					uniqueDevice.put(device.getAddress(), device.getName());
				}
				// ACTION start
				else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
						.equals(action)) {

					// The reset runs on any discovery-start broadcast, not only on ones caused by
					// discover(). Clearing both containers limits FETCHUNPAIRED to the current
					// scan's finds.
					DISCOVER_STATUS = 0;
					synchronized (BLController.this) {
						unpaired = new JSONArray();
					}
					uniqueDevice.clear();
				}
				// ACTION finish
				else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action)) {
					DISCOVER_STATUS = 1;
				}
				// ACTION bOND STATUS
				else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
						.equals(action)) {
					// 10:none 11:bonding 12:bonded
					switch (device.getBondState()) { // 判断状态
						case BluetoothDevice.BOND_BONDING:
							BOND_STATUS = 0;

							break;
						case BluetoothDevice.BOND_BONDED:// 配对成功
							BOND_STATUS = 1;
							break;
						case BluetoothDevice.BOND_NONE:
							BOND_STATUS = -1;
						default:
							break;
					}
				}
			}
		};
		// Register the BroadcastReceiver
		// 发现设备
		IntentFilter filterACTION_FOUND = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		// The same receiver instance is registered once for each of the four actions.
		cordova.getActivity().registerReceiver(mReceiver, filterACTION_FOUND);
		// start
		IntentFilter filterACTION_STARTED = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		cordova.getActivity().registerReceiver(mReceiver, filterACTION_STARTED);
		// finish
		IntentFilter filterACTION_FINISHED = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		cordova.getActivity()
				.registerReceiver(mReceiver, filterACTION_FINISHED);
		// bond status
		IntentFilter filterACTION_BOND_CHANGED = new IntentFilter(
				BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		cordova.getActivity().registerReceiver(mReceiver,
				filterACTION_BOND_CHANGED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering the single receiver instance removes all four registrations made in
		// pluginInitialize.
		cordova.getActivity().unregisterReceiver(mReceiver);
	}

	/**
	 * When the adapter is already in the requested state, this returns true without acting, so
	 * DISCOVERSTART during a scan still gets the OK message. Otherwise it returns the adapter
	 * call's result.
	 */
	private boolean discover(boolean isDiscover, BluetoothAdapter adapter) {
		if (isDiscover) {
			if (!adapter.isDiscovering()) {
				return adapter.startDiscovery();
			}
		} else {
			if (adapter.isDiscovering()) {
				return adapter.cancelDiscovery();
			}
		}
		return true;
	}

	/**
	 * Builds one object per bonded device with bond flag 1; an empty set gives an empty array.
	 */
	private JSONArray getPairedDevices(BluetoothAdapter adapter) {
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

		JSONArray pairedDevice = new JSONArray();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				JSONObject r = new JSONObject();
				try {
					String dv_name = device.getName();
					if (dv_name == null || dv_name.equalsIgnoreCase("")) {
						dv_name = "未知设备(" + device.getAddress() + ")";
					}
					r.put(Constant.KEY_DEVICE_NAME, dv_name);
					r.put(Constant.KEY_DEVICE_ADDR, device.getAddress());
					r.put(Constant.KEY_DEVICE_BOND, 1);
				} catch (JSONException e) {

				}
				pairedDevice.put(r);
			}
		}
		return pairedDevice;
	}

	private boolean checkBTEnabled(BluetoothAdapter adapter) {
		// check device bt enable
		if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
			return adapter.enable();
		}
		return true;
	}

	private boolean checkBTSupport(BluetoothAdapter adapter) {
		// A null default adapter means the hardware has no Bluetooth; every other check depends on
		// this one passing first.
		if (adapter == null) {// not supported
			return false;
		}
		return true;
	}

	/**
	 * 定义重要的常量
	 */
	private static class Actions {
		static final String ACTION_DEVICELIST = "DEVICELIST";
		static final String ACTION_FETCH_DISCOVER_STATUS = "DISCOVERSTATUS";
		static final String ACTION_FETCH_UNPAIRED = "FETCHUNPAIRED";
		static final String ACTION_DISCOVER_STOP = "DISCOVERSTOP";
		static final String ACTION_DISCOVER_START = "DISCOVERSTART";
		static final String ACTION_EXECPAIR = "EXECPAIR";
		static final String ACTION_FETCH_BOND_STATUS = "BONDSTATUS";
	}

	private static class Constant {
		static final String KEY_DEVICE_NAME = "DEVICENAME";
		static final String KEY_DEVICE_ADDR = "DEVICEADDR";
		static final String KEY_DEVICE_BOND = "DEVICEBOND";
		/**
		 * Flags for discover(): true starts a scan and false cancels one.
		 */
		static final boolean DISCOVER_START = true;
		static final boolean DISCOVER_STOP = false;
	}

	/**
	 * User-facing reply texts in Chinese, sent through the callback's success or error path.
	 */
	private static class Messages {
		static final String NOT_SUPPORT = "当前手机不支持蓝牙功能";
		static final String ENABLE_NG = "启用蓝牙失败";
		static final String DISCOVER_START_OK = "开始搜索蓝牙设备";
		static final String DISCOVER_STOP_OK = "停止搜索蓝牙设备";
		static final String DISCOVER_START_NG = "未能开始搜索蓝牙设备";
		static final String DISCOVER_STOP_NG = "未能停止搜索蓝牙设备";
		static final String EXECPAIR_OK = "蓝牙配对成功";
		static final String EXECPAIR_NG = "蓝牙配对失败，请重新尝试！";
	}
}
