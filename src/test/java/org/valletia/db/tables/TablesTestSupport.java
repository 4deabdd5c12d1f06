package org.valletia.db.tables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.valletia.db.DBConfig;
import org.valletia.util.RTConfig;

/**
*** Test data through plain SQL, and programs run in their own JVM the way their users start them
**/
public class TablesTestSupport
{

    public static void init()
    {
        DBConfig.cmdLineInit(new String[0], false);
    }

    /** A test class's account with one device: made before its tests (then 'sql' run), removed after them */
    public static class TestAccount
        implements BeforeAllCallback, AfterAllCallback
    {
        private String acctID = null;
        private String devID  = null;
        private String sql[]  = null;
        public TestAccount(String acctID, String devID, String... sql)
        {
            this.acctID = acctID;
            this.devID  = devID;
            this.sql    = sql;
        }
        public void beforeAll(ExtensionContext ctx) throws Exception
        {
            init();
            makeAccount(this.acctID, this.devID);
            TablesTestSupport.sql(this.sql);
        }
        public void afterAll(ExtensionContext ctx) throws Exception
        {
            deleteAccount(this.acctID);
        }
    }

    /* connection to the database of the settings */
    private static Connection connect()
        throws Exception
    {
        String url = "jdbc:mariadb://" + RTConfig.getString("db.sql.host","localhost") + ":" +
            RTConfig.getInt("db.sql.port",3306) + "/" + RTConfig.getString("db.sql.dbname","valletia");
        return DriverManager.getConnection(url, RTConfig.getString("db.sql.user",""), RTConfig.getString("db.sql.password",""));
    }

    /** Runs SQL statements on the database of the settings */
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

    /** Removes the account's rows from every table, then adds the account (notifyEmail "acctID@localhost") with one device */
    public static void makeAccount(String acctID, String devID)
        throws Exception
    {
        makeAccount(acctID, acctID + "@localhost", false, devID, "");
    }

    /** Removes the account's rows from every table, then adds the account and one device with the given notify addresses */
    public static void makeAccount(String acctID, String acctEmail, boolean sms, String devID, String devEmail)
        throws Exception
    {
        deleteAccount(acctID);
        sql("INSERT INTO Account (accountID, description, notifyEmail, smsEnabled) VALUES ('" + acctID + "','Acct " + acctID + "','" + acctEmail + "'," + (sms? 1 : 0) + ")",
            "INSERT INTO Device (accountID, deviceID, description, notifyEmail) VALUES ('" + acctID + "','" + devID + "','Dev " + devID + "','" + devEmail + "')");
    }

    /** Removes every row of the account from the tables the tests write */
    public static void deleteAccount(String acctID)
        throws Exception
    {
        for (String t : new String[] { "Account", "Device", "EventData", "DeviceGroup", "DeviceList", "Geozone",
            "Rule", "RuleList", "RuleTrigger", "NotifyQueue", "FuelRegister", "GeoCorridor", "GeoCorridorList" }) {
            sql("DELETE FROM " + t + " WHERE accountID='" + acctID + "'");
        }
    }

    /** Runs a main class in its own JVM (working directory = GTS_HOME), feeding 'stdin' (null: none); returns "exit=N" and its output */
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
            p.destroyForcibly().waitFor();
        }
        return "exit=" + p.exitValue() + "\n" + out.toString(StandardCharsets.UTF_8);
    }

}
