package com.elsano.datePicker;

/**
 * 滚轮改变监听接口
 * 
 * 
 */
public interface OnWheelChangedListener {
	/**
	 * 当前项已经被改变
	 * 
	 * @param wheel
	 *            滚轮视图
	 * @param oldValue
	 *            旧值
	 * @param newValue
	 *            新值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
