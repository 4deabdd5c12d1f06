package org.valletia.dbtools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.valletia.util.Print;

/**
*** A connection to the configured database.<br>
*** Each thread has one default connection, opened on first use and kept open, so that a
*** table lock (DBProvider.lockTables) and the statements that follow it run in the same session.
*** Each 'getDefaultConnection' is paired with a 'release'; when the last one is released, the
*** statements that 'execute' handed out and that are still open are closed.
**/

public class DBConnection
{

    // ------------------------------------------------------------------------

    private static final ThreadLocal<DBConnection> threadConnection = new ThreadLocal<DBConnection>();

    /**
    *** Returns this thread's default connection, (re)opening it when needed
    *** @throws DBException  If the database cannot be reached
    **/
    public static DBConnection getDefaultConnection()
        throws DBException
    {
        DBConnection dbc = threadConnection.get();
        try {
            if ((dbc == null) || (dbc.conn == null) || dbc.conn.isClosed()) {
                dbc = new DBConnection(DBProvider.getDBUri(), DBProvider.getDBUsername(), DBProvider.getDBPassword());
                threadConnection.set(dbc);
            }
        } catch (SQLException sqe) {
            throw new DBException("Unable to connect to database: " + DBProvider.getDBUri(), sqe);
        }
        dbc.useCount++;
        return dbc;
    }

    /**
    *** Releases a connection obtained from getDefaultConnection (null is ignored)
    **/
    public static void release(DBConnection dbc)
    {
        if (dbc == null) {
            return;
        }
        if (dbc.useCount > 0) {
            dbc.useCount--;
        }
        if (dbc.useCount == 0) {
            for (Statement stmt : dbc.openStatements) {
                try { stmt.close(); } catch (Throwable th) {/*ignore*/}
            }
            dbc.openStatements.clear();
        }
    }

    /**
    *** Closes the result set and statement (either may be null), then releases the connection
    **/
    public static void release(DBConnection dbc, Statement stmt, ResultSet rs)
    {
        if (rs   != null) { try { rs.close();   } catch (Throwable th) {/*ignore*/} }
        if (stmt != null) { try { stmt.close(); } catch (Throwable th) {/*ignore*/} }
        DBConnection.release(dbc);
    }

    // ------------------------------------------------------------------------

    private Connection      conn           = null;
    private int             useCount       = 0;
    private List<Statement> openStatements = new Vector<Statement>();

    private DBConnection(String uri, String user, String pass)
        throws SQLException
    {
        this.conn = DriverManager.getConnection(uri, user, pass);
    }

    /**
    *** Returns the JDBC connection
    **/
    public Connection getConnection()
    {
        return this.conn;
    }

    // ------------------------------------------------------------------------

    /**
    *** Runs an SQL statement and returns it; a query's rows are in 'getResultSet()'
    **/
    public Statement execute(String sql)
        throws SQLException
    {
        Print.logDebug("SQL: " + sql);
        Statement stmt = this.conn.createStatement();
        try {
            stmt.execute(sql);
        } catch (SQLException sqe) {
            try { stmt.close(); } catch (Throwable th) {/*ignore*/}
            throw sqe;
        }
        this.openStatements.removeIf(s -> DBConnection.isClosed(s));
        this.openStatements.add(stmt);
        return stmt;
    }

    /**
    *** Runs an SQL INSERT/UPDATE/DELETE statement
    **/
    public void executeUpdate(String sql)
        throws SQLException
    {
        Print.logDebug("SQL: " + sql);
        try (Statement stmt = this.conn.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }

    /**
    *** Prepares an SQL statement and binds the values, in order, to its '?' parameters
    **/
    public PreparedStatement prepare(String sql, Collection<?> vals)
        throws SQLException
    {
        Print.logDebug("SQL: " + sql + " " + vals);
        PreparedStatement stmt = this.conn.prepareStatement(sql);
        int index = 1;
        for (Object v : vals) {
            stmt.setObject(index++, v);
        }
        return stmt;
    }

    private static boolean isClosed(Statement s)
    {
        try {
            return s.isClosed();
        } catch (SQLException sqe) {
            return true;
        }
    }

}
