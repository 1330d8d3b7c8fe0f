/*
 * Converts a date string to whole seconds since the epoch, using a new Calendar in the default
 * time zone for each call.
 */
package com.obvenia.ostrovki.stoimost_avto;

import java.util.Calendar;

public class ToolConvertOldDate {
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    Calendar calend;

    // Converts a "dd.MM.yyyy" date to Unix seconds; other lengths give the current time.
    public int onConvert(String date){
        calend = Calendar.getInstance();
        // The separators are not checked; non-digit day, month or year parts throw
        // NumberFormatException.
        if (date.length() == 10) {
            int dey = Integer.parseInt(date.substring(0,2).toString());
            // Calendar months start at zero, so "03" becomes 2, which is March.
            int mon = Integer.parseInt(date.substring(3,5).toString()) - 1;
            int yer = Integer.parseInt(date.substring(6, 10).toString());

            // Only the date is set, so the hour, minute, second and millisecond stay those of the
            // current time.
            calend.set(yer, mon, dey);
        }
        return (int) (calend.getTimeInMillis() / 1000L);
    }

}
