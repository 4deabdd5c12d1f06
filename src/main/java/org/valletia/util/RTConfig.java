package org.valletia.util;

import java.io.File;

/**
*** Runtime settings: the settings file and the program's '-key=value' options.<br>
*** The settings file holds 'key=value' lines (read by RTProperties).  It is the file named by the
*** option '-conf=FILE', else $GTS_HOME/conf/default.conf (GTS_HOME is the system property or the
*** environment variable of that name, else the working directory).<br>
*** An option '-key=value' (or '--key=value') overrides the same key of the settings file; a bare
*** option '-flag' has the value "" (which 'getBoolean' reads as true).<br>
*** Where a key is given as an array, the array holds the key and its aliases, and the value of the
*** first one that is set is returned.<br>
*** If no program called 'setCommandLineArgs', the default settings file is loaded on first use.
**/

public class RTConfig
{

    /* option naming another settings file */
    private static final String ARG_CONF            = "conf";
    private static final String GTS_HOME            = "GTS_HOME";
    private static final String DEFAULT_CONF        = "conf/default.conf";

    /* settings layers */
    private static RTProperties fileProps           = null;     // the settings file
    private static RTProperties cmdLineProps        = new RTProperties((String)null); // -key=value options
    private static RTProperties setProps            = new RTProperties((String)null); // set at runtime
    private static File         loadedConfigFile    = null;
    private static boolean      loading             = false;

    // ------------------------------------------------------------------------

    /**
    *** Parses the program options and loads the settings file (called by DBConfig.cmdLineInit).<br>
    *** Each argument '-key=value' (or '--key=value') sets an option, a bare '-key' sets the value "".
    *** Options set by an earlier call are replaced.  The settings file is then (re)loaded from
    *** '-conf=FILE' if given, else from $GTS_HOME/conf/default.conf.
    *** @param argv  The program arguments (arguments not starting with '-' are logged and skipped)
    *** @return True if the settings file was found and read, false otherwise (the reason is logged)
    **/
    public static boolean setCommandLineArgs(String argv[])
    {
        RTProperties cmdLine = new RTProperties((String)null);
        if (argv != null) {
            for (String arg : argv) {
                if ((arg == null) || !arg.startsWith("-") || arg.equals("-") || arg.equals("--")) {
                    Print.logWarn("Ignoring argument (not an option '-key=value'): " + arg);
                    continue;
                }
                String a = arg.startsWith("--")? arg.substring(2) : arg.substring(1);
                int e = a.indexOf('=');
                if (e < 0) {
                    cmdLine.setString(a, "");
                } else {
                    cmdLine.setString(a.substring(0,e), a.substring(e + 1));
                }
            }
        }
        synchronized (RTConfig.class) {
            RTConfig.cmdLineProps = cmdLine;
        }
        String conf = cmdLine.getString(ARG_CONF, null);
        File cfgFile = !StringTools.isBlank(conf)? new File(conf) : new File(RTConfig.getGTSHome(), DEFAULT_CONF);
        return RTConfig.loadConfigFile(cfgFile);
    }

    /**
    *** Returns the GTS_HOME directory: the system property "GTS_HOME", else the environment
    *** variable "GTS_HOME", else the working directory
    **/
    public static File getGTSHome()
    {
        String home = System.getProperty(GTS_HOME);
        if (StringTools.isBlank(home)) {
            home = System.getenv(GTS_HOME);
        }
        if (StringTools.isBlank(home)) {
            home = System.getProperty("user.dir", ".");
        }
        return new File(home);
    }

    /* loads the specified settings file, replacing the previous one */
    private static boolean loadConfigFile(File file)
    {
        synchronized (RTConfig.class) {
            RTConfig.loading = true;
            try {
                File absFile = file.getAbsoluteFile();
                if (!absFile.isFile()) {
                    RTConfig.fileProps        = new RTProperties((String)null);
                    RTConfig.loadedConfigFile = null;
                    Print.logError("Settings file not found: " + absFile);
                    return false;
                }
                RTConfig.fileProps        = new RTProperties(absFile);
                RTConfig.loadedConfigFile = absFile;
                return true;
            } finally {
                RTConfig.loading = false;
            }
        }
    }

