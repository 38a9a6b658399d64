package com.elsano.datePicker.wheelview;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() is invoked when scrolling started. </p>
 * <p>The onScrollingFinished() is invoked when scrolling is finished. </p>
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started
     * @param wheel the wheel view
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended
     * @param wheel the wheel view
     */
    void onScrollingFinished(WheelView wheel);
}
