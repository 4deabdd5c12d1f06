package org.valletia.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
*** String utilities
**/

public class StringTools
{

    /**
    *** Interface of a source of values for 'insertKeyValues'
    **/
    public static interface KeyValueMap
    {
        /**
        *** Returns the value of the specified key
        *** @param key  The key
        *** @param arg  The key argument ("${key:arg}"), or null
        *** @param dft  The default value ("${key=default}"), or null
        *** @return The value
        **/
        public String getKeyValue(String key, String arg, String dft);
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if the String is null, empty, or only whitespace
    **/
    public static boolean isBlank(String s)
    {
        return (s == null) || s.trim().isEmpty();
    }

    /**
    *** Returns the trimmed String ("" for null)
    **/
    public static String trim(String s)
    {
        return (s != null)? s.trim() : "";
    }

    /**
    *** Returns the trimmed String value of the Object ("" for null)
    **/
    public static String trim(Object s)
    {
        return (s != null)? s.toString().trim() : "";
    }

    /**
    *** Returns 's', or 'dft' if 's' is blank
    **/
    public static String blankDefault(String s, String dft)
    {
        return StringTools.isBlank(s)? dft : s;
    }

    /**
    *** Returns true if 's' starts with 'prefix', ignoring case (false if either is null)
    **/
    public static boolean startsWithIgnoreCase(String s, String prefix)
    {
        return (s != null) && (prefix != null) && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
    *** Returns true if 's' ends with 'suffix', ignoring case (false if either is null)
    **/
    public static boolean endsWithIgnoreCase(String s, String suffix)
    {
        return (s != null) && (suffix != null) && (s.length() >= suffix.length()) &&
            s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
    *** Returns the index of 'sub' in 's', ignoring case, or -1 if not found (or either is null)
    **/
    public static int indexOfIgnoreCase(String s, String sub)
    {
        if ((s == null) || (sub == null)) {
            return -1;
        }
        for (int i = 0; i + sub.length() <= s.length(); i++) {
            if (s.regionMatches(true, i, sub, 0, sub.length())) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------------

    /**
    *** Encodes each newline (also "\r\n" and "\r") as the two characters backslash and 'n'
    **/
    public static String encodeNewline(String s)
    {
        if (s == null) {
            return null;
        }
        return s.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\\n");
    }

    /**
    *** Decodes each backslash and 'n' pair into a newline
    **/
    public static String decodeNewline(String s)
    {
        return (s != null)? s.replace("\\n", "\n") : null;
    }

    /**
    *** Returns 's' repeated 'count' times
    **/
    public static String replicateString(String s, int count)
    {
        return ((s != null) && (count > 0))? s.repeat(count) : "";
    }

    /**
    *** Returns the class name of the Object (or the name of the Class itself), "null" for null
    **/
    public static String className(Object obj)
    {
        if (obj == null) {
            return "null";
        } else
        if (obj instanceof Class) {
            return ((Class<?>)obj).getName();
        } else {
            return obj.getClass().getName();
        }
    }

    /**
    *** Pads 's' on the right with spaces to 'width' characters (a longer 's' is not cut)
    **/
    public static String leftAlign(String s, int width)
    {
        String v = (s != null)? s : "";
        return (v.length() < width)? (v + " ".repeat(width - v.length())) : v;
    }

    /**
    *** Joins the items with the separator ("" for null)
    **/
    public static String join(String a[], String sep)
    {
        return (a != null)? String.join(((sep != null)? sep : ""), a) : "";
    }

    /**
    *** Joins the values with the separator ("" for null)
    **/
    public static String join(double a[], String sep)
    {
        StringBuffer sb = new StringBuffer();
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if ((i > 0) && (sep != null)) { sb.append(sep); }
                sb.append(a[i]);
            }
        }
        return sb.toString();
    }

    /**
    *** Splits 's' at each 'sep' character (items are not trimmed; null or "" gives no items)
    **/
    public static String[] split(String s, char sep)
    {
        if ((s == null) || s.isEmpty()) {
            return new String[0];
        }
        List<String> list = new ArrayList<String>();
        int p = 0;
        for (;;) {
            int e = s.indexOf(sep, p);
            if (e < 0) {
                list.add(s.substring(p));
                break;
            }
            list.add(s.substring(p, e));
            p = e + 1;
        }
        return list.toArray(new String[list.size()]);
    }

    /**
    *** Splits 's' at each 'sep' character, trimming each item (null or blank gives no items)
    **/
    public static String[] parseStringArray(String s, char sep)
    {
        return StringTools.parseStringArray(s, String.valueOf(sep));
    }

    /**
    *** Splits 's' at each of the characters in 'sepChars', trimming each item (null or blank
    *** gives no items)
    **/
    public static String[] parseStringArray(String s, String sepChars)
    {
        if (StringTools.isBlank(s)) {
            return new String[0];
        }
        List<String> list = new ArrayList<String>();
        int p = 0;
        for (int i = 0; i <= s.length(); i++) {
            if ((i == s.length()) || (sepChars.indexOf(s.charAt(i)) >= 0)) {
                list.add(s.substring(p, i).trim());
                p = i + 1;
            }
        }
        return list.toArray(new String[list.size()]);
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns 'val' as upper-case hex, zero-padded to bitLen/4 digits (e.g. toHexString(255,16) is
    *** "00FF"; a larger value keeps all its digits).  A negative value is written as its lowest
    *** 'bitLen' bits (two's complement, e.g. toHexString(-1,32) is "FFFFFFFF").
    **/
    public static String toHexString(long val, int bitLen)
    {
        long v = ((val < 0L) && (bitLen > 0) && (bitLen < 64))? (val & ((1L << bitLen) - 1L)) : val;
        String hex = Long.toHexString(v).toUpperCase();
        int digits = bitLen / 4;
        return (hex.length() < digits)? ("0".repeat(digits - hex.length()) + hex) : hex;
    }

    /**
    *** Formats the value with a java.text.DecimalFormat pattern (e.g. "0.0"), '.' as decimal point
    **/
    public static String format(double val, String fmt)
    {
        return (new DecimalFormat(fmt, DecimalFormatSymbols.getInstance(Locale.US))).format(val);
    }

    /**
    *** Replaces each "${key}" in 'text' with its value from 'map' (delimiters as given).<br>
    *** "${key=default}" passes 'default' to the map (dftDelim "="), "${key:arg}" passes 'arg'.
    *** A null value gives "".  An unclosed start delimiter and the rest of the text are kept as is.
    *** @param text       The text
    *** @param startDelim The start delimiter (e.g. "${")
    *** @param endDelim   The end delimiter (e.g. "}")
    *** @param dftDelim   The delimiter between key and default (e.g. "=")
    *** @param map        The source of values
    *** @return The text with the keys replaced
    **/
    public static String insertKeyValues(String text, String startDelim, String endDelim, String dftDelim,
        StringTools.KeyValueMap map)
    {
        if ((text == null) || (map == null)) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int p = 0;
        for (;;) {
            int s = text.indexOf(startDelim, p);
            int e = (s >= 0)? text.indexOf(endDelim, s + startDelim.length()) : -1;
            if ((s < 0) || (e < 0)) {
                sb.append(text.substring(p));
                break;
            }
            sb.append(text, p, s);
            String keyDft = text.substring(s + startDelim.length(), e);
            String key = keyDft, arg = null, dft = null;
            int d = ((dftDelim != null) && !dftDelim.isEmpty())? keyDft.indexOf(dftDelim) : -1;
            if (d >= 0) {
                key = keyDft.substring(0, d);
                dft = keyDft.substring(d + dftDelim.length());
            }
            int a = key.indexOf(':');
            if (a >= 0) {
                arg = key.substring(a + 1).trim();
                key = key.substring(0, a);
            }
            String v = map.getKeyValue(key.trim(), arg, dft);
            sb.append((v != null)? v : "");
            p = e + endDelim.length();
        }
        return sb.toString();
    }

    /**
    *** Replaces each 'target' in 's' with 'repl' (null 's' gives null)
    **/
    public static String replace(String s, String target, String repl)
    {
        return ((s != null) && (target != null) && !target.isEmpty())? s.replace(target, ((repl != null)? repl : "")) : s;
    }

    // ------------------------------------------------------------------------

    /**
    *** Parses a boolean: true/yes/on/1/t/y or false/no/off/0/f/n (any case), else 'dft'
    **/
    public static boolean parseBoolean(String s, boolean dft)
    {
        String v = StringTools.trim(s).toLowerCase();
        switch (v) {
            case "true": case "yes": case "on": case "1": case "t": case "y":
                return true;
            case "false": case "no": case "off": case "0": case "f": case "n":
                return false;
            default:
                return dft;
        }
    }

    /**
    *** Parses an int (decimal, or hex with "0x"; a decimal fraction is cut off), else 'dft'
    **/
    public static int parseInt(String s, int dft)
    {
        return (int)StringTools.parseLong(s, (long)dft);
    }

    /**
    *** Parses a double, else 'dft'
    **/
    public static double parseDouble(String s, double dft)
    {
        if (s == null) {
            return dft;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException nfe) {
            return dft;
        }
    }

    /**
    *** Returns the double value of a Number, or parses the String value of the Object, else 'dft'
    **/
    public static double parseDouble(Object s, double dft)
    {
        if (s instanceof Number) {
            return ((Number)s).doubleValue();
        }
        return StringTools.parseDouble((s != null)? s.toString() : null, dft);
    }

    /**
    *** Returns the long value of a Number, or parses the String value of the Object (decimal, or
    *** hex with "0x"; a decimal fraction is cut off), else 'dft'
    **/
    public static long parseLong(Object s, long dft)
    {
        if (s instanceof Number) {
            return ((Number)s).longValue();
        } else
        if (s == null) {
            return dft;
        }
        String v = s.toString().trim();
        try {
            if (StringTools.startsWithIgnoreCase(v, "0x")) {
                return Long.parseUnsignedLong(v.substring(2), 16);
            }
            return Long.parseLong(v.startsWith("+")? v.substring(1) : v);
        } catch (NumberFormatException nfe) {
            double d = StringTools.parseDouble(v, Double.NaN);
            return (!Double.isNaN(d) && !Double.isInfinite(d))? (long)d : dft;
        }
    }

    /**
    *** Returns true if the Object is a Number, or its String value is a decimal number
    *** (strict: digits with an optional sign, point and exponent only; else surrounding spaces are allowed)
    **/
    public static boolean isDouble(Object s, boolean strict)
    {
        if (s instanceof Number) {
            return true;
        } else
        if (s == null) {
            return false;
        }
        String v = strict? s.toString() : s.toString().trim();
        return v.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    }

    /**
    *** Returns true if the Object is an integral Number, or its String value is a whole number
    *** (strict: decimal digits with an optional sign; else also "0x" hex and surrounding spaces)
    **/
    public static boolean isLong(Object s, boolean strict)
    {
        if ((s instanceof Long) || (s instanceof Integer) || (s instanceof Short) || (s instanceof Byte)) {
            return true;
        } else
        if (s == null) {
            return false;
        }
        String v = strict? s.toString() : s.toString().trim();
        return v.matches("[+-]?\\d+") || (!strict && v.matches("0[xX][0-9a-fA-F]+"));
    }

}
