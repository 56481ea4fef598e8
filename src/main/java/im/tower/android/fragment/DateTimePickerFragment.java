/*
 * Shows a dialog with a date field and a time field, starting from an optional defaultTimestamp
 * argument in milliseconds or else the current time. Tapping either field opens the matching
 * picker. onDateSet and onTimeSet write the choice into the shared Calendar and the int fields,
 * recompute timestamp and refresh the labels. OK passes the stored year, month, day, hour and
 * minute to the listener set through setonDateTimeSetListener, if there is one; Cancel only
 * cancels the dialog.
 */
package im.tower.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import im.tower.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerFragment extends DialogFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private static final String TAG = "DateTimePickerFragment";
    private View viewgroup;
    private int year;
    private int month;
    private int day;
    private int hourofday;
    private int minute;
    TextView date;
    TextView time;
    private Calendar mCalendar;
    /**
     * Called only from the OK button. It may stay null, in which case the choice is discarded.
     */
    private onDateTimeSetListener monDateTimeSetListener;

    private long timestamp;


    /**
     * month follows Calendar.MONTH, so it is zero-based: January arrives as 0.
     */
    public interface onDateTimeSetListener {
        public void onDateTimeSet(int year, int month, int day, int hourofday, int minute);
    }

    public void setonDateTimeSetListener(onDateTimeSetListener aListener) {
        this.monDateTimeSetListener = aListener;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        viewgroup = getActivity().getLayoutInflater().inflate(R.layout.select_data_time_fragment, null);

        TextView clock = (TextView)viewgroup.findViewById(R.id.clock);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        clock.setTypeface(font);
        clock.setText(String.valueOf('\uf017'));

        // setting default datetime
        mCalendar = Calendar.getInstance();
        Bundle args = getArguments();

        // Without the key, the dialog starts at the time it is created. The fields below are read
        // from mCalendar in both cases, so they always match timestamp.
        if (args != null && args.containsKey("defaultTimestamp")) {
            timestamp = args.getLong("defaultTimestamp");
            mCalendar.setTimeInMillis(args.getLong("defaultTimestamp"));
        } else {
            timestamp = mCalendar.getTimeInMillis();
        }

        year = mCalendar.get(Calendar.YEAR);
        month = mCalendar.get(Calendar.MONTH);
        day = mCalendar.get(Calendar.DAY_OF_MONTH);

        date = (TextView)viewgroup.findViewById(R.id.date);
        setupDate(date, timestamp);
        date.setOnClickListener(this);

        hourofday = mCalendar.get(Calendar.HOUR_OF_DAY);
        minute = mCalendar.get(Calendar.MINUTE);
        time = (TextView)viewgroup.findViewById(R.id.time);
        setupTime(time, timestamp);
        time.setOnClickListener(this);

        builder.setView(viewgroup)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (monDateTimeSetListener != null) {
                            monDateTimeSetListener.onDateTimeSet(year, month, day, hourofday, minute);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DateTimePickerFragment.this.getDialog().cancel();
                    }
                });


        return builder.create();
    }

    // fire select date and time
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date:
                // The picker starts from the current fields, so reopening it shows the last
                // choice; this fragment receives onDateSet.
                DatePickerDialog datePicker = DatePickerDialog.newInstance(this, year, month, day);
                datePicker.show(getActivity().getFragmentManager(), "datePicker");
                break;
            case R.id.time:
                Activity activity = getActivity();
                // true requests 24-hour mode, which matches the HH:mm label written by setupTime.
                TimePickerDialog timePicker = TimePickerDialog.newInstance(this, hourofday, minute, true);
                timePicker.show(activity.getFragmentManager(), "timePicker");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;

        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH, day);
        // Only the date fields of mCalendar change here, so the chosen hour and minute carry over
        // into the new timestamp.
        timestamp = mCalendar.getTimeInMillis();

        setupDate(date, timestamp);
    }

    // display date in android date format
    private void setupDate(TextView date, long timestamp) {
        // Uses the device's short date format, so the label's layout follows the locale and the
        // user's settings.
        String dateString = DateFormat.getDateFormat(getActivity()).format(new Date(timestamp));
        date.setText(dateString);
    }

    @SuppressLint("SimpleDateFormat")
    private void setupTime(TextView time, long timestamp) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("HH:mm");
        String dateString = dayFormat.format(new Date(timestamp));
        time.setText(dateString);
    }

    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourofday, int minute) {
        // Only hour and minute change here, so the date picked earlier stays in timestamp.
        mCalendar.set(Calendar.HOUR_OF_DAY, hourofday);
        mCalendar.set(Calendar.MINUTE, minute);

        this.hourofday = hourofday;
        this.minute = minute;

        timestamp = mCalendar.getTimeInMillis();
        setupTime(time, timestamp);

    }
}
