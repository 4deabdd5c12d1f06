package org.valletia.db.tables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.valletia.db.DBConfig;
import org.valletia.util.RTConfig;

/**
*** Test data of the table tests through plain SQL, and programs run in their own JVM
**/
public class TablesTestSupport
{

    public static void init()
    {
        DBConfig.cmdLineInit(new String[0], false);
    }

    /** Runs SQL statements on the database of the settings */
    public static void sql(String... stmts)
        throws Exception
    {
        String url = "jdbc:mariadb://" + RTConfig.getString("db.sql.host","localhost") + ":" +
            RTConfig.getInt("db.sql.port",3306) + "/" + RTConfig.getString("db.sql.dbname","valletia");
        try (Connection c = DriverManager.getConnection(url, RTConfig.getString("db.sql.user",""), RTConfig.getString("db.sql.password",""));
             Statement s = c.createStatement()) {
            for (String q : stmts) { s.execute(q); }
        }
    }

    /** Returns the first column of the query, one String per row */
    public static List<String> query(String q)
        throws Exception
    {
        String url = "jdbc:mariadb://" + RTConfig.getString("db.sql.host","localhost") + ":" +
            RTConfig.getInt("db.sql.port",3306) + "/" + RTConfig.getString("db.sql.dbname","valletia");
        List<String> rows = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection(url, RTConfig.getString("db.sql.user",""), RTConfig.getString("db.sql.password",""));
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(q)) {
            while (rs.next()) { rows.add(rs.getString(1)); }
        }
        return rows;
    }

    /** Removes the account's rows from every table, then adds the account with one device */
    public static void makeAccount(String acctID, String devID)
        throws Exception
    {
        deleteAccount(acctID);
        sql("INSERT INTO Account (accountID, description, notifyEmail) VALUES ('" + acctID + "','Acct " + acctID + "','" + acctID + "@localhost')",
            "INSERT INTO Device (accountID, deviceID, description) VALUES ('" + acctID + "','" + devID + "','Dev " + devID + "')");
    }

    public static void deleteAccount(String acctID)
        throws Exception
    {
        for (String t : new String[] { "Account", "Device", "EventData", "DeviceGroup", "DeviceList", "Geozone",
            "RuleTrigger", "FuelRegister", "GeoCorridor", "GeoCorridorList" }) {
            sql("DELETE FROM " + t + " WHERE accountID='" + acctID + "'");
        }
    }

    /** Runs a main class in its own JVM (working directory = GTS_HOME); returns "exit=N" and its output */
    public static String run(Class<?> mainClass, String... args)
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
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        p.waitFor(120, TimeUnit.SECONDS);
        return "exit=" + p.exitValue() + "\n" + out.toString("UTF-8");
    }

}
