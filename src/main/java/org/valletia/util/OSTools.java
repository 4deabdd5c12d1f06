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

public class OSTools {
    public static OSTools.MemoryUsage getSystemMemoryUsage(OSTools.MemoryUsage mu) { return null; }
    public static boolean hasGetCallerClass() { return false; }
    public static Class<?> getCallerClass(int frame) { return null; }
    public static void sleepMS(long ms) { }
    public static class MemoryUsage {
        public long getTotal() { return 0; }
        public long getFree() { return 0; }
        public long getUsed() { return 0; }
        public double getUsage() { return 0; }
    }
}
