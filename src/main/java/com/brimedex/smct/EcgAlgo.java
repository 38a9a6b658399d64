/*
 * Feeds ECG samples one at a time into a native library and, after each sample, reads native flag
 * getters to decide which results to send to an ISmctAlgoCallback as pairs of a
 * SmctConstant.ALGO_* type and a value. The native side holds all measurement state. The Java
 * class keeps the callback and translates native codes into SmctConstant values. The public
 * getters read the latest native values directly, without checking any flag.
 */
package com.brimedex.smct;

/**
 * @ingroup EcgAlgoGroup_EE
 * @defgroup EcgAlgoClass_EE Ecg算法
 * @{
 */
class EcgAlgo {

    static {
        // Runs once when the class is initialized, so the library is bound before any native
        // method is called; if it cannot be found the JVM throws UnsatisfiedLinkError.
        System.loadLibrary("smct_ecg");
    }

    /**
     * Codes returned by the native flag getters and compared by equality in addECGParam; EDR_ERROR
     * and HRV_ERROR are also sent on as the reported value itself.
     */
    private final int PEAK = 11;
    private final int EDR_PEAK = 1;
    private final int RESP_REFRESH = 1;
    private final int EDR_ERROR = -1;
    private final int HRV_REFRESH = 1;
    private final int HRV_ERROR = -1;
    private final int ARR_PVC = 1;
    private final int ARR_MISSED_BEAT = 2;

    /**
     * Native wave codes; the T and P codes are translated into SmctConstant T_TYPE_* and P_TYPE_*
     * values before they reach the callback.
     */
    private final int UNABLE_DETECT_PK = -12;
    private final int R_PEAK = 3;
    private final int CAN_NOT_DETECT_T = 0x3D;
    private final int T_UPWARD = 0x3E;
    private final int T_DOWNWARD = 0x3F;
    private final int T_UPWARD_DOWNWARD = 0x40;
    private final int T_DOWNWARD_UPWARD = 0x41;

    private final int CAN_NOT_DETECT_P = 0x47;
    private final int P_UPWARD = 0x48;
    private final int P_DOWNWARD = 0x49;
    private final int P_UPWARD_DOWNWARD = 0x4A;
    private final int P_DOWNWARD_UPWARD = 0x4B;

    private ISmctAlgoCallback mISmctAlgoCallback;
    int counter = 0;

    /**
     * Leaves the callback null and never calls initNativeECGParam; only the packName constructor
     * initializes the native side.
     */
    public EcgAlgo() {

    }

    public EcgAlgo(String packName) {
        // Passes 500 as sampling and 2 as gain along with the package name; a result of 0 means
        // the native side rejected the name, so construction fails with an exception.
        int result = initNativeECGParam(500, 2, packName);  // 初始化
        if (result == 0) {
            throw new IllegalArgumentException("The package name is not reasonable.");
        }
    }

    public void setISmctAlgoCallback(ISmctAlgoCallback iSmctAlgoCallback) {
        mISmctAlgoCallback = iSmctAlgoCallback;
    }

    public void clearECGParam() {
        clearNativeECGParam();
    }

