/*
 * Shows a date-only or date-and-time picker that starts at an optional default timestamp, then
 * sends the chosen moment to a web page as seconds since the epoch. Callers set the arguments,
 * page and type before calling show(). The type chooses which dialog opens, and in onDateSet it
 * also chooses which bridge function is called. Both callbacks call the page directly, so setPage
 * must be called before the user picks a date.
 */
package im.tower.android.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.android.datetimepicker.date.DatePickerDialog;

import im.tower.android.webview.IPageFragment;

import java.util.Calendar;

public class TowerDatePickerFragment implements
    DatePickerDialog.OnDateSetListener,
    DateTimePickerFragment.onDateTimeSetListener {
    private static final String TAG = "DatePickerFragment";
    public static final String DEFAULT_TIME = "defaultTimestamp";
    public static final String DATE = "date";
    public static final String DEFAULT = "default";
    public static final String DATE_TIME = "datetime";

    private Bundle args;
    private String type = DATE;

    private IPageFragment mPage;

    public void show(Activity activity, String tag){
        Calendar c = Calendar.getInstance();

        // The default timestamp is in milliseconds and is read only when the key is present;
        // otherwise the picker starts at the current date and time.
        if (args != null && args.containsKey(DEFAULT_TIME)) {
           long timestamp = args.getLong(DEFAULT_TIME);
            c.setTimeInMillis(timestamp);
        }

        // DEFAULT opens the same date-only dialog as DATE, and any type other than these and
        // DATE_TIME opens nothing.
        if (type.equals(TowerDatePickerFragment.DATE) || type.equals(TowerDatePickerFragment.DEFAULT)) {
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog.newInstance(this, year, month, day).show(activity.getFragmentManager(), "datePicker");
        } else if ( type.equals(TowerDatePickerFragment.DATE_TIME)) {
            DateTimePickerFragment mDateTimePickerFragment = new DateTimePickerFragment();
            // The same Bundle is handed on, so the date-time picker receives the default timestamp
            // too.
            mDateTimePickerFragment.setArguments(args);
            mDateTimePickerFragment.setonDateTimeSetListener(this);
            mDateTimePickerFragment.show(activity.getFragmentManager(), "datetimePicker");
        }
    }

    public void setArguments(Bundle args) {
        this.args = args;
    }

    public void setPage(IPageFragment page) {
        mPage = page;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     for date picker
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // This set call changes only the date fields, so the result keeps the hour, minute and
        // second at which the user picked the date.
        cal.set(year, monthOfYear, dayOfMonth);

        // Milliseconds divided by 1000 gives whole seconds, for example 1700000000123 becomes
        // 1700000000.
        long timestamp = cal.getTimeInMillis() / 1000;
        String function = "selectedDateTime";
        if (type.equals(DEFAULT)) {
            function = "selectedDueDate";
        }
        mPage.callJsBridgeMethod(function, String.valueOf(timestamp));
    }

    @Override
    public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourofday, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, monthOfYear, dayOfMonth);
        cal.set(Calendar.HOUR_OF_DAY, hourofday);
        cal.set(Calendar.MINUTE, minute);
        // Milliseconds keep their current value, but the division by 1000 below drops them.
        cal.set(Calendar.SECOND, 0);

        long timestamp = cal.getTimeInMillis() / 1000;
        mPage.callJsBridgeMethod("selectedDateTime", String.valueOf(timestamp));
    }

}
