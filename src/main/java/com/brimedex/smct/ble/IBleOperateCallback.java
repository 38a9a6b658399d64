/*
 * Single-method callback contract that hands an implementer a pair of integers: a key and its data
 * value.
 */
package com.brimedex.smct.ble;

public interface IBleOperateCallback {
	public void bleData(int key, int data);
}
