package org.valletia.rule;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.valletia.util.RTConfig;

/**
*** Test data through plain SQL, and the programs run the way their users start them
**/
public class RuleTestSupport
{

    /* connection to the database of the settings */
    private static Connection connect()
        throws Exception
    {
        String url = "jdbc:mariadb://" + RTConfig.getString("db.sql.host","localhost") + ":" +
            RTConfig.getInt("db.sql.port",3306) + "/" + RTConfig.getString("db.sql.dbname","valletia");
        return DriverManager.getConnection(url, RTConfig.getString("db.sql.user",""), RTConfig.getString("db.sql.password",""));
    }

    /** Runs SQL statements */
    public static void sql(String... stmts)
        throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String q : stmts) { s.execute(q); }
        }
    }

    /** Returns the first column of the query, one String per row */
    public static List<String> query(String q)
        throws Exception
    {
        List<String> rows = new ArrayList<String>();
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(q)) {
            while (rs.next()) { rows.add(rs.getString(1)); }
        }
        return rows;
    }

    /** Removes every row of the account from the tables the tests write */
    public static void deleteAccount(String acctID)
        throws Exception
    {
        for (String t : new String[] { "Account", "Device", "EventData", "Rule", "RuleList", "RuleTrigger", "NotifyQueue" }) {
            sql("DELETE FROM " + t + " WHERE accountID='" + acctID + "'");
        }
    }

    /** Makes an account and one device with the given notify addresses */
    public static void makeAccount(String acctID, String acctEmail, boolean sms, String devID, String devEmail)
        throws Exception
    {
        deleteAccount(acctID);
        sql("INSERT INTO Account (accountID, description, notifyEmail, smsEnabled) VALUES ('" + acctID + "','Acct " + acctID + "','" + acctEmail + "'," + (sms? 1 : 0) + ")",
            "INSERT INTO Device (accountID, deviceID, description, notifyEmail) VALUES ('" + acctID + "','" + devID + "','Dev " + devID + "','" + devEmail + "')");
    }

    /** Makes a rule (notifyEmail, subject and text "RULE(id)", canned actions blank) */
    public static void makeRule(String acctID, String ruleID, boolean cron, String selector, int mask, long minNotifyAge, boolean active)
        throws Exception
    {
        sql("DELETE FROM Rule WHERE accountID='" + acctID + "' AND ruleID='" + ruleID + "'",
            "INSERT INTO Rule (accountID, ruleID, isCronRule, selector, actionMask, minNotifyAge, notifyEmail, emailSubject, emailText, isActive) VALUES ('" +
            acctID + "','" + ruleID + "'," + (cron? 1 : 0) + ",'" + selector + "'," + mask + "," + minNotifyAge + ",'rule@t.test','RULE(" + ruleID + ")','speed ${speed}'," + (active? 1 : 0) + ")");
    }

    /** Every "recipient|subject" of the received mails */
    public static java.util.Set<String> received(com.icegreen.greenmail.junit5.GreenMailExtension gm)
        throws Exception
    {
        java.util.Set<String> r = new java.util.TreeSet<String>();
        for (jakarta.mail.internet.MimeMessage mm : gm.getReceivedMessages()) {
            for (jakarta.mail.Address a : mm.getAllRecipients()) { r.add(a.toString() + "|" + mm.getSubject()); }
        }
        return r;
    }

    /** Answers each command line sent to the socket (a device command server) with "result=ok"; returns the lines received */
    public static java.util.List<String> recordCommands(final java.net.ServerSocket dcs)
    {
        final java.util.List<String> cmds = new java.util.Vector<String>();
        Thread t = new Thread(() -> {
            while (!dcs.isClosed()) {
                try (java.net.Socket s = dcs.accept()) {
                    cmds.add(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
                    s.getOutputStream().write("result=ok\n".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return cmds;
    }

    /** Runs a main class in its own JVM (working directory = GTS_HOME), feeding 'stdin'; returns stdout and stderr */
    public static String run(String stdin, Class<?> mainClass, String... args)
        throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass.getName());
        for (String a : args) { cmd.add(a); }
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("GTS_HOME", new File(".").getCanonicalPath());
        Process p = pb.start();
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null) { in.write(stdin.getBytes(StandardCharsets.UTF_8)); }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        if (!p.waitFor(180, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

}
