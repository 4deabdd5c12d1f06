// SHELL: generated placeholder, to be replaced
package org.valletia.dbtools;

import java.util.*;
import java.io.*;
import java.sql.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
import org.valletia.db.tables.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.event.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public class DBConnection {
    public static DBConnection getDefaultConnection() throws DBException { return null; }
    public static void release(DBConnection dbc) { }
    public static void release(DBConnection dbc, Statement stmt, ResultSet rs) { }
    public Statement execute(String sql) throws SQLException { return null; }
    public void executeUpdate(String sql) throws SQLException { }
}
