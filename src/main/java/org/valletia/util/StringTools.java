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

public class StringTools {
    public static boolean isBlank(String s) { return false; }
    public static String trim(String s) { return null; }
    public static String trim(Object s) { return null; }
    public static String blankDefault(String s, String dft) { return null; }
    public static boolean startsWithIgnoreCase(String s, String prefix) { return false; }
    public static boolean endsWithIgnoreCase(String s, String suffix) { return false; }
    public static int indexOfIgnoreCase(String s, String sub) { return 0; }
    public static String encodeNewline(String s) { return null; }
    public static String decodeNewline(String s) { return null; }
    public static String replicateString(String s, int count) { return null; }
    public static String className(Object obj) { return null; }
    public static String leftAlign(String s, int width) { return null; }
    public static String join(String[] a, String sep) { return null; }
    public static String join(double[] a, String sep) { return null; }
    public static String[] split(String s, char sep) { return null; }
    public static String[] parseStringArray(String s, char sep) { return null; }
    public static String[] parseStringArray(String s, String sepChars) { return null; }
    public static String toHexString(long val, int bitLen) { return null; }
    public static String format(double val, String fmt) { return null; }
    public static String insertKeyValues(String text, String startDelim, String endDelim, String dftDelim, StringTools.KeyValueMap map) { return null; }
    public static String replace(String s, String target, String repl) { return null; }
    public static boolean parseBoolean(String s, boolean dft) { return false; }
    public static int parseInt(String s, int dft) { return 0; }
    public static double parseDouble(String s, double dft) { return 0; }
    public static double parseDouble(Object s, double dft) { return 0; }
    public static long parseLong(Object s, long dft) { return 0; }
    public static boolean isDouble(Object s, boolean strict) { return false; }
    public static boolean isLong(Object s, boolean strict) { return false; }
    public static interface KeyValueMap {
        abstract String getKeyValue(String key, String arg, String dft);
    }
}
