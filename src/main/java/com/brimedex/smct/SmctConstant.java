package com.brimedex.smct;

/**
 * @ingroup ApiGroup_M
 * @defgroup ApiClass_M Smct库常量
 * @{
 */
public abstract class SmctConstant {
    /**协议版本号**/
    public static int PROTOCOL_VERSION = 0;

    /**算法类型:心率 data整形**/
    public static final int ALGO_HEART_RATE = 0;
    /**算法类型:呼吸率 data整形**/
    public static final int ALGO_RESP_RATE = 1;
    /** 算法类型:心率变异 data整形 **/
    public static final int ALGO_HRV = 2;
    /** 算法类型:心律失常 data整形 **/
    public static final int ALGO_ARRHYTHMIA = 3;
    /** 算法类型:早博 data整形 **/
    public static final int ALGO_PREMATURE_BEAT = 5;
    /** 算法类型:缺漏博 data整形 **/
    public static final int ALGO_MISSED_BEAT = 6;
    /** 算法类型:RR间隔 **/
    public static final int ALGO_RR_INTERVAL = 7;
    /** 算法类型:QRS间隔 **/
    public static final int ALGO_QRS_INTERVAL = 8;
    /** 算法类型:QT间隔 **/
    public static final int ALGO_QT_INTERVAL = 9;
    /** 算法类型:P间隔 **/
    public static final int ALGO_P_INTERVAL = 10;
    /** 算法类型:PR间隔 **/
    public static final int ALGO_PR_INTERVAL = 11;
    /** 算法类型:T波形态 **/
    public static final int ALGO_T_TYPE = 12;
    /** 算法类型:P波形态 **/
    public static final int ALGO_P_TYPE = 13;

    /** P波未检测到 **/
    public static final int P_TYPE_CAN_NOT_DETECT = 0;
    /** P波上升 **/
    public static final int P_TYPE_UPWARD = 1;
    /** P波下降 **/
    public static final int P_TYPE_DOWNWARD = 2;
    /** P波上升下降**/
    public static final int P_TYPE_UPWARD_DOWNWARD = 3;
    /** P波下降上升**/
    public static final int P_TYPE_DOWNWARD_UPWARD = 4;

    /** T波未检测到**/
    public static final int T_TYPE_CAN_NOT_DETECT = 0;
    /** T波上升 **/
    public static final int T_TYPE_UPWARD = 1;
    /** T波下降 **/
    public static final int T_TYPE_DOWNWARD = 2;
    /** T波上升下降**/
    public static final int T_TYPE_UPWARD_DOWNWARD = 3;
    /** T波下降上升**/
    public static final int T_TYPE_DOWNWARD_UPWARD = 4;

    /** 设备连接状态:已连接 **/
    public static final int BLE_CONNECTED = 0;
    /** 设备连接状态:未连接 **/
    public static final int BLE_DISCONNECTED = 1;
    /** 设备连接状态:设备服务已经连接 **/
    public static final int BLE_SERVICE_DISCOVERED = 2;
    /** 设备连接状态:数据可用 **/
    public static final int BLE_DATA_AVAILABLE = 3;

    /** 蓝牙连接状态 **/
    public static final int BLE_CONNECT_STATE = 10;
    /** 蓝牙数据 **/
    public static final int BLE_ECG_DATA = 11;
    /** 电量 **/
    public static final int DEVICE_POWER_LEVEL = 12;
    /** 电极脱落 **/
    public static final int DEVICE_ELECTRODE_DROP = 13;
    /** 姿态，见 POSE_* 常量 **/
    public static final int BODY_POSE = 14;

    /** 设备固件版本 **/
    public static final int DEVICE_FIRMWARE_VERSION = 15;
    /** 设备固件区域 **/
    public static final int DEVICE_FIRMWARE_AREA = 16;
    /** 设备蓝牙固件版本 **/
    public static final int DEVICE_BLE_VERSION = 17;
    /** 设备蓝牙固件区域 **/
    public static final int DEVICE_BLE_AREA = 18;


    /** 升级主控固件进度 **/
    public static final int DEVICE_UPDATE_FIRMWARE_PROCESS = 19;
    /** 升级蓝牙固件进度 **/
    public static final int DEVICE_UPDATE_BLE_PROCESS = 20;

    /** 升级主控固件结果 **/
    public static final int DEVICE_UPDATE_FIRMWARE_RESULT = 21;
    /** 升级蓝牙固件结果 **/
    public static final int DEVICE_UPDATE_BLE_RESULT = 24;


    /** 升级类型：主控固件 **/
    public static final int TYPE_FIRMWARE = 22;
    /** 升级类型：蓝牙固件 **/
    public static final int TYPE_BLE = 23;

    /** 姿态：趴下**/
    public static final int POSE_LIE_LOW = 2;
    /** 姿态：侧卧**/
    public static final int POSE_SIDE_DECUBITUS = 1;
    /** 姿态：站立**/
    public static final int POSE_STAND = 0;
    /** 姿态：跌倒**/
    public static final int POSE_FALL_DOWN = 3;
    /** 姿态：步行**/
    public static final int POSE_WALK  = 100;
}
/**@}*/
