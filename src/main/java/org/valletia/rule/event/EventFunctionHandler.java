package org.valletia.rule.event;

import org.valletia.rule.selector.FunctionHandler;

/**
*** <code>EventFunctionHandler</code> is the base of the functions available to selectors evaluated
*** against EventData, Device and Account records. It provides the names, the argument
*** conversions the functions use, and the argument check the console's function self-test reads.
*** A cron-only function is evaluated only in cron mode, and a system-admin-only function only for
*** the system-admin account; elsewhere its default value is used (see EventFunctionMap).
**/

public abstract class EventFunctionHandler
    implements FunctionHandler
{

    // ------------------------------------------------------------------------

    /**
    *** The argument counts a function accepts (each count is one allowed form), and the type of
    *** the argument at each position (String, Object, Double, Long or Boolean).
    **/
    public static class ArgCk
    {
        private int      argCounts[] = null;
        private Class<?> argTypes[]  = null;
        public ArgCk(int c0) {
            this(new int[] { c0 }, null);
        }
        public ArgCk(int c0, Class<?> types[]) {
            this(new int[] { c0 }, types);
        }
        public ArgCk(int c0, int c1, Class<?> types[]) {
            this(new int[] { c0, c1 }, types);
        }
        public ArgCk(int c0, int c1, int c2, Class<?> types[]) {
            this(new int[] { c0, c1, c2 }, types);
        }
        public ArgCk(int c0, int c1, int c2, int c3, Class<?> types[]) {
            this(new int[] { c0, c1, c2, c3 }, types);
        }
        private ArgCk(int counts[], Class<?> types[]) {
            this.argCounts = counts;
            this.argTypes  = (types != null)? types : new Class<?>[0];
        }
        /* the allowed argument counts */
        public int[] getArgCounts() {
            return this.argCounts;
        }
        /* the argument type at each position */
        public Class<?>[] getArgTypes() {
            return this.argTypes;
        }
    }

    // ------------------------------------------------------------------------

    /* true if the argument is a number (Long/Double) or a Boolean */
    public static boolean IsNumericArg(Object arg)
    {
        return (arg instanceof Number) || (arg instanceof Boolean);
    }

    /* true if every argument is numeric (also for no arguments) */
    public static boolean HasNumericArgs(Object args[])
    {
        if (args != null) {
            for (Object a : args) {
                if (!IsNumericArg(a)) {
                    return false;
                }
            }
        }
        return true;
    }

    /* true if the argument is a String */
    public static boolean IsStringArg(Object arg)
    {
        return (arg instanceof String);
    }

    /* true if every argument is a String (also for no arguments) */
    public static boolean HasStringArgs(Object args[])
    {
        if (args != null) {
            for (Object a : args) {
                if (!IsStringArg(a)) {
                    return false;
                }
            }
        }
        return true;
    }

    /* the argument as a long (Boolean is 1/0, a String is parsed, otherwise 0) */
    public static long LongValue(Object arg)
    {
        if (arg instanceof Boolean) {
            return ((Boolean)arg).booleanValue()? 1L : 0L;
        } else
        if (arg instanceof Number) {
            return ((Number)arg).longValue();
        } else
        if (arg instanceof String) {
            String s = ((String)arg).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException nfe) {
                return (long)DoubleValue(s);
            }
        } else {
            return 0L;
        }
    }

    /* the argument as an int (see LongValue) */
    public static int IntValue(Object arg)
    {
        return (int)LongValue(arg);
    }

    /* the argument as a double (Boolean is 1/0, a String is parsed, otherwise 0.0) */
    public static double DoubleValue(Object arg)
    {
        if (arg instanceof Boolean) {
            return ((Boolean)arg).booleanValue()? 1.0 : 0.0;
        } else
        if (arg instanceof Number) {
            return ((Number)arg).doubleValue();
        } else
        if (arg instanceof String) {
            try {
                return Double.parseDouble(((String)arg).trim());
            } catch (NumberFormatException nfe) {
                return 0.0;
            }
        } else {
            return 0.0;
        }
    }

    /* the argument as a String (never null) */
    public static String StringValue(Object arg)
    {
        return (arg != null)? arg.toString() : "";
    }

    /* true for Boolean true, a non-zero number, or the String "true" (or a non-zero number) */
    public static boolean BooleanValue(Object arg)
    {
        if (arg instanceof Boolean) {
            return ((Boolean)arg).booleanValue();
        } else
        if (arg instanceof Number) {
            return ((Number)arg).doubleValue() != 0.0;
        } else
        if (arg instanceof String) {
            String s = ((String)arg).trim();
            return s.equalsIgnoreCase("true") || (DoubleValue(s) != 0.0);
        } else {
            return false;
        }
    }

    // ------------------------------------------------------------------------

    private String names[] = null;

    /**
    *** Constructor
    *** @param names  The function name (with '$') followed by its aliases
    **/
    public EventFunctionHandler(String... names)
    {
        this.names = names;
    }

    /* the function name, followed by its aliases */
    public String[] getNames()
    {
        return this.names;
    }

    /* the argument counts and types this function accepts */
    public abstract EventFunctionHandler.ArgCk getArgCheck();

    /* true if this function is evaluated only in cron mode */
    public boolean isCronOnly()
    {
        return false;
    }

    /* true if this function is evaluated only for the system-admin account */
    public boolean isSystemAdminOnly()
    {
        return false;
    }

    /* sorts by the function name */
    public int compareTo(FunctionHandler other)
    {
        return this.getNames()[0].compareToIgnoreCase(other.getNames()[0]);
    }

    // ------------------------------------------------------------------------

}
