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

public abstract class DBRecordKey<RT> {
    public abstract DBFactory<RT> getFactory();
    public void setKeyValue(String fld, Object val) { }
    public void setFieldValue(String fld, Object val) { }
    public boolean exists() throws DBException { return false; }
    public boolean exists(int partialKeyType) throws DBException { return false; }
    public String getWhereClause(int partialKeyType) { return null; }
    public RT getDBRecord() { return null; }
    public RT getDBRecord(boolean reload) throws DBException { return null; }
    public void delete(boolean deleteDependencies) throws DBException { }
    public boolean altIndexExists(String altIndexName) throws DBException { return false; }
    public void altIndexDelete(String altIndexName) throws DBException { }
}
