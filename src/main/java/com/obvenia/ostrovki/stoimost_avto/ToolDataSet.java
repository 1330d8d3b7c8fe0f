/*
 * Holds one Calendar that the date and time picker dialogs start from and write back into, and
 * shows its value in a TextView as locale-formatted date, year and time. The constructor sets the
 * calendar to the current moment. setDate and setTime open the pickers, and each picker's listener
 * updates its fields and then refreshes the TextView. Call setInitialDateTime once yourself to
 * show the starting value before any pick.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class ToolDataSet {

    private static final int CONNECT_TIMEOUT = 5 * 60 * 1000;
    private static final int READ_TIMEOUT = 5 * 60 * 1000;

    private Context context;
    private TextView tvDate;

    /**
     * Public so callers can read the picked moment; both dialogs and both listeners share this one
     * instance.
     */
    public Calendar dateAndTime;

    public ToolDataSet(Context context, TextView tvDate) {
        this.context = context;
        this.tvDate = tvDate;

        dateAndTime = Calendar.getInstance();
    }

    //Установка диалоговых окон

    void setDate() {
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        new DatePickerDialog(context, dateSetListener,
                dateAndTime.get(Calendar.YEAR),
                dateAndTime.get(Calendar.MONTH),
                dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
    }

    void setTime() {
        // The final true asks for a 24-hour clock.
        new TimePickerDialog(context, timeSetListener,
                dateAndTime.get(Calendar.HOUR_OF_DAY),
                dateAndTime.get(Calendar.MINUTE), true).show();
    }

    //Установка календаря
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Seconds and milliseconds keep the values set at construction.
            dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            dateAndTime.set(Calendar.MINUTE, minute);
            setInitialDateTime();
        }
    };

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setInitialDateTime();
        }
    };

    // Установка текущей даты/времени
    public void setInitialDateTime() {

        tvDate.setText(DateUtils.formatDateTime(context,
                dateAndTime.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_TIME));
    }

}
