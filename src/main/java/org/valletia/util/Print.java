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

public class Print {
    public static void logError(String msg) { }
    public static void logError(String msg, Throwable th) { }
    public static void logWarn(String msg) { }
    public static void logInfo(String msg) { }
    public static void logDebug(String msg) { }
    public static void logException(String msg, Throwable th) { }
    public static void logStackTrace(String msg) { }
    public static void _log(int level, int frame, String msg) { }
    public static void sysPrintln(String msg) { }
    public static void sysPrintln(StringBuffer msg) { }
    public static void sysPrint(String msg) { }
}
