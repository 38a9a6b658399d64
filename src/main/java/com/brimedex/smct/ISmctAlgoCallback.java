package com.brimedex.smct;

/**
 * Receives the results of the ECG algorithm, one value per key (see SmctConstant.ALGO_*).
 */
public interface ISmctAlgoCallback {
	public void algoData(int key, int value);
}