    /* the property layers, in order of precedence (loads the default settings file on first use) */
    private static RTProperties[] getLayers()
    {
        synchronized (RTConfig.class) {
            if ((RTConfig.fileProps == null) && !RTConfig.loading) {
                RTConfig.loadConfigFile(new File(RTConfig.getGTSHome(), DEFAULT_CONF));
            }
            RTProperties file = (RTConfig.fileProps != null)? RTConfig.fileProps : new RTProperties((String)null);
            return new RTProperties[] { RTConfig.setProps, RTConfig.cmdLineProps, file };
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the settings file that was loaded, or null if none was found
    **/
    public static File getLoadedConfigFile()
    {
        RTConfig.getLayers();
        return RTConfig.loadedConfigFile;
    }

    /**
    *** Returns the directory of the settings file that was loaded, or null if none was found
    **/
    public static File getLoadedConfigDir()
    {
        File cfgFile = RTConfig.getLoadedConfigFile();
        return (cfgFile != null)? cfgFile.getParentFile() : null;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if the key is set (by an option, the settings file, or at runtime)
    **/
    public static boolean hasProperty(String key)
    {
        return RTConfig.getString(key, null) != null;
    }

    /**
    *** Returns true if any of the keys is set
    **/
    public static boolean hasProperty(String key[])
    {
        return RTConfig.getString(key, null) != null;
    }

    /**
    *** Returns the value of the key, or null if it is not set
    **/
    public static String getString(String key)
    {
        return RTConfig.getString(key, null);
    }

    /**
    *** Returns the value of the key, or 'dft' if it is not set
    **/
    public static String getString(String key, String dft)
    {
        if (key != null) {
            for (RTProperties rtp : RTConfig.getLayers()) {
                String v = rtp.getString(key, null);
                if (v != null) {
                    return v;
                }
            }
        }
        return dft;
    }

    /**
    *** Returns the value of the first of the keys that is set, or 'dft' if none is set
    **/
    public static String getString(String key[], String dft)
    {
        if (key != null) {
            for (String k : key) {
                String v = RTConfig.getString(k, null);
                if (v != null) {
                    return v;
                }
            }
        }
        return dft;
    }

    /**
    *** Returns the boolean value of the key ("" reads as true), or 'dft' if not set or not a boolean
    **/
    public static boolean getBoolean(String key, boolean dft)
    {
        return RTConfig.parseBoolean(RTConfig.getString(key, null), dft);
    }

    /**
    *** Returns the boolean value of the first key set ("" reads as true), or 'dft'
    **/
    public static boolean getBoolean(String key[], boolean dft)
    {
        return RTConfig.parseBoolean(RTConfig.getString(key, null), dft);
    }

    private static boolean parseBoolean(String v, boolean dft)
    {
        if (v == null) {
            return dft;
        } else
        if (v.trim().equals("")) {
            return true; // bare '-flag'
        } else {
            return StringTools.parseBoolean(v, dft);
        }
    }

    /**
    *** Sets a boolean value at runtime (it overrides options and the settings file)
    **/
    public static void setBoolean(String key, boolean val)
    {
        synchronized (RTConfig.class) {
            RTConfig.setProps.setString(key, String.valueOf(val));
        }
    }

    /**
    *** Returns the int value of the key (decimal or "0x" hex), or 'dft' if not set or not a number
    **/
    public static int getInt(String key, int dft)
    {
        return StringTools.parseInt(RTConfig.getString(key, null), dft);
    }

    /**
    *** Returns the int value of the first key set (decimal or "0x" hex), or 'dft'
    **/
    public static int getInt(String key[], int dft)
    {
        return StringTools.parseInt(RTConfig.getString(key, null), dft);
    }

    /**
    *** Returns the long value of the key (decimal or "0x" hex), or 'dft' if not set or not a number
    **/
    public static long getLong(String key, long dft)
    {
        return StringTools.parseLong(RTConfig.getString(key, null), dft);
    }

    /**
    *** Returns the double value of the key, or 'dft' if not set or not a number
    **/
    public static double getDouble(String key, double dft)
    {
        return StringTools.parseDouble(RTConfig.getString(key, null), dft);
    }

    /**
    *** Returns the double value of the first key set, or 'dft'
    **/
    public static double getDouble(String key[], double dft)
    {
        return StringTools.parseDouble(RTConfig.getString(key, null), dft);
    }

    /**
    *** Returns the comma separated double values of the first key set (an item that is not a
    *** number reads as 0.0), or 'dft' if none is set or the value is blank
    **/
    public static double[] getDoubleArray(String key[], double dft[])
    {
        String v = RTConfig.getString(key, null);
        if (StringTools.isBlank(v)) {
            return dft;
        }
        String s[] = StringTools.split(v, ',');
        double d[] = new double[s.length];
        for (int i = 0; i < s.length; i++) {
            d[i] = StringTools.parseDouble(s[i], 0.0);
        }
        return d;
    }

}
