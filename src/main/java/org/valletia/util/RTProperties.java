package org.valletia.util;

import java.io.*;
import java.util.*;

/**
*** A map of 'key=value' properties.<br>
*** A stream or file holds one 'key=value' per line (blank lines and lines starting with '#' or
*** '!' are skipped; key and value are trimmed).  A String holds 'key=value' pairs separated by
*** spaces, where a value holding spaces is put in double quotes (e.g. 'T0=2,8 name="a b"');
*** a key with no '=' has the value "".
**/

public class RTProperties
{

    private Map<String,String> props = new LinkedHashMap<String,String>();

    // ------------------------------------------------------------------------

    /**
    *** Constructor: reads 'key=value' lines from the specified stream (read to its end, not closed)
    *** @param in  The input stream
    **/
    public RTProperties(InputStream in)
    {
        if (in != null) {
            try {
                this.loadLines(new InputStreamReader(in, "UTF-8"));
            } catch (IOException ioe) {
                Print.logError("Unable to read properties: " + ioe);
            }
        }
    }

    /**
    *** Constructor: reads 'key=value' lines from the specified file
    *** @param file  The properties file
    **/
    public RTProperties(File file)
    {
        if (file != null) {
            try (Reader r = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                this.loadLines(r);
            } catch (IOException ioe) {
                Print.logError("Unable to read properties file '" + file + "': " + ioe);
            }
        }
    }

    /**
    *** Constructor: parses space separated 'key=value' pairs from the specified String
    *** @param props  The properties String (e.g. "T0=2,8 T1=-5,0")
    **/
    public RTProperties(String props)
    {
        String s = StringTools.trim(props);
        int len = s.length(), p = 0;
        while (p < len) {
            /* skip spaces */
            while ((p < len) && Character.isWhitespace(s.charAt(p))) { p++; }
            if (p >= len) { break; }
            /* key */
            int k = p;
            while ((p < len) && (s.charAt(p) != '=') && !Character.isWhitespace(s.charAt(p))) { p++; }
            String key = s.substring(k, p);
            if ((p >= len) || (s.charAt(p) != '=')) {
                this.props.put(key, "");
                continue;
            }
            p++; // skip '='
            /* value */
            String val;
            if ((p < len) && (s.charAt(p) == '"')) {
                int q = s.indexOf('"', p + 1);
                if (q < 0) { q = len; }
                val = s.substring(p + 1, q);
                p = q + 1;
            } else {
                int v = p;
                while ((p < len) && !Character.isWhitespace(s.charAt(p))) { p++; }
                val = s.substring(v, p);
            }
            this.props.put(key, val);
        }
    }

    /* reads 'key=value' lines */
    private void loadLines(Reader r)
        throws IOException
    {
        BufferedReader br = new BufferedReader(r);
        for (;;) {
            String line = br.readLine();
            if (line == null) { break; }
            line = line.trim();
            if (line.equals("") || line.startsWith("#") || line.startsWith("!")) {
                continue;
            }
            int e = line.indexOf('=');
            if (e < 0) {
                this.props.put(line, "");
            } else {
                this.props.put(line.substring(0,e).trim(), line.substring(e + 1).trim());
            }
        }
    }

    // ------------------------------------------------------------------------

    /* true if the key is defined (package access, for RTConfig) */
    boolean hasProperty(String key)
    {
        return (key != null) && this.props.containsKey(key);
    }

    /* sets a value (package access, for RTConfig) */
    void setString(String key, String val)
    {
        this.props.put(key, val);
    }

    /**
    *** Returns the value of the specified key
    *** @param key  The key
    *** @param dft  The value returned when the key is not defined
    *** @return The value, or 'dft'
    **/
    public String getString(String key, String dft)
    {
        String v = (key != null)? this.props.get(key) : null;
        return (v != null)? v : dft;
    }

    /**
    *** Returns the value of the first of the specified keys that is defined
    *** @param key  The key and its aliases, in order
    *** @param dft  The value returned when none of the keys is defined
    *** @return The value, or 'dft'
    **/
    public String getString(String key[], String dft)
    {
        if (key != null) {
            for (String k : key) {
                if (this.hasProperty(k)) {
                    return this.props.get(k);
                }
            }
        }
        return dft;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the properties as space separated 'key=value' pairs (values holding spaces quoted)
    **/
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String,String> e : this.props.entrySet()) {
            if (sb.length() > 0) { sb.append(" "); }
            String v = e.getValue();
            boolean q = (v.indexOf(' ') >= 0) || v.equals("");
            sb.append(e.getKey()).append("=").append(q? ("\"" + v + "\"") : v);
        }
        return sb.toString();
    }

}
