// SHELL: generated placeholder, to be replaced
package org.valletia.rule.event;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
import org.valletia.db.tables.*;
import org.valletia.dbtools.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public abstract class EventFunctionHandler implements FunctionHandler {
    public static boolean IsNumericArg(Object arg) { return false; }
    public static boolean HasNumericArgs(Object[] args) { return false; }
    public static boolean IsStringArg(Object arg) { return false; }
    public static boolean HasStringArgs(Object[] args) { return false; }
    public static long LongValue(Object arg) { return 0; }
    public static int IntValue(Object arg) { return 0; }
    public static double DoubleValue(Object arg) { return 0; }
    public static String StringValue(Object arg) { return null; }
    public static boolean BooleanValue(Object arg) { return false; }
    public EventFunctionHandler(String... names) { }
    public String[] getNames() { return null; }
    public abstract EventFunctionHandler.ArgCk getArgCheck();
    public boolean isCronOnly() { return false; }
    public boolean isSystemAdminOnly() { return false; }
    public static class ArgCk {
        public ArgCk(int c0) { }
        public ArgCk(int c0, Class<?>[] types) { }
        public ArgCk(int c0, int c1, Class<?>[] types) { }
        public ArgCk(int c0, int c1, int c2, Class<?>[] types) { }
        public ArgCk(int c0, int c1, int c2, int c3, Class<?>[] types) { }
        public int[] getArgCounts() { return null; }
        public Class<?>[] getArgTypes() { return null; }
    }
}
