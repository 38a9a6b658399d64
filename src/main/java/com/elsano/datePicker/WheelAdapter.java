package com.elsano.datePicker;

/**
 * 滚轮适配器接口
 * 
 * 
 */
public interface WheelAdapter {
	/**
	 * 获取项的数量
	 * 
	 * @return 指定的项总数
	 */
	public int getItemsCount();

	/**
	 * 获取项的字符串值
	 * 
	 * @param index
	 *            项索引
	 * @return 项的字符串值或空值
	 */
	public String getItem(int index);

	/**
	 * 获取给定的项的最大长度
	 * 
	 * @return 项字符串的最大长度
	 */
	public int getMaximumLength();
}
