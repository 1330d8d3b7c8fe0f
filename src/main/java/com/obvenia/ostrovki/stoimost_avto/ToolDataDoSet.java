/*
 * Holds a Calendar that starts at the current moment and lets the user change it through date and
 * time picker dialogs, writing the chosen date into a TextView. setDate and setTime open pickers
 * preset from the Calendar; their listeners write the picked fields back and call
 * setInitialDateTime to refresh the text.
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

public class ToolDataDoSet {
    private TextView tvDate = null;
    private Context context;
    private static final int CONNECT_TIMEOUT = 1000 * 60*5;
    private static final int READ_TIMEOUT = 1000 * 60*5;

    public ToolDataDoSet(Context context, TextView tvDate) {
        this.context = context;
        this.tvDate = tvDate;
        dateAndTime = Calendar.getInstance();
    }

    /**
     * Public so callers can read the picked moment, for example through getTimeInMillis after a
     * pick.
     */
    public Calendar dateAndTime;

    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            dateAndTime.set(Calendar.MINUTE, minute);
            setInitialDateTime();
        }
    };

    // установка обработчика выбора даты
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Picking a date resets hour and minute to 0, so a time chosen earlier is dropped; seconds
        // and milliseconds keep their values.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // обнуляем время
            dateAndTime.set(Calendar.HOUR_OF_DAY, 0);
            dateAndTime.set(Calendar.MINUTE, 0);

            setInitialDateTime();
        }
    };

    // отображаем диалоговое окно для выбора даты
    void setDate() {
        // Calendar and DatePicker both count months from 0, so MONTH passes through unchanged.
        new DatePickerDialog(context, dateSetListener,dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
    }

    // отображаем диалоговое окно для выбора времени
    void setTime() {
        // The final true argument selects 24-hour mode.
        new TimePickerDialog(context, timeSetListener,dateAndTime.get(Calendar.HOUR_OF_DAY),dateAndTime.get(Calendar.MINUTE), true).show(); //время в 24часовом формате
    }

    // установка начальных даты и времени
    public void setInitialDateTime() {
        // Shows date and year only, so a time picked in setTime changes the Calendar but not the
        // text.
        tvDate.setText(DateUtils.formatDateTime(context, dateAndTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
    }

}
