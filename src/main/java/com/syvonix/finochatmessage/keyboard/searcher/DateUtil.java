/*
 * Converts date strings in two input formats into a single year-month-day display string, using
 * one lazily created shared instance that holds the three SimpleDateFormat objects. Both methods
 * return null for null input, and also for text that fails to parse, after printing the stack
 * trace.
 */
package com.syvonix.finochatmessage.keyboard.searcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    private static DateUtil mInstance;
    SimpleDateFormat format_NORMAL;
    SimpleDateFormat format_TZ;
    SimpleDateFormat format_DATE;

    private DateUtil() {
        format_NORMAL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format_TZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
        format_DATE = new SimpleDateFormat("yyyy年MM月dd日");
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static DateUtil getInstance() {
        if (mInstance == null) {
            mInstance = new DateUtil();
        }
        return mInstance;
    }

    public String strNormalToDate(String dateStr) {
        if (dateStr == null) {
            return null;
        } else {
            try {
                Date data = format_NORMAL.parse(dateStr);
                return format_DATE.format(data);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public String strTZToDate(String dateStr) {
        if (dateStr == null) {
            return null;
        } else {
            try {
                // Turns "Z" into " UTC" so the text fits format_TZ, whose zone field follows a
                // space; a value ending in ".000Z" becomes ".000 UTC". Every Z in the string is
                // replaced.
                dateStr = dateStr.replace("Z", " UTC");
                Date data = format_TZ.parse(dateStr);
                return format_DATE.format(data);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

}
