/*
 * Registers the named functions that event rule selectors may call while one event record is
 * evaluated. Each function is an anonymous EventFunctionHandler added through addFunction, whose
 * invokeFunction receives the evaluation map and the argument array already produced by the
 * parser. Handlers that need event context cast the map to EventFunctionMap to reach the event,
 * its device, account, timezone, current and previous location. Boolean answers are encoded as
 * LONG_TRUE or LONG_FALSE, other results as boxed Long, Double or String values, and a wrong
 * argument count or type is answered with null. The static helpers IsDateValid and GetDateTime are
 * shared by the date and weekday functions.
 */
package org.valletia.rule.event;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.TimeZone;

import org.valletia.db.AccountRecord;
import org.valletia.db.BasicPrivateLabel;
import org.valletia.db.StatusCodes;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.DeviceGroup;
import org.valletia.db.tables.Driver;
import org.valletia.db.tables.EventData;
import org.valletia.db.tables.Geozone;
import org.valletia.db.tables.StatusCode;
import org.valletia.db.tables.User;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBNotFoundException;
import org.valletia.dbtypes.DTOBDFault;
import org.valletia.rule.selector.FunctionMap;
import org.valletia.rule.selector.FunctionMapFactory;
import org.valletia.rule.selector.ParserException;
import org.valletia.rule.tables.GeoCorridor;
import org.valletia.util.DateTime;
import org.valletia.util.GeoPoint;
import org.valletia.util.OSTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.RTProperties;
import org.valletia.util.StringTools;

/**
*** <code>EventFunctionMapFactory</code> is a factory of functions available
*** during the evaluation of an EventData record.
**/

