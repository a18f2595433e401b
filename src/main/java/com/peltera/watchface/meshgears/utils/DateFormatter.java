package com.peltera.watchface.meshgears.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as the two lines of the date complication: the weekday, then day and month.
 */
public class DateFormatter {

    private int dateLines;
    private int dateFormat;
    private boolean isAbrev;

    /**
     * @param dateLines  1 puts weekday and date on the first line, anything else uses two lines
     * @param dateFormat 0 puts the day first ("5 Mar"), any other value the month ("Mar, 5")
     * @param isAbrev    short weekday and month names instead of full ones
     */
    public DateFormatter(int dateLines, int dateFormat, boolean isAbrev) {
        this.dateLines = dateLines;
        this.dateFormat = dateFormat;
        this.isAbrev = isAbrev;
    }

    public String[] getDateStringArray() {
        Date today = new Date();
        String month = isAbrev ? "MMM" : "MMMM";
        String weekday = new SimpleDateFormat(isAbrev ? "EEE" : "EEEE", Locale.getDefault()).format(today);
        String dayMonth = new SimpleDateFormat(dateFormat == 0 ? "d " + month : month + ", d",
                Locale.getDefault()).format(today);
        if (dateLines == 1) {
            return new String[]{weekday + " " + dayMonth, ""};
        }
        return new String[]{weekday, dayMonth};
    }
}
