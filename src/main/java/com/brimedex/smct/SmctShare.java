/*
 * Gives one shared entry point to the ECG algorithm: the Context constructor builds an EcgAlgo
 * tied to the package of the top running activity, and every data and getter method forwards to
 * that EcgAlgo. Callers reach it through getInstance, which creates the instance once and returns
 * it afterwards.
 */
package com.brimedex.smct;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.annotation.NonNull;

/**
 * @ingroup ApiGroup_M
 * @defgroup Smctapi Smct
 * @{
 */
public class SmctShare {
    // 上下文
    protected Context mContext;

    // other
    protected EcgAlgo mSmctAlgo;
    protected boolean isTransmit;

    // 构造函数
    public SmctShare() { }

    /**
     * mContext must be assigned before getPackName runs, because getPackName reads it.
     */
    public SmctShare(Context context) {
        mContext = context;
        // If native initialization rejects the name, the exception leaves instance null, so the
        // next getInstance call tries again.
        mSmctAlgo = new EcgAlgo(getPackName());
        isTransmit = false;
    }

    protected static SmctShare instance;

    /**
     * @brief 单例模式
     * @return SmctShare
     */
    public static synchronized SmctShare getInstance(Context context) {
        // Only the Context passed on the first successful call is kept; later contexts are
        // ignored.
        if (instance == null) {
            instance = new SmctShare(context);
        }
        return instance;
    }

    /**
     * @brief 获取包名
     * @return String
     */
    private String getPackName() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Requests at most one task and takes the first; an empty list makes get(0) throw.
        ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
        ComponentName componentInfo = runningTaskInfo.topActivity;
        return componentInfo.getPackageName();
    }

    /**
     * @brief ECG算法回调
     * @param iSmctAlgoCallback | \b @ref com.brimedex.smct.ISmctAlgoCallback
     */
    public void setSmctAlgoCallback(@NonNull ISmctAlgoCallback iSmctAlgoCallback) {
        // Without this check, an instance built by the no-argument constructor would fail here
        // because mSmctAlgo is null.
        if (mSmctAlgo != null) {
            mSmctAlgo.setISmctAlgoCallback(iSmctAlgoCallback);
        }
    }

    /**
     * @brief 添加数据算法部处理
     * @param[in] ecgData | 数据
     */
    public void addEcgData(int ecgData) {
        // Needs mSmctAlgo, so the instance must come from the Context constructor.
        mSmctAlgo.addECGParam(ecgData);
    }

    /**
     * @brief 清除缓存
     *
     */
    public void clearEcgData() {
        mSmctAlgo.clearECGParam();
    }

    /**
     * @return 呼吸率
     */
    public int getRespRate() {
        // Returns the current native value, whether or not the callback has reported it.
        return mSmctAlgo.getRespRate();
    }

    /**
     * @return 心率
     */
    public int getHeartRate() {
        return mSmctAlgo.getHeartRate();
    }

    /**
     * @return 心率变异性
     */
    public int getHrv() {
        return mSmctAlgo.getHrv();
    }

    /**
     * @return 心律失常
     */
    public int getArrhythmia() {
        return mSmctAlgo.getTotalArr();
    }

    /**
     * @return 早博
     */
    public int getPrematureBeat() {
        return mSmctAlgo.getPreBeatsCount();
    }

    /**
     * @return 缺漏博
     */
    public int getMissedBeat() {
        return mSmctAlgo.getMissedBeatsCount();
    }
}
/**@}*/