public class EventFunctionMapFactory
    extends FunctionMapFactory
{

    // ------------------------------------------------------------------------

    protected static boolean IsDateValid(int day, int month, int year)
    {
        // Validates a day/month/year triple before any DateTime is built from it. The month must
        // be 1..12, the day positive and the year within 1800..2300. Days up to 28 pass without a
        // calendar lookup, since every month has at least that many days. Larger days are compared
        // with the month length for that year, so 29/2/2023 fails while 29/2/2024 passes.
        if ((month < 1) || (month > 12)) {
            return false;
        } else
        if ((day < 1) || (year < 1800) || (year > 2300)) {
            return false;
        } else
        if (day <= 28) {
            return true;
        } else
        if (day > DateTime.getMaxMonthDayCount(month, DateTime.isLeapYear(year))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the DateTime used by $DOW, $WEEKDAY and $WEEKEND when they get at most one argument.
     * With no arguments the fallback dftTSSec is used; with a numeric first argument that value is
     * taken as epoch seconds. Both cases are placed in the map's timezone. Any other first
     * argument leaves the result null, which the callers log as a timestamp parsing error and
     * answer with null. The map must be an EventFunctionMap, or the cast throws.
     */
    protected static DateTime GetDateTime(FunctionMap fmap, Object args[], long dftTSSec)
    {
        EventFunctionMap  eventFMap = (EventFunctionMap)fmap;
        DateTime          dateTime  = null;
        if (args.length == 0) {
            TimeZone tz = eventFMap.getTimeZone();
            dateTime = new DateTime(dftTSSec, tz);
        } else
        if (EventFunctionHandler.IsNumericArg(args[0])) { 
            TimeZone tz = eventFMap.getTimeZone();
            long ts = EventFunctionHandler.LongValue(args[0]);
            dateTime = new DateTime(ts, tz);
        }
        return dateTime;
    }

    // ------------------------------------------------------------------------

    public EventFunctionMapFactory()
    {
    }

    // ------------------------------------------------------------------------

    /* initialize function-handler mapping */
    protected void initFunctions()
    {

        /* input test */
        // Returns true if any of the following if the current StatusCode:
        //   $SC(SCODE,...)
        this.addFunction(new EventFunctionHandler("$SC",
            "$CODE") {
            // Every handler below follows the same shape: usage text, a one-line description, a
            // declared return type and a default value describe the function, getArgCheck gives
            // the accepted counts and argument types, and invokeFunction computes the result.
            public String getUsage() {
                return "Boolean $SC(Long A [, Long B [, Long C [, Long D]]])";
            }
            public String getDescription() {
                return "True iff current StatusCode matches a listed code";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            // The default is the Long encoding of false, the same encoding invokeFunction uses for
            // its boolean answers, so defaults and computed results compare alike.
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            // The ArgCk lists the accepted argument counts first (one to four here) and then the
            // expected type for each position.
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 2, 3, 4, new Class[]{ Long.class, Long.class, Long.class, Long.class });
            }
            // Compares the event's status code with each argument, converted to long and cast to
            // int, and returns true at the first match. For example, with status code 200,
            // $SC(100, 200) fails the first comparison and succeeds on the second; $SC(100)
            // returns false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                // Counts outside 1..4 and non-numeric arguments give null, which handlers use to
                // signal an argument error, rather than false.
                if ((args.length < 1) || (args.length > 4)) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                int statusCode = eventFMap.getStatusCode();
                for (int i = 0; i < args.length; i++) {
                    if (statusCode == (int)LongValue(args[i])) {
                        return LONG_TRUE;
                    }
                }
                return LONG_FALSE;
            }
        });

        /* input state test */
        // Returns true if the specified digital input is on
        //   $SCINP([DIn#1-99], [state=true])
        this.addFunction(new EventFunctionHandler("$SCINP",
            "$DIN", "$ISDIN") {
            public String getUsage() {
                return "Boolean $SCINP([Long X [,Boolean S])";
            }
            public String getDescription() {
                return "True iff StatusCode is digital input (X, if specified) (with state S, if specified)";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, new Class[]{ Long.class, Boolean.class });
            }
            // Supports three forms. With no argument it asks whether the status code is any
            // digital input code. With one argument X it asks whether the code belongs to input X.
            // With two it also requires the on or off state S. X is one-based, while
            // GetDigitalInputIndex is compared against X-1, so $SCINP(1) matches input index 0.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 2) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                // inclIgn stays false for every StatusCodes call in this handler.
                boolean inclIgn = false;
                if (args.length == 0) {
                    int statusCode = eventFMap.getStatusCode();
                    return StatusCodes.IsDigitalInput(statusCode,inclIgn)? LONG_TRUE : LONG_FALSE;
                } else
                if (args.length == 1) {
                    int din      = IntValue(args[0]) - 1;
                    int statCode = eventFMap.getStatusCode();
                    // An X of 0 or less makes din negative, which falls back to the any-input test
                    // used by the zero-argument form.
                    if (din < 0) {
                        return StatusCodes.IsDigitalInput(statCode,inclIgn)? LONG_TRUE : LONG_FALSE;
                    } else 
                    if (din == StatusCodes.GetDigitalInputIndex(statCode)) {
                        return LONG_TRUE;
                    } else {
                        return LONG_FALSE;
                    }
                } else {
                    int din       = IntValue(args[0]) - 1; // 1-based, as in the one-argument form
                    boolean state = BooleanValue(args[1]); // true=ON, false=OFF
                    int statCode  = eventFMap.getStatusCode();
                    // An input number of 0 or less checks only the requested state, for any input.
                    if (din < 0) {
                        if (state) {
                            return StatusCodes.IsDigitalInputOn(statCode,inclIgn)? LONG_TRUE : LONG_FALSE;
                        } else {
                            return StatusCodes.IsDigitalInputOff(statCode,inclIgn)? LONG_TRUE : LONG_FALSE;
                        }
                    } else
                    if (din == StatusCodes.GetDigitalInputIndex(statCode)) {
                        if (state) {
                            return StatusCodes.IsDigitalInputOn(statCode,inclIgn)? LONG_TRUE : LONG_FALSE;
                        } else {
                            return StatusCodes.IsDigitalInputOff(statCode,inclIgn)? LONG_TRUE : LONG_FALSE;
                        }
                    } else {
                        return LONG_FALSE;
                    }
                }
            }
        });

        /* digital input test (legacy) */
        // Returns true if the specified 'inputMask' bit is set
        //   $INP(bit)
        this.addFunction(new EventFunctionHandler("$INP",
            "$INPUT") {
            public String getUsage() {
                return "Boolean $INPUT([Long BIT])";
            }
            public String getDescription() {
                return "True iff Event 'inputMask' BIT is true";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0, 1, new Class[]{ Long.class });
            }
            // Tests the event's inputMask rather than its status code. With no argument any set
            // bit counts. With a bit number B the result is bit B of the mask, so a mask of 0x5
            // with B=2 gives true and with B=1 gives false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData eventDB = eventFMap.getEventData();
                // A map without an event record yields false instead of null, so rules see a plain
                // false rather than an error.
                if (eventDB == null) { return LONG_FALSE; }
                long inpMask = eventDB.getInputMask();
                // bitNum defaults to -1 when no argument is given, which routes to the any-bit
                // test; a negative argument takes the same path.
                int  bitNum  = (args.length > 0)? IntValue(args[0]) : -1;
                if (bitNum < 0) {
                    return (inpMask != 0L)? LONG_TRUE : LONG_FALSE;
                } else {
                    // Java masks a long shift count to its low six bits, so B=64 tests bit 0 and
                    // B=65 tests bit 1.
                    return ((inpMask & (0x01L << bitNum)) != 0L)? LONG_TRUE : LONG_FALSE;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* periodic time values */

        /* day of week from current timestamp, [DAY,MON[,YEAR]], or [tsSec] */
        // Return the day of week for the current Event time Calendar, or tsSec timestamp
        //   $DOW([day,mon,[year]], [tsSec])

        this.addFunction(new EventFunctionHandler("$DOW") {
            public String getUsage() {
                return "Long $DOW([{Timestamp T} | {Long DAY, Long MONTH [, Long YEAR]}])";
            }
            public String getDescription() {
                return "Event time (or T, if specified) day-of-week";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return LONG_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, 3, new Class[]{ Long.class, Long.class, Long.class });
            }
            // Returns the day of the week as 0..6. Zero or one argument uses the event time or the
            // given epoch timestamp through GetDateTime. Two or three arguments are read as DAY,
            // MONTH and optional YEAR and validated with IsDateValid before the date is built.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 3) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                if (args.length <= 1) {
                    // 0 = Sunday
                    // 1 = Monday
                    // ..
                    // 6 = Saturday
                    DateTime dt = EventFunctionMapFactory.GetDateTime(eventFMap, args, eventFMap.getTimestamp());
                    // GetDateTime gives null when its single argument is not numeric; that case is
                    // logged and answered with null.
                    if (dt == null) {
                        Print.logWarn("Timestamp parsing error");
                        return null;
                    }
                    // A zero timestamp, such as an event without a time, reports 0 rather than the
                    // weekday of epoch second 0.
                    if (dt.getTimeSec() == 0L) {
                        return new Long(0L);
                    } else {
                        int dow = dt.getDayOfWeek();
                        return new Long(dow);
                    }
                } else {
                    TimeZone tz = eventFMap.getTimeZone();
                    // verify day/month/year
                    int day       = IntValue(args[0]);
                    int month     = IntValue(args[1]);
                    // Without YEAR, the year of the event timestamp in the map's timezone is used,
                    // so $DOW(25,12) gives the weekday of the 25th of December in the event's
                    // year.
                    int year      = (args.length >= 3)? IntValue(args[2])
                        : new DateTime(eventFMap.getTimestamp(), tz).getYear();
                    // Years up to 99 are read as 2000-based: 24 becomes 2024 and 0 becomes 2000. A
                    // year between 100 and 1799 is left as is and then fails IsDateValid.
                    if (year <= 99) {
                        year += 2000;
                    }
                    if (!IsDateValid(day,month,year)) {
                        Print.logWarn("Invalid Date/Time");
                        return null;
                    }
                    // The date is built at 12:00:00 in the map's timezone, which keeps the instant
                    // well inside the named calendar day before its weekday is read.
                    DateTime dt = new DateTime(tz, year, month, day, 12, 0, 0);
                    int dow = dt.getDayOfWeek();
                    return new Long(dow);
                }
            }
        });

        /* day number from current timestamp, [DAY,MON[,YEAR]], or [tsSec] */
        // Return the day number of the current Event time Calendar, or tsSec timestamp
        //   $DAY([day,mon,[year]], [tsSec])

        this.addFunction(new EventFunctionHandler("$DAY") {
            public String getUsage() {
                return "Long $DAY([{Timestamp T} | {Long DAY, Long MONTH [, Long YEAR]}])";
            }
            public String getDescription() {
                return "Gregorian day of Event, or T, or DAY,MONTH,YEAR";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                // The default is the day number of the current wall-clock date, not of the event
                // date.
                return DateTime.getDayNumberFromDate(new DateTime());
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, 3, new Class[]{ Long.class, Long.class, Long.class });
            }
            // Returns a day number from DateTime.getDayNumberFromDate. With no argument it uses
            // the event time in the map's timezone. With one argument it uses that value as epoch
            // seconds. With two or three arguments it uses an explicit DAY, MONTH[, YEAR], with
            // the same two-digit year rule and validation as $DOW.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 3) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                long dayNum = 0L;
                if (args.length == 0) {
                    DateTime dt = new DateTime(eventFMap.getTimestamp(), eventFMap.getTimeZone());
                    dayNum = DateTime.getDayNumberFromDate(dt);
                } else
                if (args.length == 1) {
                    // Unlike $DOW, a single argument is used directly as epoch seconds without
                    // GetDateTime, and there is no special case for a zero timestamp.
                    DateTime dt = new DateTime(LongValue(args[0]), eventFMap.getTimeZone());
                    dayNum = DateTime.getDayNumberFromDate(dt);
                } else {
                    TimeZone tz = eventFMap.getTimeZone();
                    // day-of-month = 1..31
                    int     day   = IntValue(args[0]);
                    // month-of-year = 1..12
                    int     month = IntValue(args[1]);
                    int     year  = (args.length >= 3)? IntValue(args[2])
                        : new DateTime(eventFMap.getTimestamp(), tz).getYear();
                    if (year <= 99) {
                        year += 2000;
                    }
                    // An invalid date returns null without a log entry, whereas $DOW logs a
                    // warning for the same case.
                    if (!IsDateValid(day,month,year)) {
                        // invalid date
                        return null;
                    }
                    dayNum = DateTime.getDayNumberFromDate(year,month,day);
                }
                return new Long(dayNum);
            }
        });
    
        /* weekday [dom, month[, year]] or [tsSec] */
        // Return true if current time/date occurred on a weekday
        //   $WEEKDAY([day,mon,[year]], [tsSec])
        // Legacy: $WD([day,mon,[year]], [tsSec])
        this.addFunction(new EventFunctionHandler("$WEEKDAY",
            "$WD") { // legacy
            public String getUsage() {
                return "Boolean $WEEKDAY([{Timestamp T} | {Long DAY, Long MONTH [, Long YEAR]}])";
            }
            public String getDescription() {
                return "True iff Event time (or T, if specified) is a weekday";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, 3, new Class[]{ Long.class, Long.class, Long.class });
            }
            // A weekday means day-of-week 1 through 5, Monday to Friday. The argument forms match
            // $DOW. A zero timestamp gives false, so an event without a time is reported as
            // neither a weekday nor a weekend.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 3) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                if (args.length <= 1) {
                    DateTime dt = EventFunctionMapFactory.GetDateTime(eventFMap, args, eventFMap.getTimestamp());
                    if (dt == null) {
                        Print.logWarn("Timestamp parsing error");
                        return null;
                    }
                    if (dt.getTimeSec() == 0L) {
                        return LONG_FALSE;
                    } else {
                        // 0 = Sunday
                        // 1 = Monday
                        // ..
                        // 6 = Saturday
                        int dow = dt.getDayOfWeek();
                        // For example, a Saturday (6) fails dow <= 5 and gives false, while a
                        // Wednesday (3) gives true.
                        return ((dow >= 1) && (dow <= 5))? LONG_TRUE : LONG_FALSE;
                    }
                } else {
                    TimeZone tz = eventFMap.getTimeZone();
                    // verify day/month/year
                    int day       = IntValue(args[0]);
                    int month     = IntValue(args[1]);
                    int year      = (args.length >= 3)? IntValue(args[2])
                        : new DateTime(eventFMap.getTimestamp(), tz).getYear();
                    if (year <= 99) {
                        year += 2000;
                    }
                    // An impossible date such as 31/4 returns null, leaving the rule with an error
                    // rather than a false.
                    if (!IsDateValid(day,month,year)) {
                        return null;
                    }
                    DateTime dt = new DateTime(tz, year, month, day, 12, 0, 0);
                    int dow = dt.getDayOfWeek();
                    return ((dow >= 1) && (dow <= 5))? LONG_TRUE : LONG_FALSE;
                }
            }
        });
    
        /* weekend [dom, month[, year]] or [tsSec] */
        // Return true if current time/date occurred on a weekend
        //   $WEEKEND([day,mon,[year]], [tsSec])
        // Legacy: $WE([day,mon,[year]], [tsSec])
        this.addFunction(new EventFunctionHandler("$WEEKEND",
            "$WE") { // legacy
            public String getUsage() {
                return "Boolean $WEEKEND([{Timestamp T} | {Long DAY, Long MONTH [, Long YEAR]}])";
            }
            public String getDescription() {
                return "True iff Event time (or T, if specified) is a weekend";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, 3, new Class[]{ Long.class, Long.class, Long.class });
            }
            // For any valid time, the result is the exact complement of $WEEKDAY: days 0 (Sunday)
            // and 6 (Saturday) give true. Like $WEEKDAY it returns false for a zero timestamp and
            // null for an invalid date or an unparsable timestamp.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 3) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                if (args.length <= 1) {
                    DateTime dt = EventFunctionMapFactory.GetDateTime(eventFMap, args, eventFMap.getTimestamp());
                    if (dt == null) {
                        Print.logWarn("Timestamp parsing error");
                        return null;
                    }
                    if (dt.getTimeSec() == 0L) {
                        return LONG_FALSE;
                    } else {
                        // 0 = Sunday
                        // 1 = Monday
                        // ..
                        // 6 = Saturday
                        int dow = dt.getDayOfWeek();
                        // The ternary is inverted relative to $WEEKDAY, so any day outside 1..5
                        // counts as a weekend.
                        return ((dow >= 1) && (dow <= 5))? LONG_FALSE : LONG_TRUE;
                    }
                } else {
                    TimeZone tz = eventFMap.getTimeZone();
                    // verify day/month/year
                    int day       = IntValue(args[0]);
                    int month     = IntValue(args[1]);
                    int year      = (args.length >= 3)? IntValue(args[2])
                        : new DateTime(eventFMap.getTimestamp(), tz).getYear();
                    if (year <= 99) {
                        year += 2000;
                    }
                    if (!IsDateValid(day,month,year)) {
                        return null;
                    }
                    DateTime dt = new DateTime(tz, year, month, day, 12, 0, 0);
                    int dow = dt.getDayOfWeek();
                    return ((dow >= 1) && (dow <= 5))? LONG_FALSE : LONG_TRUE;
                }
            }
        });
    
        /* time of day */
        this.addFunction(new EventFunctionHandler("$TOD") {
            public String getUsage() {
                return "Long $TOD([{Timestamp T} | {String HHMM} | {Long HOUR, Long MIN}])";
            }
            public String getDescription() {
                return "Time of day (minute: 0..1440)";
            }
            public Class getReturnType() {
                return Long.class;
            }
            // The default uses the current wall-clock time from a DateTime built without a
            // timezone argument, not the event time.
            public Object getDefaultValue() {
                DateTime dtNow = new DateTime();
                long tod = dtNow.getHour24()*60L + dtNow.getMinute();
                return new Long(tod);
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, new Class[]{ Object.class, Long.class });
            }
            // Returns minutes since midnight, 0..1439 for valid input. The value comes from one of
            // four sources: the event time, an "HH:MM" string, a number that is read as HHMM or as
            // an epoch timestamp, or separate HOUR and MIN numbers. For example, "07:30" gives
            // 450, and 1745 gives 17*60+45 = 1065.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                // [timestamp|"HH:MM"|hr,min]
                if (args.length > 2) {
                    return null;
                }
                long tod = 0;
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                if (args.length == 0) {
                    DateTime dtNow = new DateTime(eventFMap.getTimestamp(), eventFMap.getTimeZone());
                    tod = dtNow.getHour24()*60L + dtNow.getMinute();
                } else
                if (args.length == 1) {
                    if (IsStringArg(args[0])) {
                        // String time argument: HH:MI
                        String tm = ((String)args[0]).trim();
                        // The colon must be present and must not be the first character, so ":30"
                        // and "0730" as strings both return null.
                        int cn = tm.indexOf(":");
                        if (cn <= 0) {
                            // invalid time argument
                            return null;
                        }
                        // Parts that are not numeric parse to -1 and fail the range check, as do
                        // hours over 23 and minutes over 59; "24:00" is therefore rejected in
                        // string form.
                        int hr = StringTools.parseInt(tm.substring(0,cn),-1);
                        int mi = StringTools.parseInt(tm.substring(cn+1),-1);
                        if ((hr < 0) || (hr > 23) || (mi < 0) || (mi > 59)) {
                            // invalid time argument
                            return null;
                        }
                        tod = (hr * 60L) + mi;
                    } else {
                        // Long time argument: HHMM, or timestamp
                        long tm = LongValue(args[0]);
                        if (tm < 0L) {
                            // invalid time argument
                            return null;
                        } else 
                        if (tm <= 2400L) { /* HHMM? */
                            int  hr = (int)(tm / 100L) % 24;
                            int  mi = (int)(tm % 100L) % 60;
                            tod = (hr * 60L) + mi;
                        } else {
                            // TODO: the following interpretation of timestamp may not be accurate
                            DateTime dtNow = new DateTime(tm, eventFMap.getTimeZone());
                            tod = dtNow.getHour24()*60L + dtNow.getMinute();
                        }
                    }
                } else {
                    if (!HasNumericArgs(args)) {
                        return null;
                    }
                    // Two numbers are wrapped into range with the remainder operator, so (25, 70)
                    // becomes 1*60 + 10 = 70.
                    long hr = LongValue(args[0]) % 24L;
                    long mi = LongValue(args[1]) % 60L;
                    tod = (hr * 60L) + mi;
                }
                return new Long(tod);
            }
        });
    
        /* time of day within specified range */
        // Legacy: $TODR(fromHHMM, toHHMM)
        this.addFunction(new EventFunctionHandler("$TODRANGE",
            "$TODR") { // legacy
            public String getUsage() {
                return "Boolean $TODRANGE(Long FROMTOD, Long TOTOD)";
            }
            public String getDescription() {
                return "True iff Event time is within TOD range";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, new Class[]{ Long.class, Long.class });
            }
            // Converts both HHMM bounds to minutes of the day and tests the event's local time
            // against them, inclusive at both ends. When FROM is later than TO the range wraps
            // past midnight. For example, $TODRANGE(2200, 0600) is true at 23:15 (1395 >= 1320)
            // and at 05:00 (300 <= 360), but false at 12:00.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length < 2) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                // getTimestamp(0L) supplies 0 when no time is known, and a non-positive time gives
                // false before any timezone conversion.
                long tsSec = eventFMap.getTimestamp(0L);
                if (tsSec <= 0L) { return LONG_FALSE; }
                DateTime dt        = new DateTime(tsSec, eventFMap.getTimeZone());
                long currTOD       = dt.getHour24()*60L + dt.getMinute();
                long arg0          = LongValue(args[0]);
                long startTOD      = (arg0 / 100L) % 24L * 60L + (arg0 % 100L) % 60L; // TODO: possible "24:00"
                long arg1          = LongValue(args[1]);
                long endTOD        = (arg1 / 100L) % 24L * 60L + (arg1 % 100L) % 60L; // TODO: possible "24:00"
                // When start equals end, only that single minute matches, for example
                // $TODRANGE(1200, 1200) is true only at 12:00.
                if (startTOD <= endTOD) {
                    if (currTOD < startTOD) {
                        return LONG_FALSE;
                    }
                    if (currTOD > endTOD) {
                        return LONG_FALSE;
                    }
                    return LONG_TRUE;
                } else {
                    // In the wrapped case either side of midnight is enough, so the two tests are
                    // joined as alternatives rather than both required.
                    if (currTOD >= startTOD) {
                        return LONG_TRUE;
                    }
                    if (currTOD <= endTOD) {
                        return LONG_TRUE;
                    }
                    return LONG_FALSE;
                }
            }
        });
    
        // ---------------------------------------------------------------------
        /* zone exists */
        // Returns true if the specified Geozone exists in the Account
        //   $ZONEEXISTS(zoneID)
        this.addFunction(new EventFunctionHandler("$ZONE",
            "$ZONEEXISTS") {
            public String getUsage() {
                return "Boolean $ZONE(String zoneID [, Long sortID])";
            }
            public String getDescription() {
                return "True iff the specified zoneID exists";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 2, new Class[]{ String.class, Long.class });
            }
            // Asks Geozone.exists for the zone ID under the event's account. The sort ID is -1
            // when omitted and the second argument converted to int otherwise. A second argument
            // that is not numeric returns null. A DBException is logged and answered with null
            // rather than false, so the rule sees an error.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length < 1) || (args.length > 2)) {
                    return null;
                } else
                if (!IsStringArg(args[0])) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                boolean exists = false;
                if (args.length == 1) {
                    String accountID = eventFMap.getAccountID();
                    String zoneID    = (String)args[0];
                    // Passing -1 as the sort ID is the one-argument form's way of not naming a
                    // particular sort ID; the two-argument branch passes the caller's value in the
                    // same position.
                    int    sortID    = -1;
                    try {
                        exists = Geozone.exists(accountID, zoneID, sortID);
                    } catch (DBException dbe) {
                        Print.logError("DBException: " + dbe.getMessage());
                        return null;
                    }
                } else
                if ((args.length == 2) && IsNumericArg(args[1])) {
                    String accountID = eventFMap.getAccountID();
                    String zoneID    = (String)args[0];
                    int    sortID    = IntValue(args[1]);
                    try {
                        exists = Geozone.exists(accountID, zoneID, sortID);
                    } catch (DBException dbe) {
                        Print.logError("DBException: " + dbe.getMessage());
                        return null;
                    }
                } else {
                    return null;
                }
                return exists? LONG_TRUE : LONG_FALSE;
            }
        });

        // ---------------------------------------------------------------------
        /* in zone */
        // Returns true if the current geozone contains the specified device,
        // and the zone matches the specified purposeID.
        //   $INZONEP("*ACTIVE*")
        // Legacy: $INSIDEP("*ACTIVE*")
        this.addFunction(new EventFunctionHandler("$INZONEP",
            "$INSIDEP") {
            public String getUsage() {
                return "Boolean $INZONEP({String PURPOSE_ID})";
            }
            public String getDescription() {
                return "True iff Event is inside a zone matching purpose";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ String.class });
            }
            // Finds a geozone that holds the current point and matches the purpose ID, then
            // requires the event's device to belong to that zone's device group. A zone found for
            // a device outside its group counts as no zone. An invalid current point gives false
            // without any lookup.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!IsStringArg(args[0])) {
                    return null;
                }
                String       purposeID = (String)args[0];
                EventFunctionMap eventFMap  = (EventFunctionMap)fmap;
                String       accountID = eventFMap.getAccountID();
                String       deviceID  = eventFMap.getDeviceID();
                GeoPoint     gp        = eventFMap.getGeoPoint();
                if (!gp.isValid()) {
                    return LONG_FALSE;
                }
                Geozone  gz = Geozone.getGeozone(accountID, null, gp, purposeID, false);
                // Discarding a zone whose group excludes the device makes a zone shared by other
                // devices invisible to this one.
                if ((gz != null) && !gz.isDeviceInGroup(deviceID)) { gz = null; }
                return (gz != null)? LONG_TRUE : LONG_FALSE;
            }
        });

        /* in zone */
        // Returns true if the current device is currently within the zone
        //   $INZONE(zoneID)
        // -or-
        //   $INZONE(points)
        // Legacy: $IN(zoneID)
        // Legacy: $INSIDE(zoneID)
        this.addFunction(new EventFunctionHandler("$INZONE",
            "$IN", "$INSIDE") { // legacy
            public String getUsage() {
                return "Boolean $INZONE([{String ID} | {Double LAT, Double LON, Double RAD}])";
            }
            public String getDescription() {
                return "True iff Event is inside specified zone(ID), or point(LAT,LON,RAD)";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 3, new Class[]{ Object.class, Double.class, Double.class });
            }
            // Supports three forms. With no argument it asks whether any zone at the current point
            // applies to this device. With a zone ID it tests that zone. With LAT, LON, RAD it
            // tests a circle around a point. Any other argument shape returns null.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 3) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                String  accountID = eventFMap.getAccountID();
                String  deviceID  = eventFMap.getDeviceID();
                if (args.length == 0) {
                    GeoPoint gp = eventFMap.getGeoPoint();
                    // No zone ID or purpose is given, so any zone at the current point qualifies,
                    // subject to the device-group check on the next step.
                    Geozone  gz = Geozone.getGeozone(accountID, null, gp, null, false);
                    if ((gz != null) && !gz.isDeviceInGroup(deviceID)) { gz = null; }
                    return (gz != null)? LONG_TRUE : LONG_FALSE;
                } else
                // zoneID
                if ((args.length == 1) && IsStringArg(args[0])) {
                    Account     acct = eventFMap.getAccount();
                    EventData   ev   = eventFMap.getEventData();
                    String      zn   = (String)args[0];
                    // A geofence-arrival event that already names this zone is accepted without a
                    // geometry test. The ID comparison here is case-sensitive, unlike the
                    // equalsIgnoreCase match used by $ARRIVE.
                    if ((ev != null) && (ev.getStatusCode() == StatusCodes.STATUS_GEOFENCE_ARRIVE)) {
                        String gzid = ev.getGeozoneID();
                        if (!StringTools.isBlank(gzid) && gzid.equals(zn)) {
                            return LONG_TRUE; // assume this to be correct
                        }
                    }
                    GeoPoint gp = eventFMap.getGeoPoint();
                    try {
                        // Otherwise Geozone.containsPoint decides. A zone ID unknown to the
                        // account raises DBNotFoundException, which is logged and answered with
                        // null.
                        return Geozone.containsPoint(acct, zn, gp)? LONG_TRUE : LONG_FALSE;
                    } catch (DBNotFoundException nfe) {
                        Print.logError("DBNotFoundException: " + nfe.getMessage());
                        return null;
                    }
                } else
                // points
                if ((args.length == 3) && HasNumericArgs(args)) {
                    GeoPoint zgp    = new GeoPoint(DoubleValue(args[0]), DoubleValue(args[1]));
                    double   zoneKM = DoubleValue(args[2]);
                    double   distKM = zgp.kilometersToPoint(eventFMap.getGeoPoint());
                    // The distance in kilometres is multiplied by 1000 before the comparison, so
                    // RAD is taken in metres: a point 0.4 km away matches RAD 500 because 400 <=
                    // 500.
                    return ((distKM * 1000.0) <= zoneKM)? LONG_TRUE : LONG_FALSE;
                } else {
                    return null;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* in corridor */
        //   $INCORR(corridorID, [specify previous])
        // Legacy: $CORRIDOR(...)
        this.addFunction(new EventFunctionHandler("$CORRIDOR",
            "$INCORR") {
            public String getUsage() {
                return "Boolean $CORRIDOR([String ID])";
            }
            public String getDescription() {
                return "Return true if inside corridor";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, new Class[]{ String.class, Long.class });
            }
            // Decides whether the current point lies in a corridor, either the named one or, when
            // the name is blank or absent, the device's active corridor. No corridor at all counts
            // as inside. An optional second argument, when true, also reports true if both the
            // current and previous points are outside.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                // $CORRIDOR([corridorID])
                if (args.length > 2) {
                    return null;
                } else
                if ((args.length >= 1) && !IsStringArg(args[0])) { 
                    return null;
                } else
                if ((args.length >= 2) && !IsNumericArg(args[1])) { 
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                String corrName = (args.length >= 1)? StringValue(args[0]) : "";
                // The device is read from the event record, so a map without an event cannot
                // supply an active corridor and the name stays blank.
                if (StringTools.isBlank(corrName)) {
                    EventData ev = eventFMap.getEventData();
                    Device dev = (ev != null)? ev.getDevice() : null;
                    if (dev != null) {
                        // device current/active corridor
                        corrName = dev.getActiveCorridor();
                    }
                }
                if (StringTools.isBlank(corrName)) {
                    // no corridor defined, so by definition we are
                    return LONG_TRUE;
                }
                // A corridor that cannot be found, or a DBException while loading it, gives false;
                // every lookup or containment failure in this handler gives false.
                GeoCorridor geoCorr = null;
                try {
                    geoCorr = GeoCorridor.getGeoCorridor(eventFMap.getAccount(), corrName);
                    if (geoCorr == null) {
                        // specified corridor not found
                        return LONG_FALSE;
                    }
                } catch (DBException dbe) {
                    Print.logException("Unable to retrieve GeoCorridor: " + corrName, dbe);
                    return LONG_FALSE;
                }
                GeoPoint gp = eventFMap.getGeoPoint();
                try {
                    if (geoCorr.containsPoint(gp)) {
                        Print.logDebug("Corridor Contains point: true");
                        return LONG_TRUE;
                    }
                } catch (DBException dbe) {
                    Print.logException("Unable to check GeoCorridor: " + corrName, dbe);
                    return LONG_FALSE;
                }
                // orOutside defaults to false when the second argument is missing, so a current
                // point outside the corridor then gives false.
                boolean orOutside = (args.length >= 2)? BooleanValue(args[1]) : false;
                if (orOutside) {
                    try {
                        // With orOutside set, a device that was outside before and is still
                        // outside reports true, while one that has just left the corridor reports
                        // false.
                        if (!geoCorr.containsPoint(eventFMap.getPreviousGeoPoint())) {
                            Print.logDebug("Corridor Contains point: false (previous out also outside point)");
                            return LONG_TRUE;
                        }
                    } catch (DBException dbe) {
                        Print.logException("Unable to check GeoCorridor: " + corrName, dbe);
                        return LONG_FALSE;
                    }
                }
                Print.logDebug("Corridor Contains point: false");
                return LONG_FALSE;
            }
        });

        // ---------------------------------------------------------------------
        /* departing corridor */
        //   $CDEPART([corridorID])
        // Legacy: $CDEP(...)
        this.addFunction(new EventFunctionHandler("$CDEPART",
            "$CDEP") { // legacy
            public String getUsage() {
                return "Boolean $CDEPART([String ID])";
            }
            public String getDescription() {
                return "True iff Event has departed corridor(ID)";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            // A departure means the current point is outside the corridor while the previous point
            // was inside. An invalid current point, a missing corridor name or an unknown corridor
            // give false. Any DBException gives true, so the rule still fires when the corridor
            // cannot be read.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                // $CDEPART([corridorID])
                if (args.length > 1) {
                    return null;
                } else
                if ((args.length >= 1) && !IsStringArg(args[0])) { 
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                GeoPoint gp = eventFMap.getGeoPoint();
                // Checking the current point before any database work keeps an unknown location
                // from triggering a departure through the DBException path.
                if (!GeoPoint.isValid(gp)) {
                    return LONG_FALSE; // unknown current location, false assumed
                }
                String corrName = (args.length >= 1)? StringValue(args[0]) : "";
                if (StringTools.isBlank(corrName)) {
                    EventData ev = eventFMap.getEventData();
                    Device dev = (ev != null)? ev.getDevice() : null;
                    if (dev != null) {
                        // device current/active corridor
                        corrName = dev.getActiveCorridor();
                    }
                }
                if (StringTools.isBlank(corrName)) {
                    Print.logInfo("Depart Corridor: false (No corridor specified)");
                    return LONG_FALSE;
                }
                GeoCorridor geoCorr = null;
                try {
                    geoCorr = GeoCorridor.getGeoCorridor(eventFMap.getAccount(), corrName);
                    if (geoCorr == null) {
                        // specified corridor not found
                        Print.logInfo("Depart Corridor: false (corridor not found)");
                        return LONG_FALSE;
                    }
                } catch (DBException dbe) {
                    Print.logException("Unable to retrieve Departure GeoCorridor: (true) " + corrName, dbe);
                    return LONG_TRUE; // unable to obtain corridor definition, allow through
                }
                try {
                    if (geoCorr.containsPoint(gp)) {
                        // currently inside corridor
                        Print.logInfo("Depart Corridor: false (currently inside)");
                        return LONG_FALSE;
                    }
                } catch (DBException dbe) {
                    Print.logException("Unable to retrieve Departure GeoCorridor: (true) " + corrName, dbe);
                    return LONG_TRUE; // unable to check corridor, allow through
                }
                // orOutside is fixed at true, so the previous-point test runs on every call that
                // gets this far; a previous point outside the corridor means the device was
                // already out and gives false.
                boolean orOutside = true;
                try {
                    if (orOutside) {
                        GeoPoint prevGP = eventFMap.getPreviousGeoPoint();
                        if (!geoCorr.containsPoint(prevGP)) {
                            Print.logInfo("Depart Corridor: false (already outside)");
                            return LONG_FALSE; // previously outside of corridor
                        }
                    }
                } catch (DBException dbe) {
                    Print.logException("Unable to retrieve Departure GeoCorridor: (true) " + corrName, dbe);
                    return LONG_TRUE; // unable to check corridor, allow through
                }
                Print.logInfo("Depart Corridor: true");
                return LONG_TRUE;
            }
        });

        // ---------------------------------------------------------------------
        /* arriving corridor */
        //   $CARRIVE([corridorID])
        // Legacy: $CARR(...)
        this.addFunction(new EventFunctionHandler("$CARRIVE",
            "$CARR") { // legacy
            public String getUsage() {
                return "Boolean $CARRIVE([String ID])";
            }
            public String getDescription() {
                return "True iff Event has arrived in corridor(ID)";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            // Mirror of $CDEPART: true when the current point is inside the corridor and the
            // previous point was outside. Error handling differs by step: a DBException while
            // loading the corridor or checking the previous point gives true, but one while
            // checking the current point gives false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                // $CARRIVE([corridorID])
                if (args.length > 1) {
                    return null;
                } else
                if ((args.length >= 1) && !IsStringArg(args[0])) { 
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                GeoPoint gp = eventFMap.getGeoPoint();
                if (!GeoPoint.isValid(gp)) {
                    return LONG_FALSE; // unknown current location, false assumed
                }
                String corrName = (args.length >= 1)? StringValue(args[0]) : "";
                if (StringTools.isBlank(corrName)) {
                    EventData ev = eventFMap.getEventData();
                    Device dev = (ev != null)? ev.getDevice() : null;
                    if (dev != null) {
                        // device current/active corridor
                        corrName = dev.getActiveCorridor();
                    }
                }
                if (StringTools.isBlank(corrName)) {
                    Print.logInfo("Arrive Corridor: false (No corridor specified)");
                    return LONG_FALSE;
                }
                GeoCorridor geoCorr = null;
                try {
                    geoCorr = GeoCorridor.getGeoCorridor(eventFMap.getAccount(), corrName);
                    if (geoCorr == null) {
                        // specified corridor not found
                        Print.logInfo("Arrive Corridor: false (corridor not found)");
                        return LONG_FALSE;
                    }
                } catch (DBException dbe) {
                    Print.logException("Unable to retrieve Arrival GeoCorridor: (true) " + corrName, dbe);
                    return LONG_TRUE; // unable to obtain corridor definition, allow through
                }
                try {
                    if (!geoCorr.containsPoint(gp)) {
                        // currently outside corridor
                        Print.logInfo("Arrive Corridor: false (currently outside)");
                        return LONG_FALSE;
                    }
                } catch (DBException dbe) {
                    Print.logException("Unable to retrieve Arrival GeoCorridor: (false) " + corrName, dbe);
                    return LONG_FALSE; // unable to check corridor, fail
                }
                // orInside is fixed at true, so a previous point already inside the corridor
                // suppresses the arrival on every call that gets this far.
                boolean orInside = true;
                try {
                    if (orInside) {
                        GeoPoint prevGP = eventFMap.getPreviousGeoPoint();
                        if (geoCorr.containsPoint(prevGP)) {
                            Print.logInfo("Arrive Corridor: false (already inside)");
                            return LONG_FALSE; // previously inside of corridor
                        }
                    }
                } catch (DBException dbe) {
                    Print.logException("Unable to retrieve Arrival GeoCorridor: (true) " + corrName, dbe);
                    return LONG_TRUE; // unable to check corridor, allow through
                }
                Print.logInfo("Arrive Corridor: true");
                return LONG_TRUE;
            }
        });

        // ---------------------------------------------------------------------
        /* distance */
        // Get distance (in meters) to the previous point, the specified device, or the specified point
        //   $DISTANCE([deviceID | lat,lon])
        this.addFunction(new EventFunctionHandler("$DISTANCE") {
            public String getUsage() {
                return "Double $DISTANCE([Double LAT, Double LON])";
            }
            public String getDescription() {
                return "The Event distance to the specified point(LAT,LON) in meters";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 2, new Class[]{ Double.class, Double.class });
            }
            // Returns metres from the current point to one reference: the previous point with no
            // argument, a device's last valid location with one string ID, or a coordinate with
            // LAT, LON. Unusable points, an unknown device and database errors return the large
            // constant rather than null, so a comparison such as $DISTANCE() > 500 reads them as
            // far away.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 2) {
                    return null;
                } else
                if ((args.length == 1) && !IsStringArg(args[0])) {
                    return null;
                } else
                if ((args.length == 2) && !HasNumericArgs(args)) { 
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                if (args.length == 0) {
                    // get distance from last completed segment
                    if (!eventFMap.getGeoPoint().isValid()) {
                        // unknown current location
                        return new Double(2.0015114442035925E07); // large value
                    }
                    // The previous point may be null or invalid when no earlier location exists;
                    // either case yields the large constant.
                    GeoPoint gp = eventFMap.getPreviousGeoPoint();
                    if ((gp != null) && gp.isValid()) {
                        double distM = gp.kilometersToPoint(eventFMap.getGeoPoint()) * 1000.0;
                        return new Double(distM);
                    }
                    return new Double(2.0015114442035925E07); // large value
                } else
                if (args.length == 1) {
                    // get distance from specified device ID
                    String devID = (String)args[0];
                    try {
                        // The device is looked up in the event's account, and its last valid
                        // location is requested only when the device exists. A missing device, a
                        // device without a location, or a DBException are each logged as warnings
                        // and fall through to the large constant.
                        Device dev = Device.getDevice(eventFMap.getAccount(), devID);
                        GeoPoint gp = (dev != null)? dev.getLastValidLocation(true) : null;
                        if (dev == null) {
                            Print.logWarn("Device not found: " + eventFMap.getAccountID() + "/" + devID);
                        } else
                        if (gp != null) {
                            double distM = gp.kilometersToPoint(eventFMap.getGeoPoint()) * 1000.0;
                            return new Double(distM);
                        } else {
                            Print.logWarn("Unknown Device location: " + eventFMap.getAccountID() + "/" + devID);
                        }
                    } catch (DBException dbe) {
                        Print.logWarn("Device DBException: " + eventFMap.getAccountID() + "/" + devID + " [" + dbe);
                    }
                    return new Double(2.0015114442035925E07); // large value
                } else
                if (args.length >= 2) {
                    // get distance to specified point
                    if (!eventFMap.getGeoPoint().isValid()) {
                        // unknown current location
                        return new Double(2.0015114442035925E07); // large value
                    }
                    // The target built from LAT and LON is checked separately from the current
                    // point; if either is invalid the large constant is returned.
                    GeoPoint gp = new GeoPoint(DoubleValue(args[0]), DoubleValue(args[1]));
                    if (gp.isValid()) {
                        double distM = gp.kilometersToPoint(eventFMap.getGeoPoint()) * 1000.0;
                        return new Double(distM);
                    }
                    return new Double(2.0015114442035925E07); // large value
                } else {
                    return null;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* near (in radius: from specified device or point) */
        // Return true if we are near the specified device or point
        //   $NEAR(deviceID,radiusMeters)
        // -or-
        //   $NEAR(lat,lon,radiusMeters)
        this.addFunction(new EventFunctionHandler("$NEAR") {
            public String getUsage() {
                return "Boolean $NEAR({String ID, Double RAD} | {Double LAT, Double LON, Double RAD})";
            }
            public String getDescription() {
                return "True iff Event is near specified device(ID,RAD)/point(LAT,LON,RAD)";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, 3, new Class[]{ Object.class, Double.class, Double.class });
            }
            // True when the current point is within a radius in metres of a device's last valid
            // location (ID, RAD) or of a coordinate (LAT, LON, RAD); a distance equal to the
            // radius counts as near. For example, 180 m from the target with RAD 200 gives true,
            // and 250 m gives false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length < 2) || (args.length > 3)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                if (args.length == 2) {
                    if (IsStringArg(args[0]) && IsNumericArg(args[1])) {
                        String devID = (String)args[0];
                        try {
                            Device dev = Device.getDevice(eventFMap.getAccount(), devID);
                            GeoPoint gp = (dev != null)? dev.getLastValidLocation(true) : null;
                            if (dev == null) {
                                Print.logWarn("Device not found: " + eventFMap.getAccountID() + "/" + devID);
                            } else
                            if (gp != null) {
                                double radiusM = DoubleValue(args[1]);
                                double distM   = gp.kilometersToPoint(eventFMap.getGeoPoint()) * 1000.0;
                                return (distM <= radiusM)? LONG_TRUE: LONG_FALSE;
                            } else {
                                Print.logWarn("Unknown Device location: " + eventFMap.getAccountID() + "/" + devID);
                            }
                        } catch (DBException dbe) {
                            Print.logWarn("Device DBException: " + eventFMap.getAccountID() + "/" + devID + " [" + dbe);
                        }
                        // Device lookup problems give false rather than null, so an unknown device
                        // simply reads as not near.
                        return LONG_FALSE;
                    } else {
                        return null;
                    }
                } else
                if (HasNumericArgs(args)) {
                    GeoPoint zgp    = new GeoPoint(DoubleValue(args[0]), DoubleValue(args[1]));
                    double   radius = DoubleValue(args[2]);
                    double   distM  = zgp.kilometersToPoint(eventFMap.getGeoPoint()) * 1000.0;
                    return (distM <= radius)? LONG_TRUE: LONG_FALSE;
                } else {
                    return null;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* arrived at purpose zone */
        //   $ARRIVEP(purposeID)
        // Legacy: $ARRIVEPURPOSE(purposeID)
        this.addFunction(new EventFunctionHandler("$ARRIVEP",
            "$ARRIVEPURPOSE") { // legacy
            public String getUsage() {
                return "Boolean $ARRIVEP(String PURPOSE_ID)";
            }
            public String getDescription() {
                return "True iff Event has arrived at zone matching purpose";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ String.class });
            }
            // Arrival at a zone chosen by purpose. The current point must lie in a matching zone
            // that is an arrival zone for this device. The previous point must be absent or
            // outside that same zone. A null previous point is read as a fresh arrival.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!IsStringArg(args[0])) {
                    return null;
                }
                String       purposeID = (String)args[0];
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                String       accountID = eventFMap.getAccountID();
                String       deviceID  = eventFMap.getDeviceID();
                GeoPoint     gp        = eventFMap.getGeoPoint();
                if (!gp.isValid()) {
                    // unknown current location
                    return LONG_FALSE;
                }
                // The purpose filter narrows which zone is returned for the current point; a null
                // result means no zone of that purpose holds the device now.
                Geozone  gz = Geozone.getGeozone(accountID, null, gp, purposeID, false);
                if (gz == null) {
                    return LONG_FALSE;
                } else 
                if (!gz.isArrivalZone(deviceID)) { 
                    // not an arrival zone
                    return LONG_FALSE;
                }
                GeoPoint gpPrev = eventFMap.getPreviousGeoPoint();
                if (gpPrev == null) {
                    // no previous location, assume just arrived
                    return LONG_TRUE;
                }
                // The previous point is tested against the zone found for the current point, so
                // moving between two zones of the same purpose counts as arriving at the new one.
                if (gz.containsPoint(gpPrev)) {
                    // previous point was in the same zone
                    return LONG_FALSE;
                }
                return LONG_TRUE;
            }
        });

        // ---------------------------------------------------------------------
        /* depart purpose */
        //   $DEPARTP(purposeID)
        // Legacy: $DEPARTPURPOSE(purposeID)
        this.addFunction(new EventFunctionHandler("$DEPARTP",
            "$DEPARTPURPOSE") { // legacy
            public String getUsage() {
                return "Boolean $DEPARTP(String PURPOSE_ID)";
            }
            public String getDescription() {
                return "True iff Event has departed from zone matching purpose";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ String.class });
            }
            // Reverse of $ARRIVEP. The zone is looked up at the previous point, must match the
            // purpose, and must be a departure zone for this device. The current point must lie
            // outside it. The previous point is checked for null before the lookup, so a null
            // previous point counts as a departure even when no zone would match.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!IsStringArg(args[0])) {
                    return null;
                }
                String       purposeID = (String)args[0];
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                String       accountID = eventFMap.getAccountID();
                String       deviceID  = eventFMap.getDeviceID();
                GeoPoint     gp        = eventFMap.getGeoPoint();
                if (!gp.isValid()) {
                    // unknown current location
                    return LONG_FALSE;
                }
                GeoPoint gpPrev = eventFMap.getPreviousGeoPoint();
                if (gpPrev == null) {
                    // no previous location, assume just departed
                    return LONG_TRUE;
                }
                // Looking up at the previous point is what identifies the zone being left, since
                // the current point may be in no zone at all.
                Geozone  gz = Geozone.getGeozone(accountID, null, gpPrev, purposeID, false);
                if (gz == null) {
                    return LONG_FALSE;
                } else 
                if (!gz.isDepartureZone(deviceID)) { 
                    // not a departure zone
                    return LONG_FALSE;
                }
                if (gz.containsPoint(gp)) {
                    // current point is still within the same zone
                    return LONG_FALSE;
                }
                return LONG_TRUE;
            }
        });

        // ---------------------------------------------------------------------
        /* arrived zone */
        //   $ARRIVE([zoneID])
        // Legacy: $ARR(...)
        // Legacy: $ARRIVED(...)
        this.addFunction(new EventFunctionHandler("$ARRIVE",
            "$ARR", "$ARRIVED") { // legacy
            public String getUsage() {
                return "Boolean $ARRIVE([{String ID}[,{String ID}} | {Double LAT, Double LON, Double RAD}])";
            }
            public String getDescription() {
                return "True iff Event has arrived at zone(ID), or point(LAT,LON,RAD)";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, 3, new Class[]{ Object.class, Object.class, Object.class });
            }
            // Every form needs the current point inside and the previous point outside or absent.
            // With no argument, the zone at the current point must be an arrival zone for the
            // device. With one to three zone IDs, each named zone is tried in turn without the
            // arrival-zone flag. With LAT, LON, RAD, a circle in metres is used. Unmatched
            // argument shapes return null.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 3) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                String  accountID = eventFMap.getAccountID();
                String  deviceID  = eventFMap.getDeviceID();
                if (args.length == 0) {
                    // we must currently be inside of an arrival geozone
                    GeoPoint gp = eventFMap.getGeoPoint();
                    if (!gp.isValid()) {
                        // unknown current location
                        return LONG_FALSE;
                    }
                    Geozone gz = Geozone.getGeozone(accountID, null, gp, null, false);
                    if (gz == null) {
                        return LONG_FALSE;
                    } else 
                    if (!gz.isArrivalZone(deviceID)) { 
                        // not an arrival zone
                        return LONG_FALSE;
                    }
                    // Only after the arrival-zone check passes is the previous point consulted; a
                    // null previous point ends the test with true.
                    GeoPoint gpPrev = eventFMap.getPreviousGeoPoint();
                    if (gpPrev == null) {
                        // no previous location, assume just arrived
                        return LONG_TRUE;
                    } else 
                    if (gz.containsPoint(gpPrev)) {
                        // previous point was still within the same zone
                        return LONG_FALSE;
                    } else {
                        // previous point was not within the same zone
                        return LONG_TRUE;
                    }
                } else
                if ((args.length >= 1) && HasStringArgs(args)) {
                    // we must have previously been located outside of the geozone
                    // some sort of geozone ID was supplied
                    GeoPoint gp = eventFMap.getGeoPoint();
                    if (!gp.isValid()) {
                        // unknown current location
                        return LONG_FALSE;
                    }
                    // IDs are tried in order and blank ones are skipped. The first zone that holds
                    // the current point and did not hold the previous one returns true. For
                    // example, $ARRIVE('yard','depot') with the device now in 'depot' and
                    // previously in 'yard' returns true at the second ID.
                    for (int i = 0; i < args.length; i++) {
                        String zoneID = (String)args[i];
                        if (StringTools.isBlank(zoneID)) {
                            continue;
                        }
                        // getGeozone is asked for this ID at the current point, and the returned
                        // ID is compared case-insensitively so a result for a different zone does
                        // not count as a match.
                        Geozone gz = Geozone.getGeozone(accountID, zoneID, gp, null, false);
                        if ((gz != null) && gz.getGeozoneID().equalsIgnoreCase(zoneID)) {
                            // * we must be in the correctly named geozone
                            // * we must have previously been located outside of the same geozone
                            GeoPoint gpPrev = eventFMap.getPreviousGeoPoint();
                            if (gpPrev == null) {
                                // no previous location, assume just arrived
                                return LONG_TRUE;
                            } else 
                            if (!gz.containsPoint(gpPrev)) {
                                // previous point was not within the same zone
                                return LONG_TRUE;
                            }
                        }
                    }
                    // Reaching the end means no listed zone showed a fresh entry, including the
                    // case where every ID was blank.
                    return LONG_FALSE;
                } else
                if ((args.length == 3) && HasNumericArgs(args)) {
                    // we must have previously been located outside of the specified geozone
                    double lat = DoubleValue(args[0]);
                    double lon = DoubleValue(args[1]);
                    double rad = DoubleValue(args[2]);
                    // An invalid centre returns null, which signals an error, while a zero or
                    // negative radius returns false.
                    GeoPoint dgp = new GeoPoint(lat, lon);
                    if (!dgp.isValid()) {
                        // invalid point specification
                        return null;
                    } else
                    if (rad <= 0.0) {
                        // invalid radius specification (always fail)
                        return LONG_FALSE;
                    }
                    // * we must currently be within the specified geozone
                    GeoPoint gp = eventFMap.getGeoPoint();
                    if (!gp.isValid()) {
                        // unknown current location
                        return LONG_FALSE;
                    }
                    // Inside means a distance in metres of at most RAD, and the previous point
                    // must be strictly farther than RAD. For example, RAD 100 with the current
                    // point at 90 m and the previous at 100 m gives false, because 100 is not
                    // greater than 100.
                    if ((dgp.kilometersToPoint(gp) * 1000.0) <= rad) {
                        // * we must have previously been located completely outside of the specified geozone
                        GeoPoint gpPrev = eventFMap.getPreviousGeoPoint();
                        if (gpPrev == null) {
                            // no previous location, assume just arrived
                            return LONG_TRUE;
                        } else 
                        if ((dgp.kilometersToPoint(gpPrev) * 1000.0) > rad) {
                            // previous point was not within the same zone
                            return LONG_TRUE;
                        } else {
                            // previous point was already within the same zone
                            return LONG_FALSE;
                        }
                    } else {
                        return LONG_FALSE;
                    }
                } else {
                    return null;
                }
            }
        });

        /* departed zone */
        //   $DEPART([zoneID])
        // Legacy: $DEP(...)
        // Legacy: $DEPARTED(...)
        this.addFunction(new EventFunctionHandler("$DEPART",
            "$DEP", "$DEPARTED") { // legacy
            public String getUsage() {
                return "Boolean $DEPART([{String ID} | {Double LAT, Double LON, Double RAD}])";
            }
            public String getDescription() {
                return "True iff Event has departed zone(ID), or point(LAT,LON,RAD)";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, 3, new Class[]{ Object.class, Object.class, Object.class });
            }
            // Mirror of $ARRIVE: the zone is located at the previous point and the current point
            // must lie outside it. With no argument the previous zone must be a departure zone for
            // the device; the ID form skips that flag. A missing previous point counts as a
            // departure once the current point is valid, except in the ID form when every ID is
            // blank.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 3) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                String  accountID = eventFMap.getAccountID();
                String  deviceID  = eventFMap.getDeviceID();
                if (args.length == 0) {
                    // we must currently be outside of the previous geozone
                    GeoPoint gp = eventFMap.getGeoPoint();
                    if (!gp.isValid()) {
                        // unknown current location
                        return LONG_FALSE;
                    }
                    // The previous point is checked before the zone lookup, because the lookup
                    // itself needs that point.
                    GeoPoint gpPrev = eventFMap.getPreviousGeoPoint();
                    if (gpPrev == null) {
                        // no previous location, assume just departed
                        return LONG_TRUE;
                    }
                    Geozone  gz = Geozone.getGeozone(accountID, null, gpPrev, null, false);
                    if (gz == null) {
                        // previous point not in a zone
                        return LONG_FALSE;
                    } else 
                    if (!gz.isDepartureZone(deviceID)) { 
                        // previous zone is not a departure zone
                        return LONG_FALSE;
                    } else
                    if (gz.containsPoint(gp)) {
                        // current point is still within the same zone
                        return LONG_FALSE;
                    }
                    return LONG_TRUE;
                } else
                if ((args.length >= 1) && HasStringArgs(args)) {
                    // we must have previously been located inside of the geozone
                    // some sort of geozone ID was supplied
                    GeoPoint gp = eventFMap.getGeoPoint();
                    if (!gp.isValid()) {
                        // unknown current location
                        return LONG_FALSE;
                    }
                    for (int i = 0; i < args.length; i++) {
                        String zoneID = (String)args[i];
                        if (StringTools.isBlank(zoneID)) {
                            continue;
                        }
                        // The previous point is fetched inside the loop, after blank IDs are
                        // skipped, so a list of only blank IDs never reaches the null-previous
                        // shortcut.
                        GeoPoint gpPrev = eventFMap.getPreviousGeoPoint();
                        if (gpPrev == null) {
                            // no previous location, assume just departed
                            return LONG_TRUE;
                        }
                        // The lookup uses the previous point, the reverse of $ARRIVE, and the
                        // current point must be outside the zone returned and the IDs must match
                        // ignoring case.
                        Geozone gz = Geozone.getGeozone(accountID, zoneID, gpPrev, null, false);
                        if ((gz != null) && 
                            gz.getGeozoneID().equalsIgnoreCase(zoneID) &&
                            !gz.containsPoint(gp)) {
                            // * we must have previously been located inside of the correctly named geozone
                            // * we must be currently outside of the same geozone
                            return LONG_TRUE;
                        }
                    }
                    return LONG_FALSE;
                } else
                if ((args.length == 3) && HasNumericArgs(args)) {
                    // we must have previously been located inside of the specified geozone
                    double lat = DoubleValue(args[0]);
                    double lon = DoubleValue(args[1]);
                    double rad = DoubleValue(args[2]);
                    GeoPoint dgp = new GeoPoint(lat, lon);
                    if (!dgp.isValid()) {
                        // invalid point specification
                        return null;
                    } else
                    if (rad <= 0.0) {
                        // invalid radius specification (always fail)
                        return LONG_FALSE;
                    }
                    // * we must currently be outside of the specified geozone
                    GeoPoint gp = eventFMap.getGeoPoint();
                    if (!gp.isValid()) {
                        // unknown current location
                        return LONG_FALSE;
                    }
                    // Outside means strictly farther than RAD, and inside before means at most
                    // RAD. For example, RAD 100 with the current point at 120 m and the previous
                    // at 80 m gives true.
                    if ((dgp.kilometersToPoint(gp) * 1000.0) > rad) {
                        // * we must have previously been located inside of the specified geozone
                        GeoPoint gpPrev = eventFMap.getPreviousGeoPoint();
                        if (gpPrev == null) {
                            // no previous location, assume just departed
                            return LONG_TRUE;
                        } else 
                        if ((dgp.kilometersToPoint(gpPrev) * 1000.0) <= rad) {
                            // previous point was within the geozone
                            return LONG_TRUE;
                        } else {
                            // previous point was not within the same zone
                            return LONG_FALSE;
                        }
                    } else {
                        return LONG_FALSE;
                    }
                } else {
                    return null;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* arrived / departed zone */
        //   $ARRDEP([zoneID])
        // Legacy: $XZONE([zoneID])
        this.addFunction(new EventFunctionHandler("$ARRDEP",
            "$XZONE") { // legacy
            public String getUsage() {
                return "Boolean $ARRDEP([{String ID} | {Double LAT, Double LON, Double RAD}])";
            }
            public String getDescription() {
                return "True iff Event has arrived/departed zone(ID), or point(LAT,LON,RAD)";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 3, new Class[]{ Object.class, Double.class, Double.class });
            }
            // True when the device crossed a zone boundary in either direction between the
            // previous and current points. With no argument the zones at both points are compared
            // by ID. With a zone ID, presence in that zone at each point is compared. With LAT,
            // LON, RAD a circle is compared. An unusable current or previous point leaves that
            // side's zone null.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 3) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                String  accountID = eventFMap.getAccountID();
                String  deviceID  = eventFMap.getDeviceID();
                if (args.length == 0) {
                    // arrived or departed from a geozone
                    GeoPoint gp = eventFMap.getGeoPoint();
                    Geozone gzCurr = GeoPoint.isValid(gp)? 
                        Geozone.getGeozone(accountID, null, gp, null, false) : null;
                    GeoPoint gpPrev = eventFMap.getPreviousGeoPoint();
                    Geozone gzPrev = GeoPoint.isValid(gpPrev)? 
                        Geozone.getGeozone(accountID, null, gpPrev, null, false) : null;
                    // The order matters: the same-zone test runs before the arrival test, so
                    // staying in one zone gives false even if it is an arrival zone. When the
                    // current zone is not an arrival zone, a previous zone that is a departure
                    // zone still gives true.
                    if ((gzPrev == null) && (gzCurr == null)) {
                        // there was no previous or current geozone
                        return LONG_FALSE;
                    } else
                    if ((gzPrev != null) && (gzCurr != null) && gzCurr.getGeozoneID().equalsIgnoreCase(gzPrev.getGeozoneID())) {
                        // the previous and current geozone are the same
                        return LONG_FALSE;
                    } else
                    if ((gzCurr != null) && gzCurr.isArrivalZone(deviceID)) {
                        // just arrived
                        return LONG_TRUE;
                    } else
                    if ((gzPrev != null) && gzPrev.isDepartureZone(deviceID)) {
                        // just departed
                        return LONG_TRUE;
                    } else {
                        // this doesn't quite make sense to happen
                        return LONG_FALSE;
                    }
                } else
                if ((args.length == 1) && IsStringArg(args[0])) {
                    // arrived or departed from the specified geozone
                    String zoneID = (String)args[0];
                    if (StringTools.isBlank(zoneID)) {
                        return LONG_FALSE;
                    }
                    GeoPoint gp = eventFMap.getGeoPoint();
                    // Both lookups pass the zone ID; exactly one of the two results being non-null
                    // is treated as a crossing, and the arrival or departure flags are not
                    // consulted in this form.
                    Geozone gzCurr = GeoPoint.isValid(gp)? 
                        Geozone.getGeozone(accountID, zoneID, gp, null, false) : null;
                    GeoPoint gpPrev = eventFMap.getPreviousGeoPoint();
                    Geozone gzPrev = GeoPoint.isValid(gpPrev)? 
                        Geozone.getGeozone(accountID, zoneID, gpPrev, null, false) : null;
                    if ((gzPrev == null) && (gzCurr == null)) {
                        // never in the specified geozone
                        return LONG_FALSE;
                    } else
                    if ((gzPrev != null) && (gzCurr != null)) {
                        // we are currently inside and previously inside of the same geozone
                        return LONG_FALSE;
                    } else
                    if (gzCurr != null) {
                        // just arrived in the specified geozone
                        return LONG_TRUE;
                    } else
                    if (gzPrev != null) {
                        // just departed from the specified geozone
                        return LONG_TRUE;
                    } else {
                        // this doesn't quite make sense to happen
                        return LONG_FALSE;
                    }
                } else
                if ((args.length == 3) && HasNumericArgs(args)) {
                    double lat = DoubleValue(args[0]);
                    double lon = DoubleValue(args[1]);
                    double rad = DoubleValue(args[2]);
                    GeoPoint dgp = new GeoPoint(lat, lon);
                    if (!dgp.isValid()) {
                        // invalid point specification
                        return null;
                    } else
                    if (rad <= 0.0) {
                        // invalid radius specification (always fail)
                        return LONG_FALSE;
                    }
                    GeoPoint gp = eventFMap.getGeoPoint();
                    if (!GeoPoint.isValid(gp)) {
                        // unknown current location
                        return LONG_FALSE;
                    }
                    boolean arrived = ((dgp.kilometersToPoint(gp) * 1000.0) <= rad);
                    GeoPoint gpPrev = eventFMap.getPreviousGeoPoint();
                    // pdKM is -1 when the previous point is invalid, which makes departed (inside
                    // before) false; a device now inside with no usable previous point therefore
                    // counts as arrived.
                    double pdKM = GeoPoint.isValid(gpPrev)? dgp.kilometersToPoint(gpPrev) : -1.0;
                    boolean departed = ((pdKM >= 0.0) && ((pdKM * 1000.0) <= rad));
                    // arrived means inside now and departed means inside before, and the result is
                    // true only when they differ. For example, 50 m now and 150 m before with RAD
                    // 100 is an arrival.
                    if (arrived && departed) {
                        // inside now, inside before
                        return LONG_FALSE;
                    } else
                    if (!arrived && !departed) {
                        // outside now, outside before
                        return LONG_FALSE;
                    } else
                    if (arrived) {
                        // inside now, outside before
                        return LONG_TRUE;
                    } else
                    if (departed) {
                        // outside now, inside before
                        return LONG_TRUE;
                    } else {
                        // something else happened
                        return LONG_FALSE;
                    }
                } else {
                    return null;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* parked */

        /* is parked */
        // Returns if this is currently a parked Device
        // $ISPARKED()
        this.addFunction(new EventFunctionHandler("$ISPARKED",
            "$PARKED") {
            public String getUsage() {
                return "Boolean $ISPARKED()";
            }
            public String getDescription() {
                return "True iff Device is parked";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            // Delegates to Device.isParked for the map's device; a map without a device reports
            // false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 0) {
                    return null;
                }
                // Get Device
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                Device dev = eventFMap.getDevice();
                return ((dev != null) && dev.isParked())? LONG_TRUE : LONG_FALSE;
            }
        });

        /* is parked and in violation */
        // Returns if this is currently a parked Device outside of its parked radius
        // $PARKVIO()
        this.addFunction(new EventFunctionHandler("$PARKVIO",
            "$PDEPART", "$PARKEDVIO") {
            public String getUsage() {
                return "Boolean $PARKVIO()";
            }
            public String getDescription() {
                return "True iff Device is parked and is outside parked radius";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            // Passes the current event point to Device.isParkedViolation, which decides whether
            // the parked device has moved outside its allowed radius; no device gives false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 0) {
                    return null;
                }
                // Get Device
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                Device dev = eventFMap.getDevice();
                return ((dev != null) && dev.isParkedViolation(eventFMap.getGeoPoint()))? LONG_TRUE : LONG_FALSE;
            }
        });

        // ---------------------------------------------------------------------
        /* stopped */

        /* seconds stopped */
        // Returns the number of seconds stopped (or zero if not stopped)
        //   $STOPSEC()
        this.addFunction(new EventFunctionHandler("$STOPSEC") {
            public String getUsage() {
                return "Boolean $STOPSEC()";
            }
            public String getDescription() {
                return "Number of seconds stopped (0 if not stopped)";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return LONG_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            // Seconds between the device's last stop time and the event timestamp, provided the
            // event speed is zero and the last stop is more recent than the last start; otherwise
            // 0. For example, a stop at 1000, a start at 400 and an event at 1300 gives 300.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 0) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev  = eventFMap.getEventData();
                // The device comes from the event record rather than from the map's own device, so
                // a map without an event reports 0.
                Device    dev = (ev != null)? ev.getDevice() : null;
                if (dev == null) {
                    return LONG_ZERO;
                }
                double kph = ev.getSpeedKPH();
                if (kph > 0.0) {
                    // StopSec is only available if this device is currently stopped.
                    return LONG_ZERO;
                }
                long evTS  = ev.getTimestamp();
                long lastS = dev.getLastStartTime();
                long lastT = dev.getLastStopTime();
                // A stop time of 0 means none is recorded, and a start newer than the stop means
                // the device moved since, so both cases give 0.
                long stopSec = (lastT > 0L) && (lastT > lastS)? (evTS - lastT) : 0L;
                return new Long(stopSec);
            }
        });

        /* stopped for n seconds */
        // Returns true if the device has been stopped for at least the specified number of seconds
        //   $STOPPED()
        //   $STOPPED(seconds)
        // Legacy: $ISSTOPPED([seconds])
        this.addFunction(new EventFunctionHandler("$STOPPED",
            "$ISSTOPPED") { // legacy
            public String getUsage() {
                return "Boolean $STOPPED([Long SEC])";
            }
            public String getDescription() {
                return "True is stopped for specified seconds";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Long.class });
            }
            // Like $STOPSEC, but measures from the last stop time to the current wall-clock second
            // instead of the event timestamp. With SEC it is true when that span is at least SEC;
            // without it, true when the span is positive. For example, stopped at 1000 and now
            // 1600 makes $STOPPED(600) true.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev  = eventFMap.getEventData();
                Device    dev = (ev != null)? ev.getDevice() : null;
                if (dev == null) {
                    return LONG_FALSE;
                }
                double kph = ev.getSpeedKPH();
                if (kph > 0.0) {
                    // only available if this device is currently stopped.
                    return LONG_FALSE;
                }
                long lastS = dev.getLastStartTime();
                long lastT = dev.getLastStopTime();
                long sec0  = DateTime.getCurrentTimeSec();
                long stopSec = (lastT > 0L) && (lastT > lastS)? (sec0 - lastT) : 0L;
                if (args.length >= 1) {
                    return (stopSec >= LongValue(args[0]))? LONG_TRUE : LONG_FALSE;
                } else {
                    return (stopSec > 0L)? LONG_TRUE : LONG_FALSE;
                }
            }
        });
    
        // ---------------------------------------------------------------------
        /* dormant */

        /* dormant for n seconds (since last motion status change) */
        // Returns the number of seconds since the last motion status event, or returns
        // true/false if comparing against the specified number of seconds.
        /* Tests are performed against the status codes 0xF111, 0xF113, 0xF112 */
        //   $DORMANT()
        //   $DORMANT(15*60)
        this.addFunction(new EventFunctionHandler("$DORMANT") {
            public String getUsage() {
                return "Seconds $DORMANT([Long E])";
            }
            public String getDescription() {
                return "Number of seconds since stop/inMotion (or True if > E)";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return LONG_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Long.class });
            }
            // Seconds since the latest motion event (start, stop or in-motion), measured to the
            // current wall-clock time, or a comparison with E when E is given. The current event
            // is used when it is itself a motion event; otherwise getPreviousEventData searches
            // back for one of the three codes. For example, a motion stop 900 s ago makes
            // $DORMANT(15*60) true.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData evCurr = eventFMap.getEventData();
                if (evCurr == null) {
                    return LONG_ZERO;
                }
                boolean doCompare = (args.length >= 1)? true : false;
                long    cmpSec    = (args.length >= 1)? LongValue(args[0]) : -1L;
                // do we have anything in the current record?
                int codes[] = new int[] { // motion status codes
                    StatusCodes.STATUS_MOTION_START,
                    StatusCodes.STATUS_MOTION_STOP,
                    StatusCodes.STATUS_MOTION_IN_MOTION
                    };
                int statusCode = evCurr.getStatusCode();
                for (int i = 0; i < codes.length; i++) {
                    if (statusCode == codes[i]) {
                        // found a motion status event
                        long evTS = evCurr.getTimestamp();
                        long cts  = DateTime.getCurrentTimeSec();
                        long spCh = cts - evTS; // seconds
                        if (doCompare) {
                            return (spCh >= cmpSec)? LONG_TRUE : LONG_FALSE;
                        } else {
                            // A clock earlier than the event time is clamped to 0 so the count is
                            // not negative.
                            return new Long((spCh >= 0L)? spCh : 0L); // should never be less than zero
                        }
                    }
                }
                // look backwards in records until a motion status event is found
                try {
                    EventData evSpd = evCurr.getPreviousEventData(codes,false);
                    // When no earlier motion event exists, the comparison form returns true and
                    // the count form returns the current epoch seconds, a very large number of
                    // seconds.
                    if (evSpd == null) {
                        // motion event was not found, data may not exist for this device
                        if (doCompare) {
                            return LONG_TRUE; // assume true
                        }
                        long spCh = DateTime.getCurrentTimeSec();
                        return new Long(spCh); // large number of seconds
                    } else {
                        long evTS = evSpd.getTimestamp();
                        long cts  = DateTime.getCurrentTimeSec();
                        long spCh = cts - evTS; // seconds
                        if (doCompare) {
                            return (spCh >= cmpSec)? LONG_TRUE : LONG_FALSE;
                        } else {
                            return new Long((spCh >= 0L)? spCh : 0L);
                        }
                    }
                } catch (DBException dbe) {
                    // A database error is logged and answered with null, so rules see an error
                    // rather than a guessed dormancy.
                    Print.logWarn("Dormant DBException: " + eventFMap.getAccountID() + " [" + dbe);
                    return null;
                } 
            }
        });

        // ---------------------------------------------------------------------
        /* elapsed */

        // Legacy: $ELAP(...)
        this.addFunction(new EventFunctionHandler("$ELAPSED",
            "$ELAP") { // legacy
            public String getUsage() {
                return "Seconds $ELAPSED([Long CODE [, Long CODE [, Long CODE]]])";
            }
            public String getDescription() {
                return "Seconds since last specified status code event";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return LONG_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, 3, new Class[]{ Long.class , Long.class, Long.class });
            }
            // Seconds from an event to now. With no argument it measures from the current event.
            // With one to three status codes it measures from the newest event carrying any of
            // them, including the current one, by searching back with getPreviousEventData. For
            // example, $ELAPSED(100, 200) on an event whose code is 200 returns now minus its
            // timestamp.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 3) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData evCurr = eventFMap.getEventData();
                if (evCurr == null) {
                    return LONG_ZERO;
                }
                if (args.length == 0) {
                    long evTS = evCurr.getTimestamp();
                    long cts  = DateTime.getCurrentTimeSec();
                    long spCh = cts - evTS; // seconds
                    return new Long(spCh);
                } else {
                    // do we have anything in the current record?
                    int codes[] = new int[args.length];
                    int statusCode = evCurr.getStatusCode();
                    for (int i = 0; i < args.length; i++) {
                        codes[i] = IntValue(args[i]);
                        if (statusCode == codes[i]) {
                            long evTS = evCurr.getTimestamp();
                            long cts  = DateTime.getCurrentTimeSec();
                            long spCh = cts - evTS; // seconds
                            return new Long(spCh);
                        }
                    }
                    // look backwards in records until event is detected
                    try {
                        EventData evSpd = evCurr.getPreviousEventData(codes,false);
                        if (evSpd == null) {
                            // matching event was not found, data may not exist for this device
                            long spCh = evCurr.getTimestamp();
                            return new Long(spCh);
                        } else {
                            long evTS = evSpd.getTimestamp();
                            long cts  = DateTime.getCurrentTimeSec();
                            long spCh = cts - evTS; // seconds
                            // A found event dated after the current clock is clamped to 0 seconds.
                            return new Long((spCh >= 0L)? spCh : 0L);
                        }
                    } catch (DBException dbe) {
                        Print.logWarn("Elapsed DBException: " + eventFMap.getAccountID() + " [" + dbe);
                        return null;
                    } 
                }
            }
        });

        // ---------------------------------------------------------------------
        /* Job-Number */

        /* returns the current JobNumber */
        // $JOBNUMBER()
        this.addFunction(new EventFunctionHandler("$JOBNUMBER") {
            public String getUsage() {
                return "String $JOBNUMBER([Boolean EVENT_JOB])";
            }
            public String getDescription() {
                return "Returns the Job-Number";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return "";
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Boolean.class });
            }
            // With no argument, the event's job number wins when it has one, then the device's,
            // and otherwise an empty string is returned. A true argument reads only the event and
            // false only the device; those branches return getJobNumber without the has-check.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData evCurr = eventFMap.getEventData();
                Device    device = eventFMap.getDevice();
                if (args.length == 0) {
                    if ((evCurr != null) && evCurr.hasJobNumber()) {
                        return evCurr.getJobNumber();
                    } else
                    if ((device != null) && device.hasJobNumber()) {
                        return device.getJobNumber();
                    } else {
                        return "";
                    }
                } else {
                    if (BooleanValue(args[0]) == true) {
                        return (evCurr != null)? evCurr.getJobNumber() : "";
                    } else {
                        return (device != null)? device.getJobNumber() : "";
                    }
                }
            }
        });

        /* is a JobNumber defined? */
        // $HASJOB():True
        this.addFunction(new EventFunctionHandler("$HASJOB",
            "$HASJOBNUMBER") {
            public String getUsage() {
                return "String $HASJOB([Boolean EVENT_JOB])";
            }
            public String getDescription() {
                return "Returns true is a Job-Number is defined";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Boolean.class });
            }
            // Uses the same event-then-device order as $JOBNUMBER, reduced to a boolean; an
            // argument chooses a single source, true for the event and false for the device.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData evCurr = eventFMap.getEventData();
                Device    device = eventFMap.getDevice();
                if (args.length == 0) {
                    if ((evCurr != null) && evCurr.hasJobNumber()) {
                        return LONG_TRUE;
                    } else
                    if ((device != null) && device.hasJobNumber()) {
                        return LONG_TRUE;
                    }
                    return LONG_FALSE;
                } else {
                    if (BooleanValue(args[0]) == true) {
                        return ((evCurr != null) && evCurr.hasJobNumber())? LONG_TRUE : LONG_FALSE;
                    } else {
                        return ((device != null) && device.hasJobNumber())? LONG_TRUE : LONG_FALSE;
                    }
                }
            }
        });

        // ---------------------------------------------------------------------
        /* Event Count */

        /* returns the number of Events received in the specified number of last seconds */
        // $EVENTCOUNT(sec)=[_count_]
        // Legacy: $EC(sec)=[_count_]
        this.addFunction(new EventFunctionHandler("$EVENTCOUNT",
            "$EC") { // legacy
            public String getUsage() {
                return "Count $EVENTCOUNT(Long SEC)";
            }
            public String getDescription() {
                return "Records count received in last SEC seconds";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return LONG_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ Long.class });
            }
            // Counts the device's events from now minus SEC onward, using countRangeEvents with -1
            // for the end time and the LAST limit type. A negative SEC passes -1 as the start. A
            // missing device or a database error gives -1, which stays distinct from a real count
            // of 0. For example, $EVENTCOUNT(3600) counts the events of the last hour.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                // get device
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                Device dev = eventFMap.getDevice();
                if (dev != null) {
                    try {
                        long tsSec = (args.length >= 1)? LongValue(args[0]) : -1L;
                        long staTS = (tsSec >= 0L)? (DateTime.getCurrentTimeSec() - tsSec) : -1L;
                        long count = EventData.countRangeEvents(dev.getAccountID(), dev.getDeviceID(), staTS, -1L, null, false, EventData.LimitType.LAST, -1L, null);
                        return new Long(count);
                    } catch (DBException dbe) {
                        Print.logError("Unable to obtain EventData record count [" + dbe);
                    }
                }
                // Returning -1 rather than 0 lets a rule tell a failed count apart from a device
                // with no recent events.
                return new Long(-1L);
            }
        });

        // ---------------------------------------------------------------------
        /* is in the specified device group */
        // $INGROUP(group)=[true|false]
        this.addFunction(new EventFunctionHandler("$INGROUP") {
            public String getUsage() {
                return "Boolean $INGROUP(String G)";
            }
            public String getDescription() {
                return "True if Device is a member of group G";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ String.class });
            }
            // Membership comes straight from DeviceGroup.isDeviceInDeviceGroup, using the event's
            // account and device IDs and the group name as written.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!IsStringArg(args[0])) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                return (DeviceGroup.isDeviceInDeviceGroup(
                    eventFMap.getAccountID(),
                    (String)args[0],
                    eventFMap.getDeviceID())? LONG_TRUE : LONG_FALSE);
            }
        });

        // ---------------------------------------------------------------------
        /* device notification */
        // $DEVNOTIFY(ageSec)=[true|false]
        this.addFunction(new EventFunctionHandler("$DEVNOTIFY") {
            public String getUsage() {
                return "Boolean $DEVNOTIFY([Long ageSec])";
            }
            public String getDescription() {
                return "True if any Device (for Account) has a lastNotifyTime since age seconds";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Long.class });
            }
            public boolean isCronOnly() {
                return false;
            }
            // Asks the account whether any of its devices has a last-notify time since now minus
            // ageSec, passing the map's user along. Without an argument ageTS is 1, so the cutoff
            // is epoch second 1. A missing account or a DBException gives false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                Account acct = eventFMap.getAccount();
                if (acct == null) {
                    return LONG_FALSE;
                }
                User user = eventFMap.getUser();
                try {
                    long ageSec = (args.length >= 1)? LongValue(args[0]) : -1L;
                    long ageTS = (ageSec >= 0L)? (DateTime.getCurrentTimeSec() - ageSec) : 1L;
                    return acct.hasDeviceLastNotifySince(ageTS, user)? LONG_TRUE : LONG_FALSE;
                } catch (DBException dbe) {
                    Print.logError("Account/Device DBException: " + eventFMap.getAccountID() + " [" + dbe);
                    return LONG_FALSE;
                }
            }
        });

        /* global device notification (any account) */
        // $G_DEVNOTIFY(ageSec)=[true|false]
        this.addFunction(new EventFunctionHandler("$G_DEVNOTIFY") {
            public String getUsage() {
                return "Boolean $G_DEVNOTIFY([Long ageSec])";
            }
            public String getDescription() {
                return "True if any Device (any Account) has a lastNotifyTime since age seconds";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Long.class });
            }
            public boolean isCronOnly() {
                return false;
            }
            // This handler and the other $G_ functions below report isSystemAdminOnly true, since
            // their results are not limited to the event's own account.
            public boolean isSystemAdminOnly() {
                return true;
            }
            // Uses the same cutoff arithmetic as $DEVNOTIFY, but asks
            // Account.hasAnyDeviceLastNotifySince without an account or user, so devices of every
            // account are considered.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                try {
                    long ageSec = (args.length >= 1)? LongValue(args[0]) : -1L;
                    long ageTS = (ageSec >= 0L)? (DateTime.getCurrentTimeSec() - ageSec) : 1L;
                    return Account.hasAnyDeviceLastNotifySince(ageTS)? LONG_TRUE : LONG_FALSE;
                } catch (DBException dbe) {
                    Print.logError("Account/Device DBException [" + dbe);
                    return LONG_FALSE;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* ignition state (-1=unknown, 0=off, 1=on) */
        // $IGNITION([last])
        // Legacy: $IGN([last])
        this.addFunction(new EventFunctionHandler("$IGNITION",
            "$IGN") { // legacy
            public String getUsage() {
                return "Long $IGNITION([Boolean LAST])";
            }
            public String getDescription() {
                return "Ignition State (-1=Unknown, 0=Off, 1=On)";
            }
            public Class getReturnType() {
                return Long.class;
            }
            // The default of -1 matches the unknown state that invokeFunction reports when no
            // device is available.
            public Object getDefaultValue() {
                return new Long(-1L);
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Long.class });
            }
            // Returns 1 for on, 0 for off and -1 for unknown. By default, or with a true argument,
            // it reports the device's current ignition state; a false argument reports the state
            // as of this event through getIgnitionStateAsOfEvent. Any state other than 0 or 1 maps
            // to -1, as does a missing device.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                Device dev = eventFMap.getDevice();
                if (dev == null) { return new Long(-1L); }
                boolean lastI = (args.length > 0)? BooleanValue(args[0]) : true;
                int ichk;
                if (!lastI) {
                    ichk = dev.getIgnitionStateAsOfEvent(ev);
                } else {
                    ichk = dev.getCurrentIgnitionState();
                }
                switch (ichk) {
                    case 0:
                        return new Long(0L); // off
                    case 1:
                        return new Long(1L); // on
                    default:
                        return new Long(-1L);
                }
            }
        });

        // ---------------------------------------------------------------------
        /* ignition on/off status */
        // $IGNITIONON(SECONDS)
        // $IGNITIONOFF(SECONDS)

        /* ignition 'on' since */
        // Legacy: $IGNON(SECONDS)
        this.addFunction(new EventFunctionHandler("$IGNITIONON",
            "$IGNON") { // legacy
            public String getUsage() {
                return "Boolean $IGNITIONON([Long SECONDS])";
            }
            public String getDescription() {
                return "True if Ignition 'On' at least SECONDS";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Long.class });
            }
            // True when the last ignition-on time is set and not earlier than the last
            // ignition-off time and, if SECONDS is positive, at least that many seconds have
            // passed since it. For example, on at 1000, off at 800 and now 1500 makes
            // $IGNITIONON(300) true because 500 >= 300.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                Device dev = eventFMap.getDevice();
                if (dev == null) { return LONG_FALSE; }
                long minSec = (args.length > 0)? LongValue(args[0]) : 0L;
                long curTS  = DateTime.getCurrentTimeSec();
                long lastI  = dev.getLastIgnitionOnTime();
                long lastO  = dev.getLastIgnitionOffTime();
                if ((lastI > 0L) && (lastI >= lastO)) {
                    // SECONDS of 0 or less, including the default, turns the test into a plain
                    // is-on check.
                    if (minSec <= 0L) {
                        return LONG_TRUE;
                    } else
                    if ((curTS - lastI) >= minSec) {
                        // last ignition >= min, assume still on
                        return LONG_TRUE;
                    } else {
                        return LONG_FALSE;
                    }
                } else {
                    return LONG_FALSE;
                }
            }
        });

        /* ignition 'off' since */
        // Legacy: $IGNOFF(SECONDS)
        this.addFunction(new EventFunctionHandler("$IGNITIONOFF",
            "$IGNOFF") { // legacy
            public String getUsage() {
                return "Boolean $IGNITION_OFF([Long SECONDS])";
            }
            public String getDescription() {
                return "True if Ignition 'Off' at least SECONDS";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Long.class });
            }
            // Mirror image of $IGNITIONON using the off time: it must be set, not earlier than the
            // on time, and at least SECONDS old when SECONDS is positive. For example, off at
            // 2000, on at 1500 and now 2100 makes $IGNITIONOFF(60) true.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                Device dev = eventFMap.getDevice();
                if (dev == null) { return LONG_FALSE; }
                long minSec = (args.length > 0)? LongValue(args[0]) : 0L;
                long curTS  = DateTime.getCurrentTimeSec();
                long lastI  = dev.getLastIgnitionOnTime();
                long lastO  = dev.getLastIgnitionOffTime();
                if ((lastO > 0L) && (lastO >= lastI)) {
                    if (minSec <= 0L) {
                        return LONG_TRUE;
                    } else
                    if ((curTS - lastO) >= minSec) {
                        // last ignition >= min, assume still off
                        return LONG_TRUE;
                    } else {
                        return LONG_FALSE;
                    }
                } else {
                    return LONG_FALSE;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* Last DCS Connect */
        // Returns the number of seconds (since this device last connected to GTS)
        // -or-
        //   $LASTCONNECT([seconds])
        this.addFunction(new EventFunctionHandler("$LASTCONNECT") {
            public String getUsage() {
                return "Seconds|Boolean $LASTCONNECT([Long E])";
            }
            public String getDescription() {
                return "Seconds since last device connect (or true if <= E)";
            }
            public Class getReturnType() {
                return Long.class;
            }
            // The default is the current epoch seconds, the same large count returned when no
            // device is present.
            public Object getDefaultValue() {
                return new Long(DateTime.getCurrentTimeSec());
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Long.class });
            }
            // Seconds from the device's last total connect time to now, or true when that span is
            // at most E. With no device, E gives false and the count form gives the current epoch
            // seconds; a device whose connect time is 0 produces the same count.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                long currTS = DateTime.getCurrentTimeSec();
                Device dev = eventFMap.getDevice();
                if (dev == null) { 
                    return (args.length >= 1)? LONG_FALSE : new Long(currTS);
                }
                long lastTS = dev.getLastTotalConnectTime();
                long secAgo = currTS - lastTS;
                if (args.length == 0) {
                    return new Long(secAgo);
                } else {
                    return (secAgo <= LongValue(args[0]))? LONG_TRUE : LONG_FALSE;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* business hours ? (legacy) */
        // Returns true if the current time is during business operating hours.
        // Operating hours are defined either as the default, or by the Device hours of operation
        //   $WORKHOURS():True
        //   $WORKHOURS(fromTOD, toTOD):True
        // Legacy: $WKHRS(-or-fromTOD, toTOD)
        this.addFunction(new EventFunctionHandler("$WORKHOURS",
            "$WKHRS") { // legacy
            public String getUsage() {
                return "Boolean $WORKHOURS([Long FROMTOD, Long TOTOD])";
            }
            public String getDescription() {
                return "True if Event occurred during working hours";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 2, new Class[]{ Long.class, Long.class });
            }
            // Supports three forms. With no argument the event time is checked against the
            // device's hours of operation, or Device.DefaultWorkHours when none are set. One
            // argument above 1440 is taken as a timestamp and checked the same way. Two HHMM
            // arguments apply a Monday-to-Friday test plus a time range like $TODRANGE. One
            // argument of 1440 or less fails the guard and returns null.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length == 0) ||
                    ((args.length == 1) && (HasNumericArgs(args) && (LongValue(args[0]) > 1440L))) ||
                    ((args.length == 2) && HasNumericArgs(args))) {
                    EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                    TimeZone tz = eventFMap.getTimeZone();
                    DateTime dt = new DateTime(eventFMap.getTimestamp(), tz);
                    if (args.length == 0) {
                        // use default work-hours
                        Device dev = eventFMap.getDevice();
                        if ((dev != null) && dev.hasHoursOfOperation()) {
                            return dev.isHoursOfOperation(dt,tz)? LONG_TRUE : LONG_FALSE;
                        } else {
                            // -> default
                            return Device.DefaultWorkHours.isMatch(dt,tz)? LONG_TRUE : LONG_FALSE;
                        }
                    } else
                    if (args.length == 1) {
                        // timestamp argument
                        Device dev = eventFMap.getDevice();
                        long ts = LongValue(args[0]);
                        // The single-argument form ignores the event time and evaluates the
                        // supplied timestamp in the map's timezone.
                        DateTime dt0 = new DateTime(ts,tz);
                        if ((dev != null) && dev.hasHoursOfOperation()) {
                            return dev.isHoursOfOperation(dt0,tz)? LONG_TRUE : LONG_FALSE;
                        } else {
                            // -> default
                            return Device.DefaultWorkHours.isMatch(dt0,tz)? LONG_TRUE : LONG_FALSE;
                        }
                    } else {
                        // legacy weekday/weekend/time_of_day logic
                        int    dow    = dt.getDayOfWeek();
                        // 0 = Sunday
                        // 1 = Monday
                        // ..
                        // 6 = Saturday
                        boolean isWD = (dow >= 1) && (dow <= 5);
                        if (!isWD) {
                            // not a weekday
                            return LONG_FALSE;
                        }
                        long currTOD  = dt.getHour24()*60L + dt.getMinute();
                        long arg0     = LongValue(args[0]);
                        // For example, $WORKHOURS(800, 1730) on a Wednesday at 17:45 gives false:
                        // the start is 480, the end 1050 and the current minute 1065.
                        long startTOD = (arg0 / 100L) % 24L * 60L + (arg0 % 100L) % 60L; // hour*60 + min
                        long arg1     = LongValue(args[1]);
                        long endTOD   = (arg1 / 100L) % 24L * 60L + (arg1 % 100L) % 60L; // hour*60 + min
                        if (startTOD <= endTOD) {
                            if (currTOD < startTOD) {
                                // not within hours of operation
                                return LONG_FALSE;
                            }
                            if (currTOD > endTOD) {
                                // not within hours of operation
                                return LONG_FALSE;
                            }
                            // within hours of operation
                            return LONG_TRUE;
                        } else {
                            // An overnight range such as (2200, 0600) still requires the event's
                            // own day to be a weekday, so Saturday at 01:00 fails even after a
                            // Friday-night start.
                            if (currTOD >= startTOD) {
                                // within operating hours (after start, before midnight)
                                return LONG_TRUE;
                            }
                            if (currTOD <= endTOD) {
                                // within operating hours (after midnight, before end)
                                return LONG_TRUE;
                            }
                            // not within hours of operation
                            return LONG_FALSE;
                        }
                    }
                } else {
                    return null;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* trip odometer trip mileage */
        // Returns the number of kilometers traveled in the last N seconds.
        //   $TRIPODOM(seconds)
        this.addFunction(new EventFunctionHandler("$TRIPODOM") {
            public String getUsage() {
                return "Double $TRIPODOM(Integer X)";
            }
            public String getDescription() {
                return "Number of kilometers traveled in last X seconds";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return new Double(0.0);
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ Long.class });
            }
            // Kilometres driven in the X seconds before the event. getNextEventData finds the next
            // event after event time minus X minus one second, and its odometer is subtracted from
            // the current one. No such event, a database error or a decreasing odometer give 0.
            // For example, 12050.5 now and 12020.0 at the found event gives 30.5.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                }
                long tripSec = LongValue(args[0]);
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData evCurr = eventFMap.getEventData();
                if (evCurr == null) {
                    return new Double(0.0);
                }
                Print.logInfo("Current OdomKM: " + evCurr.getOdometerKM() + " - " + new DateTime(evCurr.getTimestamp()));
                EventData nextEv = null;
                // prevTime is measured back from the event's own timestamp, not from the wall
                // clock, so replayed events look back over their own window.
                long prevTime = evCurr.getTimestamp() - tripSec;
                Print.logInfo("Previous Time : " + new DateTime(prevTime));
                try {
                    nextEv = EventData.getNextEventData(eventFMap.getAccountID(), eventFMap.getDeviceID(), prevTime - 1L, null, true);
                    if (nextEv == null) {
                        // no event found, data may not exist for this device
                        return new Double(0.0);
                    }
                } catch (DBException dbe) {
                    // somehow unable to access EventData records
                    return new Double(0.0);
                }
                Print.logInfo("Prior   OdomKM: " + nextEv.getOdometerKM() + " - " + new DateTime(nextEv.getTimestamp()));
                Print.logInfo("Previous Time : " + new DateTime(prevTime) + "[delta " + (nextEv.getTimestamp() - prevTime) + "]");
                // A negative difference, such as after an odometer reset, is replaced by 0.
                double km = evCurr.getOdometerKM() - nextEv.getOdometerKM();
                return (km >= 0.0)? new Double(km) : new Double(0.0);
            }
        });

        // ---------------------------------------------------------------------
        /* maintenance: odometer based */
        // True if maintenance KM-X reminder has been triggered
        //   $MAINTKM()
        //   $MAINTKM(X)
        //   $MAINTKM(X,kilometers)
        this.addFunction(new EventFunctionHandler("$MAINTKM") {
            public String getUsage() {
                return "Boolean $MAINTKM([Integer X [, Double KM]])";
            }
            public String getDescription() {
                return "True if maintenance odometer interval X has elapsed";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, new Class[]{ Long.class, Double.class });
            }
            public boolean isCronOnly() {
                return true;
            }
            // An interval i is due when the last odometer reading is at least maintOdom(i) +
            // interval(i). With X only that index is checked; without X each periodic index is
            // scanned and the first due one wins. A second argument replaces the configured
            // interval. For example, odometer 15200, last service at 10000 and interval 5000 gives
            // true.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 2) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return LONG_FALSE;
                }
                Device    device = ev.getDevice();
                if (device == null) {
                    return LONG_FALSE;
                }
                double lastOdomKM = device.getLastOdometerKM();
                Print.logDebug("$MAINTKM: [" + device.getDeviceID() + "] Odometer - " + lastOdomKM);
                // A zero or negative odometer means no reading is available and returns false
                // before any interval is examined.
                if (lastOdomKM <= 0.0) {
                    return LONG_FALSE;
                }
                Print.logDebug("$MAINTKM: [" + device.getDeviceID() + "] Offset   - " + device.getOdometerOffsetKM());
                int    maintIndex    = (args.length >= 1)? IntValue(args[0])    : -1;
                if (maintIndex >= 0) {
                    // Check specific interval
                    double maintInterval = (args.length >= 2)? DoubleValue(args[1]) : device.getMaintIntervalKM(maintIndex);
                    Print.logDebug("$MAINTKM #" + maintIndex + ": [" + device.getDeviceID() + "] Interval - " + maintInterval);                    
                    // An interval of 0 or less disables that slot, so it is never reported as due.
                    if (maintInterval > 0.0) {
                        double lastMaintOdomKM = device.getMaintOdometerKM(maintIndex);
                        Print.logDebug("$MAINTKM #" + maintIndex + ": [" + device.getDeviceID() + "] Maint Odom - " + lastMaintOdomKM);
                        if (lastOdomKM >= (lastMaintOdomKM + maintInterval)) {
                            // A due slot is marked on the Device object through
                            // setMaintTriggeredKM before true is returned.
                            device.setMaintTriggeredKM(maintIndex);
                            return LONG_TRUE; // threshold exceeded
                        }
                    }
                } else {
                    // Check all intervals (stop at first configured maintIndex which has triggered)
                    for (int i = 0; i < Device.getPeriodicMaintOdometerCount(); i++) {
                        // In the scan, a second argument applies the same interval to every index,
                        // while each index keeps its own last-service odometer.
                        double maintInterval = (args.length >= 2)? DoubleValue(args[1]) : device.getMaintIntervalKM(i);
                        Print.logDebug("$MAINTKM #" + i + ": [" + device.getDeviceID() + "] Interval - " + maintInterval);                    
                        if (maintInterval > 0.0) {
                            double lastMaintOdomKM = device.getMaintOdometerKM(i);
                            Print.logDebug("$MAINTKM #" + i + ": [" + device.getDeviceID() + "] Maint Odom - " + lastMaintOdomKM);
                            if (lastOdomKM >= (lastMaintOdomKM + maintInterval)) {
                                device.setMaintTriggeredKM(i);
                                return LONG_TRUE; // threshold exceeded
                            }
                        }
                    }
                }
                // still waiting for maintenance period to expire
                return LONG_FALSE;
            }
        });

        // ---------------------------------------------------------------------
        /* maintenance: engine-hours based */
        // True if maintenance HR-X reminder has been triggered
        //   $MAINTHR()
        //   $MAINTHR(X)
        //   $MAINTHR(X,hours)
        // Default if no index specified is to loop through all periodic maintenances, and return if any are exceeded.
        this.addFunction(new EventFunctionHandler("$MAINTHR") {
            public String getUsage() {
                return "Boolean $MAINTHR([Integer X [, Double HR]])";
            }
            public String getDescription() {
                return "True if maintenance engine hours interval X has elapsed";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, new Class[]{ Long.class, Double.class });
            }
            public boolean isCronOnly() {
                return false;
            }
            // Same scheme as $MAINTKM using engine hours, but nothing is marked as triggered and
            // isCronOnly is false. For example, 1260 hours, last service at 1000 hours and an
            // interval of 250 gives true because 1260 >= 1250.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 2) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return LONG_FALSE;
                }
                Device    device = ev.getDevice();
                if (device == null) {
                    return LONG_FALSE;
                }
                double lastEngHours = device.getLastEngineHours();
                Print.logInfo("$MAINTHR: [" + device.getDeviceID() + "] EngineHours - " + lastEngHours);
                if (lastEngHours <= 0.0) {
                    return LONG_FALSE;
                }
                Print.logInfo("$MAINTHR: [" + device.getDeviceID() + "] Offset   - " + device.getEngineHoursOffset());
                int    maintIndex    = (args.length >= 1)? IntValue(args[0]) : -1;
                if (maintIndex >= 0) {
                    // Check specific interval
                    double maintInterval = (args.length >= 2)? DoubleValue(args[1]) : device.getMaintIntervalHR(maintIndex);
                    Print.logInfo("$MAINTHR: [" + device.getDeviceID() + "] Interval - " + maintInterval);
                    if (maintInterval > 0.0) {
                        double lastMaintEngHours = device.getMaintEngHoursHR(maintIndex);
                        Print.logInfo("$MAINTHR: [" + device.getDeviceID() + "] Maint Hours - " + lastMaintEngHours);
                        if (lastEngHours >= (lastMaintEngHours + maintInterval)) {
                            return LONG_TRUE; // threshold exceeded
                        }
                    }
                } else {
                    // check all intervals (stop at first configured maintIndex which has triggered)
                    for (int i = 0; i < Device.getPeriodicMaintEngHoursCount(); i++) {
                        double maintInterval = (args.length >= 2)? DoubleValue(args[1]) : device.getMaintIntervalHR(i);
                        Print.logInfo("$MAINTHR: [" + device.getDeviceID() + "] Interval - " + maintInterval);
                        if (maintInterval > 0.0) {
                            double lastMaintEngHours = device.getMaintEngHoursHR(i);
                            Print.logInfo("$MAINTHR: [" + device.getDeviceID() + "] Maint Hours - " + lastMaintEngHours);
                            if (lastEngHours >= (lastMaintEngHours + maintInterval)) {
                                return LONG_TRUE; // threshold exceeded
                            }
                        }
                    }
                }
                // still waiting for maintenance period to expire
                return LONG_FALSE;
            }
        });

        // ---------------------------------------------------------------------
        /* device reminder */
        // $REMINDER()
        // Legacy: $DEVREMIND()
        this.addFunction(new EventFunctionHandler("$REMINDER",
            "$DEVREMIND") { // legacy
            public String getUsage() {
                return "Boolean $REMINDER()";
            }
            public String getDescription() {
                return "True if the Device reminder time has expired";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            public boolean isCronOnly() {
                return true;
            }
            // Delegates to Device.isReminderExpired with the map's timezone; a map without a
            // device gives false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 0) {
                    return null;
                }
                // Check device reminder time/message
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                Device dev = eventFMap.getDevice();
                if (dev == null) {
                    return LONG_FALSE;
                }
                return dev.isReminderExpired(eventFMap.getTimeZone())? LONG_TRUE : LONG_FALSE;
            }
        });

        /* J1708 PID number from OBD fault code (legacy) */
        // $J1708PID(SYSTEM, PID[, FMI])
        // $J1708PID(1234, 110, 17)
        //   SYSTEM = J1708 Module-Id, PID=Parameter-Id, FMI=Failure-Mode-Indicator
        // Legacy: $JPID(SYSTEM,PID[,FMI])
        this.addFunction(new EventFunctionHandler("$J1708PID",
            "$JPID") { // legacy
            public String getUsage() {
                return "Boolean $J1708PID(Long MID, Long PID [, Long FMI])";
            }
            public String getDescription() {
                return "J1708 PID fault code";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, 3, new Class[]{ Long.class, Long.class, Long.class });
            }
            // True when the event's OBD fault value is a J1708 PID fault whose decoded system and
            // PID equal the first two arguments and, when a third is given, whose FMI equals it.
            // For example, $J1708PID(128, 110) matches any FMI for that pair. Any other fault kind
            // gives false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length < 2) || (args.length > 3)) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return LONG_FALSE;
                }
                long fault = ev.getOBDFault();
                if (DTOBDFault.IsJ1708_PID(fault)) {
                    int system = DTOBDFault.DecodeSystem(fault);
                    int pid    = DTOBDFault.DecodePidSid(fault);
                    if ((system == IntValue(args[0])) && (pid == IntValue(args[1]))) {
                        // With only two arguments the FMI is never decoded, so any failure mode
                        // matches.
                        if (args.length == 2) {
                            return LONG_TRUE;
                        }
                        int fmi   = DTOBDFault.DecodeFMI(fault);
                        if (fmi == IntValue(args[2])) {
                            return LONG_TRUE;
                        }
                    }
                }
                return LONG_FALSE;
            }
        });

        /* J1708 SID number from OBD fault code (legacy) */
        // $J1708SID(SYSTEM, SID [,FMI])
        // $J1708SID(1234, 110 [,17])
        //   SYSTEM = J1708 Module-Id, SID=Subsystem-Id, FMI=Failure-Mode-Indicator
        // Legacy: $JSID(SYSTEM,SID[,FMI])
        this.addFunction(new EventFunctionHandler("$J1708SID",
            "$JSID") { // legacy
            public String getUsage() {
                return "Boolean $J1708SID(Long MID, Long SID [, Long FMI])";
            }
            public String getDescription() {
                return "J1708 SID fault code";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, 3, new Class[]{ Long.class, Long.class, Long.class });
            }
            // Matches like $J1708PID, but the fault must pass IsJ1708_SID and DecodePidSid
            // supplies the SID for the comparison.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length < 2) || (args.length > 3)) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return LONG_FALSE;
                }
                long fault = ev.getOBDFault();
                if (DTOBDFault.IsJ1708_SID(fault)) {
                    int system = DTOBDFault.DecodeSystem(fault);
                    int sid    = DTOBDFault.DecodePidSid(fault);
                    if ((system == IntValue(args[0])) && (sid == IntValue(args[1]))) {
                        if (args.length == 2) {
                            return LONG_TRUE;
                        }
                        int fmi   = DTOBDFault.DecodeFMI(fault);
                        if (fmi == IntValue(args[2])) {
                            return LONG_TRUE;
                        }
                    }
                }
                return LONG_FALSE;
            }
        });
        
        /* speeding */
        // $SPEEDING()
        //   $SPEEDING(limitKPH)
        //   $SPEEDING(limitKPH, offsetKPH)
        //   $SPEEDING(limitKPH, offsetKPH, checkZones)
        this.addFunction(new EventFunctionHandler("$SPEEDING") {
            public String getUsage() {
                return "Boolean $SPEEDING([Double dftKPH, [Double ofsKPH, [Boolean checkZones]]])";
            }
            public String getDescription() {
                return "True if exceeding the posted/specified speed limit";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, 3, new Class[]{ Double.class, Double.class, Boolean.class });
            }
            // Runs three tests in order and the first that passes wins. First the device's own
            // speed limit, with no offset. Then the posted limit from the event, or dftKPH when
            // none is reported, plus ofsKPH. Then, if checkZones is true, the limit of a zone at
            // the current point, also plus the offset. For example, 95 km/h with no other limits
            // makes $SPEEDING(80, 10) true because 95 > 90.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 3) {
                    return null;
                } else
                if ((args.length >= 1) && !IsNumericArg(args[0])) {
                    return null;
                } else
                if ((args.length >= 2) && !IsNumericArg(args[1])) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return LONG_FALSE;
                }
                double ckph = ev.getSpeedKPH();
                Device device = eventFMap.getDevice();
                String devID = eventFMap.getDeviceID();
                if (device != null) {
                    // default to a device specified general speed limit
                    double devLimitKPH = device.getSpeedLimitKPH();
                    if ((devLimitKPH > 0.0) && (ckph > devLimitKPH)) {
                        return LONG_TRUE;
                    }
                }
                // get posted speed limit from EventData
                double rptKPH = ev.getSpeedLimitKPH();
                // A reported limit above 0 overrides dftKPH, so the argument applies only when the
                // event carries no limit.
                double limitKPH = (rptKPH > 0.0)? rptKPH : ((args.length >= 1)? DoubleValue(args[0]) : 0.0);
                // add in 'offset' speed
                double offsetKPH = (args.length >= 2)? DoubleValue(args[1]) : 0.0;
                if (limitKPH > 0.0) {
                    if (ckph > (limitKPH + offsetKPH)) {
                        return LONG_TRUE;
                    }
                }
                // check geozone speed limit also?
                if ((args.length >= 3) && BooleanValue(args[2])) {
                    Geozone geozone = Geozone.getGeozone(eventFMap.getAccountID(), null, eventFMap.getGeoPoint(), null, false);
                    // A zone that does not include this device in its group is ignored, as in
                    // $INZONEP.
                    if ((geozone != null) && !geozone.isDeviceInGroup(devID)) { geozone = null; }
                    double zoneLimitKPH = (geozone != null)? geozone.getSpeedLimitKPH() : 0.0;
                    if (zoneLimitKPH > 0.0) {
                        if (ckph > (zoneLimitKPH + offsetKPH)) {
                            return LONG_TRUE;
                        }
                    }
                }
                return LONG_FALSE;
            }
        });

        // ---------------------------------------------------------------------
        /* fuel delta */
        // $FUELDELTA()
        this.addFunction(new EventFunctionHandler("$FUELDELTA") {
            public String getUsage() {
                return "Double $FUELDELTA()";
            }
            public String getDescription() {
                return "Returns the percent change (-1.00 to 1.00) in fuel level";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return new Double(0.0);
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            // Difference between the event fuel level and the device's last stored level, clamped
            // to -1..1. A negative level on either side means unknown and gives 0. For example,
            // 0.35 now and 0.60 before gives -0.25.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 0) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return DOUBLE_ZERO;
                } else
                if (ev.getFuelLevel(true) < 0.0) {
                    return DOUBLE_ZERO;
                }
                Device device = ev.getDevice();
                if (device == null) {
                    return DOUBLE_ZERO;
                } else
                if (device.getLastFuelLevel() < 0.0) {
                    return DOUBLE_ZERO;
                }
                double delta = ev.getFuelLevel(true) - device.getLastFuelLevel();
                if (delta < -1.0) {
                    return new Double(-1.0);
                } else
                if (delta > 1.0) {
                    return new Double(1.0);
                } else {
                    return new Double(delta);
                }
            }
        });

        /* fuel drop */
        // $FUELDROP([N%, M%])
        // N=significant fuel drop while stopped
        // M=significant fuel drop while moving
        this.addFunction(new EventFunctionHandler("$FUELDROP") {
            public String getUsage() {
                return "Boolean $FUELDROP([Double S [,Double M]])";
            }
            public String getDescription() {
                return "True if fuel level drops more than S % while stopped, M % while moving";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, new Class[]{ Double.class, Double.class });
            }
            // Flags a fall in fuel level between the device's last level and this event. If the
            // odometer advanced 0.2 km or less, the stopped threshold S applies; otherwise the
            // moving threshold M. The defaults are 0.02 and 0.50. Rises, no change and unknown
            // levels give false. For example, 0.60 to 0.50 over 0.1 km is a drop of 0.10 > 0.02,
            // so true.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 2) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double stopPercent = (args.length > 0)? DoubleValue(args[0]) : 0.02;
                double moveDrop    = (args.length > 1)? DoubleValue(args[1]) : 0.50;
                // Thresholds above 1 are read as percentages, so 5 becomes 0.05; a threshold of
                // exactly 1 stays 1.0.
                if (stopPercent > 1.0) { stopPercent /= 100.0; }
                if (moveDrop    > 1.0) { moveDrop    /= 100.0; }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return LONG_FALSE;
                } else
                if (ev.getFuelLevel(true) < 0.0) {
                    return LONG_FALSE;
                }
                Device device = ev.getDevice();
                if (device == null) {
                    return LONG_FALSE;
                } else
                if (device.getLastFuelLevel() < 0.0) {
                    return LONG_FALSE;
                }
                double drop = ev.getFuelLevel(true) - device.getLastFuelLevel();
                if (drop > 0.0) {
                    // gained fuel
                    return LONG_FALSE;
                } else
                if (drop == 0.0) {
                    // no fuel change
                    return LONG_FALSE;
                } else
                if ((ev.getOdometerKM() - device.getLastOdometerKM()) <= 0.2) {
                    if (Math.abs(drop) > stopPercent) {
                        // fuel went down while not moving
                        return LONG_TRUE;
                    } else {
                        return LONG_FALSE;
                    }
                } else
                if (Math.abs(drop) > moveDrop) {
                    // fuel went down significantly
                    return LONG_TRUE;
                } else {
                    return LONG_FALSE;
                }
            }
        });

        /* oil drop */
        // $OILDROP([N%, M%])
        // N=significant oil drop while stopped
        // M=significant oil drop while moving
        this.addFunction(new EventFunctionHandler("$OILDROP") {
            public String getUsage() {
                return "Boolean $OILDROP([Double S [,Double M]])";
            }
            public String getDescription() {
                return "True if oil level drops more than S % while stopped, M % while moving";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, 2, new Class[]{ Double.class, Double.class });
            }
            // Same logic as $FUELDROP applied to the oil level, which is read without the boolean
            // argument that the fuel-level getter takes.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 2) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double stopPercent = (args.length > 0)? DoubleValue(args[0]) : 0.02;
                double moveDrop    = (args.length > 1)? DoubleValue(args[1]) : 0.50;
                if (stopPercent > 1.0) { stopPercent /= 100.0; }
                if (moveDrop    > 1.0) { moveDrop    /= 100.0; }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return LONG_FALSE;
                } else
                if (ev.getOilLevel() < 0.0) {
                    return LONG_FALSE;
                }
                Device device = ev.getDevice();
                if (device == null) {
                    return LONG_FALSE;
                } else
                if (device.getLastOilLevel() < 0.0) {
                    return LONG_FALSE;
                }
                double drop = ev.getOilLevel() - device.getLastOilLevel();
                if (drop > 0.0) {
                    // gained oil
                    return LONG_FALSE;
                } else
                if (drop == 0.0) {
                    // no oil change
                    return LONG_FALSE;
                } else
                if ((ev.getOdometerKM() - device.getLastOdometerKM()) <= 0.2) {
                    if (Math.abs(drop) > stopPercent) {
                        // oil went down while not moving
                        return LONG_TRUE;
                    } else {
                        return LONG_FALSE;
                    }
                } else
                if (Math.abs(drop) > moveDrop) {
                    // oil went down significantly
                    return LONG_TRUE;
                } else {
                    return LONG_FALSE;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* temperature */
        // Returns true if the temperature value falls in the specified range.
        //   $THERMO(index[,lowTemp[,highTemp]])
        // Legacy: $TEMPRANGE(index[,lowTemp[,highTemp]])
        this.addFunction(new EventFunctionHandler("$THERMO",
            "$TEMPRANGE") { // legacy
            public String getUsage() {
                return "Boolean $THERMO(Long INDEX [, Double LOW_C [, Double HIGH_C]])";
            }
            public String getDescription() {
                return "Temperature within range";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 3, new Class[]{ Long.class, Double.class, Double.class });
            }
            // True when the average for sensor INDEX is a valid temperature and lies within
            // LOW..HIGH inclusive; an omitted bound is not checked. For example, 4.5 with
            // $THERMO(0, 2, 8) is true, and an invalid reading gives false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length < 1) || (args.length > 3)) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return LONG_FALSE;
                }
                double t = ev.getThermoAverage(IntValue(args[0]));
                if (!EventData.isValidTemperature(t)) {
                    return LONG_FALSE;
                }
                if ((args.length >= 2) && (t < DoubleValue(args[1]))) {
                    return LONG_FALSE;
                }
                if ((args.length >= 3) && (t > DoubleValue(args[2]))) {
                    return LONG_FALSE;
                }
                return LONG_TRUE;
            }
        });

        /* thermal profile (all thermo sensors) */
        // Returns true if all temperature values fall within the Device thermal profile.
        //   $THERMALPROFILE([defaultValue])
        // Legacy: $TEMPPROFILE([defaultValue])
        // Legacy: $TPROFILE([defaultValue])
        this.addFunction(new EventFunctionHandler("$THERMALPROFILE",
            "$TEMPPROFILE", "$TPROFILE") { // legacy
            public String getUsage() {
                return "Boolean $THERMOPROFILE([Boolean DEFAULT])";
            }
            public String getDescription() {
                return "Device Temperature profile within range";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Boolean.class });
            }
            // Checks each valid sensor reading against the device's thermal profile, a property
            // string keyed T<i> or temp<i> whose values look like "min,max" or "min/max". The
            // first reading outside its range is logged and gives false. A missing event, device
            // or profile returns the default, true unless an argument says otherwise.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                }
                Object dftVal = (args.length > 0)? Boolean.valueOf(BooleanValue(args[0])) : LONG_TRUE;
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return dftVal;
                }
                Device dev = ev.getDevice();
                if (dev == null) {
                    return dftVal;
                }
                String tprof = dev.getThermalProfile();
                if (StringTools.isBlank(tprof)) {
                    return dftVal;
                }
                // RTProperties parses the profile text, and getString receives both key spellings
                // for each sensor index with null as the fallback.
                RTProperties tempRange = new RTProperties(tprof);
                int thermoCount = EventData.getThermoCount();
                for (int i = 0; i < thermoCount; i++) {
                    double temp = ev.getThermoAverage(i);
                    if (EventData.isValidTemperature(temp)) {
                        String pid = "T" + i;
                        String range = tempRange.getString(new String[] { pid, "temp" + i }, null);
                        if (!StringTools.isBlank(range)) {
                            // "min,max" or "min/max"
                            int C = range.indexOf(",");
                            // A comma is preferred as the separator and a slash is used only when
                            // no comma is present, so "2/8" and "2,8" both give the range 2..8.
                            if (C < 0) { C = range.indexOf("/"); }
                            // Without a separator the whole value is the minimum and tmax_s is
                            // null.
                            String tmin_s = (C >= 0)? range.substring(0,C) : range;
                            String tmax_s = (C >= 0)? range.substring(C + 1) : null;
                            double tmin = StringTools.parseDouble(tmin_s, -9999.9);
                            double tmax = StringTools.parseDouble(tmax_s,  9999.9);
                            // Sensors with no profile entry or an invalid reading are skipped, so
                            // they never cause a false result.
                            if ((temp < tmin) || (temp > tmax)) {
                                String devInfo = dev.getAccountID() + "/" + dev.getDeviceID();
                                Print.logWarn(devInfo + "] Thermal Profile #" + i + " out of range");
                                return LONG_FALSE;
                            }
                        }
                    }
                }
                return LONG_TRUE;
            }
        });

        // ---------------------------------------------------------------------
        /* Driver Expire */
        // True if the Driver's license has expired
        //   $DRIVEREXPIRED([driver])
        // Legacy: $LICENSEEXPIRED([driver])
        this.addFunction(new EventFunctionHandler("$DRIVEREXPIRED",
            "$LICENSEEXPIRED") { // legacy
            public String getUsage() {
                return "Boolean $DRIVEREXPIRED([String driverID])";
            }
            public String getDescription() {
                return "Driver's License expired";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            // Uses the named driver or, without an argument, the event's driver ID. Blank IDs and
            // unknown drivers give false. The expiry test compares against today's day number in
            // the map's timezone, not the event's date.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                String drvID = (args.length >= 1)? StringValue(args[0]) : eventFMap.getDriverID();
                if (StringTools.isBlank(drvID)) {
                    return LONG_FALSE; // there is no driver ID
                }
                Driver drv = eventFMap.getDriver(drvID);
                if (drv == null) {
                    Print.logWarn("Driver does not exist: " + drvID);
                    return LONG_FALSE; // driver ID does not exist for Account
                }
                return drv.isLicenseExpired(new DateTime(eventFMap.getTimeZone()).getDayNumber());
            }
        });

        // ---------------------------------------------------------------------
        /* device icon */
        // $DEVICON(dftIcon)
        // $DEVICON()
        // Legacy: $DEVPIN(dftIcon)
        this.addFunction(new EventFunctionHandler("$DEVICON",
            "$DEVPIN") { // legacy
            public String getUsage() {
                return "String $DEVICON([String dftIconID])";
            }
            public String getDescription() {
                return "Return the device pushpin icon id";
            }
            public Class getReturnType() {
                return String.class;
            }
            public Object getDefaultValue() {
                return "";
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            // Returns the device's pushpin ID when it has one; otherwise the argument, or an empty
            // string when there is none.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasStringArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return (args.length >= 1)? StringValue(args[0]) : "";
                }
                Device dev = ev.getDevice();
                if (dev == null) {
                    return (args.length >= 1)? StringValue(args[0]) : "";
                } else
                if (!dev.hasPushpinID()) {
                    return (args.length >= 1)? StringValue(args[0]) : "";
                } else {
                    return dev.getPushpinID(); // not localized
                }
            }
        });

        /* status code icon */
        // $CODEICON()
        // Legacy: $CODEPIN()
        this.addFunction(new EventFunctionHandler("$CODEICON",
            "$CODEPIN") { // legacy
            public String getUsage() {
                return "String $CODEICON([String dftIconID])";
            }
            public String getDescription() {
                return "Return the StatusCode pushpin id";
            }
            public Class getReturnType() {
                return String.class;
            }
            public Object getDefaultValue() {
                return "";
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            // An icon selector, when defined, is evaluated as a nested rule against this event and
            // its value returned; otherwise a static icon name is used; otherwise the argument or
            // an empty string. A parse error falls back to the default.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasStringArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return (args.length >= 1)? StringValue(args[0]) : "";
                }
                int recurseLvl = eventFMap.getRecursionLevel();
                // Every nested selector evaluation in this file is gated on a non-negative
                // recursion level and passes recurseLvl + 1 to the next evaluation, so a negative
                // level skips the nested work.
                if (recurseLvl >= 0) {
                    try {
                        BasicPrivateLabel privLbl = eventFMap.getPrivateLabel();
                        String codeSel = ev.getStatusCodeIconSelector(privLbl); // not localized
                        if (!StringTools.isBlank(codeSel)) {
                            return EventSelector.getInstance().getResult(recurseLvl + 1, codeSel, ev).getValue();
                        }
                        String codePin = ev.getStatusCodeIconName(privLbl); // not localized
                        if (!StringTools.isBlank(codePin)) {
                            return codePin;
                        }
                    } catch (ParserException pe) {
                        Print.logWarn("Pushpin Exception: " + eventFMap.getAccountID() + "/" + ev.getStatusCodeDescription(null) + " [" + pe);
                    }
                }
                return (args.length >= 1)? StringValue(args[0]) : ""; // not localized
            }
        });
        
        /* icon (by StatusCode, or Device) */
        // $ICON(dftIcon)
        // -or-
        // $ICON()
        // Legacy: $PUSHPIN
        this.addFunction(new EventFunctionHandler("$ICON",
            "$PUSHPIN") { // legacy
            public String getUsage() {
                return "String $ICON([String dftIconID])";
            }
            public String getDescription() {
                return "Return the statusCode icon or device icon";
            }
            public Class getReturnType() {
                return String.class;
            }
            public Object getDefaultValue() {
                return "";
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            // Works like $CODEICON but uses StatusCode lookups keyed by device and status code,
            // and falls back to the device pushpin before the argument. A missing event or device
            // returns the default at once.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasStringArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                EventData ev = eventFMap.getEventData();
                if (ev == null) {
                    return (args.length >= 1)? StringValue(args[0]) : "";
                }
                Device dev = ev.getDevice();
                if (dev == null) {
                    return (args.length >= 1)? StringValue(args[0]) : "";
                }
                int recurseLvl = eventFMap.getRecursionLevel();
                if (recurseLvl >= 0) {
                    try {
                        BasicPrivateLabel privLbl = eventFMap.getPrivateLabel();
                        String codeSel = StatusCode.getIconSelector(dev, ev.getStatusCode(), privLbl); // not localized
                        if (!StringTools.isBlank(codeSel)) {
                            return EventSelector.getInstance().getResult(recurseLvl + 1, codeSel, ev).getValue();
                        }
                        String codePin = StatusCode.getIconName(dev, ev.getStatusCode(), privLbl); // not localized
                        if (!StringTools.isBlank(codePin)) {
                            return codePin;
                        }
                    } catch (ParserException pe) {
                        Print.logWarn("Pushpin Exception: " + eventFMap.getAccountID() + "/" + ev.getStatusCodeDescription(null) + " [" + pe);
                    }
                }
                if (dev.hasPushpinID()) {
                    return dev.getPushpinID(); // not localized
                }
                return (args.length >= 1)? StringValue(args[0]) : ""; // not localized
            }
        });

        // ---------------------------------------------------------------------
        /* RuntimeProperty */
        // The runtime value of the specified property key
        //   $RTPROP(propertyKey [, defaultValue])
        // Legacy: $RTP(propertyKey [, defaultValue])
        this.addFunction(new EventFunctionHandler("$RTPROP",
            "$RTP") { // legacy
            public String getUsage() {
                return "String $RTPROP(String PROP_ID [, String DFT])";
            }
            public String getDescription() {
                return "Return Runtime property value";
            }
            public Class getReturnType() {
                return String.class;
            }
            public Object getDefaultValue() {
                return "";
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 2, new Class[]{ String.class, String.class });
            }
            // The private label's value wins when it defines the key; otherwise RTConfig is read,
            // with the second argument or an empty string as the default. A wrong count or
            // non-string arguments return null.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (((args.length >= 1) && (args.length <= 2)) && HasStringArgs(args)) {
                    String propKey = (String)args[0];
                    String dftVal  = (args.length >= 2)? (String)args[1] : "";
                    EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                    BasicPrivateLabel bpl = eventFMap.getPrivateLabel();
                    return (bpl != null) && bpl.hasProperty(propKey)? 
                        bpl.getStringProperty(propKey, dftVal) :
                        RTConfig.getString(propKey, dftVal);
                } else {
                    return null;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* Device Rule evaluator */
        // $DEVRULE(dftValue)
        // -or-
        // $DEVRULE()
        this.addFunction(new EventFunctionHandler("$DEVRULE") {
            public String getUsage() {
                return "Object $DEVRULE([Object DFT])";
            }
            public String getDescription() {
                return "Evaluate device notify selector, return result";
            }
            public Class getReturnType() {
                return Object.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Object.class });
            }
            // Evaluates the device's notify selector against this event and returns whatever the
            // selector yields. A blank selector, a missing event or a parse error return the
            // default. A negative recursion level returns false regardless of the default.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                Object dftVal = (args.length >= 1)? args[0] : LONG_FALSE;
                Device dev = eventFMap.getDevice();
                String evRule = (dev != null)? dev.getNotifySelector() : "";
                if (StringTools.isBlank(evRule)) {
                    return dftVal; // no notify rule specified
                }
                int recurseLvl = eventFMap.getRecursionLevel();
                if (recurseLvl >= 0) {
                    EventData ev = eventFMap.getEventData();
                    if (ev == null) {
                        return dftVal;
                    }
                    try {
                        return EventSelector.getInstance().getResult(recurseLvl + 1, evRule, ev).getValue();
                    } catch (ParserException pe) {
                        Print.logWarn("Selector Exception: " + evRule + " [" + pe);
                        return dftVal;
                    }
                }
                return LONG_FALSE;
            }
        });

        /* Selector evaluator */
        // $EVAL(evalExpr, dftVal, usePrev)
        this.addFunction(new EventFunctionHandler("$EVAL") {
            public String getUsage() {
                return "Object $EVAL(String SEL [, Object DFT [, Boolean PRIOR_EVENT]])";
            }
            public String getDescription() {
                return "Evaluate selector, return result";
            }
            public Class getReturnType() {
                return Object.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 2, 3, new Class[]{ String.class, Object.class, Boolean.class });
            }
            // Evaluates the given selector text against the current event, or the previous one
            // when PRIOR_EVENT is true. Blank text, a missing event or a parse error return DFT,
            // which is false when omitted. A negative recursion level returns false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (((args.length < 1) || (args.length > 3)) || !IsStringArg(args[0])) {
                    return null; // error
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                String evRule = (String)args[0];
                Object dftVal = (args.length >= 2)? args[1] : LONG_FALSE;
                if (StringTools.isBlank(evRule)) {
                    return dftVal;
                }
                int recurseLvl = eventFMap.getRecursionLevel();
                if (recurseLvl >= 0) {
                    boolean usePrior = (args.length >= 3) && BooleanValue(args[2]);
                    EventData ev = (usePrior)? eventFMap.getPreviousEventData() : eventFMap.getEventData();
                    if (ev == null) {
                        return dftVal;
                    }
                    try {
                        return EventSelector.getInstance().getResult(recurseLvl + 1, evRule, ev).getValue();
                    } catch (ParserException pe) {
                        Print.logWarn("Selector Exception: " + evRule + " [" + pe);
                        return dftVal;
                    }
                }
                return LONG_FALSE;
            }
        });

        // ---------------------------------------------------------------------
        /* RuntimeProperty: selector evaluate */
        // The result of the selector contained by the specified runtime property key
        //   $RTEVAL(propertyKey [, defaultValue])
        // Legacy: $RTE(propertyKey [, defaultValue])
        this.addFunction(new EventFunctionHandler("$RTEVAL",
            "$RTE") { // legacy
            public String getUsage() {
                return "Object $RTEVAL(String PROP_ID [, Object DFT_VAL])";
            }
            public String getDescription() {
                return "Evaluate Runtime property selector";
            }
            public Class getReturnType() {
                return Object.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 2, new Class[]{ String.class, Object.class });
            }
            // Looks up selector text under a property key, private label first and then RTConfig,
            // and evaluates it like $EVAL against the current event. A blank or missing property
            // returns the default.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (((args.length < 1) || (args.length > 2)) || !IsStringArg(args[0])) {
                    return null; // error
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                String propKey = (String)args[0];
                Object dftVal  = (args.length >= 2)? args[1] : LONG_FALSE;
                // obtain rule selector string
                BasicPrivateLabel bpl = eventFMap.getPrivateLabel();
                String evRule = (bpl != null) && bpl.hasProperty(propKey)? 
                    bpl.getStringProperty(propKey, null) :
                    RTConfig.getString(propKey, null);
                if (StringTools.isBlank(evRule)) {
                    return dftVal;
                }
                // evaluate rule
                int recurseLvl = eventFMap.getRecursionLevel();
                if (recurseLvl >= 0) {
                    EventData ev = eventFMap.getEventData();
                    if (ev == null) {
                        return dftVal;
                    }
                    try {
                        return EventSelector.getInstance().getResult(recurseLvl + 1, evRule, ev).getValue();
                    } catch (ParserException pe) {
                        Print.logWarn("Selector Exception: " + evRule + " [" + pe);
                        return dftVal;
                    }
                }
                return LONG_FALSE;
            }
        });

        // ---------------------------------------------------------------------
        /* Account Rule evaluator */
        // $RULE(ruleID [, defaultValue])
        // Legacy: $RUL(ruleID [, defaultValue])
        this.addFunction(new EventFunctionHandler("$RULE",
            "$RUL") { // legacy
            public String getUsage() {
                return "Object $RULE(String ID [, Object DFT])";
            }
            public String getDescription() {
                return "Execute Account rule-ID, return result";
            }
            public Class getReturnType() {
                return Object.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 2, new Class[]{ String.class, Object.class });
            }
            // Runs an account rule by ID through getAccountRuleResult, passing the event, which
            // may be null. With a DFT argument, database and parse failures both return DFT.
            // Without one, a database failure gives false and a parse failure gives null. A
            // missing account or a negative recursion level gives false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length >= 1) && (args.length <= 2) && IsStringArg(args[0])) {
                    EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                    Account acct = eventFMap.getAccount();
                    if (acct == null) { return LONG_FALSE; }
                    int recurseLvl = eventFMap.getRecursionLevel();
                    if (recurseLvl >= 0) {
                        EventData ev = eventFMap.getEventData(); // may be null
                        String acctRuleID = (String)args[0];
                        try {
                            return EventSelector.getInstance().getAccountRuleResult(recurseLvl + 1, acct, acctRuleID, ev).getValue();
                        } catch (DBException dbe) {
                            if (args.length >= 2) {
                                return args[1];
                            } else {
                                Print.logWarn("Rule DBException: " + eventFMap.getAccountID() + "/" + acctRuleID + " [" + dbe);
                                return LONG_FALSE;
                            }
                        } catch (ParserException pe) {
                            if (args.length >= 2) {
                                return args[1];
                            } else {
                                Print.logWarn("Rule Exception: " + eventFMap.getAccountID() + "/" + acctRuleID + " [" + pe);
                                return null; // error
                            }
                        }
                    } else {
                        return LONG_FALSE;
                    }
                } else {
                    return null; // error
                }
            }
        });

        // ---------------------------------------------------------------------
        /* System Rule evaluator */
        //   $SYSRULE(sysRuleID, defaultValue)
        this.addFunction(new EventFunctionHandler("$SYSRULE") {
            public String getUsage() {
                return "Object $SYSRULE(String ID [, Object DFT])";
            }
            public String getDescription() {
                return "Execute system rule-ID, return result";
            }
            public Class getReturnType() {
                return Object.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 2, new Class[]{ String.class, Object.class });
            }
            // Same as $RULE but calls getSysAdminRuleResult, so no account is needed; failure logs
            // show the system admin account ID, or "?" when it is blank.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length >= 1) && (args.length <= 2) && IsStringArg(args[0])) {
                    EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                    int recurseLvl = eventFMap.getRecursionLevel();
                    if (recurseLvl >= 0) {
                        EventData ev = eventFMap.getEventData(); // may be null
                        String acctRuleID = (String)args[0];
                        try {
                            return EventSelector.getInstance().getSysAdminRuleResult(recurseLvl + 1, acctRuleID, ev).getValue();
                        } catch (DBException dbe) {
                            if (args.length >= 2) {
                                return args[1];
                            } else {
                                String admn = StringTools.blankDefault(AccountRecord.getSystemAdminAccountID(),"?");
                                Print.logWarn("Rule DBException: " + admn + "/" + acctRuleID + " [" + dbe);
                                return LONG_FALSE;
                            }
                        } catch (ParserException pe) {
                            if (args.length >= 2) {
                                return args[1];
                            } else {
                                String admn = StringTools.blankDefault(AccountRecord.getSystemAdminAccountID(),"?");
                                Print.logWarn("Rule Exception: " + admn + "/" + acctRuleID + " [" + pe);
                                return null; // error
                            }
                        }
                    } else {
                        return LONG_FALSE;
                    }
                } else {
                    return null; // error
                }
            }
        });

        // ---------------------------------------------------------------------
        /* EventData field value */
        // The returned value may be numeric, String, or null (if field not found)
        //   $EFIELD(EventField, usePrev)
        // Legacy: $EFLD(EventField, usePrev)
        this.addFunction(new EventFunctionHandler("$EFIELD",
            "$EFLD") { // legacy
            public String getUsage() {
                return "Object $EFIELD(String FIELD_NAME [, Boolean PRIOR_EVENT])";
            }
            public String getDescription() {
                return "Return Event field value";
            }
            public Class getReturnType() {
                return Object.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 2, new Class[]{ String.class, Boolean.class });
            }
            // Returns a named field of the current or previous event, converted to the types
            // selectors handle. Double, Long and String pass through, Float widens to Double,
            // Boolean becomes 1 or 0, other numbers become Long, and anything else becomes its
            // toString. With no event record the factory's declared default for the field is
            // returned. An unknown field logs a warning and gives null.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (((args.length >= 1) && (args.length <= 2)) && IsStringArg(args[0])) {
                    EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                    String efld = (String)args[0];
                    boolean usePrev = (args.length >= 2)? BooleanValue(args[1]) : false;
                    // get value from current/prior EventData requested
                    EventData evdb = usePrev? eventFMap.getPreviousEventData() : eventFMap.getEventData();
                    if (evdb == null) {
                        // data not present, but see if the dbFactory might know about the data-type
                        DBFactory<EventData> fact = EventData.getFactory();
                        if (fact.hasField(efld)) {
                            return fact.getField(efld).getDefaultValue();
                        } else {
                            Print.logWarn("Event field not found: " + efld);
                            return null;
                        }
                    }
                    // get field value from EventData requested
                    Object val = evdb.getValue(efld);
                    if (val == null) {
                        Print.logWarn("Event field not found: " + efld);
                        return null;
                    } else
                    if ((val instanceof Double) || (val instanceof Long) || (val instanceof String)) {
                        return val;
                    } else
                    if (val instanceof Float) { // auto-up convert Float to Double
                        return new Double(((Number)val).doubleValue());
                    } else
                    if (val instanceof Boolean) { // convert 'true|false' to 'Long: 1|0'
                        // For example, a Boolean true field yields LONG_TRUE, so it compares equal
                        // to the result of a boolean function.
                        return ((Boolean)val).booleanValue()? LONG_TRUE : LONG_FALSE;
                    } else
                    if (val instanceof Number) { // other integers should be auto-up converted to 'Long'
                        return new Long(((Number)val).longValue());
                    } else {
                        return val.toString();
                    }
                } else {
                    return null; // error
                }
            }
        });

        // ---------------------------------------------------------------------
        /* Device field value */
        // The returned value may be numeric, String, or null (if field not found)
        //   $DFIELD(DeviceField)
        // Legacy: $DFLD(DeviceField)
        this.addFunction(new EventFunctionHandler("$DFIELD",
            "$DFLD") { // legacy
            public String getUsage() {
                return "Object $DFIELD(String FIELD_NAME)";
            }
            public String getDescription() {
                return "Return Device field value";
            }
            public Class getReturnType() {
                return Object.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ String.class });
            }
            // Device counterpart of $EFIELD with the same conversions; it reads the map's device
            // and has no previous-record option.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length == 1) && IsStringArg(args[0])) {
                    EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                    String dfld = (String)args[0];
                    // get value from current Device
                    Device dev = eventFMap.getDevice();
                    if (dev == null) {
                        // data not present, but see if the dbFactory might know about the data-type
                        DBFactory<Device> fact = Device.getFactory();
                        if (fact.hasField(dfld)) {
                            return fact.getField(dfld).getDefaultValue();
                        } else {
                            Print.logWarn("Device field not found: " + dfld);
                            return null;
                        }
                    }
                    // get field value from Device requested
                    Object val = dev.getValue(dfld);
                    if (val == null) {
                        Print.logWarn("Device field not found: " + dfld);
                        return null;
                    } else
                    if ((val instanceof Double) || (val instanceof Long) || (val instanceof String)) { // basic data types
                        return val;
                    } else 
                    if (val instanceof Float) { // auto-up convert Float to Double
                        return new Double(((Number)val).doubleValue());
                    } else
                    if (val instanceof Boolean) { // convert 'true|false' to 'Long: 1|0'
                        return ((Boolean)val).booleanValue()? LONG_TRUE : LONG_FALSE;
                    } else
                    if (val instanceof Number) { // other integers should be auto-up converted to 'Long'
                        return new Long(((Number)val).longValue());
                    } else {
                        return val.toString();
                    }
                } else {
                    return null; // error
                }
            }
        });

        // ---------------------------------------------------------------------
        /* equals */
        // $EQ('a','b')=false
        this.addFunction(new EventFunctionHandler("$EQ") {
            public String getUsage() {
                return "Boolean $EQ(Object A, Object B)";
            }
            public String getDescription() {
                return "True iff A equals B, ignoring case";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, new Class[]{ Object.class, Object.class });
            }
            // Both arguments are compared as their StringValue forms ignoring case, so 'Abc' and
            // 'aBC' are equal.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 2) {
                    return null;
                }
                String s1 = StringValue(args[0]);
                String s2 = StringValue(args[1]);
                return s1.equalsIgnoreCase(s2)? LONG_TRUE : LONG_FALSE;
            }
        });

        /* starts-with */
        // $STARTSWITH(haystack, needle)
        // Legacy: $SW(haystack, needle), $SW(A,B)=true
        this.addFunction(new EventFunctionHandler("$STARTSWITH",
            "$SW") { // legacy
            public String getUsage() {
                return "Boolean $SW(Object A, Object B)";
            }
            public String getDescription() {
                return "True iff A starts with B, ignoring case";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, new Class[]{ Object.class, Object.class });
            }
            // Case-insensitive prefix test on the string forms, for example ('Warehouse', 'ware')
            // is true.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 2) {
                    return null;
                }
                String s1 = StringValue(args[0]);
                String s2 = StringValue(args[1]);
                return StringTools.startsWithIgnoreCase(s1, s2)? LONG_TRUE : LONG_FALSE;
            }
        });

        /* ends-with */
        // $ENDSWITH('foo', 'oo') = true
        // Legacy: $EW(haystack, needle), $EW(A,B)=true
        this.addFunction(new EventFunctionHandler("$ENDSWITH",
            "$EW") { // legacy
            public String getUsage() {
                return "Boolean $EW(Object A, Object B)";
            }
            public String getDescription() {
                return "True iff A ends with B, ignoring case";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, new Class[]{ Object.class, Object.class });
            }
            // Case-insensitive suffix test on the string forms, for example ('foo', 'OO') is true.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 2) {
                    return null;
                }
                String s1 = StringValue(args[0]);
                String s2 = StringValue(args[1]);
                return StringTools.endsWithIgnoreCase(s1, s2)? LONG_TRUE : LONG_FALSE;
            }
        });

        /* contains */
        // $CONTAINS(haystack, needle)
        //   $CONTAINS('foo','oo') = true
        this.addFunction(new EventFunctionHandler("$CONTAINS") {
            public String getUsage() {
                return "Boolean $CONTAINS(Object A, Object B)";
            }
            public String getDescription() {
                return "True iff A contains B, ignoring case";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, new Class[]{ Object.class, Object.class });
            }
            // True when indexOfIgnoreCase finds B anywhere in A, for example ('Main Depot', 'DEP')
            // is true.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 2) {
                    return null;
                }
                String s1 = StringValue(args[0]);
                String s2 = StringValue(args[1]);
                return (StringTools.indexOfIgnoreCase(s1, s2) >= 0)? LONG_TRUE : LONG_FALSE;
            }
        });

        /* maximum */
        // $MAX(numeric1, numeric2, [numeric3,...])
        this.addFunction(new EventFunctionHandler("$MAX") {
            public String getUsage() {
                return "Double $MAX(Double A, Double B [, Double C [, Double D]])";
            }
            public String getDescription() {
                return "Maximum value of A, B, C, D";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, 3, 4, new Class[]{ Double.class, Double.class, Double.class, Double.class });
            }
            // A linear scan of two to four numbers read as doubles; for example (3, 9, 7) gives
            // 9.0.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length < 2) || (args.length > 4)) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double max = DoubleValue(args[0]);
                for (int i = 1; i < args.length; i++) {
                    double d = DoubleValue(args[i]);
                    if (d > max) { max = d; }
                }
                return new Double(max);
            }
        });

        /* minimum */
        // $MIN(numeric1, numeric2, [numeric3,...])
        this.addFunction(new EventFunctionHandler("$MIN") {
            public String getUsage() {
                return "Double $MIN(Double A, Double B [, Double C [, Double D]])";
            }
            public String getDescription() {
                return "Minimum value of A, B, C, D";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, 3, 4, new Class[]{ Double.class, Double.class, Double.class, Double.class });
            }
            // A linear scan of two to four numbers read as doubles; for example (3, 9, 7) gives
            // 3.0.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length < 2) || (args.length > 4)) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double min = DoubleValue(args[0]);
                for (int i = 1; i < args.length; i++) {
                    double d = DoubleValue(args[i]);
                    if (d < min) { min = d; }
                }
                return new Double(min);
            }
        });

        /* math: x^y */
        // $POW(a, b) // a raised to the 'b' power
        this.addFunction(new EventFunctionHandler("$POW") {
            public String getUsage() {
                return "Double $POW(Double A, Double B)";
            }
            public String getDescription() {
                return "Value of A raised to the B power";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, new Class[]{ Double.class, Double.class });
            }
            // Uses Math.pow, so (2, 10) gives 1024.0 and a negative base with a fractional power
            // gives NaN.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 2) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double b = DoubleValue(args[0]);
                double p = DoubleValue(args[1]);
                double bp = Math.pow(b, p);
                return new Double(bp);
            }
        });

        /* math: sqrt */
        // $SQRT(v)
        this.addFunction(new EventFunctionHandler("$SQRT") {
            public String getUsage() {
                return "Double $SQRT(Double A)";
            }
            public String getDescription() {
                return "Square root of A";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ Double.class });
            }
            // Uses Math.sqrt, so a negative argument gives NaN rather than an error.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double d = DoubleValue(args[0]);
                return new Double(Math.sqrt(d));
            }
        });

        /* hex string value of a long value */
        // $HEX(intValue)
        this.addFunction(new EventFunctionHandler("$HEX") {
            public String getUsage() {
                return "String $HEX(Long A)";
            }
            public String getDescription() {
                return "Convert A to hex String";
            }
            public Class getReturnType() {
                return String.class;
            }
            public Object getDefaultValue() {
                return "0x0000";
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ Long.class });
            }
            // Formats the value with StringTools.toHexString, passing 16 as its second argument,
            // and prefixes "0x".
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                long lv = LongValue(args[0]);
                return "0x" + StringTools.toHexString(lv, 16);
            }
        });

        /* contains bit value */
        // $BIT(statusCode, 6) = [true|false]
        this.addFunction(new EventFunctionHandler("$BIT") {
            public String getUsage() {
                return "Boolean $BIT(Long A, Long B)";
            }
            public String getDescription() {
                return "True iff bit B in value A is set";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, new Class[]{ Long.class, Long.class });
            }
            // Tests bit B of A. B is masked to 0..63 with & 0x3F, so B=64 tests bit 0 and B=-1
            // tests bit 63. For example A=6 with B=1 is true, and with B=0 false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 2) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                long mask = LongValue(args[0]);
                int  bitn = IntValue(args[1]);
                long bitm = 0x01L << (bitn & 0x3F);
                return ((mask & bitm) != 0L)? LONG_TRUE : LONG_FALSE;
            }
        });

        /* round to nearest integer */
        // Legacy: $RND(v)
        this.addFunction(new EventFunctionHandler("$ROUND",
            "$RND") { // legacy
            public String getUsage() {
                return "Long $ROUND(Double A)";
            }
            public String getDescription() {
                return "A rounded to the nearest whole integer";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return LONG_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ Double.class });
            }
            // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double d = DoubleValue(args[0]);
                return new Long(Math.round(d));
            }
        });

        /* round up integer */
        // $CEIL(v)
        this.addFunction(new EventFunctionHandler("$CEIL") {
            public String getUsage() {
                return "Long $CEIL(Double A)";
            }
            public String getDescription() {
                return "Round up to the nearest integer";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return LONG_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ Double.class });
            }
            // For example 2.1 gives 3 and -2.1 gives -2.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double d = DoubleValue(args[0]);
                return new Long((long)Math.ceil(d));
            }
        });

        /* round down integer */
        // $FLOOR(v)
        this.addFunction(new EventFunctionHandler("$FLOOR") {
            public String getUsage() {
                return "Long $FLOOR(Double A)";
            }
            public String getDescription() {
                return "Round down to the nearest integer";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return LONG_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ Double.class });
            }
            // For example 2.9 gives 2 and -2.1 gives -3.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double d = DoubleValue(args[0]);
                return new Long((long)Math.floor(d));
            }
        });

        /* truncate integer */
        // $TRUNC(v)
        // Legacy: $INT(v)
        this.addFunction(new EventFunctionHandler("$TRUNC",
            "$INT") { // legacy
            public String getUsage() {
                return "Long $TRUNC(Double A)";
            }
            public String getDescription() {
                return "Whole integer portion of A";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return LONG_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ Double.class });
            }
            // The cast drops the fraction toward zero, so 2.9 gives 2 and -2.9 gives -2.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double d = DoubleValue(args[0]);
                return new Long((long)d);
            }
        });

        /* fractional portion */
        // $FRAC(v)
        // Legacy: $FRC(v)
        this.addFunction(new EventFunctionHandler("$FRAC",
            "$FRC") { // legacy
            public String getUsage() {
                return "Long $FRAC(Double A)";
            }
            public String getDescription() {
                return "Fractional portion of A";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, new Class[]{ Double.class });
            }
            // A minus its truncation keeps A's sign, so 2.75 gives 0.75 and -2.75 gives -0.75.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double d = DoubleValue(args[0]);
                return new Double(d - (double)((long)d));
            }
        });

        /* random number */
        // $RANDOM(v)
        // Legacy: $RAN(v)
        this.addFunction(new EventFunctionHandler("$RANDOM",
            "$RAN") { // legacy
            public String getUsage() {
                return "Double $RANDOM([Double A])";
            }
            public String getDescription() {
                return "Random value between 0.0 and 1.0 (or A, if specified)";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Double.class });
            }
            // Math.random gives a value in [0, 1), which is scaled by A (1.0 by default), so
            // $RANDOM(10) falls in [0, 10).
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double ll = (args.length >= 1)? DoubleValue(args[0]) : 1.0;
                return new Double(Math.random() * ll);
            }
        });

        /* index value from list ($INDEX(#, a0, a1, a2, ...)) */
        this.addFunction(new EventFunctionHandler("$INDEX") {
            public String getUsage() {
                return "Object $INDEX(Integer I, Object A0, Object A1 [, Object A2])";
            }
            public String getDescription() {
                return "Return indexed value of A0, A1, A2, ...";
            }
            public Class getReturnType() {
                return Object.class;
            }
            public Object getDefaultValue() {
                return LONG_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    3, 4, new Class[]{ Long.class, Object.class, Object.class, Object.class });
            }
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length < 3) || !IsNumericArg(args[0])) {
                    return null;
                }
                int ai = IntValue(args[0]);
                if ((ai >= 0) && (ai < (args.length-1))) {
                    return args[ai + 1];
                } else
                if (IsStringArg(args[1])) {
                    return "";
                } else {
                    return LONG_ZERO;
                }
            }
        });

        /* convert value to double */
        // $DOUBLE(a [, dft])
        // Legacy: $D(a [, dft])
        this.addFunction(new EventFunctionHandler("$DOUBLE",
            "$D") { // legacy
            public String getUsage() {
                return "Double $DOUBLE(Object A [, Double D])";
            }
            public String getDescription() {
                return "Convert A to Double, or D, if A cannot be converted";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 2, new Class[]{ Object.class, Double.class });
            }
            // A numeric A is returned as a Double. A string that StringTools recognises as a
            // double is parsed. Otherwise a numeric D is used, and anything else returns null. For
            // example, $DOUBLE('12.5') gives 12.5 and $DOUBLE('abc', 0) gives 0.0.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length < 1) || (args.length > 2)) {
                    return null;
                }
                if (IsNumericArg(args[0])) {
                    return (args[0] instanceof Double)?
                        (Double)args[0] :
                        new Double(DoubleValue(args[0]));
                } else
                if (StringTools.isDouble(args[0],false)) {
                    return new Double(StringTools.parseDouble(args[0],0.0));
                } else
                if ((args.length >= 2) && IsNumericArg(args[1])) {
                    return (args[1] instanceof Double)?
                        (Double)args[1] :
                        new Double(StringTools.parseDouble(args[1],0.0));
                } else {
                    return null;
                }
            }
        });

        /* convert value to long */
        // $LONG(a [, dft])
        // Legacy: $L(a [, dft])
        this.addFunction(new EventFunctionHandler("$LONG",
            "$L") { // legacy
            public String getUsage() {
                return "Long $LONG(Object A [, Long D])";
            }
            public String getDescription() {
                return "Convert A to Long, or D, if A cannot be converted";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return LONG_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 2, new Class[]{ Object.class, Long.class });
            }
            // A numeric A is returned as a Long, a string recognised as a long is parsed, and
            // otherwise a numeric D is used; anything else returns null. For example, $LONG('42')
            // gives 42 and $LONG('x', -1) gives -1.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length < 1) || (args.length > 2)) {
                    return null;
                }
                if (IsNumericArg(args[0])) {
                    return (args[0] instanceof Long)?
                        (Long)args[0] :
                        new Long(LongValue(args[0]));
                } else
                if (StringTools.isLong(args[0],false)) {
                    return new Long(StringTools.parseLong(args[0],0L));
                } else
                if ((args.length >= 2) && IsNumericArg(args[1])) {
                    return (args[1] instanceof Long)?
                        (Long)args[1] :
                        new Long(StringTools.parseLong(args[1],0L));
                } else {
                    return null;
                }
            }
        });

        /* range */
        // $RANGE(v, low, high)
        // Legacy: $RNG(v, low, high)
        this.addFunction(new EventFunctionHandler("$RANGE",
            "$RNG") { // legacy
            public String getUsage() {
                return "Boolean $RANGE(Doubla A, Double B, Double C)";
            }
            public String getDescription() {
                return "True iff A is between B/C (inclusive)";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    3, new Class[]{ Double.class, Double.class, Double.class });
            }
            // The bounds may be given in either order, so $RANGE(5, 10, 1) is true because the
            // second branch tests 1..10; both ends are inclusive.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 3) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                double v = DoubleValue(args[0]);
                double l = DoubleValue(args[1]);
                double h = DoubleValue(args[2]);
                if (l <= h) {
                    return ((v >= l) && (v <= h))? LONG_TRUE : LONG_FALSE;
                } else {
                    return ((v >= h) && (v <= l))? LONG_TRUE : LONG_FALSE;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* current timestamp (seconds) */
        /*  return the current UNIX timestamp value (number of seconds since 1970/01/01 EPOCH) */
        // $NOW()
        this.addFunction(new EventFunctionHandler("$NOW") {
            public String getUsage() {
                return "Timestamp $NOW()";
            }
            public String getDescription() {
                return "Current Timestamp (seconds)";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return new Long(DateTime.getCurrentTimeSec());
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            // Returns the current epoch seconds from the clock, independent of the event time.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 0) {
                    return null;
                }
                return new Long(DateTime.getCurrentTimeSec());
            }
        });

        // ---------------------------------------------------------------------
        /* format timestamp (seconds) */
        //   $FMTTIME(<timestamp> [,TimeZone])
        // Legacy: $FMTDATE(timestamp[,TimeZone])
        this.addFunction(new EventFunctionHandler("$FMTTIME",
            "$FMTDATE") { // legacy
            public String getUsage() {
                return "String $FMTTIME(Long EPOCH [, String TIME_ZONE])";
            }
            public String getDescription() {
                return "Convert Epoch time to String format";
            }
            public Class getReturnType() {
                return String.class;
            }
            public Object getDefaultValue() {
                return new DateTime().toString();
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    1, 2, new Class[]{ Long.class, String.class });
            }
            // Formats epoch seconds with DateTime.toString in the named timezone; getTimeZone
            // receives null when no name is given.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if ((args.length < 1) || (args.length > 2)) {
                    return null;
                } else
                if (!IsNumericArg(args[0])) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                long   epoch    = LongValue(args[0]);
                String tzName   = (args.length >  1)? StringValue(args[1]) : null; 
                TimeZone tz     = eventFMap.getTimeZone(tzName);
                return new DateTime(epoch, tz).toString();
            }
        });
    
        // ---------------------------------------------------------------------
        /* expired */
        // $EXPIRED(tsSec, expSec)
        this.addFunction(new EventFunctionHandler("$EXPIRED") {
            public String getUsage() {
                return "Boolean $EXPIRED(Long A, Long B)";
            }
            public String getDescription() {
                return "True if ((A > 0) && (A < B))";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(2, new Class[]{ Long.class, Long.class });
            }
            // True when A is positive and earlier than B, so (1000, 2000) is true; an A of 0 is
            // treated as unset and gives false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 2) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                long tsSec = LongValue(args[0]);
                long expSec = LongValue(args[1]);
                if ((tsSec > 0L) && (tsSec < expSec)) {
                    return LONG_TRUE;
                } else {
                    return LONG_FALSE;
                }
            }
        });

        // ---------------------------------------------------------------------
        /* true/false */
        // Legacy: $T
        this.addFunction(new EventFunctionHandler("$TRUE",
            "$T") { // legacy
            public String getUsage() {
                return "Boolean $TRUE()";
            }
            public String getDescription() {
                return "True";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_TRUE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            // Returns true whatever the arguments; the count is not checked here.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                return LONG_TRUE;
            }
        });
        // Legacy: $F
        this.addFunction(new EventFunctionHandler("$FALSE",
            "$F") { // legacy
            public String getUsage() {
                return "Boolean $FALSE()";
            }
            public String getDescription() {
                return "False";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                return LONG_FALSE;
            }
        });

        // ---------------------------------------------------------------------
        /* Last WEB Login */
        // Returns the number of seconds (since a user from this Account last logged in)
        // -or-
        //   $LASTLOGIN([seconds])
        this.addFunction(new EventFunctionHandler("$LASTLOGIN") {
            public String getUsage() {
                return "Seconds|Boolean $LASTLOGIN([Long E])";
            }
            public String getDescription() {
                return "Seconds since last login (or true if <= E)";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return new Long(DateTime.getCurrentTimeSec());
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Long.class });
            }
            // Seconds since the account's last login, or true when that span is at most E. A
            // missing account behaves like $LASTCONNECT without a device.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                long currTS = DateTime.getCurrentTimeSec();
                Account acct = eventFMap.getAccount();
                if (acct == null) {
                    return (args.length >= 1)? LONG_FALSE : new Long(currTS);
                }
                long lastTS = acct.getLastLoginTime();
                long secAgo = currTS - lastTS;
                if (args.length == 0) {
                    return new Long(secAgo);
                } else {
                    return (secAgo <= LongValue(args[0]))? LONG_TRUE : LONG_FALSE;
                }
            }
        });

        /* account expired */
        // Legacy: $ACCTEXP([fromNow])
        this.addFunction(new EventFunctionHandler("$ACCOUNTEXPIRED",
            "$ACCTEXP") { // legacy
            public String getUsage() {
                return "Boolean $ACCOUNTEXPIRED([Long E])";
            }
            public String getDescription() {
                return "True if Account has expired";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_TRUE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ Long.class });
            }
            // Delegates to Account.willExpire with E seconds from now, 0 by default, so
            // $ACCOUNTEXPIRED(86400) asks about expiry within a day.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasNumericArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                Account acct = eventFMap.getAccount();
                if (acct == null) {
                    return LONG_TRUE; // true: account has expired (or does not exist)
                }
                long fromNowSec = (args.length >= 1)? LongValue(args[0]) : 0L;
                return acct.willExpire(fromNowSec)? LONG_TRUE : LONG_FALSE;
            }
        });

        /* Account password expired */
        // Legacy: $PWDEXP()
        this.addFunction(new EventFunctionHandler("$PASSWORDEXPIRED",
            "$PWDEXP") {
            public String getUsage() {
                return "Boolean $PASSWORDEXPIRED()";
            }
            public String getDescription() {
                return "True if Account password has expired";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_TRUE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 0) {
                    return null;
                }
                Account acct = ((EventFunctionMap)fmap).getAccount();
                if (acct == null) {
                    return LONG_TRUE; // true: account has expired (or does not exist)
                }
                return acct.hasPasswordExpired()? LONG_TRUE : LONG_FALSE;
            }
        });

        /* Last DCS */
        // $LASTDCS([String dcs])
        this.addFunction(new EventFunctionHandler("$LASTDCS") {
            public String getUsage() {
                return "Seconds $LASTDCS([String DCS])";
            }
            public String getDescription() {
                return "Seconds since last DCS activity (current account)";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return new Long(DateTime.getCurrentTimeSec());
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            // Seconds since EventFunctionMap.getLastDCSActivity for the account, optionally for
            // one named DCS. With no recorded activity (0 or less) the current epoch seconds are
            // returned as a large count.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasStringArgs(args)) {
                    return null;
                }
                EventFunctionMap eventFMap = (EventFunctionMap)fmap;
                long currTS = DateTime.getCurrentTimeSec();
                Account acct = eventFMap.getAccount();
                if (acct == null) {
                    return new Long(currTS);
                }
                String dcs = (args.length >= 1)? StringValue(args[0]) : null;
                long lastTS = EventFunctionMap.getLastDCSActivity(dcs, acct.getAccountID());
                if (lastTS > 0L) {
                    return new Long(currTS - lastTS);
                } else {
                    return new Long(currTS);
                }
            }
        });
    
        // ---------------------------------------------------------------------
        /* GTS home directory */
        // $GTS_HOME
        this.addFunction(new EventFunctionHandler("$GTS_HOME") {
            public String getUsage() {
                return "String $GTS_HOME()";
            }
            public String getDescription() {
                return "The GTS Installation directory";
            }
            public Class getReturnType() {
                return String.class;
            }
            public Object getDefaultValue() {
                return "";
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            public boolean isSystemAdminOnly() {
                return true;
            }
            // Uses the GTS_HOME environment variable when it is set, contains no quote characters
            // and names an existing directory. Otherwise it uses the loaded configuration
            // directory, and the result is trimmed before returning.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length != 0) {
                    return null;
                }
                String gtsHome = null;
                try {
                    gtsHome = System.getenv("GTS_HOME");
                    if (StringTools.isBlank(gtsHome)) {
                        // not defined
                    } else
                    if ((gtsHome.indexOf("\"") >= 0) || (gtsHome.indexOf("'") >= 0)) {
                        // contains quotes
                        gtsHome = null;
                    } else 
                    if (!(new File(gtsHome)).isDirectory()) {
                        // not a directory
                        gtsHome = null;
                    }
                } catch (Throwable th) { /*SecurityException or Error*/
                    // Any Throwable while reading the environment or the filesystem discards the
                    // value, and the configuration-directory fallback is tried next.
                    gtsHome = null;
                }
                if (StringTools.isBlank(gtsHome)) {
                    // if unable to access 'GTS_HOME'
                    File loadedConfigDir = RTConfig.getLoadedConfigDir();
                    if ((loadedConfigDir != null) && loadedConfigDir.isDirectory()) {
                        gtsHome = loadedConfigDir.toString();
                    }
                }
                return StringTools.trim(gtsHome);
            }
        });

        // ---------------------------------------------------------------------
        /* Last DCS for any Account */
        // $G_LASTDCS([String dcs])
        this.addFunction(new EventFunctionHandler("$G_LASTDCS") {
            public String getUsage() {
                return "Seconds $G_LASTDCS([String DCS])";
            }
            public String getDescription() {
                return "Seconds since last DCS activity (any account)";
            }
            public Class getReturnType() {
                return Long.class;
            }
            public Object getDefaultValue() {
                return new Long(DateTime.getCurrentTimeSec());
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            public boolean isCronOnly() {
                return true;
            }
            public boolean isSystemAdminOnly() {
                return true;
            }
            // Same as $LASTDCS but passes a null account ID, so activity of any account counts.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasStringArgs(args)) {
                    return null;
                }
                long currTS = DateTime.getCurrentTimeSec();
                String dcs = (args.length >= 1)? StringValue(args[0]) : null;
                long lastTS = EventFunctionMap.getLastDCSActivity(dcs, null);
                if (lastTS > 0L) {
                    return new Long(currTS - lastTS);
                } else {
                    return new Long(currTS);
                }
            }
        });

        // ---------------------------------------------------------------------
        /* Disk Total for this server */
        // $G_DISKTOTAL()
        // Aliases: $G_TOTALDISK, $G_TOTALSPACE
        this.addFunction(new EventFunctionHandler("$G_DISKTOTAL",
            "$G_TOTALDISK", "$G_TOTALSPACE")  {
            public String getUsage() {
                return "Double $G_DISKTOTAL([String DIR])";
            }
            public String getDescription() {
                return "Total Number of megabytes available in the named directory";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            public boolean isCronOnly() {
                return true;
            }
            public boolean isSystemAdminOnly() {
                return true;
            }
            // Total space of the named directory, or of the loaded configuration directory by
            // default, divided by 1024 * 1024. A path that is not a directory, or any Throwable,
            // gives 0.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasStringArgs(args)) {
                    return null;
                }
                try {
                    File file = (args.length >= 1)? new File(StringValue(args[0])) : RTConfig.getLoadedConfigDir();
                    if ((file != null) && file.isDirectory()) {
                        long totalSpace = file.getTotalSpace();
                        return new Double(((double)totalSpace)/(1024.0 * 1024.0));
                    } else {
                        return DOUBLE_ZERO;
                    }
                } catch (Throwable th) {
                    /* may be Java 1.5 or Java SecurityException */
                    return DOUBLE_ZERO;
                }
            }
        });

        /* Disk Free for this server */
        // $G_DISKFREE()
        // Aliases: $G_FREEDISK, $G_FREESPACE
        this.addFunction(new EventFunctionHandler("$G_DISKFREE",
            "$G_FREEDISK", "$G_FREESPACE")  {
            public String getUsage() {
                return "Double $G_DISKFREE([String DIR])";
            }
            public String getDescription() {
                return "Number of free megabytes available in the named directory";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            public boolean isCronOnly() {
                return true;
            }
            public boolean isSystemAdminOnly() {
                return true;
            }
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasStringArgs(args)) {
                    return null;
                }
                try {
                    File file = (args.length >= 1)? new File(StringValue(args[0])) : RTConfig.getLoadedConfigDir();
                    if ((file != null) && file.isDirectory()) {
                        // getUsableSpace reports the space this JVM may use, rather than the raw
                        // free space.
                        long freeSpace = file.getUsableSpace();
                        return new Double(((double)freeSpace)/(1024.0 * 1024.0));
                    } else {
                        return DOUBLE_ZERO;
                    }
                } catch (Throwable th) {
                    /* may be Java 1.5 or Java SecurityException */
                    return DOUBLE_ZERO;
                }
            }
        });

        /* Disk Used for this server */
        // $G_DISKUSED()
        // Aliases: $G_USEDDISK, $G_USEDSPACE
        this.addFunction(new EventFunctionHandler("$G_DISKUSED",
            "$G_USEDDISK", "$G_USEDSPACE")  {
            public String getUsage() {
                return "Double $G_DISKUSED([String DIR])";
            }
            public String getDescription() {
                return "Number of used megabytes available in the named directory";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            public boolean isCronOnly() {
                return true;
            }
            public boolean isSystemAdminOnly() {
                return true;
            }
            // Used space is total minus usable, floored at 0. For example, 500 GB total with 120
            // GB usable reports 380 GB, expressed in units of 1024 * 1024 bytes.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasStringArgs(args)) {
                    return null;
                }
                try {
                    File file = (args.length >= 1)? new File(StringValue(args[0])) : RTConfig.getLoadedConfigDir();
                    if ((file != null) && file.isDirectory()) {
                        long freeSpace  = file.getUsableSpace();
                        long totalSpace = file.getTotalSpace();
                        long usedSpace  = (totalSpace > freeSpace)? (totalSpace - freeSpace) : 0L;
                        return new Double(((double)usedSpace)/(1024.0 * 1024.0));
                    } else {
                        return DOUBLE_ZERO;
                    }
                } catch (Throwable th) {
                    /* may be Java 1.5 or Java SecurityException */
                    return DOUBLE_ZERO;
                }
            }
        });

        /* Disk Usage */
        // $G_DISKUSAGE()
        // = used / total
        this.addFunction(new EventFunctionHandler("$G_DISKUSAGE") {
            public String getUsage() {
                return "Double $G_DISKUSAGE([String DIR])";
            }
            public String getDescription() {
                return "Disk usage percent (0..1)";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    0, 1, new Class[]{ String.class });
            }
            public boolean isCronOnly() {
                return true;
            }
            public boolean isSystemAdminOnly() {
                return true;
            }
            // Ratio of used to total space, 0..1; a total of 0 gives 0 instead of dividing by
            // zero.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 1) {
                    return null;
                } else
                if (!HasStringArgs(args)) {
                    return null;
                }
                try {
                    File file = (args.length >= 1)? new File(StringValue(args[0])) : RTConfig.getLoadedConfigDir();
                    if ((file != null) && file.isDirectory()) {
                        long freeSpace  = file.getUsableSpace();
                        long totalSpace = file.getTotalSpace();
                        long usedSpace  = (totalSpace > freeSpace)? (totalSpace - freeSpace) : 0L;
                        if (totalSpace > 0L) {
                            double ratio = ((double)usedSpace)/((double)totalSpace);
                            return new Double(ratio);
                        } else {
                            return DOUBLE_ZERO;
                        }
                    } else {
                        return DOUBLE_ZERO;
                    }
                } catch (Throwable th) {
                    /* may be Java 1.5 or Java SecurityException */
                    return DOUBLE_ZERO;
                }
            }
        });
    
        /* System Memory for this server */
        // $G_MEMORYTOTAL()
        this.addFunction(new EventFunctionHandler("$G_MEMORYTOTAL") {
            public String getUsage() {
                return "Double $G_MEMORYTOTAL()";
            }
            public String getDescription() {
                return "System memory total (bytes)";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            public boolean isCronOnly() {
                return true;
            }
            public boolean isSystemAdminOnly() {
                return true;
            }
            // getSystemMemoryUsage(null) supplies the figures, and the total is divided by 1024 *
            // 1024 before returning; a null usage object gives 0.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 0) {
                    return null;
                }
                OSTools.MemoryUsage memUse = OSTools.getSystemMemoryUsage(null);
                if (memUse != null) {
                    long memTotal = memUse.getTotal();
                    return new Double(((double)memTotal)/(1024.0 * 1024.0));
                } else {
                    return DOUBLE_ZERO;
                }
            }
        });

        /* System Memory for this server */
        // $G_MEMORYFREE()
        this.addFunction(new EventFunctionHandler("$G_MEMORYFREE") {
            public String getUsage() {
                return "Double $G_MEMORYFREE()";
            }
            public String getDescription() {
                return "System memory free (bytes)";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            public boolean isCronOnly() {
                return true;
            }
            public boolean isSystemAdminOnly() {
                return true;
            }
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 0) {
                    return null;
                }
                OSTools.MemoryUsage memUse = OSTools.getSystemMemoryUsage(null);
                if (memUse != null) {
                    long memFree = memUse.getFree();
                    return new Double(((double)memFree)/(1024.0 * 1024.0));
                } else {
                    return DOUBLE_ZERO;
                }
            }
        });

        /* System Memory for this server */
        // $G_MEMORYUSED()
        this.addFunction(new EventFunctionHandler("$G_MEMORYUSED") {
            public String getUsage() {
                return "Double $G_MEMORYUSED()";
            }
            public String getDescription() {
                return "System memory used (bytes)";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            public boolean isCronOnly() {
                return true;
            }
            public boolean isSystemAdminOnly() {
                return true;
            }
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 0) {
                    return null;
                }
                OSTools.MemoryUsage memUse = OSTools.getSystemMemoryUsage(null);
                if (memUse != null) {
                    long memUsed = memUse.getUsed();
                    return new Double(((double)memUsed)/(1024.0 * 1024.0));
                } else {
                    return DOUBLE_ZERO;
                }
            }
        });

        /* System Memory for this server */
        // $G_MEMORYUSAGE()
        this.addFunction(new EventFunctionHandler("$G_MEMORYUSAGE") {
            public String getUsage() {
                return "Double $G_MEMORYUSAGE()";
            }
            public String getDescription() {
                return "System memory usage percent (0..1)";
            }
            public Class getReturnType() {
                return Double.class;
            }
            public Object getDefaultValue() {
                return DOUBLE_ZERO;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(0);
            }
            public boolean isCronOnly() {
                return true;
            }
            public boolean isSystemAdminOnly() {
                return true;
            }
            // getUsage is returned as it is, without the 1024 * 1024 division used by the other
            // memory functions.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length > 0) {
                    return null;
                }
                OSTools.MemoryUsage memUse = OSTools.getSystemMemoryUsage(null);
                if (memUse != null) {
                    return new Double(memUse.getUsage());
                } else {
                    return DOUBLE_ZERO;
                }
            }
        });

        /* Connect to host:port */
        // $G_SOCKET(host, port[, timeoutMS])
        // $G_SOCKET('localhost', 2222)
        // $G_SOCKET('203.0.113.1',  2222, 2500)
        this.addFunction(new EventFunctionHandler("$G_SOCKET") {
            public String getUsage() {
                return "Boolean $G_SOCKET(String HOST, Long PORT [, Long TIMEOUT_MS])";
            }
            public String getDescription() {
                return "True if the named host:port is accessible";
            }
            public Class getReturnType() {
                return Boolean.class;
            }
            public Object getDefaultValue() {
                return LONG_FALSE;
            }
            public EventFunctionHandler.ArgCk getArgCheck() {
                return new EventFunctionHandler.ArgCk(
                    2, 3, new Class[]{ String.class, Long.class, Long.class });
            }
            public boolean isCronOnly() {
                return true;
            }
            public boolean isSystemAdminOnly() {
                return true;
            }
            // Opens a TCP connection to HOST:PORT and closes it at once, reporting true only when
            // connect succeeds. The timeout defaults to 3000 ms and is capped at 7000 ms. Every
            // failure kind, including an unresolvable host, gives false.
            public Object invokeFunction(FunctionMap fmap, Object args[]) {
                if (args.length < 2 || args.length > 3) {
                    return null;
                } else
                if (!IsStringArg(args[0]) || !IsNumericArg(args[1])) {
                    return null;
                }
                String host = StringValue(args[0]);
                int    port = IntValue(args[1]);
                Socket socket = null;
                boolean isOpen = false;
                try {
                    int tm_ms = (args.length >= 3) && IsNumericArg(args[2])? IntValue(args[2]) : 3000;
                    // For example, a requested 10000 ms becomes 7000, and a third argument that is
                    // not numeric falls back to 3000.
                    if (tm_ms > 7000) { tm_ms = 7000; }
                    SocketAddress remoteAddr = new InetSocketAddress(host, port);
                    socket = new Socket();
                    socket.connect(remoteAddr, tm_ms);
                    isOpen = true;
                } catch (SocketTimeoutException ste) {
                    // no connection within 'timeout_ms'
                } catch (ConnectException ce) {
                    // not open
                } catch (UnknownHostException uhe) {
                    // unknown host
                } catch (Throwable t) {
                    // other error
                } finally {
                    // Closing in finally runs whether connect succeeded or threw, and a close
                    // error is ignored so it cannot change the result.
                    try {
                        if (socket != null) { socket.close(); }
                    } catch (Throwable th) {
                        // ignore close error
                    } finally {
                        socket = null;
                    }
                }
                return isOpen? LONG_TRUE : LONG_FALSE;
            }
        });

    }

    // ------------------------------------------------------------------------

}
