package org.valletia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
*** Text, number, date and point rules the rule texts, message IDs, selectors and corridors rest on
**/

public class StringToolsTest
{

    @Test
    public void templatesNewlinesAndHex()
    {
        // ${key}, ${key=default} and ${key:arg} reach the map; an unclosed key stays as is
        StringTools.KeyValueMap map = (key, arg, dft) ->
            key.equals("speed")? "42" : (key + "|" + arg + "|" + dft);
        assertEquals("v=42 a=status|null|none b=odometer|mi|null c=${x",
            StringTools.insertKeyValues("v=${speed} a=${status=none} b=${odometer:mi} c=${x", "${", "}", "=", map));

        // a newline is stored as backslash-n and read back
        String enc = StringTools.encodeNewline("line1\nline2\r\nline3");
        assertEquals("line1\\nline2\\nline3", enc);
        assertEquals("line1\nline2\nline3", StringTools.decodeNewline(enc));

        // upper-case, zero-padded to bits/4 digits, negative values cut to the bit length;
        // a larger value keeps its digits ($HEX(0x12345) is "0x12345", not "0x2345")
        assertEquals("00AB", StringTools.toHexString(0xAB, 16));
        assertEquals("FFFFFFFF", StringTools.toHexString(-1, 32));
        assertEquals("12345", StringTools.toHexString(0x12345, 16));

        // lists are trimmed; numbers take a default
        assertArrayEquals(new String[] { "park", "100" }, StringTools.parseStringArray(" park : 100 ", ":,"));
        assertEquals("", StringTools.trim((String)null));
        assertEquals(0xF020, StringTools.parseInt("0xF020", -1));
        assertEquals(-1, StringTools.parseInt("abc", -1));
        assertEquals(2.5, StringTools.parseDouble("x", 2.5));
        assertTrue(StringTools.parseBoolean("yes", false));
    }

    @Test
    public void datesAndPoints()
        throws Exception
    {
        TimeZone gmt = DateTime.getGMTTimeZone();
        DateTime dt = new DateTime(gmt, 2024, 3, 3, 12, 0, 0);           // month is 1-based
        assertEquals(0, dt.getDayOfWeek());                               // a Sunday
        assertEquals(DateTime.getDayNumberFromDate(2024, 3, 3), dt.getDayNumber());
        assertEquals(dt.getDayNumber() + 1, DateTime.getDayNumberFromDate(2024, 3, 4));
        assertEquals(29, DateTime.getMaxMonthDayCount(2, DateTime.isLeapYear(2024)));

        // EventSelector -timestamp: a date and time in the default time zone, or epoch seconds
        DateTime local = new DateTime(TimeZone.getDefault(), 2024, 3, 3, 12, 0, 0);
        assertEquals(local.getTimeSec(), DateTime.parseArgumentDate("2024/03/03,12:00", null, false).getTimeSec());
        assertEquals(1709467200L, DateTime.parseArgumentDate("1709467200", null, false).getTimeSec());
        assertThrows(DateTime.DateParseException.class, () -> DateTime.parseArgumentDate("2024/02/30", null, false));

        GeoPoint gp = new GeoPoint("37.5/-122.25");
        assertTrue(gp.isValid());
        assertEquals(-122.25, gp.getLongitude());
        assertFalse(new GeoPoint(0.0, 0.0).isValid());
        assertFalse(new GeoPoint("bad").isValid());
        assertFalse(GeoPoint.isValid(GeoPoint.INVALID_GEOPOINT));
        assertEquals(111.195, new GeoPoint(10.0, 1.0).kilometersToPoint(new GeoPoint(11.0, 1.0)), 0.01);
    }

}
