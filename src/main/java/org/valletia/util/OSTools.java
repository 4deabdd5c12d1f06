package org.valletia.util;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.stream.Collectors;

/**
*** Operating system and runtime utilities
**/

public class OSTools
{

    /**
    *** System memory figures (bytes)
    **/
    public static class MemoryUsage
    {
        private long total = 0L;
        private long free  = 0L;
        public MemoryUsage() {
        }
        /** Returns the total physical memory (bytes) **/
        public long getTotal() {
            return this.total;
        }
        /** Returns the free physical memory (bytes) **/
        public long getFree() {
            return this.free;
        }
        /** Returns the used physical memory (bytes) **/
        public long getUsed() {
            return this.total - this.free;
        }
        /** Returns the used fraction of the physical memory (0.0 .. 1.0) **/
        public double getUsage() {
            return (this.total > 0L)? ((double)this.getUsed() / (double)this.total) : 0.0;
        }
    }

    /**
    *** Returns the system (physical) memory figures
    *** @param mu  The MemoryUsage to fill in (null: a new one)
    *** @return The MemoryUsage, or null if the figures are not available
    **/
    public static OSTools.MemoryUsage getSystemMemoryUsage(OSTools.MemoryUsage mu)
    {
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (!(os instanceof com.sun.management.OperatingSystemMXBean)) {
            return null;
        }
        com.sun.management.OperatingSystemMXBean sos = (com.sun.management.OperatingSystemMXBean)os;
        OSTools.MemoryUsage m = (mu != null)? mu : new OSTools.MemoryUsage();
        m.total = sos.getTotalMemorySize();
        m.free  = sos.getFreeMemorySize();
        return m;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if 'getCallerClass' is available (it uses java.lang.StackWalker)
    **/
    public static boolean hasGetCallerClass()
    {
        return true;
    }

    /**
    *** Returns the class of a frame on the caller's stack: 0 is the class calling this method,
    *** 1 the class that called it, and so on
    *** @return The class, or null past the outermost frame
    **/
    public static Class<?> getCallerClass(int frame)
    {
        if (frame < 0) {
            return null;
        }
        List<Class<?>> classes = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s
            .skip(1) // this method
            .map(StackWalker.StackFrame::getDeclaringClass)
            .collect(Collectors.toList()));
        return (frame < classes.size())? classes.get(frame) : null;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sleeps the specified number of milliseconds (an interrupt ends the sleep early and leaves
    *** the thread's interrupt flag set)
    **/
    public static void sleepMS(long ms)
    {
        if (ms > 0L) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }

}
