// SHELL: generated placeholder, to be replaced
package org.valletia.util;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
import org.valletia.db.tables.*;
import org.valletia.dbtools.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.event.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public class DateTime {
    public DateTime() { }
    public DateTime(long timeSec) { }
    public DateTime(TimeZone tz) { }
    public DateTime(long timeSec, TimeZone tz) { }
    public DateTime(TimeZone tz, int year, int month1, int day, int hour24, int minute, int second) { }
    public static long getCurrentTimeSec() { return 0; }
    public static long getCurrentTimeMillis() { return 0; }
    public static long MinuteSeconds(long minutes) { return 0; }
    public static TimeZone getGMTTimeZone() { return null; }
    public static TimeZone getTimeZone(String tzid) { return null; }
    public static DateTime parseArgumentDate(String dateStr, DateTime dft, boolean isToDate) throws DateTime.DateParseException { return null; }
    public static boolean isLeapYear(int year) { return false; }
    public static int getMaxMonthDayCount(int month1, boolean isLeapYear) { return 0; }
    public static long getDayNumberFromDate(DateTime dt) { return 0; }
    public static long getDayNumberFromDate(int year, int month1, int day) { return 0; }
    public long getTimeSec() { return 0; }
    public int getYear() { return 0; }
    public int getDayOfWeek() { return 0; }
    public int getHour24() { return 0; }
    public int getMinute() { return 0; }
    public long getDayNumber() { return 0; }
    public String gmtFormat(String fmt) { return null; }
    public static class DateParseException extends Exception {
    }
}
