package org.valletia.dbtools;

import java.sql.SQLException;
import java.sql.Statement;

import org.valletia.util.RTConfig;

/**
*** The database server: connection settings and table locks.<br>
*** Settings (conf/default.conf): db.sql.host, db.sql.port, db.sql.dbname, db.sql.user,
*** db.sql.password.  The server is MariaDB (MySQL family).
**/

public class DBProvider
{

    // ------------------------------------------------------------------------

    public static final String PROP_db_sql_host     = "db.sql.host";
    public static final String PROP_db_sql_port     = "db.sql.port";
    public static final String PROP_db_sql_dbname   = "db.sql.dbname";
    public static final String PROP_db_sql_user     = "db.sql.user";
    public static final String PROP_db_sql_password = "db.sql.password";

    /**
    *** Returns the JDBC URL of the configured database
    **/
    public static String getDBUri()
    {
        String host = RTConfig.getString(PROP_db_sql_host  , "localhost");
        int    port = RTConfig.getInt(   PROP_db_sql_port  , 3306);
        String name = RTConfig.getString(PROP_db_sql_dbname, "valletia");
        return "jdbc:mariadb://" + host + ":" + port + "/" + name;
    }

    public static String getDBUsername()
    {
        return RTConfig.getString(PROP_db_sql_user, "");
    }

    public static String getDBPassword()
    {
        return RTConfig.getString(PROP_db_sql_password, "");
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the table name as it is used in SQL.  The schema (conf/schema.sql) names the tables
    *** exactly as the table classes do, and MariaDB table names are case sensitive on Linux, so
    *** the name is used unchanged.
    **/
    public static String _translateTableName(String tableName)
    {
        return (tableName != null)? tableName.trim() : null;
    }

    // ------------------------------------------------------------------------

    /**
    *** Locks tables on this thread's default connection (the one DBRecord.select uses), until
    *** unlockTables.  While the lock is held, this connection may use the locked tables only.
    *** @param writeTables  Tables locked for writing (may be null)
    *** @param readTables   Tables locked for reading (may be null)
    **/
    public static void lockTables(String writeTables[], String readTables[])
        throws DBException
    {
        StringBuffer sb = new StringBuffer();
        if (writeTables != null) {
            for (String t : writeTables) {
                if (sb.length() > 0) { sb.append(", "); }
                sb.append(DBProvider.quoteName(t)).append(" WRITE");
            }
        }
        if (readTables != null) {
            for (String t : readTables) {
                if (sb.length() > 0) { sb.append(", "); }
                sb.append(DBProvider.quoteName(t)).append(" READ");
            }
        }
        if (sb.length() == 0) {
            return;
        }
        DBProvider._execute("LOCK TABLES " + sb);
    }

    /**
    *** Releases the table locks of this thread's default connection
    **/
    public static void unlockTables()
        throws DBException
    {
        DBProvider._execute("UNLOCK TABLES");
    }

    /* table name as a quoted identifier */
    private static String quoteName(String name)
    {
        return "`" + ((name != null)? name.replace("`","``") : "") + "`";
    }

    private static void _execute(String sql)
        throws DBException
    {
        DBConnection dbc = null;
        try {
            dbc = DBConnection.getDefaultConnection();
            try (Statement stmt = dbc.getConnection().createStatement()) {
                stmt.execute(sql);
            }
        } catch (SQLException sqe) {
            throw new DBException(sql, sqe);
        } finally {
            DBConnection.release(dbc);
        }
    }

}
