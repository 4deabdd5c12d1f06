package org.valletia.db;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.valletia.db.tables.Device;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.RTProperties;
import org.valletia.util.StringTools;

/**
*** Sends commands to the device command server (DCS) that talks to the devices.<br>
*** The DCS listens at the settings "DCServerFactory.host" and "DCServerFactory.port".  A command
*** is one line of space separated 'key=value' pairs:
*** <pre>
***   account=ACCOUNT device=DEVICE deviceCode=CODE cmdType=TYPE cmdName=NAME cmdArgs="ARG1,ARG2"
*** </pre>
*** and the DCS answers with one line of 'key=value' pairs (e.g. "result=... cmdName=...").
**/
public class DCServerFactory
{

    // ------------------------------------------------------------------------

    /**
    *** The result of sending a message (a command or an SMS)
    **/
    public static enum ResultCode {
        SUCCESS         ("Success"),
        INVALID_ARG     ("Invalid argument"),
        GATEWAY_ERROR   ("Gateway error"),
        TRANSMIT_FAIL   ("Transmit failed");
        private String desc = null;
        ResultCode(String d) { this.desc = d; }
        public boolean isSuccess() { return (this == SUCCESS); }
        public String toString() { return this.desc; }
    }

    // ------------------------------------------------------------------------

    public  static final String PROP_host           = "DCServerFactory.host";
    public  static final String PROP_port           = "DCServerFactory.port";

    private static final int    TIMEOUT_MS          = 10000;

    /**
    *** Sends a command for the device to its DCS and returns the reply
    *** @param device   The device
    *** @param cmdType  The command type (e.g. "config")
    *** @param cmdName  The command name
    *** @param cmdArgs  The command arguments (may be null)
    *** @return The reply of the DCS, or null if the command could not be sent or got no reply
    **/
    public static RTProperties sendServerCommand(Device device, String cmdType, String cmdName, String cmdArgs[])
    {
        if (device == null) {
            Print.logError("DCS command: Device is null");
            return null;
        }
        String host = RTConfig.getString(PROP_host, "localhost");
        int    port = RTConfig.getInt(PROP_port, 0);
        if (StringTools.isBlank(host) || (port <= 0)) {
            Print.logError("DCS command: host/port not configured (" + PROP_host + ", " + PROP_port + ")");
            return null;
        }

        /* command line */
        StringBuffer cmd = new StringBuffer();
        _append(cmd, "account"   , device.getAccountID());
        _append(cmd, "device"    , device.getDeviceID());
        _append(cmd, "deviceCode", device.getDeviceCode());
        _append(cmd, "cmdType"   , cmdType);
        _append(cmd, "cmdName"   , cmdName);
        _append(cmd, "cmdArgs"   , (cmdArgs != null)? String.join(",", cmdArgs) : "");

        /* send and read the reply */
        try (Socket sock = new Socket()) {
            sock.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            sock.setSoTimeout(TIMEOUT_MS);
            OutputStream out = sock.getOutputStream();
            out.write((cmd.toString() + "\n").getBytes("UTF-8"));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
            String reply = in.readLine();
            if (StringTools.isBlank(reply)) {
                Print.logError("DCS command: no reply from " + host + ":" + port);
                return null;
            }
            return new RTProperties(reply);
        } catch (Throwable th) {
            Print.logError("DCS command: unable to send to " + host + ":" + port + " - " + th);
            return null;
        }

    }

    /* appends 'key=value' (quoted when blank or holding spaces) */
    private static void _append(StringBuffer sb, String key, String val)
    {
        String v = StringTools.trim(val).replace('"', '\'');
        if (sb.length() > 0) { sb.append(" "); }
        sb.append(key).append("=");
        if (v.equals("") || (v.indexOf(' ') >= 0)) {
            sb.append("\"").append(v).append("\"");
        } else {
            sb.append(v);
        }
    }

}
