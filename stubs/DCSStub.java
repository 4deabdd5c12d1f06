// STAND-IN device command server (DCS) for trying out the rules engine.
// It is NOT a device command server: it talks to no device.  It listens on localhost at the port
// of the setting DCServerFactory.port (read from $GTS_HOME/conf/default.conf, GTS_HOME defaulting
// to the working directory; "-port=N" overrides), prints each command line it receives and
// answers it with one result line saying that the command was received and not delivered:
//     result=received delivered=false cmdType=... cmdName=... account=... device=...
// Start:  java stubs/DCSStub.java [-port=N]      (stop with Ctrl-C)

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class DCSStub
{

    public static void main(String argv[]) throws IOException
    {
        int port = 0;
        String home = System.getenv("GTS_HOME");
        Path conf = Paths.get((home != null)? home : ".", "conf", "default.conf");
        if (Files.isReadable(conf)) {
            for (String line : Files.readAllLines(conf)) {
                line = line.trim();
                if (line.startsWith("DCServerFactory.port=")) {
                    port = Integer.parseInt(line.substring("DCServerFactory.port=".length()).trim());
                }
            }
        }
        for (String a : argv) {
            if (a.startsWith("-port=")) { port = Integer.parseInt(a.substring(6)); }
        }
        if (port <= 0) {
            System.err.println("DCSStub: no port (set DCServerFactory.port in " + conf + " or pass -port=N)");
            System.exit(1);
        }
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("DCSStub (stand-in device command server) listening on localhost:" + port);
            for (;;) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
                    String line;
                    while ((line = in.readLine()) != null) {
                        System.out.println("DCSStub received: " + line);
                        Map<String,String> cmd = parse(line);
                        String reply = "result=received delivered=false" +
                            " cmdType=" + quote(cmd.get("cmdType")) +
                            " cmdName=" + quote(cmd.get("cmdName")) +
                            " account=" + quote(cmd.get("account")) +
                            " device="  + quote(cmd.get("device"));
                        System.out.println("DCSStub replied : " + reply);
                        out.write(reply + "\n");
                        out.flush();
                    }
                } catch (IOException ioe) {
                    System.out.println("DCSStub connection error: " + ioe);
                }
            }
        }
    }

    /* parses space separated key=value pairs (a value holding spaces is in double quotes) */
    private static Map<String,String> parse(String s)
    {
        Map<String,String> m = new HashMap<String,String>();
        int p = 0, len = s.length();
        while (p < len) {
            while ((p < len) && Character.isWhitespace(s.charAt(p))) { p++; }
            int k = p;
            while ((p < len) && (s.charAt(p) != '=') && !Character.isWhitespace(s.charAt(p))) { p++; }
            String key = s.substring(k, p), val = "";
            if ((p < len) && (s.charAt(p) == '=')) {
                p++;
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
            }
            if (!key.equals("")) { m.put(key, val); }
        }
        return m;
    }

    private static String quote(String v)
    {
        v = (v != null)? v : "";
        return (v.equals("") || (v.indexOf(' ') >= 0))? ("\"" + v + "\"") : v;
    }

}
