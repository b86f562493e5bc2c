/*
 * String helpers for dates in "yyyy/MM/dd" form and for time-zone offsets. Some build or compute
 * the slash form, isEarlier compares two such strings, formatDate turns one into a
 * locale-dependent display form, and formatTimezone renders a millisecond offset as text.
 */
package com.fw.gps.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Parses the slash form, then formats with the CN pattern when the app locale's country is
     * "CN" and with English "MMM d, yyyy" otherwise. Unparsable text returns null. It needs
     * Application.onCreate to have run, since it reads the app context.
     */
    public static String formatDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat chineseSDF = new SimpleDateFormat("yyyy\u951f\u65a4\u62f7MM\u951f\u65a4\u62f7dd\u951f\u65a4\u62f7");
        SimpleDateFormat americanSDF = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);


        String country = Application.getInstance().getAppContext()
                .getResources().getConfiguration().locale.getCountry();
        //中国语言
        if (country.equals("CN")){
            try {
                return chineseSDF.format(sdf.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                //美国语言
                return americanSDF.format(sdf.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String formatDateParts(int y, int m, int d) {
        return formatDate(buildDateString(y, m, d));
    }

    /**
     * Pads month and day to two digits, so month 3 becomes "03" and day 12 stays "12". The year is
     * written unpadded, and no month shift is applied.
     */
    public static String buildDateString(int y, int m, int d) {
        String date = String.valueOf(y);
        date += "/";
        if (m < 10) {
            date += "0" + String.valueOf(m);
        }
        else {
            date += String.valueOf(m);
        }
        date += "/";
        if (d < 10) {
            date += "0" + String.valueOf(d);
        }
        else {
            date += String.valueOf(d);
        }
        return date;
    }

    public static String getToday() {
        String today = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date d = new Date();

        today = sdf.format(d);
        return today;
    }

    /**
     * Calendar arithmetic in the default time zone. A negative count goes back, and months and
     * years roll over, so one day after a month's last day is the next month's 1st.
     */
    public static String getDateAfterDays(int days) {
        if (days == 0) {
            return getToday();
        }
        else {
            String result = "";
            Calendar calendar = Calendar.getInstance();

            calendar.add(Calendar.DAY_OF_MONTH, days);
            Date date = calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            result = sdf.format(date);

            return result;
        }
    }
    /**
     * True when both strings are identical or start parses to an earlier instant. False when
     * either is null or empty, or when start otherwise is not before end.
     */
    public static boolean isEarlier(String startDate,String endDate){
        boolean isStart=true;
            if(!TextUtils.isEmpty(startDate)&&!TextUtils.isEmpty(endDate)){
            if(startDate.equals(endDate)){
                return  true;
            }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                try {
                    Date startD=sdf.parse(startDate);
                    Date endD=sdf.parse(endDate);
                    long d1=startD.getTime();
                    long d2=endD.getTime();
                    long diff=d1-d2;
                if(diff<0){
                    isStart=true;
                }else {
                    isStart=false;
                }
                }catch (ParseException e){
                    e.printStackTrace();
                }
        }else{
                isStart=false;
            }
        return isStart;
    }

    /**
     * getRawOffset leaves out daylight saving, so the standard offset is shown even during summer
     * time.
     */
    public static String getCurrentTimezone() {
        TimeZone timeZone = TimeZone.getDefault();
        int offset = timeZone.getRawOffset();

        return formatTimezone(true, true, offset);
    }
    /**
     * Works in whole minutes and drops seconds. For example, 19800000 ms is 330 minutes, or hours
     * 5 and minutes 30, giving "GMT+05:30" with both flags and "+0530" with neither. A negative
     * offset takes the '-' sign and is then made positive.
     */
    public static String formatTimezone(boolean useGmtPrefix, boolean withSeparator, int gmtOffsetMs) {
        int gmtOffsetMinutes = gmtOffsetMs / (1000 * 60);
        char sign;
        if (gmtOffsetMinutes < 0) {
            sign = '-';
            gmtOffsetMinutes = -gmtOffsetMinutes;
        } else {
            sign = '+';
        }

        StringBuilder builder = new StringBuilder(9);
        if (useGmtPrefix) {
            builder.append("GMT");
        }
        builder.append(sign);
        appendNumber(builder, 2, gmtOffsetMinutes / 60);
        if (withSeparator) {
            builder.append(':');
        }
        appendNumber(builder, 2, gmtOffsetMinutes % 60);
        return builder.toString();
    }

    /**
     * Left-pads with zeros up to count digits; a longer number is written whole.
     */
    private static void appendNumber(StringBuilder builder, int count, int value) {
        String string = Integer.toString(value);
        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }

}
