package com.elsano.datePicker;

/**
 * 滚轮被点击监听
 * 
 * 
 */
public interface OnWheelClickedListener {
	/**
	 * 项被点击
	 * @param wheel 滚轮视图
	 * @param itemIndex 所被点击的项索引
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
