// Stand-in for AOSP frameworks/opt/datetimepicker's com.android.datetimepicker.date.DatePickerDialog
// (not served by any registry). Same API, but the dialog shown is the platform's
// android.app.DatePickerDialog; its pick is handed on to the OnDateSetListener.
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mCallBack;
    /**
     * These values are not written to the saved instance state, so a recreated fragment starts
     * from zero here. The library's dialog saves its selected date.
     */
    private int mYear;
    private int mMonthOfYear;
    private int mDayOfMonth;

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year,
            int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallBack = callBack;
        dialog.mYear = year;
        dialog.mMonthOfYear = monthOfYear;
        dialog.mDayOfMonth = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (mCallBack != null)
                            mCallBack.onDateSet(DatePickerDialog.this, year, monthOfYear, dayOfMonth);
                    }
                }, mYear, mMonthOfYear, mDayOfMonth);
    }
}
