/*
 * Holds two shared formatters with the same yyyy/MM/dd HH:mm:ss pattern. Every constructor,
 * including those of subclasses, sets dateFormat to UTC, while displayFormat keeps the default
 * time zone.
 */
package com.syrotia.android.mynotetaker.export;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormats {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    public DateFormats() { dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }
}
