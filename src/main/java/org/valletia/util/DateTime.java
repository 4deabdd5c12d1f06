package org.valletia.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
*** A point in time (seconds since the epoch, 1970/01/01 00:00:00 GMT) seen in a time zone.<br>
*** Day numbers count days since 1970/01/01 (that date is day 0).
**/

public class DateTime
{

    /**
    *** Thrown when a date argument cannot be parsed
    **/
    public static class DateParseException
        extends Exception
    {
        public DateParseException(String msg) {
            super(msg);
        }
    }

    // ------------------------------------------------------------------------

    private static final String GMT                 = "GMT";
    private static final String TOSTRING_FORMAT     = "yyyy/MM/dd HH:mm:ss zzz";

    /* "YYYY/MM/DD" or "YYYY-MM-DD", then optionally ' ', ',', '/' or 'T' and "HH:MM[:SS]" */
    private static final Pattern ARG_DATE_PATTERN   = Pattern.compile(
        "(\\d{4})[/-](\\d{1,2})[/-](\\d{1,2})(?:[ ,/T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?");

    // ------------------------------------------------------------------------

    /**
    *** Returns the current time in seconds since the epoch
    **/
    public static long getCurrentTimeSec()
    {
        return System.currentTimeMillis() / 1000L;
    }

    /**
    *** Returns the current time in milliseconds since the epoch
    **/
    public static long getCurrentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /**
    *** Returns the number of seconds in the specified number of minutes
    **/
    public static long MinuteSeconds(long minutes)
    {
        return minutes * 60L;
    }

    /**
    *** Returns the GMT time zone
    **/
    public static TimeZone getGMTTimeZone()
    {
        return TimeZone.getTimeZone(GMT);
    }

    /**
    *** Returns the time zone of the specified id (e.g. "US/Pacific"), the default time zone
    *** if the id is blank, or GMT if the id is not known (logged)
    **/
    public static TimeZone getTimeZone(String tzid)
    {
        if (StringTools.isBlank(tzid)) {
            return TimeZone.getDefault();
        }
        TimeZone tz = TimeZone.getTimeZone(tzid.trim());
        if (tz.getID().equals(GMT) && !tzid.trim().equalsIgnoreCase(GMT)) {
            Print.logWarn("Unknown time zone '" + tzid + "', using GMT");
        }
        return tz;
    }

    /**
    *** Returns true if the year is a leap year (Gregorian)
    **/
    public static boolean isLeapYear(int year)
    {
        return ((year % 4) == 0) && (((year % 100) != 0) || ((year % 400) == 0));
    }

    /**
    *** Returns the number of days in the month (1..12) of a leap or non-leap year (0 for an invalid month)
    **/
    public static int getMaxMonthDayCount(int month1, boolean isLeapYear)
    {
        switch (month1) {
            case 2:
                return isLeapYear? 29 : 28;
            case 4: case 6: case 9: case 11:
                return 30;
            case 1: case 3: case 5: case 7: case 8: case 10: case 12:
                return 31;
            default:
                return 0;
        }
    }

    /**
    *** Returns the day number of the date of the DateTime in its time zone
    **/
    public static long getDayNumberFromDate(DateTime dt)
    {
        return (dt != null)? dt.getDayNumber() : 0L;
    }

    /**
    *** Returns the day number of the date (month 1..12)
    **/
    public static long getDayNumberFromDate(int year, int month1, int day)
    {
        return LocalDate.of(year, month1, day).toEpochDay();
    }

    /**
    *** Parses a date argument: seconds since the epoch, or "YYYY/MM/DD[,HH:MM[:SS]]" (also with
    *** '-' in the date and ' ', '/' or 'T' before the time) in the time zone of 'dft' (else the
    *** default time zone).  A date with no time is the start of that day, or its end (23:59:59)
    *** if 'isToDate' is true.
    *** @param dateStr  The date argument
    *** @param dft      The value returned for a blank argument (null for the current time)
    *** @param isToDate True if the argument ends a range
    *** @return The DateTime
    *** @throws DateParseException if the argument is not a valid date
    **/
    public static DateTime parseArgumentDate(String dateStr, DateTime dft, boolean isToDate)
        throws DateTime.DateParseException
    {
        TimeZone tz = (dft != null)? dft.getTimeZone() : TimeZone.getDefault();
        String s = StringTools.trim(dateStr);
        if (s.equals("")) {
            return (dft != null)? dft : new DateTime(tz);
        }
        if (s.matches("\\d+")) {
            return new DateTime(StringTools.parseLong(s, 0L), tz);
        }
        Matcher m = ARG_DATE_PATTERN.matcher(s);
        if (!m.matches()) {
            throw new DateParseException("Invalid date: " + dateStr);
        }
        int year  = Integer.parseInt(m.group(1));
        int month = Integer.parseInt(m.group(2));
        int day   = Integer.parseInt(m.group(3));
        boolean hasTime = (m.group(4) != null);
        int hour  = hasTime? Integer.parseInt(m.group(4)) : (isToDate? 23 : 0);
        int min   = hasTime? Integer.parseInt(m.group(5)) : (isToDate? 59 : 0);
        int sec   = (m.group(6) != null)? Integer.parseInt(m.group(6)) : ((isToDate && !hasTime)? 59 : 0);
        if ((month < 1) || (month > 12) || (day < 1) || (day > getMaxMonthDayCount(month, isLeapYear(year))) ||
            (hour > 23) || (min > 59) || (sec > 59)) {
            throw new DateParseException("Invalid date: " + dateStr);
        }
        return new DateTime(tz, year, month, day, hour, min, sec);
    }

