package com.elsano.datePicker;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮视图适配器。
 * 适配器的目的，是提供用来显示内容的滚轮视图。
 * 知识库决定的，如何成功呈现这些项目
 * 即包含视图，作为项或空物品
 */
public interface WheelViewAdapter {
	/**
	 * 获得所提供的数据项的数量
	 * @return 数据项的数量
	 */
	public int getItemsCount();
	
	/**
	 * 在重新调整大小过程中，获取数据项视图
	 * @param index 项索引
	 * @param cachedView 使用以前的视图值（如果存在），用于重用
	 * @param parent 父视图
	 * @return 项的新的或重用的视图
	 */
	public View getItem(int index, View cachedView, ViewGroup parent);

	/**
	 * 在重新调整大小过程中，获取空漏洞项视图
	 * @param cachedView 使用以前的视图值，用在重用（如果存在)
	 * @param parent 父视图
	 * @return 空项的新的或重用的视图
	 */
	public View getEmptyItem(View cachedView, ViewGroup parent);
	
	/**
	 * 注册一个数据集观察者
	 * 
	 * @param observer 要注册的新的观察者
	 * 请参见 {@link android.widget.Adapter#registerDataSetObserver(android.database.DataSetObserver)}
	 */
	void registerDataSetObserver(DataSetObserver observer);

	/**
	 * 注销数据集观察员
	 * 
	 * @param observer 以前注册的观察者
	 * 请参见{@link android.widget.Adapter#unregisterDataSetObserver(android.database.DataSetObserver)}
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
}