    /**
     * The native call must come first, so that every flag read below describes the state after
     * this sample. With no callback set, the sample is still fed in but nothing is read.
     */
    public void addECGParam(int addData) {
        addNativeECGParam(addData);
        if (mISmctAlgoCallback == null) return;
        // Heart rate, respiration, HRV and arrhythmia are reported only on samples whose peak flag
        // equals PEAK; heart rate goes out every time, the others only when their own flag signals
        // a refresh or an error.
        if (PEAK == getEcgPeakFlag()) {
            mISmctAlgoCallback.algoData(SmctConstant.ALGO_HEART_RATE, getHeartRate());
            if (getEdrPeakFlag() == EDR_PEAK) {
                if (getRespFlag() == RESP_REFRESH) {
                    mISmctAlgoCallback.algoData(SmctConstant.ALGO_RESP_RATE, getRespRate());
                }
            } else if (getEdrPeakFlag() == EDR_ERROR) {
                mISmctAlgoCallback.algoData(SmctConstant.ALGO_RESP_RATE, EDR_ERROR);
            }

            if (getHrvFlag() == HRV_REFRESH) {
                mISmctAlgoCallback.algoData(SmctConstant.ALGO_HRV, getHrv());
            } else if (getHrvFlag() == HRV_ERROR) {
                mISmctAlgoCallback.algoData(SmctConstant.ALGO_HRV, HRV_ERROR);
            }

            // For either arrhythmia kind the total is sent first, then one count: ARR_PVC sends
            // premature beats and ARR_MISSED_BEAT sends missed beats.
            if (getArrFlag() == ARR_PVC || getArrFlag() == ARR_MISSED_BEAT) {
                mISmctAlgoCallback.algoData(SmctConstant.ALGO_ARRHYTHMIA, getTotalArr());
                if (getArrFlag() == ARR_PVC) {
                    mISmctAlgoCallback.algoData(SmctConstant.ALGO_PREMATURE_BEAT, getPreBeatsCount());
                } else {
                    mISmctAlgoCallback.algoData(SmctConstant.ALGO_MISSED_BEAT, getMissedBeatsCount());
                }
            }
        } else if (getEcgPeakFlag() == UNABLE_DETECT_PK) {
            // EcgPeak mode
        }
        // Checked whether or not the peak flag matched, so interval and wave-shape results can
        // arrive on samples that report no heart rate.
        if (getPeakTypeFlag() == R_PEAK) {
            int rrInterval = getRRInterval();
            int qrsInterval = getQRSInterval();
            mISmctAlgoCallback.algoData(SmctConstant.ALGO_RR_INTERVAL, rrInterval);
            mISmctAlgoCallback.algoData(SmctConstant.ALGO_QRS_INTERVAL, qrsInterval);
            int _tType = getTType();
            // Example: a native T code of 0x3F sends T_TYPE_DOWNWARD (2), then the QT interval. A
            // code matching none of the four shapes sends no T type but still sends QT, while
            // CAN_NOT_DETECT_T sends T_TYPE_CAN_NOT_DETECT and no QT.
            if (_tType != CAN_NOT_DETECT_T) {
                if (_tType == T_UPWARD) {
                    mISmctAlgoCallback.algoData(SmctConstant.ALGO_T_TYPE, SmctConstant.T_TYPE_UPWARD);
                } else if (_tType == T_DOWNWARD) {
                    mISmctAlgoCallback.algoData(SmctConstant.ALGO_T_TYPE, SmctConstant.T_TYPE_DOWNWARD);
                } else if (_tType == T_UPWARD_DOWNWARD) {
                    mISmctAlgoCallback.algoData(SmctConstant.ALGO_T_TYPE, SmctConstant.T_TYPE_UPWARD_DOWNWARD);
                } else if (_tType == T_DOWNWARD_UPWARD) {
                    mISmctAlgoCallback.algoData(SmctConstant.ALGO_T_TYPE, SmctConstant.T_TYPE_DOWNWARD_UPWARD);
                }
                int qtInterval = getQTInterval();
                mISmctAlgoCallback.algoData(SmctConstant.ALGO_QT_INTERVAL, qtInterval);
            } else {
                mISmctAlgoCallback.algoData(SmctConstant.ALGO_T_TYPE, SmctConstant.T_TYPE_CAN_NOT_DETECT);
            }

            int _pType = getPType();
            // Same scheme as the T wave: the P and PR intervals are sent only when the P code is
            // not CAN_NOT_DETECT_P.
            if (_pType != CAN_NOT_DETECT_P) {
                if (_pType == P_UPWARD) {
                    mISmctAlgoCallback.algoData(SmctConstant.ALGO_P_TYPE, SmctConstant.P_TYPE_UPWARD);
                } else if (_pType == P_DOWNWARD) {
                    mISmctAlgoCallback.algoData(SmctConstant.ALGO_P_TYPE, SmctConstant.P_TYPE_DOWNWARD);
                } else if (_pType == P_UPWARD_DOWNWARD) {
                    mISmctAlgoCallback.algoData(SmctConstant.ALGO_P_TYPE, SmctConstant.P_TYPE_UPWARD_DOWNWARD);
                } else if (_pType == P_DOWNWARD_UPWARD) {
                    mISmctAlgoCallback.algoData(SmctConstant.ALGO_P_TYPE, SmctConstant.P_TYPE_DOWNWARD_UPWARD);
                }
                int pInterval = getPInterval();
                int prInterval = getPRInterval();
                mISmctAlgoCallback.algoData(SmctConstant.ALGO_P_INTERVAL, pInterval);
                mISmctAlgoCallback.algoData(SmctConstant.ALGO_PR_INTERVAL, prInterval);
            } else {
                mISmctAlgoCallback.algoData(SmctConstant.ALGO_P_TYPE, SmctConstant.P_TYPE_CAN_NOT_DETECT);
            }
        }
    }

    /**
     * Reads the native value directly, without the flag checks that addECGParam applies.
     */
    public int getHeartRate() {
        return getNativeHeartRate();
    }

    public int getRespRate() {
        return getNativeRespRate();
    }

    public int getHrv() {
        return getNativeHrv();
    }

    public int getTotalArr() {
        return getNativeTotalArr();
    }

    public int getPreBeatsCount() {
        return getNativePreBeats();
    }

    public int getMissedBeatsCount() {
        return getNativeMissedBeats();
    }

    public int getRRInterval() {
        return getNativeRRInterval();
    }

    public int getQRSInterval() {
        return getNativeQRSInterval();
    }

    public int getQTInterval() {
        return getNativeQTInterval();
    }

    public int getPInterval() {
        return getNativePInterval();
    }

    public int getPRInterval() {
        return getNativePRInterval();
    }

    public int getPType() {
        return getNativePType();
    }

    public int getTType() {
        return getNativeTType();
    }

    public native int initNativeECGParam(int sampling, int gain, String packName);
    public native void addNativeECGParam(int addData);
    public native void clearNativeECGParam();
    public native int getNativeHeartRate();
    public native int getEcgPeakFlag();
    public native int getEdrPeakFlag();
    public native int getRespFlag();
    public native int getNativeRespRate();
    public native int getHrvFlag();
    public native int getNativeHrv();
    public native int getArrFlag();
    public native int getNativeTotalArr();
    public native int getNativePreBeats();
    public native int getNativeMissedBeats();
    public native int getPeakTypeFlag();

    public native int getNativeRRInterval();
    public native int getNativeQRSInterval();
    public native int getNativeQTInterval();

    public native int getNativePInterval();
    public native int getNativePRInterval();
    public native int getNativePType();
    public native int getNativeTType();

}

/**@}*/