    // ------------------------------------------------------------------------

    private long     timeSec  = 0L;
    private TimeZone timeZone = null;

    /**
    *** Constructor: the current time in the default time zone
    **/
    public DateTime()
    {
        this(DateTime.getCurrentTimeSec(), null);
    }

    /**
    *** Constructor: the specified time (seconds since the epoch) in the default time zone
    **/
    public DateTime(long timeSec)
    {
        this(timeSec, null);
    }

    /**
    *** Constructor: the current time in the specified time zone
    **/
    public DateTime(TimeZone tz)
    {
        this(DateTime.getCurrentTimeSec(), tz);
    }

    /**
    *** Constructor: the specified time (seconds since the epoch) in the specified time zone
    *** (null for the default time zone)
    **/
    public DateTime(long timeSec, TimeZone tz)
    {
        this.timeSec  = timeSec;
        this.timeZone = (tz != null)? tz : TimeZone.getDefault();
    }

    /**
    *** Constructor: the specified date and time in the specified time zone
    *** @param tz      The time zone (null for the default time zone)
    *** @param year    The year
    *** @param month1  The month (1..12)
    *** @param day     The day of the month (1..31)
    *** @param hour24  The hour (0..23)
    *** @param minute  The minute (0..59)
    *** @param second  The second (0..59)
    **/
    public DateTime(TimeZone tz, int year, int month1, int day, int hour24, int minute, int second)
    {
        this.timeZone = (tz != null)? tz : TimeZone.getDefault();
        this.timeSec  = LocalDateTime.of(year, month1, day, hour24, minute, second)
            .atZone(this.timeZone.toZoneId()).toEpochSecond();
    }

    /* this time in its time zone */
    private ZonedDateTime zoned()
    {
        return Instant.ofEpochSecond(this.timeSec).atZone(this.timeZone.toZoneId());
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the time in seconds since the epoch
    **/
    public long getTimeSec()
    {
        return this.timeSec;
    }

    /**
    *** Returns the time zone
    **/
    public TimeZone getTimeZone()
    {
        return this.timeZone;
    }

    /**
    *** Returns the year
    **/
    public int getYear()
    {
        return this.zoned().getYear();
    }

    /**
    *** Returns the day of the week (0=Sunday .. 6=Saturday)
    **/
    public int getDayOfWeek()
    {
        return this.zoned().getDayOfWeek().getValue() % 7;
    }

    /**
    *** Returns the hour of the day (0..23)
    **/
    public int getHour24()
    {
        return this.zoned().getHour();
    }

    /**
    *** Returns the minute of the hour (0..59)
    **/
    public int getMinute()
    {
        return this.zoned().getMinute();
    }

    /**
    *** Returns the day number of the date in this time zone
    **/
    public long getDayNumber()
    {
        return this.zoned().toLocalDate().toEpochDay();
    }

    /**
    *** Formats this time in GMT with a java.text.SimpleDateFormat pattern
    **/
    public String gmtFormat(String fmt)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        sdf.setTimeZone(DateTime.getGMTTimeZone());
        return sdf.format(new Date(this.timeSec * 1000L));
    }

    /**
    *** Returns this time as "YYYY/MM/DD hh:mm:ss ZONE" in its time zone
    **/
    public String toString()
    {
        SimpleDateFormat sdf = new SimpleDateFormat(TOSTRING_FORMAT);
        sdf.setTimeZone(this.timeZone);
        return sdf.format(new Date(this.timeSec * 1000L));
    }

}
