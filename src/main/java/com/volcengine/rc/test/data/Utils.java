package com.volcengine.rc.test.data;

import android.content.Context;

public class Utils {

    /**
     * True for decimal number text such as "0", "-1", "37.5" or "37." (a value still being typed).
     */
    public static boolean isFloat(String value) {
        return value != null && value.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5, so 5 px.
     */
    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
