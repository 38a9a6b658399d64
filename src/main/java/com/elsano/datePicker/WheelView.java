package com.elsano.datePicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The older listener interfaces of this package take this name; it is the same wheel.
 */
public class WheelView extends com.elsano.datePicker.wheelview.WheelView {

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
