/*
 * Static helpers that format the current local date and time as strings, and turn a second count
 * or an epoch millisecond value into clock text that is either returned or written into a
 * TextView. The date builders read a default Calendar, which uses the device's default time zone,
 * and pad month and day by hand. getCurrentDate and the fallback path of getCurrentTimeForamt both
 * route through getCurrentDateFormat. Nothing is cached between calls.
 */
package com.cylalia.fantasy.util;

import android.annotation.SuppressLint;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Builds year, month and day with no separators. Calendar months start at 0, so month index 2
     * becomes 3 and is written as 03, and day 7 is written as 07. The year is written unpadded.
     */
    public static String getCurrentDateDiffCountry(){
        StringBuilder sb = new StringBuilder();
        try {
            Date date = new Date(System.currentTimeMillis());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            sb.append(cal.get(Calendar.YEAR));
            int month = cal.get(Calendar.MONTH) + 1;
            if(month < 10){
                sb.append("0" + month);
            }else{
                sb.append(month > 12 ? 12 : month);
            }
            int day = cal.get(Calendar.DAY_OF_MONTH);
            if(day < 10){
                sb.append("0" + day);
            }else{
                sb.append(day);
            }
        } catch (Exception e) {
            // On any exception, the digits built so far are returned, which can be an empty
            // string.
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String getCurrentDate(){
        return getCurrentDateFormat();
    }

    /**
     * Returns 'yyyy-MM-dd HH:mm:ss' in 24-hour form. Only if formatting throws does it fall back
     * to the date-only text of getCurrentDateFormat.
     */
    public static String getCurrentTimeForamt(){
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return simpleDateFormat.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCurrentDate();
    }

    /**
     * Same steps as getCurrentDateDiffCountry, but with '-' between year, month and day.
     */
    public static String getCurrentDateFormat(){
        StringBuilder sb = new StringBuilder();
        try {
            Date date = new Date(System.currentTimeMillis());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            sb.append(cal.get(Calendar.YEAR));
            sb.append("-");
            int month = cal.get(Calendar.MONTH) + 1;
            if(month < 10){
                sb.append("0" + month);
            }else{
                sb.append(month > 12 ? 12 : month);
            }
            sb.append("-");
            int day = cal.get(Calendar.DAY_OF_MONTH);
            if(day < 10){
                sb.append("0" + day);
            }else{
                sb.append(day);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5 and returns 01:02:05,
     * while 125 has no hour part and returns 02:05. %02d only sets a minimum width, so 360000
     * gives 100:00:00.
     */
    public static String getLongTimeFormat(long seconds) {
        long finalHour = seconds / (60 * 60);
        long finalMinuter = (seconds % (60 * 60)) / 60;
        long finalSecond = (seconds % (60 * 60)) % 60;
        if (0 != finalHour) {
            return String.format("%02d:%02d:%02d", finalHour, finalMinuter, finalSecond);
        } else {
            return String.format("%02d:%02d", finalMinuter, finalSecond);
        }
    }

    /**
     * Uses the same split and formats as getLongTimeFormat and writes the result into the view; a
     * null view is ignored.
     */
    public static void updateTextViewWithTimeFormat(TextView textView, long second) {
        if (null == textView) {
            return;
        }
        long finalHour = second / (60 * 60);
        long finalMinuter = (second % (60 * 60)) / 60;
        long finalSecond = (second % (60 * 60)) % 60;
        if (0 != finalHour) {
            textView.setText(String.format("%02d:%02d:%02d", finalHour, finalMinuter, finalSecond));
        } else {
            textView.setText(String.format("%02d:%02d", finalMinuter, finalSecond));
        }
    }

    public static void updateTextViewTimeFormat(TextView textView, long millis) {
        if (null == textView) {
            return;
        }
        // Shows the epoch milliseconds as local 24-hour "HH:mm".
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        textView.setText(simpleDateFormat.format(new Date(millis)));
    }
}
