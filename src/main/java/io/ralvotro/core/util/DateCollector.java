/*
 * Formats the current local time as twelve digits in the pattern yyMMddHHmmss, using Locale.US so
 * the digits stay ASCII.
 */
package io.ralvotro.core.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateCollector {

    public static String getDateYYMMDDHHMMSS(Context context) {
        return new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
    }
}
