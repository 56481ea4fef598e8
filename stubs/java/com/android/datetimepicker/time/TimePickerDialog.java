// Stand-in for AOSP frameworks/opt/datetimepicker's com.android.datetimepicker.time.TimePickerDialog
// (not served by any registry). Same API, but the dialog shown is the platform's
// android.app.TimePickerDialog; its pick is handed on to the OnTimeSetListener.
package com.android.datetimepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener mCallback;
    private int mInitialHourOfDay;
    private int mInitialMinute;
    private boolean mIs24HourMode;

    public TimePickerDialog() {
    }

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay,
            int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.mCallback = callback;
        dialog.mInitialHourOfDay = hourOfDay;
        dialog.mInitialMinute = minute;
        dialog.mIs24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.TimePickerDialog(getActivity(),
                new android.app.TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The library passes the picker view the user worked with. Here onTimeSet
                        // gets a new, empty RadialPickerLayout, so that argument carries no state.
                        if (mCallback != null)
                            mCallback.onTimeSet(new RadialPickerLayout(getActivity()), hourOfDay,
                                    minute);
                    }
                }, mInitialHourOfDay, mInitialMinute, mIs24HourMode);
    }
}
