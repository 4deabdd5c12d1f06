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

public abstract class DBRecord<RT> {
    public static final String FLD_isActive = "isActive";
    public static <T extends DBRecord<T>> void select(DBSelect<T> dsel, DBRecordHandler<T> handler) throws DBException { }
    public static <T extends DBRecord<T>> T[] select(DBFactory<T> factory, String where, String[] orderBy, String[] altFields, boolean ascending, long limit, long offset, Object dbc) throws DBException { return null; }
    public static long getRecordCount(DBFactory<?> factory) throws DBException { return 0; }
    public static DBFactory<?> getFactory(DBRecord<?> rcd) { return null; }
    public Object getFieldValue(String fld) { return null; }
    public long getFieldValue(String fld, long dft) { return 0; }
    public int getFieldValue(String fld, int dft) { return 0; }
    public double getFieldValue(String fld, double dft) { return 0; }
    public String getFieldValue(String fld, String dft) { return null; }
    public void setFieldValue(String fld, Object val) { }
    public void setFieldValue(String fld, String val) { }
    public void setFieldValue(String fld, long val) { }
    public void setFieldValue(String fld, int val) { }
    public void setFieldValue(String fld, double val) { }
    public void setFieldValue(String fld, boolean val) { }
    public static DBField newField_isActive() { return null; }
    public static DBField newField_description() { return null; }
    public static DBField newField_displayName() { return null; }
    public static DBField newField_lastUpdateTime() { return null; }
    public static DBField newField_lastUpdateUser(boolean required) { return null; }
    public static DBField newField_creationTime() { return null; }
    public boolean isActive() { return false; }
    public boolean getIsActive() { return false; }
    public void setIsActive(boolean active) { }
    public String getDescription() { return null; }
    public void setDescription(String desc) { }
    public Object getValue(String fld) { return null; }
    public void setValue(String fld, Object val) { }
    public void setAllFieldValues(ResultSet rs) throws SQLException { }
    public void setRuntimeDefaultValues() { }
    public void setCreationDefaultValues() { }
    public void save() throws DBException { }
    public void insert() throws DBException { }
    public void update(String... fields) throws DBException { }
    public void reload() throws DBException { }
    public boolean hasTemporaryProperties() { return false; }
    public RTProperties getTemporaryProperties() { return null; }
}
