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

public class DBWhere {
    public static final int KEY_PARTIAL_ALL = 0;
    public DBWhere(DBFactory<?> factory) { }
    public DBWhere append(String clause) { return null; }
    public String AND(String... clauses) { return null; }
    public String AND_(String clause) { return null; }
    public String OR(String... clauses) { return null; }
    public String OR_(String clause) { return null; }
    public String EQ(String fld, String val) { return null; }
    public String EQ(String fld, long val) { return null; }
    public String NE(String fld, long val) { return null; }
    public String GE(String fld, long val) { return null; }
    public String LE(String fld, long val) { return null; }
    public String INLIST(String fld, Collection<String> vals) { return null; }
    public String WHERE(String clause) { return null; }
    public String WHERE_(String clause) { return null; }
}
