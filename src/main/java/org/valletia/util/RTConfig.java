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

public class RTConfig {
    public static String getString(String key) { return null; }
    public static String getString(String key, String dft) { return null; }
    public static String getString(String[] key, String dft) { return null; }
    public static boolean hasProperty(String key) { return false; }
    public static boolean hasProperty(String[] key) { return false; }
    public static boolean getBoolean(String key, boolean dft) { return false; }
    public static boolean getBoolean(String[] key, boolean dft) { return false; }
    public static void setBoolean(String key, boolean val) { }
    public static int getInt(String key, int dft) { return 0; }
    public static int getInt(String[] key, int dft) { return 0; }
    public static long getLong(String key, long dft) { return 0; }
    public static double getDouble(String key, double dft) { return 0; }
    public static double getDouble(String[] key, double dft) { return 0; }
    public static double[] getDoubleArray(String[] key, double[] dft) { return null; }
    public static File getLoadedConfigDir() { return null; }
    public static File getLoadedConfigFile() { return null; }
}
