package com.volcengine.rc.test.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The choice list of a settings row, inflated from item_layout.
 */
public class CustomSpinner extends Spinner {

    /**
     * Layout inflation calls this two-argument constructor; without it, inflating item_layout
     * throws.
     */
    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
