package org.valletia.util;

import java.io.PrintStream;

/**
*** Console output and logging.<br>
*** 'sysPrint...' writes program text to stdout.  The 'log...' methods write one line per message
*** to stderr, tagged with the message level (e.g. "[INFO] message").  The setting "log.level"
*** (ERROR, WARN, INFO, DEBUG; default INFO) sets the lowest level written, and the setting
*** "log.include.frame" adds the calling class and line number to each log line.
**/

public class Print
{

    /* log levels (as used by '_log') */
    private static final int    LOG_ERROR       = 2;
    private static final int    LOG_WARN        = 3;
    private static final int    LOG_INFO        = 4;
    private static final int    LOG_DEBUG       = 5;
    private static final String LEVEL_NAMES[]   = { "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG" };

    /* log settings */
    private static final String PROP_log_level          = "log.level";
    private static final String PROP_log_include_frame  = "log.include.frame";

    // ------------------------------------------------------------------------

    /**
    *** Prints the specified message to stdout, followed by a newline
    *** @param msg  The message to print
    **/
    public static void sysPrintln(String msg)
    {
        PrintStream out = System.out;
        out.println((msg != null)? msg : "");
        out.flush();
    }

    /**
    *** Prints the specified message to stdout, followed by a newline
    *** @param msg  The message to print
    **/
    public static void sysPrintln(StringBuffer msg)
    {
        Print.sysPrintln((msg != null)? msg.toString() : "");
    }

    /**
    *** Prints the specified message to stdout (no newline)
    *** @param msg  The message to print
    **/
    public static void sysPrint(String msg)
    {
        PrintStream out = System.out;
        out.print((msg != null)? msg : "");
        out.flush();
    }

    // ------------------------------------------------------------------------

    /**
    *** Logs an error message
    **/
    public static void logError(String msg)
    {
        Print._log(LOG_ERROR, 0, msg);
    }

    /**
    *** Logs an error message, followed by the stack trace of the specified Throwable
    **/
    public static void logError(String msg, Throwable th)
    {
        Print._log(LOG_ERROR, 0, msg, th);
    }

    /**
    *** Logs a warning message
    **/
    public static void logWarn(String msg)
    {
        Print._log(LOG_WARN, 0, msg);
    }

    /**
    *** Logs an informational message
    **/
    public static void logInfo(String msg)
    {
        Print._log(LOG_INFO, 0, msg);
    }

    /**
    *** Logs a debug message (written only when "log.level" is DEBUG)
    **/
    public static void logDebug(String msg)
    {
        Print._log(LOG_DEBUG, 0, msg);
    }

    /**
    *** Logs an error message, followed by the stack trace of the specified Throwable
    **/
    public static void logException(String msg, Throwable th)
    {
        Print._log(LOG_ERROR, 0, msg, th);
    }

    /**
    *** Logs an error message, followed by the stack trace of the current thread
    **/
    public static void logStackTrace(String msg)
    {
        Print._log(LOG_ERROR, 0, msg, new Throwable("Stack trace"));
    }

    // ------------------------------------------------------------------------

    /**
    *** Logs a message
    *** @param level  The message level (2=ERROR, 3=WARN, 4=INFO, 5=DEBUG)
    *** @param frame  The caller frame named with the message when "log.include.frame" is set
    ***               (0 = the first caller outside this class, 1 = its caller, ...), or -1 for none
    *** @param msg    The message
    **/
    public static void _log(int level, int frame, String msg)
    {
        Print._log(level, frame, msg, null);
    }

    private static void _log(int level, int frame, String msg, Throwable th)
    {
        if (level > Print.getLogLevel()) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(((level >= 0) && (level < LEVEL_NAMES.length))? LEVEL_NAMES[level] : String.valueOf(level));
        if ((frame >= 0) && RTConfig.getBoolean(PROP_log_include_frame, false)) {
            StackWalker.StackFrame sf = Print.getCallerFrame(frame);
            if (sf != null) {
                String cn = sf.getClassName();
                sb.append("|").append(cn.substring(cn.lastIndexOf('.') + 1)).append(":").append(sf.getLineNumber());
            }
        }
        sb.append("] ");
        sb.append((msg != null)? msg : "");
        PrintStream err = System.err;
        synchronized (err) {
            err.println(sb.toString());
            if (th != null) {
                th.printStackTrace(err);
            }
            err.flush();
        }
    }

    /* the caller frame, 'frame' frames above the first caller outside this class */
    private static StackWalker.StackFrame getCallerFrame(final int frame)
    {
        return StackWalker.getInstance().walk(s -> s
            .dropWhile(f -> f.getClassName().equals(Print.class.getName()))
            .skip(frame)
            .findFirst()
            .orElse(null));
    }

    /* the lowest level written ("log.level", default INFO) */
    private static int getLogLevel()
    {
        String lvl = RTConfig.getString(PROP_log_level, null);
        if (lvl != null) {
            for (int i = 0; i < LEVEL_NAMES.length; i++) {
                if (LEVEL_NAMES[i].equalsIgnoreCase(lvl.trim())) {
                    return i;
                }
            }
        }
        return LOG_INFO;
    }

}
