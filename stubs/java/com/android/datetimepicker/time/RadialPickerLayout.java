// Stand-in for AOSP frameworks/opt/datetimepicker's com.android.datetimepicker.time.RadialPickerLayout
// (not served by any registry). Only used as the first parameter of
// TimePickerDialog.OnTimeSetListener.onTimeSet; draws nothing.
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
